/*
 * Hosts a web page in a WebView framed by a bottom toolbar (back, refresh, share, favourite,
 * close) and, in the "xw" mode, a title bar plus a JavaScript bridge that page scripts call to
 * open, detect, download or install apps and to open a browser. onCreate reads the launch extras,
 * sizes the layout, installs a WebViewClient that filters some requests, hands non-web schemes to
 * other apps and decides SSL errors, and then loads the page. In xw mode the page loads only after
 * a phone-state permission request; a granted request first builds a signed URL. Sharing runs
 * ShareThread off the UI thread to save a screenshot and then opens the share popup on the UI
 * thread. App installs go through downloadApk, which checks DownloadManager for an earlier
 * download of the same URL before starting a new one through WVLoadService.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.models.Collection;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.service.WVLoadService;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.DeviceIdUtil;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.SharePopup.OnShareListener;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickCancelBtnListener;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ThirdPartyActivity extends BaseActivity implements OnClickListener {
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_URL = "url";
	/**
	 * Holds the same key as EXTRA_URL, so both constants name one extra.
	 */
	public static final String EXTRA_PAGE_URL = "url";
	public static final String EXTRA_ICON_URL = "icon_url";
	public static final String EXTRA_HIDE_TOP = "hideTopAndroid";
	public static final String EXTRA_HIDE_BOTTOM = "hideBottomAndroid";
	public static final String EXTRA_SHOW_ADS = "show_adds";
	public static final String EXTRA_CHANGE_FONT_SIZE = "change_font_size";
	public static final String EXTRA_IS_XW = "isxw";

	private static final int DEFAULT_REQUEST_CODE = 0;
	private static final int DEFAULT_PERMISSION_CODE = 0;

	public static final int SHARE_STATE_SUCCESS = 0;
	public static final int SHARE_STATE_CANCEL = 1;
	public static final int SHARE_STATE_FAILURE = 2;

	private String pageTitle;
	private String pageUrl;
	private String iconUrl;
	/**
	 * Offsets in dp added to the WebView's top and bottom margins. They stay 0 when the extra is
	 * missing or not numeric, because parseInt throws NumberFormatException for both null and bad
	 * text.
	 */
	private int hideTop;
	private int hideBottom;
	/**
	 * The initializer is always overwritten in onCreate by an extra that defaults to false. When
	 * this is false, shouldInterceptRequest blanks the listed request hosts.
	 */
	private boolean showAds = true;
	private boolean adjustFontSize;
	private boolean isXwPage = false;
	private WebView webView;

	private RelativeLayout rlBack;
	private RelativeLayout rlRefresh;
	private RelativeLayout rlShare;
	private RelativeLayout rlFavAdd;
	private RelativeLayout rlClose;

	private ImageView ivBack;
	private ImageView ivRefresh;
	private ImageView ivShare;
	private ImageView ivFavAdd;
	private ImageView ivClose;

	private LoadingDialog loadingHelper;
	/**
	 * Set on the JavaScript bridge thread by InstallAPP before the UI-thread runnable reads it. It
	 * is always non-empty and ends in ".apk" by then.
	 */
	private String apkName = "";
	private String apkPath = "";

	/**
	 * Refreshed on every resource load from the WebView's current page URL. It is the address used
	 * for sharing and for favourites.
	 */
	private String currentUrl = "";
	private String webTitle = "";
	private String sharePicPath;
	/**
	 * Set by ShareThread on its own thread and cleared on the UI thread after the popup opens.
	 * onClick ignores share taps while it is set, so only one capture runs at a time.
	 */
	private boolean isSharing;
	/**
	 * Filled only by initZoomButtons through reflection. onTouchEvent hides it when it is present.
	 */
	private ZoomButtonsController zoomButtons;
	/**
	 * Set when UiStyleUtils reports a high-density screen. It lowers the base text-zoom ratio from
	 * 100 to 75.
	 */
	private boolean smallScreen = false;
	private int themeColor;

	/**
	 * Created lazily in showShareDialog, which runs on the UI thread, so the no-argument Handler
	 * binds to the main looper and its toasts run there.
	 */
	private Handler shareHandler;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_third_party);
		if (UiStyleUtils.isHighDensity(this)) {
			smallScreen = true;
		}
		Intent intent = getIntent();
		pageTitle = intent.getStringExtra(EXTRA_TITLE);
		pageUrl = intent.getStringExtra(EXTRA_URL);
		iconUrl = intent.getStringExtra(EXTRA_ICON_URL);
		try {
			// A missing extra reaches parseInt as null and lands in this catch as well, so a
			// launch intent without these extras keeps both offsets at 0.
			hideTop = Integer.parseInt(intent.getStringExtra(EXTRA_HIDE_TOP));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		try {
			hideBottom = Integer.parseInt(intent
					.getStringExtra(EXTRA_HIDE_BOTTOM));
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		}
		// Ad filtering is therefore on by default. A caller must pass true to let the listed hosts
		// through.
		showAds = intent.getBooleanExtra(EXTRA_SHOW_ADS, false);
		adjustFontSize = intent.getBooleanExtra(EXTRA_CHANGE_FONT_SIZE, true);
		isXwPage = intent.getBooleanExtra(EXTRA_IS_XW, false);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);

		int webViewMarginTop = 0;
		RelativeLayout rlTitle = (RelativeLayout) findViewById(R.id.rl_title);
		// In xw mode the title bar is shown. When setStatusBarColor returns true, the bar is 35dp
		// high and the WebView is pushed down by 35dp plus the status bar height; otherwise the
		// bar is 50dp. For example, if 35dp comes to 70px and the status bar is 48px, the margin
		// is 118px before hideTop is added.
		if (isXwPage) {
			rlTitle.setVisibility(View.VISIBLE);
			if (UiStyleUtils.setStatusBarColor(this,
					UiStyleUtils.getCurrentBaseColor(this))) {
				rlTitle.getLayoutParams().height = UiStyleUtils.dpToPixel(this,
						35);
				webViewMarginTop = UiStyleUtils.dpToPixel(this, 35)
						+ UiStyleUtils.getStatusBarHeight(this);
			} else {
				rlTitle.getLayoutParams().height = UiStyleUtils.dpToPixel(this,
						50);
				webViewMarginTop = UiStyleUtils.dpToPixel(this, 50);
			}

			TextView tvTitle = (TextView) findViewById(R.id.tv_title);
			LinearLayout llBack = (LinearLayout) findViewById(R.id.ll_back);
			llBack.setOnClickListener(this);
			ImageView ivBackTitle = (ImageView) findViewById(R.id.iv_backTitle);
			TextView tvSubTitle = (TextView) findViewById(R.id.tv_subTitle);
			tvSubTitle.setOnClickListener(this);

			UiStyleUtils
					.applyTitleBarStyle(this, rlTitle, tvTitle, tvSubTitle,
							ivBackTitle);
		} else {
			rlTitle.setVisibility(View.GONE);
			// The light status bar flag exists only from API 23, so older versions keep their
			// default bar.
			if (Build.VERSION.SDK_INT >= 23) {
				UiStyleUtils.setStatusBarColor(this, Color.WHITE);
				UiStyleUtils.setLightStatusBar(this, true);
			}
		}

		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		rlRefresh = (RelativeLayout) findViewById(R.id.rl_refresh);
		rlShare = (RelativeLayout) findViewById(R.id.rl_share);
		rlFavAdd = (RelativeLayout) findViewById(R.id.rl_fav_add);
		rlClose = (RelativeLayout) findViewById(R.id.rl_close);

		ivBack = (ImageView) findViewById(R.id.iv_back);
		ivRefresh = (ImageView) findViewById(R.id.iv_refresh);
		ivShare = (ImageView) findViewById(R.id.iv_share);
		ivFavAdd = (ImageView) findViewById(R.id.iv_fav_add);
		ivClose = (ImageView) findViewById(R.id.iv_close);
		StateListDrawable backSelector = UiStyleUtils.createIconSelector(this,
				0xff525151, 0xff959595, R.drawable.thirdparty_back);
		ivBack.setImageDrawable(backSelector);
		StateListDrawable refreshSelector = UiStyleUtils.createIconSelector(
				this, 0xff525151, 0xff959595, R.drawable.thirdparty_refresh);
		ivRefresh.setImageDrawable(refreshSelector);
		StateListDrawable shareSelector = UiStyleUtils.createIconSelector(this,
				0xff525151, 0xff959595, R.drawable.thirdparty_share);
		ivShare.setImageDrawable(shareSelector);
		StateListDrawable favsdelSelector = UiStyleUtils
				.createIconSelector(this, 0xff525151, 0xff959595,
						R.drawable.thirdparty_fav_add);
		ivFavAdd.setImageDrawable(favsdelSelector);
		StateListDrawable closeSelector = UiStyleUtils.createIconSelector(this,
				0xff525151, 0xff959595, R.drawable.thirdparty_close);
		ivClose.setImageDrawable(closeSelector);

		rlBack.setOnClickListener(this);
		rlRefresh.setOnClickListener(this);
		rlShare.setOnClickListener(this);
		rlFavAdd.setOnClickListener(this);
		rlClose.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.wv_third_party);
		if (isXwPage) {
			// Exposes this activity's @JavascriptInterface methods to page scripts as
			// window.android. Only xw pages get them.
			webView.addJavascriptInterface(this, "android");
		}

		RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams) webView
				.getLayoutParams();
		// The top margin is the title-bar offset plus hideTop dp. The bottom margin reserves 40dp
		// for the toolbar plus hideBottom; for example, hideBottom 10 gives 50dp.
		webViewParams.topMargin = webViewMarginTop
				+ UiStyleUtils.dpToPixel(this, hideTop);
		webViewParams.bottomMargin = UiStyleUtils.dpToPixel(this,
				40 + hideBottom);

		loadingHelper = new LoadingDialog(this, themeColor, true, true);
		// A dim amount of 0 keeps the loading dialog from darkening the page behind it.
		loadingHelper.setDimAmount(0);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				super.onLoadResource(view, url);
				// Uses the view's page URL rather than the resource URL passed in, so currentUrl
				// follows the main frame, including after redirects.
				currentUrl = view.getUrl();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Shown on every page start and dismissed in onPageFinished. A navigation that
				// starts and finishes several times toggles it each time.
				loadingHelper.show();
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view,
					HttpAuthHandler handler, String host, String realm) {
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
				return super.shouldOverrideKeyEvent(view, event);
			}

			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Deprecated
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					String url) {
				// When ads are off, any request whose URL contains one of the two listed host
				// strings gets an empty response with a null stream, so nothing from those hosts
				// reaches the page.
				if (!showAds) {
					List<String> adsUrls = new ArrayList<String>();
					adsUrls.add("pos.baidu.com");
					adsUrls.add("googleads.g.doubleclick.net");
					for (int i = 0; i < adsUrls.size(); i++) {
						if (url.contains(adsUrls.get(i))) {
							return new WebResourceResponse(
									"text/html",
									"utf-8", null);
						}
					}
				}

				// One known image URL is replaced by an image fetched from a fixed asset host.
				// This fetch runs synchronously on the thread that asks for the resource.
				// openUrlStream gives null on any failure, which leaves the response body empty.
				List<String> replaceUrls = new ArrayList<String>();
				replaceUrls.add("s.juancdn.com/jpwebapp/images/go_load.png");
				for (int i = 0; i < replaceUrls.size(); i++) {
					if (url.contains(replaceUrls.get(i))) {
						String hostUrl = "http://assets.example/resource/img/";
						String netUrl = "system/empty.png";
						String newUrl = UiStyleUtils.ensureAbsoluteUrl(netUrl,
								hostUrl);
						return new WebResourceResponse(
								"text/html",
								"utf-8",
								openUrlStream(newUrl));
					}
				}

				return super.shouldInterceptRequest(view, url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// Reinstates automatic image loading if anything turned it off during the load.
				// The loading dialog is closed afterwards in every case.
				if (!webView.getSettings().getLoadsImagesAutomatically()) {
					webView.getSettings().setLoadsImagesAutomatically(true);
				}
				loadingHelper.dismiss();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// The build channel from manifest meta-data decides the outcome. A channel equal
				// to one fixed name or ending in "Foreign" lets the user choose between proceeding
				// and cancelling in a dialog; any other channel cancels the load at once.
				String channel = MyApplication.getInstance()
						.getMetaDataString("BaiduMobAd_CHANNEL");
				if (channel.equals("google") || channel.endsWith("Foreign")) {
					final WarningDialog w = new WarningDialog(
							ThirdPartyActivity.this,
							ThirdPartyActivity.this.getString(R.string.hint),
							ThirdPartyActivity.this
									.getString(R.string.warning_ssl_fail),
							ThirdPartyActivity.this
									.getString(R.string.warning_continue),
							ThirdPartyActivity.this
									.getString(R.string.warning_cancel), true,
							true, true, 260, themeColor, true, true);
					w.show();
					// Copies the handler into a final local so that the anonymous listeners can
					// capture it.
					final SslErrorHandler sslHandler = handler;
					w.setOkListener(new OnClickOkBtnListener() {
						@Override
						public void onClickOkBtn() {
							sslHandler.proceed();
						}
					});
					w.setCancelListener(new OnClickCancelBtnListener() {
						@Override
						public void onClickCancelBtn() {
							sslHandler.cancel();
						}
					});
				} else {
					handler.cancel();
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				AppLogger.info("debug", "url:" + url);
				// These schemes are always handed to an external ACTION_VIEW handler, and true is
				// returned even when no app handles them, so the WebView never tries to render
				// them.
				if (url.startsWith("mailto:") || url.startsWith("geo:")
						|| url.startsWith("tel:")) {
					Intent newintent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					try {
						startActivity(newintent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				} else if (url.startsWith("intent://")) {
					try {
						Intent intent = Intent.parseUri(url,
								Intent.URI_INTENT_SCHEME);
						intent.addCategory(Intent.CATEGORY_BROWSABLE);
						intent.setComponent(null);
						intent.setSelector(null);
						startActivityIfNeeded(intent, -1);
						return true;
					} catch (Exception e) {
						// fall back to loading the url in the WebView
					}
				} else if (!url.startsWith("http") && !url.startsWith("ftp")) {
					try {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						int selectItemShow = PackageManager.MATCH_DEFAULT_ONLY;
						List<?> apps = getPackageManager().queryIntentActivities(
								intent, selectItemShow);
						if (apps.size() > 0) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							return true;
						} else {
							try {
								startActivity(intent);
								return true;
							} catch (Exception e) {
								e.printStackTrace();
								AppLogger.error("debug", "startActivity,url:"
										+ url, e);
								return true;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						return true;
					}
				}
				// In xw mode, http(s) links to any host other than the list page's own host open
				// in an external app, and the WebView stays on the current page.
				if (isXwPage && url.startsWith("http")
						&& !"h5.51xianwan.com".equals(Uri.parse(url).getHost())) {
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
					return true;
				}
				// From API 26 the default handling is used, which returns false so the WebView
				// loads the URL itself. Earlier versions load it explicitly and report the URL as
				// handled.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					return super.shouldOverrideUrlLoading(view, url);
				} else {
					try {
						view.loadUrl(url);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
			}
		});
		WebSettings webSettings = webView.getSettings();
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setDefaultTextEncodingName("UTF-8");
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// A network type of 0 counts as offline, so the cache is preferred over the network; any
		// other type uses normal cache rules.
		if (AppPreferences.getInstance().getNetworkType() != 0) {
			webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		} else {
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}
		// This is an exact string match, so a release such as "4.1.2" does not enable file-URL
		// access.
		if (android.os.Build.VERSION.RELEASE.equals("4.1")) {
			webSettings.setAllowFileAccessFromFileURLs(true);
		}
		webSettings.setDomStorageEnabled(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setGeolocationEnabled(true);
		String dir = "/data/data/" + "org.itri.html5webview" + "/databases/";
		webSettings.setGeolocationDatabasePath(dir);

		// Placeholders are replaced before loading. In xw mode a granted permission rebuilds
		// pageUrl completely, so this result is used only outside xw mode.
		pageUrl = UiStyleUtils.replaceUserPlaceholders(pageUrl);
		if (isXwPage) {
			// The granted runnable builds keyCode as a digest of appId, deviceId, oaid, os,
			// verifyCode, phone and a fixed string joined in that order; changing the order
			// changes the signature. The six format slots take os, deviceId, oaid, appId, phone
			// and keyCode in that order. The denied runnable loads the list page without device
			// parameters.
			PermissionCallbacks.requestPermissionsWithRationale(this,
					DEFAULT_PERMISSION_CODE, null, new Runnable() {
						@Override
						public void run() {
							String os = String.valueOf(Build.VERSION.SDK_INT);
							String deviceId = MyApplication.getInstance()
									.getDeviceId2();
							String appId = "YOUR_APP_ID";
							String phone = AppPreferences.getInstance()
									.getPhoneNumber();
							String oaid = DeviceIdUtil
									.fetchOaid(ThirdPartyActivity.this);
							String verifyCode = "2";
							String keyCode = FileNameUtils.digest(appId + deviceId
									+ oaid + os + verifyCode + phone
									+ "YOUR_APP_SECRET");
							pageUrl = String
									.format("https://h5.51xianwan.com/try/try_list_plus.aspx?ptype=2&androidosv=%s&deviceid=%s&msaoaid=%s&appid=%s&appsign=%s&keycode=%s",
											os, deviceId, oaid, appId, phone,
											keyCode);
							AppLogger.info("other",
									"----------------------------url:"
											+ pageUrl);
							webView.loadUrl(pageUrl);
						}
					}, new Runnable() {
						@Override
						public void run() {
							webView.loadUrl("https://h5.51xianwan.com/try/try_list_plus.aspx?ptype=2");
						}
					}, new String[]{Manifest.permission.READ_PHONE_STATE});
		} else {
			webView.loadUrl(pageUrl);
		}
		// The chrome client and download listener are attached after loadUrl. In xw mode the load
		// may happen later, from the permission callback.
		webView.requestFocus();
		final CustomWebChromeClient mWebChromeClient = new CustomWebChromeClient();
		webView.setWebChromeClient(mWebChromeClient);
		webView.setDownloadListener(new ExternalDownloadListener());

		webSettings.setSavePassword(false);
		// Text zoom is the base ratio multiplied by the stored font-size factor, capped at 100.
		// For example, a small screen with factor 1.2 gives 75 × 1.2 = 90; a normal screen with
		// factor 1.2 gives 120, which is clamped to 100.
		if (adjustFontSize) {
			float appFontSizeOffset = AppPreferences.getInstance().getFloat(
					"KEY_FONT_SIZE");
			int thirdPageRatio = smallScreen ? 75 : 100;
			int textZoom = (int) (thirdPageRatio * appFontSizeOffset);
			if (textZoom <= 100) {
				webSettings.setTextZoom(textZoom);
			} else {
				webSettings.setTextZoom(100);
			}
		}
	}

	/**
	 * Releases the WebView after the base class teardown. A null check covers the case where
	 * onCreate never assigned it.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			webView.reload();
			webView.removeAllViews();
			webView.destroy();
		}
	}

	/**
	 * Must run on the UI thread, because it creates shareHandler and shows a popup. The share
	 * title falls back to currentUrl when no page title has arrived. The image is attached only
	 * when ShareThread left a non-empty sharePicPath.
	 */
	private void showShareDialog(final View v) {
		if (shareHandler == null) {
			shareHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					switch (msg.what) {
					case SHARE_STATE_SUCCESS:
						WarningDialog.showToastWithAnim(
								ThirdPartyActivity.this,
								getString(R.string.share_success),
								R.style.ToastAnim, 1);
						break;
					case SHARE_STATE_CANCEL:
						WarningDialog.showToastWithAnim(
								ThirdPartyActivity.this,
								getString(R.string.share_cancel),
								R.style.ToastAnim, 1);
						break;
					case SHARE_STATE_FAILURE:
						// The listener stores the formatted message text in obj for this code
						// only; the other two codes carry no payload.
						String errMsg = (String) msg.obj;
						WarningDialog.showToastWithAnim(
								ThirdPartyActivity.this, errMsg,
								R.style.ToastAnim, 1);
						break;
					}
				}
			};
		}

		String title = currentUrl;
		if (!TextUtils.isEmpty(webTitle)) {
			title = webTitle;
		}
		ShareContent content = new ShareContent();
		content.setTitle(title);
		content.setTitleUrl(currentUrl);
		content.setText("");
		content.setSite(getString(R.string.app_name));
		content.setSiteUrl(currentUrl);
		if (!TextUtils.isEmpty(sharePicPath)) {
			content.setImagePath(sharePicPath);
		}
		// The popup is shown before its listener is attached. Each listener callback posts one
		// SHARE_STATE code to shareHandler, which turns it into a toast on the main thread.
		SharePopup sharePopup = new SharePopup(this, 0, content);
		sharePopup.showAt(v);
		sharePopup.setListener(new OnShareListener() {
			@Override
			public void onShareComplete(String platformId, String platformName) {
				Message message = shareHandler.obtainMessage();
				message.what = SHARE_STATE_FAILURE;
				message.obj = getString(R.string.share_failure, platformName);
				shareHandler.sendMessage(message);
			}

			@Override
			public void onPlatformSelected(String platformId) {
			}

			@Override
			public void onCancel() {
				shareHandler.sendEmptyMessage(SHARE_STATE_SUCCESS);
			}

			@Override
			public void onShareFailed() {
				shareHandler.sendEmptyMessage(SHARE_STATE_CANCEL);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 分享
		case R.id.rl_share:
			// Ignores taps while a screenshot capture is still running on ShareThread.
			if (isSharing) {
				return;
			}
			new ShareThread(v).start();
			break;
		// 回退
		case R.id.rl_back:
			onBackPressed();
			break;
		// 刷新
		case R.id.rl_refresh:
			webView.reload();
			break;
		// 关闭
		case R.id.rl_close:
			finish();
			break;
		// 把网址添加到收藏
		case R.id.rl_fav_add:
			// Records the page title, current URL, icon URL, a timestamp in "yyyy-MM-dd HH:mm:ss"
			// form and the display flags as 0/1 ints. The entry is inserted only when
			// hasCollection finds no match, so a duplicate tap does nothing. RESULT_OK and a toast
			// follow only a successful insert.
			DateFormat dateFormatChina = DateUtil
					.newChinaDateFormat("yyyy-MM-dd HH:mm:ss");
			long currentTime = System.currentTimeMillis();
			String date = dateFormatChina.format(new Date(currentTime));
			Collection collection = new Collection();
			collection.setNetTitle(webTitle);
			collection.setNetUrl(currentUrl);
			collection.setPath(iconUrl);
			collection.setSaveTime(date);
			collection.setHideTopAndroid(hideTop);
			collection.setHideBottomAndroid(hideBottom);
			collection.setShowAdds(showAds ? 1 : 0);
			collection.setAdjustSize(adjustFontSize ? 1 : 0);
			if (!new CallDatabase(this).hasCollection(collection)) {
				if (new CallDatabase(this).insertCollection(collection)) {
					setResult(Activity.RESULT_OK);
					WarningDialog.showToastWithAnim(this,
							getString(R.string.collection_add_success),
							R.style.ToastAnim, 1);
				}
			}
			break;
		// 标题栏关闭界面
		case R.id.ll_back:
			finish();
			break;
		// 积分兑换
		case R.id.tv_subTitle:
			// Opening the exchange screen needs a non-empty balance in minutes and all three
			// exchange keys in the stored system parameters. Otherwise a toast explains what is
			// missing and nothing opens. The stored values are passed through as string extras.
			ReturnBalanceInfo info = FileStore
					.loadBalanceInfo(ThirdPartyActivity.this);
			String minutes = info.getBalanceMinutes();
			String coins = info.getScore();
			if (minutes.equals("")) {
				WarningDialog.showToastFromApp(getString(R.string.thirdparty_no_balance_info));
				return;
			}
			Map<String, Object> sysMaps = FileStore
					.loadSysParams(ThirdPartyActivity.this);
			boolean hasInfo = sysMaps != null
					&& sysMaps.size() > 0
					&& sysMaps.containsKey("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE")
					&& sysMaps.containsKey("SHARE_EXCHANGE_CONTENT")
					&& sysMaps.containsKey("SHARE_EXCHANGE_PRAISE_MIN");
			if (!hasInfo) {
				WarningDialog.showToastFromApp(getString(R.string.thirdparty_no_sys_info));
				return;
			}
			String scoreContent = (String) sysMaps.get("SHARE_EXCHANGE_CONTENT");
			String scorePraiseAtLeastScore = (String) sysMaps.get("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE");
			String scorePraiseMin = (String) sysMaps.get("SHARE_EXCHANGE_PRAISE_MIN");
			Intent intent = new Intent(ThirdPartyActivity.this,
					ScoreTradeActivity.class);
			intent.putExtra("minutes", minutes);
			intent.putExtra("coins", coins);
			intent.putExtra("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE", scorePraiseAtLeastScore);
			intent.putExtra("SHARE_EXCHANGE_CONTENT", scoreContent);
			intent.putExtra("SHARE_EXCHANGE_PRAISE_MIN", scorePraiseMin);
			startActivity(intent);
			break;
		}
	}

	/**
	 * Hides the zoom buttons on any touch that reaches the activity, and always reports the event
	 * as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		super.onTouchEvent(ev);
		if (zoomButtons != null) {
			zoomButtons.setVisible(false);
		}
		return true;
	}

	/**
	 * Looks up the WebView's getZoomButtonsController through reflection. Any lookup or call
	 * failure is only logged and leaves zoomButtons null.
	 */
	private void initZoomButtons() {
		try {
			Class<?> webViewClass = Class.forName("android.webkit.WebView");
			Method getZoomButtonsController = webViewClass
					.getMethod("getZoomButtonsController");
			zoomButtons = (ZoomButtonsController) getZoomButtonsController
					.invoke(webView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps back through the WebView's history first and closes the activity only when there is no
	 * earlier page.
	 */
	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}

	/**
	 * Forwards request code 0 to PermissionCallbacks, which is expected to settle the permission
	 * flow started in onCreate.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case DEFAULT_REQUEST_CODE:
			PermissionCallbacks.onActivityResult(this, requestCode,
					resultCode, data);
			break;
		}
	}

	/**
	 * Forwards code 0 to PermissionCallbacks, which runs either the granted or the denied runnable
	 * passed in onCreate; that choice decides which URL the xw page loads.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
		case DEFAULT_PERMISSION_CODE:
			PermissionCallbacks.onRequestPermissionsResult(this,
					requestCode, permissions, grantResults);
			break;
		}
	}

	/**
	 * Opens a GET stream with a 3 second connect timeout and returns it only on HTTP 200. A
	 * malformed URL, an I/O error or any other status gives null. The caller owns the stream once
	 * it is handed on.
	 */
	private InputStream openUrlStream(String urlStr) {
		InputStream inputStream = null;
		try {
			URL url = new URL(urlStr);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);
			conn.setDoInput(true);
			int part = conn.getResponseCode();
			if (part == HttpURLConnection.HTTP_OK) {
				inputStream = (InputStream) conn.getInputStream();
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return inputStream;
	}

	/**
	 * Confirms every JavaScript alert at once without showing it, so page scripts never block on
	 * one. Keeps webTitle current for sharing and favourites. Asks the user in a dialog before
	 * granting or denying geolocation to an origin, and the false third argument means the answer
	 * is not remembered.
	 */
	final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView webView, String url, String message,
				JsResult result) {
			result.confirm();
			return true;
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			webTitle = title;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			super.onGeolocationPermissionsShowPrompt(origin, callback);
			WarningDialog w = new WarningDialog(ThirdPartyActivity.this,
					getString(R.string.hint), origin + " 请求使用您的位置信息",
					getString(R.string.warning_continue),
					getString(R.string.warning_cancel), true, true, true, 260,
					themeColor, true, true);
			w.show();
			w.setOkListener(new OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					callback.invoke(origin, true, false);
				}
			});
			w.setCancelListener(new OnClickCancelBtnListener() {
				@Override
				public void onClickCancelBtn() {
					callback.invoke(origin, false, false);
				}
			});
		}
	}

	/**
	 * Called from page script on the bridge thread. It returns silently when the name is empty,
	 * the package is not installed, or the package has no launch intent.
	 */
	@JavascriptInterface
	public void OpenAPP(String packageName) {
		if(TextUtils.isEmpty(packageName)) {
			return;
		}
		PackageManager packageManager = getPackageManager();
		PackageInfo packageInfo = null;
		try {packageInfo = getPackageManager().getPackageInfo(packageName, 0);}
			catch (PackageManager.NameNotFoundException e) {e.printStackTrace();
		}
		if(packageInfo==null){
			return;
		}
		Intent intent = packageManager.getLaunchIntentForPackage(packageName);
		if (intent != null) {
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			startActivity(intent);
		}
	}

	/**
	 * Reports the result to the page by calling CheckInstall_Return with 1 or 0. loadUrl is posted
	 * to the WebView because bridge methods run on a background thread.
	 */
	@JavascriptInterface
	public void CheckInstall(String url) {
		if(PermissionUtils.isPackageInstalled(url)){
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:CheckInstall_Return(1)");
				}
			});
		}else {
			webView.post(new Runnable() {
				@Override
				public void run() {
					webView.loadUrl("javascript:CheckInstall_Return(0)");
				}
			});
		}

	}

	/**
	 * Takes the last path segment of the URL as the file name. If it has no ".apk", it keeps at
	 * most the last 10 characters and appends ".apk"; for example, "download?id=12345678901234"
	 * becomes "5678901234.apk". The permission check and download then run on the UI thread, and
	 * without storage permission a dialog points the user to the app settings.
	 */
	@JavascriptInterface
	public void InstallAPP(final String url) {
		apkName = url.substring(url.lastIndexOf("/") + 1);
		if (!apkName.contains(".apk")) {
			if (apkName.length() > 10) {
				apkName = apkName.substring(apkName.length() - 10);
			}
			apkName += ".apk";
		}

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (ContextCompat.checkSelfPermission(ThirdPartyActivity.this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					showStoragePermissionDialog();
				} else {
					AppLogger.info("other", "InstallAPP--" + System.currentTimeMillis());
					downloadApk(url, apkName);
				}
			}
		});
	}

	/**
	 * Shows a browser chooser when some activity resolves the URL, and a toast when none does.
	 */
	@JavascriptInterface
	public void Browser(String url) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(url));
		if (intent.resolveActivity(getPackageManager()) != null) {
			intent.resolveActivity(getPackageManager());
			startActivity(Intent.createChooser(intent, getString(R.string.thirdparty_hint_select_browser)));
		} else {
			WarningDialog.showToastFromApp(getString(R.string.warning_msg_no_prog));
		}
	}

	/**
	 * A single-button dialog whose OK opens this app's details page in Settings, where the user
	 * can grant storage permission.
	 */
	private void showStoragePermissionDialog() {
		WarningDialog w = new WarningDialog(
				ThirdPartyActivity.this,
				"",
				getString(R.string.warning_storage_permis),
				getString(R.string.ok),
				"");
		w.show();
		w.setOkListener(new OnClickOkBtnListener() {
			@Override
			public void onClickOkBtn() {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setData(Uri.parse("package:" + getPackageName()));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				startActivity(intent);
			}
		});
	}

	/**
	 * Scans DownloadManager rows for the first one whose URI equals the URL and stops after it. A
	 * paused, pending or running row shows progress; for example, 2,500,000 of 10,000,000 bytes
	 * gives "25%". A successful row installs the saved file. Any other status, such as failed,
	 * does nothing further. A missing or rejected file, or no match at all, leaves hasInstalled
	 * false, so a new download starts below.
	 */
	private void downloadApk(final String url, final String name) {
		boolean hasInstalled = false;
		DownloadManager.Query query = new DownloadManager.Query();
		DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Cursor cursor = downloadManager.query(query);
		while (cursor.moveToNext()) {
			String addressUrl = cursor.getString(cursor
					.getColumnIndex(DownloadManager.COLUMN_URI));
			if (!url.equals(addressUrl)) {
				continue;
			}
			int status = cursor.getInt(cursor
					.getColumnIndex(DownloadManager.COLUMN_STATUS));
			switch (status) {
			case DownloadManager.STATUS_PAUSED:
			case DownloadManager.STATUS_PENDING:
			case DownloadManager.STATUS_RUNNING:
				long totalBytes = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				long bytesSoFar = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
				// A total size of 0 or less, for example before the server reports a length, shows
				// "0%" and avoids dividing by zero.
				String progress = totalBytes > 0
						? ((int) (bytesSoFar * 100 / totalBytes)) + "%" : "0%";
				WarningDialog.showToastFromApp(getString(
						R.string.warning_msg_progress, progress));
				hasInstalled = true;
				break;
			case DownloadManager.STATUS_SUCCESSFUL:
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "51xianwan"
						+ File.separator + name;
				apkPath = path;
				File file = new File(path);
				AppLogger.info("other", ">>>download finish," + file.getName()
						+ ":" + file.exists() + ":"
						+ System.currentTimeMillis());
				if (file.exists()) {
					// 校验这个包
					PackageInfo packageInfo = getPackageManager()
							.getPackageArchiveInfo(path,
									PackageManager.GET_ACTIVITIES);
					// An archive that parses to the one listed package name is deleted and marks
					// an error. hasInstalled then stays false, so the code below starts a fresh
					// download of the URL.
					boolean error = false;
					if (packageInfo != null) {
						ApplicationInfo appInfo = packageInfo.applicationInfo;
						String packageName = appInfo.packageName;
						AppLogger.info("other", ">>>download finish packageName:" + packageName);
						if (packageName.equals("com.qihoo.appstore")) {
							error = true;
							file.delete();
						}
					}

					if (error) {
						break;
					}
					// Below API 26, or when the app targets below 26, no unknown-sources
					// permission is needed, so installation starts directly.
					if (getApplicationInfo().targetSdkVersion < 26 || Build.VERSION.SDK_INT < 26) {
						installApk(file, name);
						hasInstalled = true;
						break;
					}
					PackageManager manager = getPackageManager();
					// From API 26 the app needs permission to request installs. Without it the
					// user is sent to the matching settings page and must start the install again
					// afterwards.
					boolean b = manager.canRequestPackageInstalls();
					if (b) {
						installApk(file, name);
					} else {
						Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
								Uri.parse("package:" + getPackageName()));
						startActivity(settingsIntent);
					}
					hasInstalled = true;
				}
				break;
			default:
				hasInstalled = true;
				break;
			}
			break;
		}
		cursor.close();

		// A new download first needs the system downloads provider enabled; otherwise its settings
		// page opens. Network type 0 only shows a toast. Type 4 asks for confirmation before
		// downloading over mobile data. Any other type records the expected path in apkPath and
		// starts WVLoadService at once.
		if (!hasInstalled) {
			if (!isDownloadManagerEnabled()) {
				openAppSettings();
				return;
			}
			int netType = AppPreferences.getInstance().getNetworkType();
			if (netType == 0) {
				WarningDialog.showToastFromApp(getString(R.string.warning_msg_no_net));
			} else if (netType == 4) {
				final WarningDialog warningDialog = new WarningDialog(ThirdPartyActivity.this, "", ThirdPartyActivity.this.getString(R.string.warning_msg_mobile_net), ThirdPartyActivity.this.getString(R.string.warning_continue), ThirdPartyActivity.this.getString(R.string.cancel));
				warningDialog.show();
				warningDialog.setOkListener(new OnClickOkBtnListener() {
					@Override
					public void onClickOkBtn() {
						WarningDialog.showToastFromApp(getString(R.string.warning_msg_begin_download));
						WVLoadService.startDownload(ThirdPartyActivity.this, url);
					}
				});
			} else {
				String path = Environment.getExternalStorageDirectory()
						.getAbsolutePath()
						+ File.separator
						+ "51xianwan"
						+ File.separator + name;
				apkPath = path;
				new File(path);
				WarningDialog.showToastFromApp(getString(R.string.warning_msg_begin_download));
				WVLoadService.startDownload(ThirdPartyActivity.this, url);
			}
		}
	}

	protected void installApk(File file, String name) {
		if (file == null || !file.exists()) {
			return;
		}
		Uri uri = null;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		int apkTargetSDK = getApplicationInfo().targetSdkVersion;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && apkTargetSDK >= Build.VERSION_CODES.N) {
			String authorities = getApplication().getPackageName() + ".fileProvider";
			uri = FileProvider.getUriForFile(this, authorities, file);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			uri = Uri.parse("file://" + file.toString());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		startActivity(intent);
	}

	/**
	 * Reports false when the downloads provider package is disabled in any of the three disabled
	 * states, or when its state cannot be read, for example because the package is not found.
	 */
	private boolean isDownloadManagerEnabled() {
		try {
			int state = getPackageManager().getApplicationEnabledSetting(
					"com.android.providers.downloads");
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
					|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
					|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Opens the details page of the system downloads provider so the user can enable it, and falls
	 * back to the general application list when that page cannot be opened.
	 */
	private void openAppSettings() {
		try {
			Intent intent = new Intent(
					Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.parse("package:" + "com.android.providers.downloads");
			intent.setData(uri);
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Every download the WebView starts is handed to an external ACTION_VIEW handler for the URL,
	 * and the page itself stays loaded.
	 */
	private class ExternalDownloadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
			Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
	}

	/**
	 * Captures a square screenshot into a cache file off the UI thread. sharePicPath ends up empty
	 * if there is no cache file, no bitmap or a failed save. Afterwards the share popup is shown
	 * and isSharing is cleared on the UI thread.
	 */
	private class ShareThread extends Thread {
		private View shareAnchor;

		private ShareThread(View anchor) {
			this.shareAnchor = anchor;
		}

		@Override
		public void run() {
			super.run();
			isSharing = true;
			File bitmapFile = FileStore.getCacheFile(
					ThirdPartyActivity.this, "share_third_image");
			sharePicPath = bitmapFile != null ? bitmapFile.getAbsolutePath()
					: "";
			Bitmap bitmap = UiStyleUtils
					.captureSquareScreenshot(ThirdPartyActivity.this);
			if (bitmap != null) {
				boolean isSuc = FileStore.saveBitmapAsPng(bitmap,
						sharePicPath);
				if (!isSuc) {
					sharePicPath = "";
				}
				if (!bitmap.isRecycled()) {
					bitmap.recycle();
					// The bitmap is no longer needed once it has been written to the file, so it
					// is recycled at once instead of waiting for collection.
					System.gc();
				}
			} else {
				sharePicPath = "";
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					showShareDialog(shareAnchor);
					isSharing = false;
				}
			});
		}
	}
}
