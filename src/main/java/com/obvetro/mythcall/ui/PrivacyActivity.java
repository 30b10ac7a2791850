/*
 * Shows the privacy policy page inside a WebView under a themed title bar. onCreate reads the
 * theme colour and density, sizes and styles the title bar, then installs a WebViewClient that
 * shows a spinning dialog while a page loads and decides how SSL errors are handled. It also sets
 * zoom and cache options and loads a Chinese or a default policy page. Back navigation, from both
 * the title-bar button and the system key, steps back through WebView history before closing the
 * activity.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.obvetro.mythcall.widget.SpinningDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.reflect.Method;

public class PrivacyActivity extends BaseActivity implements OnClickListener{
    private RelativeLayout titleBar;
    private TextView titleView;
    private LinearLayout backButton;

    private WebView webView;
    private SpinningDialog loadingDialog12;

    private int themeColor = 0;
    private boolean isSmallScreen = false;

    /**
     * Stays null unless initZoomController succeeds; onTouchEvent checks for null before using it.
     */
    private ZoomButtonsController zoomController= null;
    @SuppressWarnings({ "unchecked", "rawtypes" })
	private void initZoomController() {
        try {
            Class webview = Class.forName("android.webkit.WebView");
            Method method = webview.getMethod("getZoomButtonsController");
            zoomController = (ZoomButtonsController) method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    @Override
    public void onBackPressed() {
        // Each press goes back one history entry, and the activity closes only when no earlier
        // page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.ll_back: {
                // The title-bar back button reuses the system back logic, so it also steps through
                // page history first.
                onBackPressed();
                break;
            }

            default:
                break;
        }

    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The theme colour is reused by the loading dialog and the SSL warning dialog below.
        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        isSmallScreen = UiStyleUtils.isHighDensity(this);

        titleBar = findViewById(R.id.rl_title);

        // 系统状态栏改为背景色
        if(UiStyleUtils.setStatusBarColor(this, this.getResources().getColor(R.color.status_bg))){
            // The title bar is 35dp tall when setStatusBarColor reports success and 50dp
            // otherwise; the params object is edited in place during onCreate.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35);
        }else{
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50);
        }

        titleView = findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.privacy_policy));

        backButton = findViewById(R.id.ll_back);
        backButton.setOnClickListener(this);

        ImageView backArrow = findViewById(R.id.iv_back);

        UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, null, backArrow);
        webView = findViewById(R.id.wv_help);

        // One dialog is reused for every load: onPageStarted shows it and onPageFinished dismisses
        // it, so back navigation toggles it too.
        loadingDialog12 = new SpinningDialog(this, themeColor, true, true);

        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedSslError(WebView webView, final SslErrorHandler handler, SslError error)
            {
                // The user is asked only when the app metadata value BaiduMobAd_CHANNEL equals
                // "google", and the handler then waits for continue (proceed) or cancel; in any
                // other channel the load is cancelled at once.
                if(MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL").equals("google")){
                    final WarningDialog dialog = new WarningDialog(PrivacyActivity.this,
                            PrivacyActivity.this.getString(R.string.hint),
                            PrivacyActivity.this.getString(R.string.warning_ssl_fail),
                            PrivacyActivity.this.getString(R.string.warning_continue),
                            PrivacyActivity.this.getString(R.string.warning_cancel),
                            true, true, true, 260, themeColor, true, true);
                    dialog.show();
                    dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
                        @Override
                        public void onClickOkBtn() {
                            handler.proceed();
                        }
                    });
                    dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
                        @Override
                        public void onClickCancelBtn() {
                            handler.cancel();
                        }
                    });
                }else{
                    handler.cancel();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loadingDialog12.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingDialog12.show();
            }

        });

        WebSettings ws = webView.getSettings();

        ws.setSavePassword(false);
        ws.setAllowFileAccess(false);

        ws.setSupportZoom(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        // When getNetworkType returns anything but 0, the page is always fetched fresh; when it
        // returns 0, a cached copy is used if one exists and the network otherwise.
        if(AppPreferences.getInstance().getNetworkType() != 0){
            ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }else{
            ws.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // The locale picks privacy_zh.html or privacy.html under the address returned by
        // ApiClient.host for the given base.
        if(UiStyleUtils.isChineseLocale(this)){
            webView.loadUrl(ApiClient.host("https://www.calls-app.example") + "/app/privacy_zh.html");
        }else{
            webView.loadUrl(ApiClient.host("https://www.calls-app.example") + "/app/privacy.html");
        }

        // isSmallScreen comes from isHighDensity: true gives a 13 page font and 15 title text,
        // false gives 16 and 18.
        ws.setDefaultFontSize(isSmallScreen?13:16);
        titleView.setTextSize(isSmallScreen ? 15 : 18);
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Hides any zoom buttons, then returns true for every touch that reaches the activity,
        // marking it consumed.
        super.onTouchEvent(ev);
        if(zoomController != null){
            zoomController.setVisible(false);
        }
        return true;
    }
}
