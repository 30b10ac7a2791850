/*
 * Shows one discovery item's web page inside a WebView, with a bottom bar for back, reload, share,
 * add to favourites and close. The FindItem passed in the arguments sets the page URL, how far the
 * WebView is inset from the top and bottom, and whether text zoom follows the app font size. The
 * layout is inflated in onCreate, but the WebView is set up and loaded only once the fragment is
 * visible to the user, whether that happens in onCreateView or in setUserVisibleHint. The WebView
 * clients keep the url and pageTitle fields current, and the share and favourite actions read
 * those fields.
 */
package com.obvetro.mythcall.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Collection;
import com.obvetro.mythcall.models.FindItem;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.EventTracker;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.LoadingDialog;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 第三方网页界面
 */
public class ThirdPartyFragment extends Fragment implements View.OnClickListener {

    /**
     * Argument key under which the Serializable FindItem is stored. onCreate reads it with no null
     * check, so the fragment must be created with this argument set.
     */
    public static final String ARG_FIND_ITEM = "finditem";

    private boolean isTablet = false;
    private int displayType;

    private String imagePath;
    /**
     * URL of the current page. onLoadResource refreshes it from the WebView, and share and
     * favourite read it. It stays empty until the first resource loads.
     */
    private String url = "";
    /**
     * Title reported by the page through onReceivedTitle. It stays empty until a title arrives,
     * and in that case sharing falls back to url.
     */
    private String pageTitle = "";
    /**
     * Set while a ShareThread is preparing the screenshot, so that further share taps return early
     * instead of starting another thread.
     */
    private boolean isSharing;
    private WebView webView;
    private FindItem findItem;
    /**
     * Makes initViews run only once, even though onCreateView and setUserVisibleHint can both call
     * it.
     */
    private boolean isInitialized = false;
    /**
     * The host activity, captured in onAttach. onCreate uses it to inflate the layout, so it must
     * be set before onCreate runs.
     */
    private Context context;
    private RelativeLayout backLayout;
    private RelativeLayout refreshLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout favAddLayout;
    private RelativeLayout closeLayout;
    private ImageView backIcon;
    private ImageView refreshIcon;
    private ImageView shareIcon;
    private ImageView favAddIcon;
    private ImageView closeIcon;
    private LoadingDialog loadingDialog;
    private ZoomButtonsController zoomController;

    /**
     * Created the first time a share dialog opens and reused after that. It runs on the thread
     * that first creates it, which is the UI thread when the dialog opens through the
     * ShareThread's runOnUiThread.
     */
    private Handler shareHandler;//分享结果回调
    /**
     * Refreshed from getUserVisibleHint each time it is checked. Back and touch events, and lazy
     * initialization, act only while it is true.
     */
    protected boolean userVisible;

    /**
     * Inflated once in onCreate. onCreateView returns this same view each time instead of
     * inflating a new one.
     */
    View rootView;
    private String cachedTitle;
    public static final int TYPE_NONE = 0;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;

