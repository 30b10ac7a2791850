/*
 * Displays a full-screen panel over a blurred image taken from BitmapCache under
 * WEAK_BM_SCREEN_SHOOT, sliding the title and content in when it opens. Tapping the background,
 * title, content or hint closes it with a transition animation, and so does touching the content
 * scroll area without moving. onDestroy detaches the background and evicts the cached bitmap, so
 * the image is gone from the cache once the panel closes.
 */
package com.obvetro.mythcall.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class LotteryRegularActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Must match the key other screens store the blurred bitmap under, such as
     * IndividualSettingActivity.
     */
    protected static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
    private RelativeLayout rootLayout;
    private TextView titleView;
    private TextView contentView;
    private TextView hintView;
    /**
     * Raw screen Y of the last down and up touches on the scroll area. Their exact difference
     * decides whether a touch counts as a tap.
     */
    private float touchDownY;
    private float touchUpY;
    private ScrollView contentScroll;
    private boolean isSmallFont = false;

    @Override
    public void onClick(View v) {
        // Each of the four views closes the panel with the same fade pair.
        switch (v.getId()) {
        case R.id.rl_parent:
        case R.id.tv_title:
        case R.id.tv_content:
        case R.id.tv_hint:
            finish();
            overridePendingTransition(R.anim.lotteryregular_gradually_appear, R.anim.lotteryregular_fade_away);
            break;

        default:
            break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery_regular);
        isSmallFont = UiStyleUtils.isHighDensity(this);
        UiStyleUtils.getCurrentBaseColor(this);
        UiStyleUtils.setTransparentStatusBar(this, true);
        Bitmap bmp = (Bitmap) BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        // A recycled bitmap cannot be drawn, so only a live one becomes the background. Otherwise
        // the layout's own background stays.
        if (bmp != null && !bmp.isRecycled()) {
            ApiUtil.setBackground(rootLayout, new SafeBitmapDrawable(getResources(), bmp));
        }
        rootLayout.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentScroll = (ScrollView) findViewById(R.id.sv_content);
        contentView = (TextView) findViewById(R.id.tv_content);
        hintView = (TextView) findViewById(R.id.tv_hint);
        contentView.setOnClickListener(this);
        hintView.setOnClickListener(this);
        titleView.setOnClickListener(this);

        // The title starts 10% of the parent's height above its place and slides down in 200ms.
        // The interpolator first pulls back, then overshoots before settling.
        Animation an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, -0.1f, Animation.RELATIVE_TO_SELF, 0f);

        an.setInterpolator(new AnticipateOvershootInterpolator());
        an.setDuration(200);
        an.setRepeatCount(0);
        titleView.startAnimation(an);
        // The content starts 40% of the parent's height below its place and slides up with the
        // same timing.
        an = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_PARENT, 0.4f, Animation.RELATIVE_TO_SELF, 0.0f);
        an.setDuration(200);
        an.setRepeatCount(0);
        an.setInterpolator(new AnticipateOvershootInterpolator());
        contentScroll.startAnimation(an);
        contentScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownY = event.getRawY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpY = event.getRawY();
                    // Only an exact distance of 0 closes the panel, so even a 1-pixel difference
                    // counts as a scroll.
                    float dist = Math.abs(touchUpY - touchDownY);
                    // 没有滑动时视为点击，关闭页面
                    if (dist == 0) {
                        finish();
                        overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
                    }
                    break;
                }
                // Returning false lets the ScrollView still handle every event, so scrolling works
                // alongside the tap check.
                return false;
            }
        });
        titleView.setTextSize(isSmallFont ? 16 : 20);
        contentView.setTextSize(isSmallFont ? 15 : 18);
        hintView.setTextSize(isSmallFont ? 12 : 15);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        overridePendingTransition(R.anim.lotteryregular_gradually_appear, R.anim.lotteryregular_fade_away);
        // The background is detached before eviction so the view no longer refers to the cached
        // bitmap.
        ApiUtil.setBackground(rootLayout, null);
        BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
    }

}
