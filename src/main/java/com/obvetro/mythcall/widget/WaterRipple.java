/*
 * Animates concentric ripple rings: up to waveCount Wave objects grow by step pixels per frame and
 * are drawn as ovals. The first onDraw starts the loop. RippleHandler then invalidates and grows
 * the active waves every frameInterval ms, and activates the remaining waves one at a time,
 * waveDelay apart, so the rings appear staggered. Count, step, gap and size come from XML
 * attributes, with gap and size converted from dp.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Wave;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class WaterRipple extends View {
    // 波数目
    private int waveCount = 3;

    // 环间距
    private int gap;

    // 最外环的直径
    private int diameter;

    // 波生成的延时
    private long waveDelay = 0;

    // 波的集合
    private List<Wave> waves = new ArrayList<Wave>();
    /**
     * Pixels added to each active wave's radius per frame; defaults to 2 and can be set from XML.
     */
    private int step = 2;

    // handler私有
    private static final int MSG_DRAW = 0;
    private static final int MSG_ADD_WAVE = 1;

    // 帧频
    private int frameInterval = 20;

    /**
     * Created in initWaves; drives both the frame loop and the staggered wave activation.
     */
    private RippleHandler handler;

    // 当前波集合
    private List<Wave> activeWaves = new ArrayList<Wave>();

    /**
     * Ensures scheduleWaves runs only once, on the first draw.
     */
    private boolean started = false;

    public WaterRipple(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.WaterRipple);
        int count = ta.getIndexCount();
        for (int i = 0; i < count; i++) {
            int id = ta.getIndex(i);

            switch (id) {
                case R.styleable.WaterRipple_step:
                    step = ta.getInteger(id, step);
                    break;
                case R.styleable.WaterRipple_count:
                    waveCount = ta.getInteger(id, waveCount);
                    break;
                case R.styleable.WaterRipple_gap:
                    gap = ta.getInteger(id, 0);
                    // Read as a whole number of dp and converted to pixels.
                    gap = UiStyleUtils.dpToPixel(context, gap);
                    break;
                case R.styleable.WaterRipple_size:
                    diameter = ta.getInteger(id, 0);
                    // The size attribute is a radius in dp, so it is doubled into a pixel
                    // diameter.
                    diameter = UiStyleUtils.dpToPixel(context, diameter) * 2;
                    break;
            }
        }
        // 20 ms frames on high-density screens, 40 ms otherwise; this must be set before
        // initWaves, because waveDelay depends on it.
        frameInterval = UiStyleUtils.isHighDensity(context) ? 20 : 40;

        // Runs after attribute parsing so that the waves and waveDelay use the parsed diameter,
        // gap and step.
        initWaves();
        ta.recycle();
    }

    private void scheduleWaves() {

        handler.sendEmptyMessage(MSG_DRAW);

        // Index 0 is already active, so only waves 1 to waveCount-1 are scheduled, the i-th at
        // waveDelay*i ms.
        for (int i = 1; i < waveCount; i++) {
            Message msg = handler.obtainMessage();
            msg.what = MSG_ADD_WAVE;
            msg.obj = i;
            handler.sendMessageDelayed(msg, waveDelay * i);
        }
    }

    public void expandWaves() {
        int total = activeWaves.size();
        Wave wave;
        for (int i = 0; i < total; i++) {
            wave = activeWaves.get(i);
            wave.setRadius(wave.getRadius() + step);
        }
    }

    public void initWaves() {
        for (int i = 0; i < waveCount; i++) {
            // Every wave is built from half the diameter and the gap.
            Wave wave = new Wave((int) (diameter * 0.5f), gap);
            waves.add(wave);
        }

        // 默认弹出第一个波
        if (activeWaves.size() == 0 && waves.size() > 0)
            activeWaves.add(waves.get(0));

        handler = new RippleHandler(this);

        // Spreads wave starts across the frames needed to cover (radius - gap) at step px per
        // frame. Example: diameter 200, gap 10, step 2, interval 20 and count 3 give ((100 - 10) /
        // 2) * 20 / 3 = 300 ms.
        waveDelay = (long) (((diameter / 2.0f - gap) / step) * frameInterval / waveCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < activeWaves.size(); i++) {
            Wave wave = activeWaves.get(i);

            canvas.drawOval(wave.getOval(), wave.getPaint());
        }

        if (!started) {
            scheduleWaves();
            started = true;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A square of the configured diameter, ignoring the parent's measure specs.
        setMeasuredDimension(diameter, diameter);
    }

    private static class RippleHandler extends Handler {

        private WeakReference<WaterRipple> rippleRef;

        private RippleHandler(WaterRipple ripple) {
            rippleRef = new WeakReference<WaterRipple>(ripple);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            WaterRipple ripple = rippleRef.get();
            // Once the view is collected, pending messages are removed so the loop stops.
            if (ripple == null) {
                removeMessages(MSG_DRAW);
                removeMessages(MSG_ADD_WAVE);
                return;
            }

            switch (msg.what) {
                case MSG_DRAW:
                    // invalidate only schedules a draw, so the frame shows radii after this
                    // expansion.
                    ripple.invalidate();
                    ripple.expandWaves();
                    // Reschedules itself, so frames continue for as long as the view is reachable.
                    ripple.handler.sendEmptyMessageDelayed(MSG_DRAW, ripple.frameInterval);
                    break;
                case MSG_ADD_WAVE:
                    int index = (Integer) msg.obj;
                    // The bounds check skips indices outside the waves list.
                    if (index > 0 && index < ripple.waves.size())
                        ripple.activeWaves.add(ripple.waves.get(index));
                    break;
            }
        }
    }
}