    /**
     * Looks up WebView's getZoomButtonsController by reflection and calls it on webView. Any
     * failure is only printed and leaves zoomController null, which the touch listener checks
     * before use.
     */
    private void initZoomController() {
        try {
            zoomController = (ZoomButtonsController) Class.forName("android.webkit.WebView")
                    .getMethod("getZoomButtonsController").invoke(webView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ShareContent from the current page and opens the share popup anchored at the given
     * view. The title is pageTitle, or url when no title has arrived yet. The screenshot path is
     * attached only when ShareThread managed to save one.
     */
    private void showShareDialog(View anchor) {
        //定义分享结果回调
        if (shareHandler == null) {
            // Turns a message code into a toast. Code 0 shows share_success, code 1 shows
            // share_cancel, and code 2 shows the string carried in msg.obj.
            shareHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    String str;
                    switch (msg.what) {
                        case 0:
                            str = getString(R.string.share_success);
                            WarningDialog.showToastWithAnim(context, str, R.style.ToastAnim, Toast.LENGTH_LONG);
                            break;
                        case 1:
                            str = getString(R.string.share_cancel);
                            WarningDialog.showToastWithAnim(context, str, R.style.ToastAnim, Toast.LENGTH_LONG);
                            break;
                        case 2:
                            str = (String) msg.obj;
                            WarningDialog.showToastWithAnim(context, str, R.style.ToastAnim, Toast.LENGTH_LONG);
                            break;
                    }
                }
            };
        }

        String title = !TextUtils.isEmpty(pageTitle) ? pageTitle : url;

        ShareContent shareContent = new ShareContent();
        shareContent.setTitle(title);
        shareContent.setTitleUrl(url);
        shareContent.setText("");
        shareContent.setSite(getString(R.string.app_name));
        shareContent.setSiteUrl(url);
        if (!TextUtils.isEmpty(imagePath)) {
            shareContent.setImagePath(imagePath);
        }

        SharePopup sharePopup = new SharePopup(getActivity(), 0, shareContent);
        sharePopup.showAt(anchor);
        sharePopup.setListener(new SharePopup.OnShareListener() {
            @Override
            public void onPlatformSelected(String name) {
            }

            // Posts code 2, carrying the share_failure string formatted with the text the popup
            // passed in.
            @Override
            public void onShareComplete(String name, String msg) {
                Message message = shareHandler.obtainMessage();
                message.what = 2;
                message.obj = getString(R.string.share_failure, msg);
                shareHandler.sendMessage(message);
            }

            @Override
            public void onCancel() {
                shareHandler.sendEmptyMessage(0);
            }

            @Override
            public void onShareFailed() {
                shareHandler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Saved here because onCreate runs after onAttach and needs a Context to inflate the
        // layout.
        this.context = activity;


        ((BannersActivity) getActivity()).addBackTouchListener(new BannersActivity.BackTouchListener() {
            @Override
            public boolean onBackPressed() {
                userVisible = getUserVisibleHint();
                if (userVisible && webView != null) {
                    // Back first moves through the WebView history. Once there is no earlier page,
                    // it closes the whole activity.
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                userVisible = getUserVisibleHint();
                if (userVisible) {
                    // Hides the reflective zoom controls on each touch while the fragment is
                    // visible, and consumes the event.
                    if (zoomController != null) {
                        zoomController.setVisible(false);
                    }
                    return true;
                }
                return false;
            }

        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
                if (webView != null) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                    } else {
                        getActivity().finish();
                    }
                }
                break;
            case R.id.rl_refresh:
                webView.reload();
                break;
            case R.id.rl_share:
                // A share is already being prepared, so this tap is ignored.
                if (isSharing) {
                    return;
                }

                // The screenshot is captured and written to disk on a background thread. The popup
                // is then opened back on the UI thread.
                new ShareThread(v).start();

                break;
            case R.id.rl_fav_add:
                // Save time is formatted as text such as 2000-01-31 13:05:09, using the formatter
                // DateUtil returns.
                DateFormat df = DateUtil.newChinaDateFormat("yyyy-MM-dd HH:mm:ss");
                long currentTime = System.currentTimeMillis();
                String saveTime = df.format(new Date(currentTime));

                Collection collection = new Collection();
                collection.setNetTitle(pageTitle);
                collection.setNetUrl(url);
                collection.setPath("");
                collection.setSaveTime(saveTime);
                String hideTop = findItem.getHideTopAndroid();
                String hideBottom = findItem.getHideBottomAndroid();
                // Empty inset values count as 0. A value that is not an integer makes
                // Integer.valueOf throw NumberFormatException.
                hideTop = TextUtils.isEmpty(hideTop) ? "0" : hideTop;
                hideBottom = TextUtils.isEmpty(hideBottom) ? "0" : hideBottom;
                int top = Integer.valueOf(hideTop);
                int bottom = Integer.valueOf(hideBottom);
                collection.setHideTopAndroid(top);
                collection.setHideBottomAndroid(bottom);
                collection.setShowAdds(1);
                String shortDes = findItem.getShortDescription();
                // adjustSize is 0 only when the short description is non-empty and starts or ends
                // with a space. For example, " x" gives 0, while "x" or an empty description gives
                // 1.
                int adjustsize = (!TextUtils.isEmpty(shortDes) && (shortDes.startsWith(" ") || shortDes.endsWith(" "))) ? 0 : 1;
                collection.setAdjustSize(adjustsize);
                // Inserts only when no matching collection already exists, so saving the same page
                // twice does not duplicate it. Nothing is shown when the page is already saved or
                // when the insert fails.
                boolean isExist = new CallDatabase(context).hasCollection(collection);
                if (!isExist) {
                    boolean isSuccess = new CallDatabase(context).insertCollection(collection);

                    if (isSuccess) {
                        String str = getString(R.string.collection_add_success);
                        WarningDialog.showToastWithAnim(context, str, R.style.ToastAnim, Toast.LENGTH_LONG);
                    }
                }
                break;
            case R.id.rl_close:
                getActivity().finish();
                break;
        }
    }

    /**
     * Saves a screenshot for sharing off the UI thread and then opens the share popup on the UI
     * thread.
     */
    private class ShareThread extends Thread {

        private View anchorView;

        private ShareThread(View anchorView) {
            this.anchorView = anchorView;
        }

        @Override
        public void run() {
            super.run();

            isSharing = true;

            File imageFile = FileStore.getCacheFile(context, "share_third_image");
            // An empty path means no image. The same fixed cache name is used each time, so each
            // share overwrites the previous screenshot.
            imagePath = imageFile != null ? imageFile.getAbsolutePath() : "";
            Bitmap bitmap = UiStyleUtils.captureSquareScreenshot(getActivity());
            if (bitmap != null) {
                boolean success = FileStore.saveBitmapAsPng(bitmap, imagePath);
                if (!success) {
                    imagePath = "";
                }

                // Frees the bitmap as soon as the PNG is written, because only the file path is
                // passed on to the share popup.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                    System.gc();
                }
            } else {
                imagePath = "";
            }

            // The fragment may have been detached while the screenshot was saved. In that case the
            // flag is cleared and no popup is shown.
            Activity activity = getActivity();
            if (activity == null) {
                isSharing = false;
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showShareDialog(anchorView);

                    // Cleared only after the popup is shown, so a tap made while the popup is
                    // opening is still ignored.
                    isSharing = false;
                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates with the context saved in onAttach and no parent. onCreateView hands back this
        // same view.
        rootView = View.inflate(context, R.layout.activity_third_party, null);

        findItem = (FindItem) getArguments().getSerializable(ARG_FIND_ITEM);

        //隐藏标题行
        RelativeLayout viewTitle = (RelativeLayout) rootView.findViewById(R.id.rl_title);
        // Made INVISIBLE rather than GONE, so the title row still takes up its space in the
        // RelativeLayout.
        viewTitle.setVisibility(View.INVISIBLE);

        webView = (WebView) rootView.findViewById(R.id.wv_third_party);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        String hideTop = findItem.getHideTopAndroid();
        String hideBottom = findItem.getHideBottomAndroid();
        hideTop = TextUtils.isEmpty(hideTop) ? "0" : hideTop;
        hideBottom = TextUtils.isEmpty(hideBottom) ? "0" : hideBottom;
        // Insets are given in dp. The bottom margin adds 40 dp, presumably for the bottom button
        // bar. For example, hideBottom "10" gives a 50 dp bottom margin, and an empty hideTop
        // gives 0.
        int top = Integer.valueOf(hideTop);
        int bottom = Integer.valueOf(hideBottom);
        lp.topMargin = UiStyleUtils.dpToPixel(context, top);
        lp.bottomMargin = UiStyleUtils.dpToPixel(context, 40 + bottom);
        webView.setLayoutParams(lp);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        userVisible = getUserVisibleHint();
        // The WebView is set up only when the fragment is visible. Otherwise setUserVisibleHint
        // does it later, once rootView exists.
        if (userVisible) {
            if (!isInitialized) {
                initViews();
                String classifyName = findItem.getName();
                // The return value is discarded.
                findItem.getLinkUrl();
                Map<String, Object> params = new HashMap<>();
                params.put("title", classifyName);
                // This path reports the click event only on the first initialization.
                // setUserVisibleHint reports it again each time the fragment becomes visible.
                EventTracker.reportEvent(context, params, "EVENT_DISCOVERY_ITEM_CLICK");
            }
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //释放WebView
        if (webView != null) {
            webView.reload();
            webView.removeAllViews();
            webView.destroy();
        }
    }

    /**
     * 获取网络类型
     *
     * @return type // 0:无网络 1:2G 2:wifi/以太网 3:3G及以上 5:其他
     */
    public int getNetworkType() {
        // Stays 0 when there is no active network or the active one is not connected.
        int netType = 0;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo != null) {
            int nType = networkInfo.getType();
            boolean isCon = networkInfo.isConnected();

            if (isCon) {
                if (nType == ConnectivityManager.TYPE_WIFI || nType == ConnectivityManager.TYPE_ETHERNET) {
                    netType = 2;
                } else if (nType == ConnectivityManager.TYPE_MOBILE) {
                    int nSubType = networkInfo.getSubtype();
                    // Depends on the numeric order of the TelephonyManager subtype constants:
                    // every subtype at or above UMTS counts as 3. Only GPRS, EDGE and UNKNOWN,
                    // which sit below UMTS, give 1.
                    if (nSubType >= TelephonyManager.NETWORK_TYPE_UMTS) {
                        netType = 3;
                    } else if (
                            nSubType == TelephonyManager.NETWORK_TYPE_GPRS ||
                                    nSubType == TelephonyManager.NETWORK_TYPE_EDGE ||
                                    nSubType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                        netType = 1;
                    } else {
                        netType = 5;
                    }
                } else {
                    // Connected networks that are neither Wi-Fi, Ethernet nor mobile, such as
                    // Bluetooth, give 5.
                    netType = 5;
                    if (nType >= ConnectivityManager.TYPE_MOBILE_SUPL
                            && nType <= ConnectivityManager.TYPE_MOBILE_HIPRI) {
                        // The return value is discarded, so netType stays 5 here.
                        networkInfo.getSubtype();
                    }
                }
            } else {
                netType = 0;
            }
        }

        return netType;
    }

    /**
     * initial view
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void initViews() {
        // Guards against the two callers: whichever of onCreateView and setUserVisibleHint sees
        // the fragment visible first does the setup.
        if (isInitialized) {
            return;
        }
        isInitialized = true;

        isTablet = UiStyleUtils.isHighDensity(context);
        // Passed on to the loading dialog and to each warning dialog as their display type.
        displayType = UiStyleUtils.getCurrentBaseColor(context);
        backLayout = (RelativeLayout) rootView.findViewById(R.id.rl_back);
        refreshLayout = (RelativeLayout) rootView.findViewById(R.id.rl_refresh);
        shareLayout = (RelativeLayout) rootView.findViewById(R.id.rl_share);
        favAddLayout = (RelativeLayout) rootView.findViewById(R.id.rl_fav_add);
        closeLayout = (RelativeLayout) rootView.findViewById(R.id.rl_close);
        backIcon = (ImageView) rootView.findViewById(R.id.iv_back);
        refreshIcon = (ImageView) rootView.findViewById(R.id.iv_refresh);
        shareIcon = (ImageView) rootView.findViewById(R.id.iv_share);
        favAddIcon = (ImageView) rootView.findViewById(R.id.iv_fav_add);
        closeIcon = (ImageView) rootView.findViewById(R.id.iv_close);
        // Each icon gets a state selector built from the same two colours and its own drawable.
        StateListDrawable backSd = UiStyleUtils.createIconSelector(context, 0xFF525151, 0xFF959595, R.drawable.thirdparty_back);
        backIcon.setImageDrawable(backSd);
        StateListDrawable refreshSd = UiStyleUtils.createIconSelector(context, 0xFF525151, 0xFF959595, R.drawable.thirdparty_refresh);
        refreshIcon.setImageDrawable(refreshSd);
        StateListDrawable shareSd = UiStyleUtils.createIconSelector(context, 0xFF525151, 0xFF959595, R.drawable.thirdparty_share);
        shareIcon.setImageDrawable(shareSd);
        StateListDrawable favAddSd = UiStyleUtils.createIconSelector(context, 0xFF525151, 0xFF959595, R.drawable.thirdparty_fav_add);
        favAddIcon.setImageDrawable(favAddSd);
        StateListDrawable closeSd = UiStyleUtils.createIconSelector(context, 0xFF525151, 0xFF959595, R.drawable.thirdparty_close);
        closeIcon.setImageDrawable(closeSd);
        backLayout.setOnClickListener(this);
        refreshLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        favAddLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);

        // The dialog is shown and hidden by onPageStarted and onPageFinished below. With a dim
        // amount of 0, the page behind stays undimmed.
        loadingDialog = new LoadingDialog(getActivity(), displayType, true, true);
        loadingDialog.setDimAmount(0.0F);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                // Stores the page's own URL (view.getUrl()) rather than the resource URL, so share
                // and favourite always see the page address.
                ThirdPartyFragment.this.url = view.getUrl();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Turns image loading back on if anything turned it off during the load, so images
                // appear once the page finishes.
                if (!webView.getSettings().getLoadsImagesAutomatically()) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                }

                loadingDialog.dismiss();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loadingDialog.show();
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Reads a channel meta-data string from the application. Only when it equals
                // "google" is the user asked whether to continue past the certificate error; for
                // any other channel, including a different value, the load is cancelled.
                String mapName = MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
                if (mapName.equals("google")) {
                    final WarningDialog dialog = new WarningDialog(context, getString(R.string.hint), getString(R.string.warning_ssl_fail),
                            getString(R.string.warning_continue), getString(R.string.warning_cancel),
                            true, true, true, 260, displayType, true, true);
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
                } else {
                    handler.cancel();
                }
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return super.shouldOverrideKeyEvent(view, event);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // mailto, geo and tel links go to an external app through ACTION_VIEW. Returning
                // true stops the WebView from loading them, even when no app handles them.
                if (url.startsWith("mailto:") || url.startsWith("geo:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        intent.setComponent(null);
                        intent.setSelector(null);
                        startActivity(intent);
                        return true;
                    } catch (Exception e) {
                    }
                }
                // The prefix checks also cover https and ftps. Only those schemes stay in the
                // WebView through the super call at the end. Every other scheme is sent to an
                // external app and consumed with true.
                if (!url.startsWith("http") && !url.startsWith("ftp")) {

                    try {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // 获取系统可以处理该intent的应用
                        List<ResolveInfo> infos = getContext().getPackageManager()
                                .queryIntentActivities(intent,
                                        PackageManager.MATCH_DEFAULT_ONLY);
                        // When a matching app exists, the intent is launched in a new task.
                        // Otherwise the launch is still tried, and the failure is logged with the
                        // URL.
                        if (infos.size() > 0) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);

                        } else
                            try {
                                startActivity(intent);

                            } catch (Exception e) {
                                e.printStackTrace();
                                AppLogger.error("debug", "startActivity,url:" + url, e);
                            }
                        return true;

                    } catch (Exception e) {
                        e.printStackTrace();
                        return true;
                    }
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);//可用缩放
        webSettings.setDisplayZoomControls(false);//隐藏放大缩小按钮
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // JavaScript, DOM storage and databases are enabled, and scripts may open windows, so
        // pages that rely on them work. Mixed http content inside https pages is blocked.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        int netWorkType = getNetworkType();
        //连上网络后读取最新页面
        if (netWorkType != 0) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        // Matches only a release string of exactly "4.1". A version such as "4.1.2" does not
        // match.
        if (android.os.Build.VERSION.RELEASE.equals("4.1")) {
            webSettings.setAllowFileAccessFromFileURLs(true);
        }
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        //是否加载图片 ，true为加载
        webSettings.setLoadsImagesAutomatically(true);
        //是否在本地文件中允许存取数据
        webSettings.setAllowFileAccess(false);
        // 启用地理定位
        webSettings.setGeolocationEnabled(true);
        //设置定位的数据库路径
        webSettings.setGeolocationDatabasePath(context.getDir("databases", Context.MODE_PRIVATE)
                .getAbsolutePath());
        webView.requestFocus();
        CustomWebChromeClient webChromeClient = new CustomWebChromeClient();
        webView.setWebChromeClient(webChromeClient);
        webView.setDownloadListener(new DownloadStartListener());

        //禁止保存密码
        webSettings.setSavePassword(false);

        /** 按字体大小设置调整文字缩放，最大100 */
        boolean adjustsize = StringMatcher.isTrimmedOrEmpty(findItem.getShortDescription());
        if (adjustsize) {
            float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
            // The base zoom is 75 when isHighDensity is true and 100 otherwise, scaled by the
            // stored font size and capped at 100. For example, 1.2 gives 90 in the first case and
            // 120 capped to 100 in the second.
            int textZoom = (int) ((isTablet ? 75 : 100) * fontSize);
            textZoom = textZoom > 100 ? 100 : textZoom;
            webSettings.setTextZoom(textZoom);
        }

        String pageUrl = findItem.getLinkUrl();
        // The link goes through replaceUserPlaceholders before loading.
        String userParameterUrl = UiStyleUtils.replaceUserPlaceholders(pageUrl);
        webView.loadUrl(userParameterUrl);


    }

    /**
     * Asks the user before granting geolocation, tracks the page title, and accepts JavaScript
     * alerts without showing them.
     */
    final class CustomWebChromeClient extends WebChromeClient {

        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
            // Calls super first, then shows this fragment's own dialog.
            super.onGeolocationPermissionsShowPrompt(origin, callback);
            // Shows a dialog naming the requesting origin. Continue grants access and Cancel
            // denies it. In both cases the third argument is false, so the choice is not retained.
            final WarningDialog dialog = new WarningDialog(context, getString(R.string.hint), origin + " 请求使用您的位置信息",
                    getString(R.string.warning_continue), getString(R.string.warning_cancel),
                    true, true, true, 260, displayType, true, true);
            dialog.show();
            dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
                @Override
                public void onClickOkBtn() {
                    callback.invoke(origin, true, false);
                }
            });
            dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
                @Override
                public void onClickCancelBtn() {
                    callback.invoke(origin, false, false);
                }
            });

        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // Kept for the share title and the favourite entry.
            ThirdPartyFragment.this.pageTitle = title;

        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Confirms straight away and returns true, so no alert dialog appears and the page
            // script carries on.
            result.confirm();
            return true;
        }
    }

    /**
     * Hands every download URL to an external app through ACTION_VIEW instead of downloading
     * inside the WebView.
     */
    private class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            Uri pageUri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, pageUri);
            // startActivity is not wrapped in a try block here, unlike the URL handling above.
            startActivity(intent);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = getUserVisibleHint();
        if (userVisible && rootView != null) {
            // initViews returns at once after the first run, but the click event below is reported
            // every time the fragment becomes visible.
            initViews();
            String classifyName = findItem.getName();
            findItem.getLinkUrl();
            Map<String, Object> params = new HashMap<>();
            params.put("title", classifyName);
            EventTracker.reportEvent(context, params, "EVENT_DISCOVERY_ITEM_CLICK");
        }
    }

}
