/*
 * Draws a looping busy indicator of eight dots on a ring, where dot sizes step between a small and
 * a large radius and the largest dot moves one place per frame. The constructor fixes a 30 by 30
 * dp size and computes the dot centres once. onDraw paints the dots for the current frame and
 * queues a delayed message; FrameHandler then advances the frame and invalidates, which leads back
 * to onDraw. The cycle therefore advances one frame per 50 ms only while the view keeps being
 * drawn.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CustomProgress extends View {

    private static final int ZERO_VALUE = 0;
    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private float minRadius;
    private float maxRadius;
    private List<Point> points = new ArrayList<>();
    private int colors[] = new int[]{
            0xCCCCCCCC, 0xCCCCCCCC, 0xcccccccc, 0xcccccccc, 0xcccccccc,
            0xcccccccc, 0xcccccccc, 0xcccccccc
    };
    private int dotCount = 8;
    /**
     * Row f holds (i - f) mod 8 for dot i, so each row is the previous one rotated right; in row 1
     * dot 0 gets 7, moving the peak from dot 7 to dot 0.
     */
    private int shift0[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7};
    private int shift1[] = new int[]{7, 0, 1, 2, 3, 4, 5, 6};
    private int shift2[] = new int[]{6, 7, 0, 1, 2, 3, 4, 5};
    private int shift3[] = new int[]{5, 6, 7, 0, 1, 2, 3, 4};
    private int shift4[] = new int[]{4, 5, 6, 7, 0, 1, 2, 3};
    private int shift5[] = new int[]{3, 4, 5, 6, 7, 0, 1, 2};
    private int shift6[] = new int[]{2, 3, 4, 5, 6, 7, 0, 1};
    private int shift7[] = new int[]{1, 2, 3, 4, 5, 6, 7, 0};
    private int[][] shiftTable = new int[][]{shift0, shift1, shift2, shift3, shift4, shift5, shift6, shift7};
    // 0-7
    private int frame = 0;
    private FrameHandler handler;

    public CustomProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void initDotPoints() {
        Point center = new Point((int) ((float) viewWidth / 2f), (int) ((float) viewHeight / 2f));
        // The ring is inset by maxRadius so the largest dot stays inside the square; viewWidth / 2
        // is integer division, so an odd width loses half a pixel.
        float radius = viewWidth / 2 - maxRadius;
        float left = center.x - radius;
        float top = center.y - radius;
        float right = center.x + radius;
        float bottom = center.y + radius;
        RectF rectF = new RectF(left, top, right, bottom);
        Path path = new Path();
        path.addArc(rectF, 0, 360);
        PathMeasure pathMeasure = new PathMeasure(path, false);
        float length = pathMeasure.getLength();
        for (int i = 0; i < dotCount; ++i) {
            float[] cos = new float[]{0, 0};
            // Equal arc lengths give evenly spaced centres; the arc starts at angle 0, the
            // rightmost point, and runs clockwise on screen, so dot 2 sits at the bottom.
            float distance = i * length / dotCount;
            pathMeasure.getPosTan(distance, cos, null);
            Point point = new Point();
            point.x = (int) cos[0];
            point.y = (int) cos[1];
            points.add(point);
        }
    }

    private void init(Context context) {
        minRadius = UiStyleUtils.dpToPixel(context, 1);
        maxRadius = UiStyleUtils.dpToPixel(context, 3.5f);
        viewWidth = UiStyleUtils.dpToPixel(context, 30);
        viewHeight = UiStyleUtils.dpToPixel(context, 30);
        initDotPoints();
        paint = new Paint();
        paint.setAntiAlias(true);
        handler = new FrameHandler(this);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (int i = 0; i < dotCount; ++i) {
            paint.setColor(colors[i]);
            int shift = shiftTable[frame][i];
            // Radius grows in seven equal steps; e.g. minRadius 2 and maxRadius 9 give steps of 1,
            // so shift 3 draws radius 5, and the int cast drops fractions.
            float radius = minRadius + (maxRadius - minRadius) / (dotCount - 1) * shift;
            canvas.drawCircle(points.get(i).x, points.get(i).y, (int) radius, paint);
        }
        // Keeping at most one pending tick means extra redraws do not speed up the animation.
        if (!handler.hasMessages(0))
            handler.sendEmptyMessageDelayed(0, 50);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The specs are ignored so the view keeps the size its dot centres were computed for.
        setMeasuredDimension(viewWidth, viewHeight);
    }

    private static class FrameHandler extends Handler {

        private WeakReference<CustomProgress> viewRef;

        private FrameHandler(CustomProgress view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomProgress view = viewRef.get();
            if (view == null)
                return;
            if (msg.what == 0) {
                view.frame = view.frame + 1;
                view.frame = view.frame % 8;
                view.invalidate();
            }
        }
    }
}
