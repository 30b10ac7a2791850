/*
 * Draws an on/off switch as a rounded track, an inner pill and a shadowed round thumb, and
 * animates the thumb between its end positions when tapped. The constructor reads sizes and colors
 * from XML attributes, converts dp to pixels and builds the paints. setChecked either moves the
 * thumb at once or starts a Scroller that ToggleHandler polls every 50 ms until it finishes.
 * onDraw derives the inner pill's scale from thumbX, so the pill shrinks away as the thumb reaches
 * the on side. Taps notify the listener; setChecked notifies nobody.
 */
package com.obvetro.mythcall.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;

@SuppressLint("ClickableViewAccessibility")
public class CustomToggleButton extends View implements View.OnClickListener {

    private static final int ANIM_DURATION = 250;
    private static final int ON_VALUE = 1;
    private RectF trackRect;
    private RectF innerRect;
    private Paint trackPaint;
    private Paint innerPaint;
    private Paint thumbPaint;
    private float buttonWidth;
    private float buttonHeight;
    private float margin;
    /**
     * Thumb centre in pixels; onDraw uses it both to place the thumb and to scale the inner pill.
     */
    private float thumbX;
    private float offX;// 左边
    private float onX;//右边
    private boolean checked = true;
    private OnCheckChangedListener checkListener;
    private int bgOnColor;
    private int thumbColor;
    private int bgOffColor;
    private Scroller scroller;
    private ToggleHandler handler;
    private Context context;
    private int shadowColor;
    private int innerColor;

    private static class ToggleHandler extends Handler {
        private WeakReference<CustomToggleButton> viewRef;

        private ToggleHandler(CustomToggleButton button) {
            viewRef = new WeakReference<>(button);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            CustomToggleButton button = viewRef.get();
            if (button == null)
                return;
            switch (msg.what) {
                case ON_VALUE:
                    // Polls the scroller every 50 ms. Once it finishes, the thumb snaps to the
                    // exact end position so int truncation cannot leave it short.
                    if (button.scroller.computeScrollOffset()) {
                        button.thumbX = button.scroller.getCurrX();
                        button.invalidate();
                        button.handler.sendEmptyMessageDelayed(ON_VALUE, 50);
                    } else {
                        button.thumbX = button.checked ? button.onX : button.offX;
                        button.invalidate();
                    }
                    break;

            }
        }
    }

    public interface OnCheckChangedListener {
        public void onCheckChanged(boolean status);
    }

