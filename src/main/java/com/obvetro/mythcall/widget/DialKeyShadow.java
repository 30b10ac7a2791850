/*
 * Paints a filled pill shape with a soft drop shadow below it, in a fixed default color or, after
 * updateColor, in the current base color. The shadow relies on the software layer set in
 * initPaint, and setWillNotDraw(false) makes onDraw run. Each draw rebuilds the bounds from the
 * view's size and padding.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.utils.UiStyleUtils;

public class DialKeyShadow extends View {
    private float shadowRadius=10;
    private int shadowColor= 0x4427B769;
    private int color= 0xFF27B769;
    private Paint paint;
    private RectF bounds;
    public DialKeyShadow(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public void initPaint(){
        paint= new Paint();
        bounds=new RectF(0,0,getWidth(),getHeight());
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setShadowLayer(shadowRadius, 0f,5f, shadowColor);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
    }

    public void updateColor(){
        color=UiStyleUtils.getCurrentBaseColor(getContext());
        // The shadow reuses the base color at alpha 0x44 and from now on sits 10 px below instead
        // of 5.
        shadowColor=UiStyleUtils.withAlpha(color,0x44);
        paint.setColor(color);
        paint.setShadowLayer(shadowRadius, 0f,10f, shadowColor);
        invalidate();
    }

    public void refreshColor() {
        updateColor();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        bounds.left=getPaddingLeft();
        bounds.right=getWidth()-getPaddingRight();
        bounds.bottom=getHeight()-getPaddingBottom();
        // The bounds top stays at 0 from construction; a corner radius of half the bottom rounds
        // the ends, e.g. bottom 40 gives radius 20.
        canvas.drawRoundRect(bounds,bounds.bottom/2,bounds.bottom/2,paint);
    }
}
