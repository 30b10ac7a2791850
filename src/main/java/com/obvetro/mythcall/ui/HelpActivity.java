/*
 * Shows the app's help page inside a WebView, picking one of three pages from the locale and a
 * feature flag and loading it from the host returned by ApiClient.host. A loading dialog appears
 * when each page starts and is dismissed when it finishes, and pages with certificate errors are
 * cancelled. The back key walks the WebView history before closing with RESULT_OK. The title bar
 * height and the page's default font size follow UiStyleUtils checks made in onCreate.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;

import com.obvetro.mythcall.utils.FeatureFlags;

public class HelpActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_TITLE = "title";
    private RelativeLayout titleLayout;
    private TextView titleView;
    private LinearLayout backLayout;
    private WebView helpWebView;
    /**
     * Created in onCreate with the theme color. The WebViewClient callbacks show and hide it, and
     * onDestroy dismisses it.
     */
    private LoadingDialog loadingDialog7;
    private int themeColor;
    /**
     * Set from UiStyleUtils.isHighDensity. When true, the page's default font size is 13 instead
     * of 16.
     */
    private boolean isSmallFont = false;

    /**
     * Looks up WebView's getZoomButtonsController by reflection. Any failure is printed and leaves
     * zoomController unchanged.
     */
    private void initZoomController() {
        try {
            zoomController = (ZoomButtonsController) Class.forName("android.webkit.WebView")
                    .getMethod("getZoomButtonsController").invoke(helpWebView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first steps through pages opened inside the WebView. Only when no history is left
        // does the activity return RESULT_OK and close.
        if (helpWebView.canGoBack()) {
            helpWebView.goBack(); // goBack()表示返回WebView的上一页面
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // The title bar's back area takes the same path as the hardware back key.
        case R.id.ll_back:
            onBackPressed();
            break;

        default:
            break;
        }
    }

    @SuppressWarnings("deprecation")
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        isSmallFont = UiStyleUtils.isHighDensity(this);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        // A true result from setStatusBarColor gives the title bar 35dp, otherwise 50dp. The
        // height is written into the existing layout params before the first layout pass.
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35.0F);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        titleView = (TextView) findViewById(R.id.tv_title);
        // A missing or empty title extra keeps the layout's own text.
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backView = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, backView);
        helpWebView = (WebView) findViewById(R.id.wv_help);
        loadingDialog7 = new LoadingDialog(this, themeColor, true, true);
        helpWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                // 证书校验失败时不继续加载
                handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog7.dismiss();
            }

            // onPageStarted and onPageFinished pair up for each navigation, so the dialog is
            // visible while each page loads.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingDialog7.show();
            }

        });
        // Every setting below except JavaScript and the font size is applied before loadUrl, so
        // the first load already uses it.
        final WebSettings settings = helpWebView.getSettings();
        // 设置密码是否应该被保持在WebView缓存里
        settings.setSavePassword(false);
        // 禁止或允许WebView访问文件数据
        settings.setAllowFileAccess(false);
        // 设置WebView是否支持使用屏幕控件或手势进行缩放
        settings.setSupportZoom(true);
        // 设置WebView是否使用其内置的变焦机制
        settings.setBuiltInZoomControls(true);
        // 隐藏webview缩放按钮
        settings.setDisplayZoomControls(false);
        // Only a stored network type of exactly zero lets cached copies be used. Every other value
        // forces a fresh load.
        if (AppPreferences.getInstance().getNetworkType() != 0) {
            // WebView不使用缓存
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            // WebView加载页面优先使用缓存加载
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // A Chinese locale with the flag on loads help_zh_new.html, a Chinese locale without it
        // loads help_zh.html, and any other locale loads help.html, all under the same host.
        if (UiStyleUtils.isChineseLocale(this)) {
            if (FeatureFlags.isChineseVariantEnabled()) {
                helpWebView.loadUrl(ApiClient.host("https://help.app-site.example") + "/help/help_zh_new.html");
            } else {
                helpWebView.loadUrl(ApiClient.host("https://help.app-site.example") + "/help/help_zh.html");
            }
        } else {
            helpWebView.loadUrl(ApiClient.host("https://help.app-site.example") + "/help/help.html");
        }
        // WebView是否支持Javascript
        settings.setJavaScriptEnabled(true);
        // 设置默认的字体大小
        settings.setDefaultFontSize(isSmallFont ? 13 : 16);
    }

    private ZoomButtonsController zoomController;

    /**
     * When a zoom controller is held, any touch reaching the activity hides its buttons. Returning
     * true reports every event as consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        if (zoomController != null) {
            zoomController.setVisible(false);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Dismissing here stops a dialog that is still showing from outliving the activity's
        // window.
        if (loadingDialog7 != null) {
            loadingDialog7.dismiss();
        }
        super.onDestroy();
    }

}
