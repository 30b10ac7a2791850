/*
 * Shows the user agreement page in a WebView under a themed title bar. onCreate builds the title
 * bar and installs a WebViewClient. That client shows a loading dialog while each page loads and,
 * on a certificate error, lets the user continue or cancel through a warning dialog. onCreate then
 * sets the WebView options and loads a page chosen by locale. Back presses and the back area both
 * go through onBackPressed, which walks back through the WebView history before closing.
 * onTouchEvent hides the zoom buttons controller once initZoomController has stored one.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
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
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.reflect.Method;

/**
 * 《用户使用协议》页面
 */
public class AgreementActivity extends BaseActivity implements View.OnClickListener {
    private RelativeLayout titleLayout;
    private LinearLayout backLayout;
    private TextView titleView;
    private WebView webView;
    private int themeColor;
    private LoadingDialog loadingHelper;
    private boolean isSmallFont = false;
    private ZoomButtonsController zoomController;

    /**
     * Looks up the WebView's zoom buttons controller by reflection.
     */
    private void initZoomController () {
        try {
            // Finds the controller by reflection on the WebView class; any exception is printed
            // and leaves zoomController null, which onTouchEvent checks for.
            Class webview = Class.forName("android.webkit.WebView");
            Method method= webview.getMethod("getZoomButtonsController");
            zoomController = (ZoomButtonsController)method.invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back steps through pages visited inside the WebView first, so the activity only finishes
        // from the first page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        int id=v.getId();
        // Only the back area is wired to this listener, so this is the one id handled.
        if (id == R.id.ll_back) {
            this.onBackPressed();

        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        isSmallFont = UiStyleUtils.isHighDensity(this);

        titleLayout = (RelativeLayout)findViewById(R.id.rl_title);
        // The title bar is 35dp tall when setStatusBarColor returns true and 50dp when it returns
        // false.
        if (UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.status_bg))) {
            android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 35.0F);
        } else {
            android.widget.LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
            params.height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        titleView = (TextView)findViewById(R.id.tv_title);
        titleView.setText(getString(R.string.user_agreement));
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        ImageView backImage = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleLayout, titleView, null, backImage);

        webView = (WebView) findViewById(R.id.wv_help);
        // The loading dialog is tinted with the theme color and is only shown and dismissed by the
        // WebViewClient callbacks below.
        loadingHelper = new LoadingDialog(this, themeColor, true, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Let the user decide instead of silently accepting an invalid certificate
                WarningDialog dialog = new WarningDialog(AgreementActivity.this, getString(R.string.hint),
                        AgreementActivity.this.getString(R.string.warning_ssl_fail),
                        AgreementActivity.this.getString(R.string.warning_continue),
                        AgreementActivity.this.getString(R.string.warning_cancel),
                        true, true, true, 260, themeColor, true, true);
                dialog.show();
                // The handler stays pending until the user picks a button: OK calls proceed and
                // the page keeps loading despite the error, while Cancel calls cancel and the load
                // stops.
                dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {

                    @Override
                    public void onClickOkBtn() {
                        handler.proceed();
                    }
                });
                dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {

                    @Override
                    public void onClickCancelBtn() {
                        handler.cancel();// Android默认的处理方式
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Paired with onPageStarted, so every navigation, including going back, shows the
                // dialog until that page finishes.
                loadingHelper.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingHelper.show();
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setSavePassword(false);
        settings.setAllowFileAccess(false);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Any non-zero network type from AppPreferences bypasses the cache; a type of 0 uses a
        // cached copy when present and falls back to the network.
        if (AppPreferences.getInstance().getNetworkType() != 0) {
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        } else {
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // Pinch zoom stays enabled through the built-in zoom support, but the on-screen zoom
        // buttons are not drawn.
        settings.setDisplayZoomControls(false);

        // The Chinese-language page is loaded for a Chinese locale and the default page otherwise;
        // both paths sit under the base returned by ApiClient.host.
        if (UiStyleUtils.isChineseLocale(this)) {
            webView.loadUrl(ApiClient.host("https://www.mythcall.com") + "/mythcall/mythcall_EULA_zh.html");
        } else {
            webView.loadUrl(ApiClient.host("https://www.mythcall.com") + "/mythcall/mythcall_EULA.html");
        }
        // On high-density screens the page font is 13 and the title is 15; otherwise they are 16
        // and 18.
        settings.setDefaultFontSize(this.isSmallFont ? 13 : 16);
        titleView.setTextSize(isSmallFont ? 15 : 18);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always returns true, so every touch that reaches the activity is consumed after the zoom
        // buttons are hidden.
        super.onTouchEvent(event);
        if (zoomController != null) {
            zoomController.setVisible(false);
        }
        return true;
    }
}
