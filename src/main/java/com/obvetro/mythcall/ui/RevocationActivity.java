/*
 * Shows a screen of hint texts with a button that opens this app's system detail settings, plus a
 * back control. The title bar is styled like other screens, texts shrink on high-density displays,
 * and the central panel gets a rounded, semi-transparent background in the current base color.
 */
package com.obvetro.mythcall.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class RevocationActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_revocation);
        RelativeLayout topBarLayout=(RelativeLayout) findViewById(R.id.rl_title);
        TextView topBarText=(TextView) findViewById(R.id.tv_title);
        ImageView arrowView=(ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, topBarLayout, topBarText, null, arrowView);
        // The title bar is 35dp tall when the status bar color is applied and 50dp otherwise.
        if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))){
            android.widget.LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams) topBarLayout.getLayoutParams();
            layoutParams.height= UiStyleUtils.dpToPixel(this, 35);
        }
        else{
            android.widget.LinearLayout.LayoutParams layoutParams=(android.widget.LinearLayout.LayoutParams) topBarLayout.getLayoutParams();
            layoutParams.height= UiStyleUtils.dpToPixel(this, 50);
        }
        initViews();
    }
    private void initViews() {
        TextView centerTopText=(TextView) findViewById(R.id.tv_center_top);
        TextView hint1Text=(TextView) findViewById(R.id.tv_hint1);
        TextView hint2Text=(TextView) findViewById(R.id.tv_hint2);
        TextView hint3Text=(TextView) findViewById(R.id.tv_hint3);
        Button goBtn=(Button) findViewById(R.id.btn_go);
        LinearLayout backBtn=(LinearLayout) findViewById(R.id.ll_back);
        backBtn.setOnClickListener(this);

        int baseColor= UiStyleUtils.getCurrentBaseColor(this);
        boolean smallScreen=UiStyleUtils.isHighDensity(this);
        // Appends the app name in Chinese quotation marks to the hint text taken from the layout.
        hint2Text.setText(hint2Text.getText().toString() + "“" +getString(R.string.app_name) + "”");
        centerTopText.setTextSize(smallScreen?18:21);
        hint1Text.setTextSize(smallScreen?15:18);
        hint2Text.setTextSize(smallScreen?15:18);
        hint3Text.setTextSize(smallScreen?15:18);
        goBtn.setTextSize(smallScreen?15:18);

        RelativeLayout dialogLayout=(RelativeLayout) findViewById(R.id.rl_exit);
        // Alpha 220 of 255 gives roughly 86% opacity; GradientDrawable takes the corner radius of
        // 10 in pixels, not dp.
        int alphaColor=UiStyleUtils.withAlpha(baseColor, 220);
        GradientDrawable roundBg=new GradientDrawable();
        roundBg.setColor(alphaColor);
        roundBg.setCornerRadius(10);
        ApiUtil.setViewBackground(dialogLayout, roundBg);
        goBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Back closes the screen; the go button opens this package's detail settings using the app
        // name as label.
        int id=v.getId();
        if(id== R.id.ll_back)
            onBackPressed();
        else if(id==R.id.btn_go){
            ApiUtil.openAppDetailSettings(this, getPackageName(), getString(R.string.app_name), -1);
        }
    }
}
