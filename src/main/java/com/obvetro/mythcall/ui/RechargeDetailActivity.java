/*
 * Shows recharge, monthly-package and minute-package details over a cached screenshot, with short
 * entry animations. Text is chosen from stored preferences and FeatureFlags. The monthly section
 * is shown only for country code "86" when the flag is off. A tap without vertical movement on the
 * content, a click on the outer layout, or Back each finish with a scale transition, and onDestroy
 * releases the screenshot.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;

import com.obvetro.mythcall.utils.FeatureFlags;

public class RechargeDetailActivity extends Activity {

    /**
     * Same cache key as the quick-dial screen; the bitmap is used as background and removed in
     * onDestroy.
     */
    protected static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";

    /** 最外层布局 */
    private LinearLayout parentLayout;
    private ScrollView contentScroll;
    private TextView rechargeDetailsView;
    private TextView monthDetailsView;
    private TextView minuteDetailsView;
    private TextView hintView;

    /**
     * Raw screen Y at touch down and up, compared to tell a tap from a scroll.
     */
    private float downY;
    private float upY;

    private TranslateAnimation slideInAnim;
    private TranslateAnimation slideOutAnim;
    private AlphaAnimation fadeAnim;

    private boolean useLargeText = false;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recharge_detail);
        UiStyleUtils.setTransparentStatusBar(this, true);
        useLargeText = UiStyleUtils.isHighDensity(this);

        contentScroll = (ScrollView) findViewById(R.id.sv_content);
        // Treats a release at exactly the press Y as a tap that closes the screen; returning false
        // lets the ScrollView still handle scrolling.
        contentScroll.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        upY = event.getRawY();
                        if (Math.abs(upY - downY) == 0) {
                            finish();
                            overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        parentLayout = (LinearLayout) findViewById(R.id.ll_parent);
        parentLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 退出
                onBackPressed();
            }
        });
        // The cached screenshot becomes the background only if present and not recycled.
        Bitmap bitmap = (Bitmap) BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
        if (bitmap != null && !bitmap.isRecycled()) {
            ApiUtil.setBackground(parentLayout, new SafeBitmapDrawable(getResources(), bitmap));
        }
        // Starts two of its own heights above its place and moves down into place in 80 ms;
        // AnticipateInterpolator first pulls slightly the other way.
        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -2.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideInAnim.setInterpolator(new AnticipateInterpolator());
        slideInAnim.setDuration(80);
        slideInAnim.setRepeatCount(0);

        // Starts one parent height below its place and moves up into place in 80 ms.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);
        slideOutAnim.setDuration(80);
        slideOutAnim.setRepeatCount(0);
        slideOutAnim.setInterpolator(new AnticipateInterpolator());

        // Fades from half to full opacity in 80 ms.
        fadeAnim = new AlphaAnimation(0.5f, 1.0f);
        fadeAnim.setDuration(80);
        fadeAnim.setRepeatCount(0);
        fadeAnim.setInterpolator(new AnticipateInterpolator());

        rechargeDetailsView = (TextView) findViewById(R.id.tv_rechargeDetails);
        monthDetailsView = (TextView) findViewById(R.id.tv_monthDetails);
        // FORCE_SHOW_NUMBER picks which monthly-package text is shown.
        boolean isShowNum = AppPreferences.getInstance().getBoolean("FORCE_SHOW_NUMBER");
        monthDetailsView.setText(isShowNum ? R.string.month_package_details1 : R.string.month_package_details2);
        minuteDetailsView = (TextView) findViewById(R.id.tv_minuteDetails);
        hintView = (TextView) findViewById(R.id.tv_hint);
        // 先隐藏再显示内容和提示
        contentScroll.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.VISIBLE);

        rechargeDetailsView.startAnimation(slideInAnim);
        // The month and minute views share one animation instance, so both play it together.
        monthDetailsView.startAnimation(slideOutAnim);
        minuteDetailsView.startAnimation(slideOutAnim);
        hintView.startAnimation(fadeAnim);
        String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
        // Outside "86" the monthly section is always hidden; inside it, only when the flag is off.
        if (countryCode.equals("86")) {
            if (FeatureFlags.isEnabled())
                monthDetailsView.setVisibility(View.GONE);
            else
                monthDetailsView.setVisibility(View.VISIBLE);
        } else {
            monthDetailsView.setVisibility(View.GONE);
        }
        // setTextSize(float) sizes in scaled pixels; useLargeText picks 18/14/14/11 instead of
        // 20/16/16/13.
        rechargeDetailsView.setTextSize(useLargeText ? 18 : 20);
        monthDetailsView.setTextSize(useLargeText ? 14 : 16);
        minuteDetailsView.setTextSize(useLargeText ? 14 : 16);
        hintView.setTextSize(useLargeText ? 11 : 13);
        // The flag also picks which minute-package text is used.
        if (FeatureFlags.isEnabled())
            minuteDetailsView.setText(getString(R.string.minute_package_details_config));
        else
            minuteDetailsView.setText(getString(R.string.minute_package_details));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiUtil.setBackground(parentLayout, null);
        BitmapCache.getInstance().remove(SCREEN_SHOOT_KEY);
    }
}