    public CustomToggleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context= context;
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.CustomToggleButton);
        // Attributes are read by index into the styleable array, so each number must match the
        // order of its entries; index 6 is taken as the initial checked state.
        checked = array.getBoolean(6,true);
        bgOnColor = array.getInt(2, 0xFF45CD89);
        thumbColor = array.getInt(5, 0xFFFFFFFF);
        bgOffColor = array.getInt(1, 0xFFEAEAEA);
        buttonWidth = array.getFloat(3, 50F);
        buttonHeight = array.getFloat(0, 28F);
        margin = array.getFloat(4, 1F);
        shadowColor= 0xFFD3D1D1;
        innerColor=0xFFFDFDFD;
        // Sizes arrive in dp, defaulting to 50 by 28 with a 1 dp margin, and are turned into
        // pixels before initPaints derives any positions.
        buttonWidth = UiStyleUtils.dpToPixel(context, buttonWidth);
        buttonHeight = UiStyleUtils.dpToPixel(context, buttonHeight);
        margin = UiStyleUtils.dpToPixel(context, margin);
        array.recycle();
        initPaints();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initPaints() {
        // The thumb centre sits half a height in from either end; with 50 by 28 it travels from 14
        // to 36, a distance of 22.
        onX = buttonWidth - buttonHeight / 2;
        offX = buttonHeight / 2;
        thumbX = checked ? onX : offX;
        trackPaint = new Paint();
        trackPaint.setColor(checked ? bgOnColor : bgOffColor);
        trackPaint.setAntiAlias(true);
        innerPaint= new Paint();
        innerPaint.setColor(innerColor);
        innerPaint.setAntiAlias(true);
        trackRect = new RectF(0, 0, buttonWidth, buttonHeight);
        innerRect = new RectF(margin,margin,buttonWidth-margin,buttonHeight-margin);
        thumbPaint = new Paint();
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(thumbColor);
        thumbPaint.setAntiAlias(true);
        // setShadowLayer on shapes is drawn only in software rendering on older platform levels,
        // so the view uses a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Shadow radius should larger than zero,not else!
        thumbPaint.setShadowLayer(margin, margin, margin, shadowColor);
        setOnClickListener(this);
        scroller = new Scroller(context, new DecelerateInterpolator());
        handler = new ToggleHandler(this);
    }

    public void setButtonSize(int width,int height){
        buttonWidth=UiStyleUtils.dpToPixel(context,width);
        buttonHeight=UiStyleUtils.dpToPixel(context,height);
        onX = buttonWidth - buttonHeight / 2;
        offX = buttonHeight / 2;
        thumbX = checked ? onX : offX;
        trackRect = new RectF(0, 0, buttonWidth, buttonHeight);
        innerRect = new RectF(margin,margin,buttonWidth-margin,buttonHeight-margin);
        invalidate();
    }

    /**
     * With softCheck the track color switches at once and the thumb scrolls from the far end over
     * 250 ms, first polled 50 ms later. Otherwise thumb and color jump together. The scroll always
     * starts at the opposite end rather than the current thumbX.
     */
    public void setChecked(boolean isChecked, boolean softCheck) {
        if (softCheck) {
            this.checked = isChecked;
            if (checked) {
                trackPaint.setColor(bgOnColor);
                scroller.startScroll((int) offX, 0, (int) (onX - offX), 0, ANIM_DURATION);
            } else {
                trackPaint.setColor(bgOffColor);
                scroller.startScroll((int) onX, 0, (int) (offX - onX), 0, ANIM_DURATION);
            }
            handler.sendEmptyMessageDelayed(ON_VALUE, 50);
        } else {
            this.checked = isChecked;
            if (checked){
                thumbX = onX;
                trackPaint.setColor(bgOnColor);
            } else{
                thumbX = offX;
                trackPaint.setColor(bgOffColor);
            }
            invalidate();
        }
    }

    public void setToggleSize(int width, int height) {
        setButtonSize(width, height);
    }

    public void setToggleState(boolean isChecked, boolean softCheck) {
        setChecked(isChecked, softCheck);
    }

    @Override
    public void onClick(View v) {
        // The listener receives the state the switch is about to take, before checked changes.
        if (checkListener != null) {
            checkListener.onCheckChanged(!checked);
        }
        if (checked) {
            checked = false;
            setChecked(false, true);
        } else {
            checked = true;
            setChecked(true, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawRoundRect(trackRect, buttonHeight / 2, buttonHeight / 2, trackPaint);
        // scale is 0 with the thumb at onX and 1 at offX; halfway it is 0.5, so the pill shrinks
        // about the centre as the switch turns on.
        float scale = (onX- thumbX)/(onX-offX);
        // At 0 the pill is invisible and the inverse scale would divide by zero, so both scale
        // calls are skipped.
        if(scale!=0){
            canvas.scale(scale,scale,buttonWidth/2,buttonHeight/2);
            canvas.drawRoundRect(innerRect, buttonHeight / 2, buttonHeight / 2, innerPaint);
            // Reversing the scale lets the thumb below draw at full size.
            canvas.scale(1f/scale,1f/scale,buttonWidth/2,buttonHeight/2);
        }
        canvas.drawCircle(thumbX, buttonHeight / 2, buttonHeight / 2 - margin, thumbPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The extra margin leaves room for the thumb's shadow, which is offset by margin to the
        // right and down.
        setMeasuredDimension((int) (buttonWidth + margin), (int) (buttonHeight + margin));
    }

    public void setBgOnColor(int color) {
        this.bgOnColor = color;
        trackPaint.setColor(color);
        invalidate();
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Only onClick calls this listener, so setChecked and setToggleState change the state
     * silently.
     */
    public void setOnButtonCheckChangedListener(OnCheckChangedListener listener) {
        this.checkListener = listener;
    }

}
