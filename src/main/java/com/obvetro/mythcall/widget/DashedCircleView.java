/*
 * Draws a dashed circle outline of fixed size, taking the diameter, stroke width, dash and gap
 * lengths and color from XML attributes. The constructor converts lengths from dp to pixels, and
 * initPaint builds a stroke paint with a dash effect; the setters replace these values and rebuild
 * the paint. onMeasure sizes the view to the diameter, and onDraw centres the circle in it.
 */
package com.obvetro.mythcall.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class DashedCircleView extends View {
    private float size;
    private float strokeWidth;
    private int dashOn;
    private int dashOff;
    private Paint paint;
    private PathEffect effect;
    private boolean scaleStroke = true;
    private int dashColor;

    @SuppressLint("Recycle")
    public DashedCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.DashedCircleView);
        size = array.getFloat(5, 45f);
        // Stroke width is read as an int and is converted from dp only when scaleStroke is true;
        // otherwise it is kept as pixels.
        strokeWidth = array.getInt(4, 2);
        scaleStroke = array.getBoolean(3, true);
        dashOn = array.getInt(1, 8);
        dashOff = array.getInt(2, 4);
        dashColor = array.getInt(0, getResources().getColor(R.color.dash_circle));
        array.recycle();
        size = UiStyleUtils.dpToPixel(context, size);
        if (scaleStroke)
            strokeWidth = UiStyleUtils.dpToPixel(context, strokeWidth);
        dashOn = UiStyleUtils.dpToPixel(context, dashOn);
        dashOff = UiStyleUtils.dpToPixel(context, dashOff);
        initPaint();
    }

    private void initPaint() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(dashColor);
        paint.setStrokeWidth(strokeWidth);
        // The dash pattern alternates dashOn and dashOff pixels, starting 1 px into the pattern.
        effect = new DashPathEffect(new float[]{dashOn, dashOff}, 1);
        paint.setPathEffect(effect);
    }

    public void setDashColor(int color) {
        this.dashColor = color;
        paint.setColor(color);
        invalidate();
    }

    public void setDashStyle(int size, float width, int dashOn, int dashOff, int color) {
        // These values are used as pixels as given, with no dp conversion.
        this.size = size;
        this.strokeWidth = width;
        this.dashOn = dashOn;
        this.dashOff = dashOff;
        this.dashColor = color;
        initPaint();
        invalidate();
    }

    public void setCircleStyle(int size, int width, int dashOn, int dashOff, int color) {
        setDashStyle(size, width, dashOn, dashOff, color);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The radius leaves one full stroke width on each side; e.g. size 90 and stroke 4 give
        // radius 41, so the centred stroke spans 39 to 43 and stays inside the 45 px half-size.
        canvas.drawCircle(size * 0.5f, size * 0.5f, (size - strokeWidth * 2f) * 0.5f, paint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension((int) size, (int) size);
    }
}
