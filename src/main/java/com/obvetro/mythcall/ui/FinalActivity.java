/*
 * Sells call-credit packages and takes payment for them. A loader thread fills the package list
 * from a local cache or the server, and ResultHandler shows it grouped by charge type. The user
 * enters a number or picks a contact, then chooses a channel in PayChannelPopup. Alipay and WeChat
 * requests run on PayThread, while PayPal goes through startActivityForResult and a server check
 * in onActivityResult. Worker threads, the broadcast receiver and the PayPal path report back
 * through ResultHandler or runOnUiThread, which show dialogs, broadcast ChargeSuccess and return
 * to HomeActivity. An app-store review flow grants bonus minutes, using commentPending and
 * commentStartTime across onClick, onResume and CommentRewardThread.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.SellPackage;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.CountryPickerDialog;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.MyListView;
import com.obvetro.mythcall.widget.PayChannelPopup;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.wxapi.WXPayEntryActivity;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the title bar, number field, contact picker, country
 * code and comment views, and onClick dispatches on the view id. Most shared fields are written by
 * worker threads (sellPackages, orderId, selectedPackage) and read on the main thread by the
 * adapter and the handler.
 */
public class FinalActivity extends BaseActivity implements View.OnClickListener{

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null outside that window.
	 * SellPackageLoader passes this value to the ActivityLauncher reload calls.
	 */
	private static FinalActivity instance;
	
	public static final String sellPackageKey = "SellPackage";
	public static final String phoneNumberKey = "phone_number";
	public static final String paypalFailKey = "Paypal_Pay_Fail";
	public static final String payChannelAlipay = "alipay";
	public static final String payChannelWechat = "wx";
	/**
	 * When a result comes back with this code, onActivityResult broadcasts a contact-info-changed
	 * intent whatever the result code is. Both contact-error dialogs start
	 * AuthoritySettersActivity with this code.
	 */
	protected static final int authorityRequestCode = 1;
	public static final String headerCacheDir = "BitmapUtils/header";
	/**
	 * The server sends chargeType as one of these strings. The adapter, the scroll listener and
	 * the fetcher's filter all compare against them, and any other value gets an empty label and
	 * an empty description.
	 */
	public static final String chargeTypeDaily = "3";
	public static final String chargeTypeMonthly = "2";
	public static final String chargeTypeMinutes = "1";
	/**
	 * Request code for the PayPal PaymentActivity started from the popup listener.
	 * onActivityResult checks its confirmation under this code.
	 */
	public static final int paypalRequestCode = 4;
	
	/**
	 * Request code for the system contact picker started from onClick.
	 */
	private static final int contactRequestCode = 3;
	/**
	 * Sentinel stored in both vipLevel and levelGap when the balance info or the VIP amount table
	 * is incomplete. The success paths treat it as "no VIP system" and never set the
	 * level-improved flag.
	 */
	private static final int levelNone = -2;
	/**
	 * Sentinel for levelGap when the user is already at the highest level in the table, so no
	 * payment can raise the level.
	 */
	private static final int amountUnset = -1;
	
	private MyListView packageList;
	private PackageScrollListener scrollListener;
	/**
	 * Replaced whole by SellPackageLoader (cached list) and by the failure handler, and appended
	 * to by SellPackageFetcher. These writes happen on worker threads, and the adapter and scroll
	 * listener read the list on the main thread.
	 */
	private List<SellPackage> sellPackages = new ArrayList<SellPackage>();
	private PayAmountAdapter payAmountAdapter;
	private TextView countryCodeText;
	private EditText numberInput;
	private LinearLayout backLayout;
	private TextView hintText;
	/**
	 * Picks the smaller of the two font-size sets used in onCreate and in every adapter row.
	 */
	private boolean isSmallScreen = false;
	private LoadingDialog loadingDialog5;
	private ResultHandler resultHandler;
	private ChargeResultReceiver chargeReceiver;
	private LinearLayout chargeTypeLayout;
	private TextView chargeTypeText;
	private TranslateAnimation blinkAnimation;
	private TextView detailText;
	private PayChannelPopup payPopup;
	/**
	 * Filled by PayThread from the second element of the server's pay parts. The msgPayFailed
	 * handler sends it to the server together with the failure reason.
	 */
	public String orderId = "";
	/**
	 * Set when the user leaves for the app store from the review dialog. onResume clears it and
	 * uses commentStartTime to decide whether to request the reward.
	 */
	protected boolean commentPending;
	protected long commentStartTime;
	private IWXAPI wxApi;
	private PayPalConfiguration paypalConfig;
	/**
	 * Both are computed once in onCreate from stored balance info. levelGap is the amount still
	 * needed to reach the next VIP level, or one of the two sentinels.
	 */
	private int vipLevel;
	private int levelGap;
	private TextView nameText;
	private ImageView contactButton;
	private LayoutInflater inflater;
	private TextView commentText;
	private AvailableActivities availableActivities;
	private int themeColor;
	private TextView titleText;
	private TextView exchangeButton;
	private RelativeLayout titleBar;
	/**
	 * The package last sent to a payment channel, set by the PayThread constructor or the PayPal
	 * listener. The success paths compare its payAmount with levelGap.
	 */
	private SellPackage selectedPackage;
	
	private List<CommendItem> commendItems = new ArrayList<CommendItem>();
	
	/**
	 * Static and rebuilt in every onCreate. ResultHandler reaches it without going through the
	 * activity, so it always points at the adapter of the most recently created instance.
	 */
	private static CommendAdapter commendAdapter;
	
	/**
	 * Message code for the review list. It shares the handler's switch with ResultHandler's own
	 * codes and does not collide with them.
	 */
	private static final int commendRefreshWhat = 0x106;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When both flags are on, the activity closes before any layout, receiver or handler is
		// created. onDestroy then finds chargeReceiver null and skips unregistering.
		if (FeatureFlags.isFeatureOneEnabled() && FeatureFlags.isFeatureTwoEnabled()) {
			finish();
			return;
		}
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		setContentView(R.layout.activity_select_payamount);
		// Country code "86" selects domestic mode (Alipay/WeChat, yuan prices, all charge types
		// allowed). Any other code gets PayPal, US prices and the cost hint. The same preference
		// is read again in many places instead of being cached.
		String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		
		if (!countryCode.equals("86")) { // 初始化Paypal
			// The PayPal configuration is only built outside "86". The PayPal popup callback and
			// the service start at the end of onCreate both pass this object on.
			paypalConfig = new PayPalConfiguration()
	        .environment(PayPalConfiguration.ENVIRONMENT_PRODUCTION)
	        .clientId("YOUR_PAYPAL_CLIENT_ID")
	        .merchantName("Example Merchant")
	        .merchantPrivacyPolicyUri(Uri.parse("https://www.example.com/privacy"))
	        .merchantUserAgreementUri(Uri.parse("https://www.example.com/legal"));
		}
		
		instance = this;
		resultHandler  = new ResultHandler(this);
		chargeReceiver= new ChargeResultReceiver();
		
		// Registered on the application context with two actions: the day-change broadcast that
		// carries new AvailableActivities, and the WeChat pay result. onDestroy must unregister it
		// through the same context.
		IntentFilter intentFilter = new IntentFilter("com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE");
		intentFilter.addAction(WXPayEntryActivity.ACTION_PAY_RESULT);
		getApplicationContext().registerReceiver(chargeReceiver, intentFilter);

		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		isSmallScreen = UiStyleUtils.isHighDensity(FinalActivity.this);
		titleBar = (RelativeLayout) findViewById(R.id.rl_title);
		// The title bar is 35dp high when the status bar colour is applied, otherwise 50dp.
		if (UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg))) {
			((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height 
					= UiStyleUtils.dpToPixel(FinalActivity.this, 35);
		} else {
			((LinearLayout.LayoutParams) titleBar.getLayoutParams()).height 
					= UiStyleUtils.dpToPixel(FinalActivity.this, 50);
		}
		titleText = (TextView) this.findViewById(R.id.tv_title);

		exchangeButton = (TextView) findViewById(R.id.tv_exchange);
		exchangeButton.setOnClickListener(this);
		
		// Pressed and default text colours for the exchange button, matched by position to the two
		// state rows.
		int[][] states = new int[][] {
				new int[] { android.R.attr.state_pressed}, // pressed
				new int[] {-android.R.attr.state_pressed}, // default
		};
		int[] colors = new int[] {0xff0000, 0xff666666};  
		ColorStateList tColorStateList = new ColorStateList(states, colors);
		exchangeButton.setTextColor(tColorStateList);
		
		// Slides the view horizontally from -5% to +5% of its own width over one second and
		// restarts forever. This one instance is shared by detailText and by every list row's
		// detail view.
		blinkAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.05f,
				Animation.RELATIVE_TO_SELF, 0.05f, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0);
		blinkAnimation.setDuration(1000);
		blinkAnimation.setRepeatCount(Animation.INFINITE) ;
		blinkAnimation.setRepeatMode(Animation.RESTART);
		
		chargeTypeText = (TextView) this.findViewById(R.id.tv_showChargeType);
		chargeTypeLayout = (LinearLayout) this.findViewById(R.id.ll_showChargeType);
		detailText = (TextView) this.findViewById(R.id.tv_showDetail);
		String countryCodeValue = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		if (countryCodeValue.equals("86")) {
			ColorStateList textColors = UiStyleUtils.createPressedColorList(themeColor, Color.TRANSPARENT);
			detailText.setTextColor(textColors);
			// Before opening the recharge detail screen, a blurred bitmap of the bottom bar is
			// stored in BitmapCache under a fixed key. The country picker in onClick does the
			// same.
			detailText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					Bitmap strongBitmap = UiStyleUtils.getBlurredBottomBar(FinalActivity.this);
					BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", strongBitmap);
					Intent intent = new Intent(FinalActivity.this, RechargeDetailActivity.class);
					FinalActivity.this.startActivity(intent);
				}
			});
			detailText.setVisibility(View.VISIBLE);
			detailText.setAnimation(blinkAnimation);
		} else {
			detailText.setVisibility(View.GONE);
		}
		
		packageList = (MyListView) this.findViewById(R.id.lv_sellPackages);
		scrollListener = new PackageScrollListener();
		packageList.setOnScrollListener(scrollListener);
		commentText = (TextView) findViewById(R.id.tv_comment);
		
		// The review link only exists outside "86". Its text starts as the already-commented
		// notice and is replaced by updateAvailableActivities once activity data loads.
		if (countryCodeValue.equals("86")) {
			commentText.setVisibility(View.GONE);
		} else {
			commentText.setText(R.string.comment_notice_already);
			commentText.setVisibility(View.VISIBLE);
			ColorStateList colorList = UiStyleUtils.createPressedColorList(
					Color.BLACK, UiStyleUtils.withTranslucentAlpha(Color.BLACK));
			commentText.setTextColor(colorList);
			commentText.setOnClickListener(this);
		}
		
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);

		ImageView backKey = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(FinalActivity.this, titleBar, titleText, exchangeButton, backKey);
		
		// The loading dialog stays up until ResultHandler gets msgPackagesLoaded or
		// msgPackagesFailed from the loader or fetcher thread.
		loadingDialog5 = new LoadingDialog(this, themeColor, true, true);
		loadingDialog5.show();
		new SellPackageLoader().start();
		
		hintText = (TextView) findViewById(R.id.tv_hint);
		
		countryCodeText = (TextView) findViewById(R.id.tv_country_num);
		countryCodeText.setText("+" + countryCodeValue);
		
		countryCodeText.setOnClickListener(this);
		
		numberInput = (EditText) this.findViewById(R.id.et_number);
		numberInput.setCursorVisible(false);
		numberInput.setOnClickListener(this);
		// Prefilled with the user's own number. The success paths compare the field against this
		// stored number before flagging a level improvement, so charging another number never
		// counts toward the user's VIP level.
		String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
		numberInput.setText(phoneNumber);
		
		nameText = (TextView) this.findViewById(R.id.tv_name);
		nameText.setText("");
		
		contactButton = (ImageView) findViewById(R.id.iv_selectContact);
		contactButton.setOnClickListener(this);

		Bitmap icon = UiStyleUtils.tintResourceBitmap(
				this, R.drawable.phonebook_touxiang, 0xFF959595);
		contactButton.setImageBitmap(icon);

		ReturnBalanceInfo info = FileStore.loadBalanceInfo(FinalActivity.this);
		String currentLevelStr = info.getVipLevel();
		SparseIntArray amounts = ((SparseIntArray)FileStore.loadVipTotalPayAmounts(FinalActivity.this));
		String payAmountStr =  info.getTotalPayAmount();

		// Example: level "1", total paid "300" and a table {1:100, 2:500} whose lastKey is 2 give
		// levelGap = 500 - 300 = 200. A user already at lastKey gets amountUnset. If any of the
		// three inputs is empty, both fields become levelNone. A missing next-level key reads as 0
		// from SparseIntArray, which gives a negative gap.
		if (!currentLevelStr.equals("") && amounts.size() > 0 && !payAmountStr.equals("")){
			vipLevel = Integer.parseInt(currentLevelStr);
			int payAmount = Integer.parseInt(payAmountStr);
			int maxLevel = FileStore.lastKey(amounts);
			if ( vipLevel < maxLevel){
				levelGap = (int) (amounts.get(vipLevel + 1 ) - payAmount);
			} else {
				levelGap = amountUnset;
			}
		} else {
			vipLevel = levelNone;
			levelGap = levelNone;
		}

		int nameSize;
		int detailSize;
		int hintSize;
		float fontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		
		if (isSmallScreen) {
			nameSize = 14;
			detailSize = 12;
			hintSize = 12;
		} else {
			nameSize = 16;
			detailSize = 14;
			hintSize = 14;
		}

		// Caps the effective text scale at 1.125. Example: base size 16 with fontScale 1.5 becomes
		// (int)(16 / 1.5 * 1.125) = 12, so a larger user font scale shrinks the stored size.
		if (fontScale > 1.125) {
			nameSize = (int) (nameSize / fontScale * 1.125);
			detailSize = (int) (detailSize / fontScale * 1.125);
			hintSize = (int) (hintSize / fontScale * 1.125);
		}
		// PayPalService is started only outside "86", with the configuration built earlier, before
		// PaymentActivity can be launched.
		if (!countryCode.equals("86")) {
			Intent intent = new Intent(this, PayPalService.class);
			intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
	        startService(intent);
		}
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");

		countryCodeText.setTextSize(nameSize);
		hintText.setTextSize(hintSize);
		numberInput.setTextSize(nameSize);
		nameText.setTextSize(nameSize);
		detailText.setTextSize(detailSize);
		chargeTypeText.setTextSize(detailSize);
		commentText.setTextSize(detailSize);
		
		RecyclerView commendsView = (RecyclerView) findViewById(R.id.recyclerView_commends);
		
		// Vertical scrolling is disabled on this layout manager, so the review list is laid out at
		// full height inside the page rather than scrolling itself.
		LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {

			@Override
			public boolean canScrollVertically() {
				return false;
			}
			
			
		};
		commendAdapter = new CommendAdapter();
		
		commendsView.setLayoutManager(layoutManager);
		commendsView.setAdapter(commendAdapter);
		
		loadCommends();
	}
	
	/**
	 * Always writes the same eight string keys into data and returns an empty string unless JSON
	 * parsing fails, in which case it returns a localized message. Values come from adResult's
	 * "ads" object using strict getters. When adResult is null or has no ads and channel is
	 * "news", they come from a helper call keyed by the stored phone number, used only when its
	 * resultCode is "0". CommentRewardThread always passes null, so only the second path runs
	 * there.
	 */
	public static String parseAdData(JSONObject adResult, Bundle data, String channel){
		
		String addTitle = "";
		String imgUrl = "";
		String addUrl = "";
		String author_name = "";
		String adName = "";
		String clickReportUrl = "";
		String showReportUrl = "";
		String adChannel = "";
		String reason = "";
		JSONObject adsObj;
		try {
			if (adResult != null && !adResult.isNull("ads")) {
				adsObj = adResult.getJSONObject("ads");
				// A JSON null title becomes an empty string. The other strict getters throw
				// JSONException when a key is missing, which ends parsing early.
				addTitle = adsObj.isNull("title")? "" : (String)adsObj.get("title");
				imgUrl = (String) adsObj.get("thumbnail_pic_s");
				addUrl = (String) adsObj.get("url");
				author_name = (String) adsObj.get("author_name");						
				adName = adsObj.getString("adName");
				clickReportUrl = adsObj.optString("clickReportUrl");
				showReportUrl = adsObj.optString("showReportUrl");
				adChannel = adsObj.optString("adChannel");
			} else {
				if (!TextUtils.isEmpty(channel) 
						&& channel.equals("news")) {
					String mobilePhoneNumber = AppPreferences.getInstance().getPhoneNumber();
					String jsonStr = ApiClient.getErrorHelper().cleanPhoneNumber(mobilePhoneNumber);
					if (!TextUtils.isEmpty(jsonStr)) {
						JSONObject ret = new JSONObject(jsonStr);
						String resultCode = ret.optString("resultCode");
						if (resultCode.equals("0")) {
							adsObj = ret.getJSONObject("ads");
							addTitle = adsObj.isNull("title")? "" : adsObj.optString("title");
							imgUrl = adsObj.optString("thumbnail_pic_s");
							addUrl = adsObj.optString("url");
							author_name = adsObj.optString("author_name");						
							adName = adsObj.optString("adName");
							clickReportUrl = adsObj.optString("clickReportUrl");
							showReportUrl = adsObj.optString("showReportUrl");
							adChannel = adsObj.optString("adChannel");
						}
					}
				}
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			reason = MyApplication.getAppContext().getString(R.string.resolve_fail, ex.getMessage());
		}
		// Keys are written even when nothing was parsed, so a reader such as
		// WarningDialog.bindNewsAd always finds them, possibly empty.
		data.putString("addTitle", addTitle);
		data.putString("imgUrl", imgUrl);
		data.putString("addUrl", addUrl);
		data.putString("author_name", author_name);
		data.putString("adName", adName);
		data.putString("clickReportUrl", clickReportUrl);
		data.putString("showReportUrl", showReportUrl);
		data.putString("adChannel", adChannel);
		return reason;
	}
	
	/**
	 * Runs the network call and JSON parsing on a plain thread and hands the finished list to
	 * ResultHandler, which appends it on the main thread. A JSONException anywhere discards the
	 * whole batch and nothing is shown.
	 */
	private void loadCommends() {
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				String jsonStr = ApiClient.getErrorHelper().getCommendList();
				List<CommendItem> items = new ArrayList<CommendItem>();
				try {
					JSONArray array = new JSONArray(jsonStr);
					for (int i = 0; i < array.length(); i++) {
						CommendItem item = new CommendItem();
						JSONObject obj = array.optJSONObject(i);
						// Language choice per item: "System_Language" follows the device locale
						// check, the two Chinese settings use the base fields, and every other
						// value uses the "En"-suffixed fields.
						String languageStr = AppPreferences.getInstance().getStringWithDefault("Language");
						if(languageStr.equals("System_Language")){
							if ( UiStyleUtils.isChineseLocale(FinalActivity.this)){
								item.imageUrl = obj.optString("imageUrl");
								item.author = obj.optString("author");
								item.content = obj.optString("content");
							} else {
								item.imageUrl = obj.optString("imageUrlEn");
								item.author = obj.optString("authorEn");
								item.content = obj.optString("contentEn");
							}
						} else if (languageStr.equals("Simple_Chinese") 
								|| languageStr.equals("Tradition_Chinese")){
							item.imageUrl = obj.optString("imageUrl");
							item.author = obj.optString("author");
							item.content = obj.optString("content");
						} else {
							item.imageUrl = obj.optString("imageUrlEn");
							item.author = obj.optString("authorEn");
							item.content = obj.optString("contentEn");
						}
						items.add(item);
					}
					// An empty array sends no message, so the adapter is not refreshed.
					if (items.size() > 0) {
						resultHandler.obtainMessage(commendRefreshWhat, items).sendToTarget();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Static with a weak reference so queued messages do not keep a finished activity alive.
	 * Messages that arrive after the activity has been collected are dropped. It is created in
	 * onCreate without a looper argument, so it runs on the main thread.
	 */
	private static class ResultHandler extends Handler {
		
		/**
		 * Message codes shared by the loader, fetcher, pay, review and receiver threads.
		 * commendRefreshWhat is handled in the same switch.
		 */
		private static final int msgPackagesLoaded = 0;
		private static final int msgPackagesFailed = 1;
		private static final int msgPayError = 3;
		public static final int msgCommentRewarded = 4;
		public static final int msgCommentFailed = 5;
		public static final int msgPayFailed = 6;
		public static final int msgPaySuccess = 7;
		
		public static final String failReasonKey = "failReason";

		private WeakReference<FinalActivity> activityRef;
		
		private ResultHandler(FinalActivity activity) {
			activityRef = new WeakReference<FinalActivity>(activity);
		}
		
		@Override
		public void handleMessage(Message msg) {
			final FinalActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				// The first load creates the adapter and attaches it. Later loads only notify it,
				// since the adapter reads sellPackages directly.
				case msgPackagesLoaded:
					activity.loadingDialog5.dismiss();
					if (activity.payAmountAdapter == null) {
						activity.payAmountAdapter = activity.new PayAmountAdapter();
						activity.packageList.setAdapter(activity.payAmountAdapter);
					} else {
						activity.payAmountAdapter.notifyDataSetChanged();
					}
					break;
				// On a failed fetch the list falls back to whatever FileStore has cached. The
				// server reason in msg.obj is not shown.
				case msgPackagesFailed:
					activity.loadingDialog5.dismiss();
					activity.sellPackages = FileStore.loadSellPackages(activity);
					if (activity.payAmountAdapter == null) {
						activity.payAmountAdapter = activity.new PayAmountAdapter();
						activity.packageList.setAdapter(activity.payAmountAdapter);
					} else {
						activity.payAmountAdapter.notifyDataSetChanged();
					}

					break;
				// Shown when PayThread throws, using the exception message as the failure detail.
				case msgPayError:
					activity.loadingDialog5.dismiss();
					String errMsg = (String) msg.obj;
					String content = activity.getString(R.string.hint);
					String message = activity.getString(R.string.pay_failure, errMsg);
					String yesBtn = activity.getString(R.string.ok);
					String noBtn = activity.getString(R.string.cancel);
					WarningDialog warningDialog3 = new WarningDialog(activity, 
							content, message, yesBtn, noBtn, true, false, true, 260, 
							activity.themeColor, true, true);
					warningDialog3.show();
					break;
				// Marks the review reward as used and saves it, adds the reward to the stored
				// minutes balance and broadcasts the gain. Example: stored balance "30" and reward
				// 5 save "35". msg.obj is the ad dialog built by CommentRewardThread: when it
				// exists it is filled from the ad keys in the bundle, otherwise a plain dialog is
				// shown.
				case msgCommentRewarded:{
					activity.loadingDialog5.dismiss();
					Bundle data = msg.getData();
					int reward = data.getInt("minutes");
					activity.availableActivities.setCanCommentGetMin(0);
					FileStore.saveAvailableActivities(activity.availableActivities, activity);
					activity.commentText.setText(R.string.comment_notice_already);
					activity.commentText.setVisibility(View.VISIBLE);

					ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
					String previousMinutes = info.getBalanceMinutes();
					int previousMin = Integer.valueOf(previousMinutes).intValue();
					int remain = previousMin + reward;
					info.setBalanceMinutes(String.valueOf(remain));
					FileStore.saveBalanceInfo(activity, info);
					Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
					intent.putExtra("reward", reward);
					activity.sendBroadcast(intent);

					String btnName = activity.getString(R.string.received);
					String msgBody = activity.getString(R.string.personalo_comment_suc, String.valueOf(reward));
					WarningDialog adDialog = (WarningDialog) msg.obj;
					if (adDialog == null) {
						adDialog = new WarningDialog(activity, "^_^", msgBody, btnName, "");
					} else {
						adDialog.bindNewsAd(data);
						adDialog.updateContent("^_^", msgBody, btnName, "", true, false, true, 260, true, true, true, null, null);
					}
					adDialog.show();
				}
				break;
				// The tip from msg.obj is appended directly to the generic failure text in a long
				// toast.
				case msgCommentFailed:{
					activity.loadingDialog5.dismiss();
					String tip = (String) msg.obj;
					WarningDialog.showToastWithAnim(activity, activity.getString(R.string.fail_to_comment) + tip, R.style.ToastAnim, Toast.LENGTH_LONG);
				}
				break;
				// Besides the dialog, a background thread sends orderId and the reason to the
				// server. For WeChat results orderId is the one PayThread stored before sending
				// the request.
				case msgPayFailed:{
					activity.loadingDialog5.dismiss();
					String payFailed = activity.getString(R.string.hint);
					Bundle data = msg.getData();
					final String failReason = data.getString(failReasonKey);
					String payFailedMsg = activity.getString(R.string.pay_failure, (String) failReason);
					String ok = activity.getString(R.string.ok);
					String cancel = activity.getString(R.string.cancel);
					WarningDialog warningDialog = new WarningDialog(activity, 
							payFailed, payFailedMsg, ok, cancel, true, false, true, 260, 
							activity.themeColor, true, true);
					warningDialog.show();
					new Thread() {
						
						@Override
						public void run() {
							ApiClient.getErrorHelper().saveCredential(activity.orderId, failReason);
						}
					}.start();
				}
				break;
				// Keeps the loading dialog up for 3 seconds and then broadcasts ChargeSuccess.
				// key_hasLevelImproved is added only when levelGap is a real gap, the package pays
				// at least that much and the charged number is the user's own. Example: levelGap
				// 200 and payAmount "300" set the flag. pref_choose_tc_key is written only when
				// the user was at level 0. Finally it returns to HomeActivity with CLEAR_TOP and
				// finishes.
				case msgPaySuccess:{
					activity.loadingDialog5.show();
					postDelayed(new Runnable() {
						
						@Override
						public void run() {
							activity.loadingDialog5.dismiss();
							Intent intent =  new Intent("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess");
							boolean hasVipSys = (activity.levelGap != levelNone);
							if ( activity.levelGap != amountUnset 
									&& hasVipSys){
								int depositNow = Integer.parseInt(activity.selectedPackage.getPayAmount());
								if (depositNow >= activity.levelGap) {
									if (activity.numberInput.getText().toString().equals(AppPreferences.getInstance().getPhoneNumber())){
										intent.putExtra("key_hasLevelImproved", true);
										if (activity.vipLevel == 0) {
											AppPreferences.getInstance().setString("pref_choose_tc_key", "1");
										}
									}
								}
							}
							activity.sendBroadcast(intent);
							Intent intent2 = new Intent(activity, HomeActivity.class);
							intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							activity.startActivity(intent2);
							activity.finish();
						}
					}, 3000L);
				}
				break;
				// Appends, so each message adds items after any already present.
				case commendRefreshWhat:{
					activity.commendItems.addAll((List<CommendItem>) msg.obj);
					commendAdapter.notifyDataSetChanged();
				}
				break;
			}
			// Runs after every message, including package and review refreshes. The stored prompt
			// text is shown at most once per flag set, because the flag is cleared right after the
			// dialog opens. An empty text leaves the flag set.
			if (AppPreferences.getInstance().getBooleanOr("KEY_REMIND_TO_CLICK_RECHARGE", false)) {
				final String addUrl = AppPreferences.getInstance().getStringWithDefault("KEY_PROMPT_RECHARGE_ADD_INFO");
				if (!TextUtils.isEmpty(addUrl)){
					String cancelText = activity.getString(R.string.cancel);
					String okText = activity.getString(R.string.i_know);
					String title = activity.getString(R.string.congradulations);
					
					WarningDialog adDialog = new WarningDialog(activity, 
							title, addUrl, okText, cancelText, true, false, true, 260, 
							activity.themeColor, true, true);
					
					adDialog.show();
					AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_RECHARGE", false);
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning from the authority settings screen sends an explicit broadcast to
		// ContactInfoChangeReceiver so it can re-read contacts.
		if (requestCode == authorityRequestCode){
			Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
			intent.setComponent(new ComponentName(getPackageName(),
					ContactInfoChangeReceiver.class.getName()));
			sendBroadcast(intent);
		} else if (requestCode == contactRequestCode){
			// Only RESULT_OK is handled. An empty cursor sets succeed to false and shows the
			// permission dialog after the try. An exception shows the same dialog inside the
			// catch, and succeed stays true so it does not appear twice. The cursor is closed in
			// finally on both paths.
			if (resultCode == Activity.RESULT_OK) {
				Uri contactData = data.getData();
				boolean succeed = true;
				Cursor c = this.getContentResolver().query(contactData, null, null, null, null);
				try {
					if (c != null && c.getCount() > 0) {
						c.moveToFirst();
						readContactPhone(c);
					} else {
						succeed = false;
					}
				} catch(Exception e) {
					String content =  getString(R.string.hint);
					String message = getString(R.string.operation_failure_may_be_unauthorized);
					String yesBtn = getString(R.string.click_to_solve);
					String noBtn = getString(R.string.cancel);
					WarningDialog warningDialog3 = new WarningDialog(FinalActivity.this, 
							content, message, yesBtn, noBtn, true, true, true, 260, themeColor, true, true);
					warningDialog3.setOkListener(new WarningDialog.OnClickOkBtnListener() {
						@Override
						public void onClickOkBtn() {
							Intent intent = new Intent(FinalActivity.this, AuthoritySettersActivity.class);
							intent.putExtra("type", 0);
							FinalActivity.this.startActivityForResult(intent, authorityRequestCode);
						}
					});
					warningDialog3.show();
				} finally {
					if (c != null) {
						c.close();
					}
				}
				if (!succeed) {
					String content =  getString(R.string.hint);
					String message = getString(R.string.operation_failure_may_be_unauthorized);
					String yesBtn = getString(R.string.click_to_solve);
					String noBtn = getString(R.string.cancel);
					WarningDialog warningDialog3 = new WarningDialog(FinalActivity.this, 
							content, message, yesBtn, noBtn, true, true, true, 260, themeColor, true, true);
					warningDialog3.setOkListener(new WarningDialog.OnClickOkBtnListener() {
						@Override
						public void onClickOkBtn() {
							Intent intent = new Intent(FinalActivity.this, AuthoritySettersActivity.class);
							intent.putExtra("type", 0);
							FinalActivity.this.startActivityForResult(intent, authorityRequestCode);
						}
					});
					warningDialog3.show();
				}
			}
		} else if (requestCode == paypalRequestCode) {

			// Each missing layer (intent, confirmation, response, id) sets tip to a specific
			// reason. A valid id skips tip and starts server verification, whose errors show their
			// own dialog.
			String tip = "";
			if (resultCode ==  Activity.RESULT_OK){
				if (data == null){
					tip = getString(R.string.pay_failure, "empty intent");
				} else {
					PaymentConfirmation confirmation = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
					if (confirmation == null){
						tip = getString(R.string.pay_failure, "empty PaymentConfirmation");
					} else {
						JSONObject object = confirmation.toJSONObject().optJSONObject("response");
						if (object == null){
							tip = getString(R.string.pay_failure, "empty response");
						} else {
							final String paymentId = object.optString("id");
							if (TextUtils.isEmpty(paymentId)){
								tip = getString(R.string.pay_failure, "empty id");
							} else {
								new Thread(){
									
									@Override
									public void run() {
										// Outside "86" the number is sent as "00" + country digits
										// + number. Example: displayed "+44" and number "7700"
										// give "00447700". The digits come from the displayed
										// code, which the country picker can change.
										String phoneNumber = numberInput.getText().toString(); 
										String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
										if (!countryCode.equals("86")) {
											phoneNumber = "00" + countryCode + phoneNumber;
										}
										String packageId = selectedPackage.getPackageId();
										// An empty response means a connection error. resultCode
										// "0" clears reason to signal success, another code uses
										// the server's reason, and unparsable JSON gives the parse
										// message plus "--" and the raw response.
										String reason = ApiClient.getErrorHelper().buildUrlWithParams(phoneNumber, paymentId, packageId);
										if (TextUtils.isEmpty(reason)) {
											reason = getString(R.string.server_connection_error);												
										} else {
											try {
												JSONObject retObj = new JSONObject(reason);
												String retCode = retObj.getString("resultCode");
												if (retCode.equals("0")) {
													reason = "";					 											
												} else {
													reason = retObj.getString("reason");
												}
											} catch (JSONException e) {
												e.printStackTrace();
												reason = getString(R.string.resolve_fail, e.getMessage()) + "--" + reason;
											}
										}
										if (!TextUtils.isEmpty(reason)) {
											final String number = countryCodeText.getText().toString();
											final String payAmount = numberInput.getText().toString();
											final String cause = reason;
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													String content =  getString(R.string.hint);
													String yesBtn = getString(R.string.ok);
													String noBtn = getString(R.string.cancel);
													WarningDialog warningDialog = new WarningDialog(FinalActivity.this, content, cause, yesBtn, noBtn, true, false, true, 260, themeColor, true, true);
													warningDialog.show();
												}
											});
										} else {
											// Success goes through the same level-improvement
											// check as msgPaySuccess, but without the 3-second
											// delay. Here pref_choose_tc_key is set whenever the
											// flag is set, without checking vipLevel.
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													Intent i =  new Intent("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess");
													boolean hasVipSys = (levelGap != levelNone);
													if ( levelGap != amountUnset 
															&& hasVipSys){
														int depositNow = Integer.parseInt(selectedPackage.getPayAmount());
														if (depositNow >= levelGap) {
															if (numberInput.getText().toString().equals(AppPreferences.getInstance().getPhoneNumber())){
																i.putExtra("key_hasLevelImproved", true);
																AppPreferences.getInstance().setString("pref_choose_tc_key", "1");
															}
														}
													}
													sendBroadcast(i);
													Intent intent2 = new Intent(FinalActivity.this, HomeActivity.class);
													intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													startActivity(intent2);
													FinalActivity.this.finish();
												}
											});
										}
									}
									
								}.start();
								
							}
						}
					}
				}
			} else if (resultCode == Activity.RESULT_CANCELED){
				tip = getString(R.string.pay_failure, getString(R.string.user_canceled));
			} else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				tip = getString(R.string.pay_failure, getString(R.string.wrong_param));
			}
			if (!TextUtils.isEmpty(tip)){
				String content =  getString(R.string.hint);
				String yesBtn = getString(R.string.ok);
				String noBtn = getString(R.string.cancel);
				WarningDialog warningDialog = new WarningDialog(FinalActivity.this, content, tip, yesBtn, noBtn, true, false, true, 260, themeColor, true, true);
				warningDialog.show();
				final String number = countryCodeText.getText().toString();
				final String payAmount = numberInput.getText().toString();
			}
		}
	}

	/**
	 * Reads the picked contact's phone rows, keeps only digits and plus signs in each, joins them
	 * with commas and puts the result in the number field. Example: rows "12-34" and "56 78" give
	 * "1234,5678". A joined value like that fails the "86" format check at payment time. The name
	 * label shows the last non-empty display name in parentheses.
	 */
	private void readContactPhone(Cursor cursor) {
		int hasPhone = cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));  
	      if (hasPhone > 0) {
	        String contactId = cursor.getString(cursor .getColumnIndex(ContactsContract.Contacts._ID));
	        Cursor phones = getContentResolver()
	                .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                        null,
	                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "="
	                                + contactId, null, null);
	        // With no phone rows the number field keeps its previous value.
	        if (phones.moveToFirst()) {
	        	 
	          String contactNumber = "";
	          while (!phones.isAfterLast()) {
	            String number = phones
	                    .getString(phones
	                            .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	            String name = phones.getString(phones
	            		                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
	            if (!TextUtils.isEmpty(name)){
					nameText.setText("(" + name + ")");
				}
	            String digits = StringMatcher.digitsOnlyWithPlus(number);
	            if (TextUtils.isEmpty(contactNumber)) {
	            	contactNumber = digits;
	            } else {
	            	contactNumber = contactNumber + "," + digits;
	            } 
	            phones.moveToNext();
	          }
	          
	          numberInput.setText(contactNumber);
	        }
	        if (!phones.isClosed()) {
	        	phones.close();
	        }
	      }
	}

	/**
	 * The constructor runs on the main thread and sets selectedPackage before the thread starts,
	 * so the success paths can read it. run always sends exactly one message at the end.
	 */
	private class PayThread extends Thread {
		
		private String phoneNumber;
		private String payChannel;
		private String packageId;
		
		private PayThread(String phoneNumber, String payChannel, SellPackage sellPackage) {
			this.phoneNumber = phoneNumber;
			this.payChannel = payChannel;
			this.packageId = sellPackage.getPackageId();
			selectedPackage = sellPackage;
		}

		@Override
		public void run() {
			super.run();
			// The country digits come from the displayed code text, not the stored preference.
			// Outside "86" the number gets the same "00" prefix as the PayPal path.
			String countryCode = StringMatcher.digitsOnly(countryCodeText.getText().toString());
			if (!countryCode.equals("86")) {
				phoneNumber = "00" + countryCode + phoneNumber;
			}
			Message msg = resultHandler.obtainMessage();
			try {
				// The server returns the channel payload first and the order id second. orderId is
				// stored for a later failure report.
				String[] strs = ApiClient.getErrorHelper().parseParts(phoneNumber, payChannel, packageId);
				String payString = strs[0];
				orderId = strs[1];
				if (payChannel.equals(payChannelAlipay)) {
					Map<String, String> result = new PayTask(FinalActivity.this).payV2(payString, true);
					String res = result.get("result");
					String resStatus = result.get("resultStatus");
					String memo = result.get("memo");
					// Only resultStatus "9000" counts as success. Any other value, including a
					// missing one, becomes msgPayFailed with "result:memo" as the reason.
					if (!TextUtils.isEmpty(resStatus) && TextUtils.equals(resStatus, "9000")) {
						msg.what = ResultHandler.msgPaySuccess;
					} else {
						msg.what = ResultHandler.msgPayFailed;
						Bundle bundle = new Bundle();
						String failReason = res + ":" + memo;
						bundle.putString(ResultHandler.failReasonKey, failReason);
						msg.setData(bundle);
					}
				} else {
					// Builds the WeChat request from seven payload fields. A missing field throws
					// and becomes msgPayError. After sendReq, msg.what stays at its default 0,
					// which equals msgPackagesLoaded, so the handler dismisses the loading dialog
					// and refreshes the list. The real outcome arrives later through
					// ChargeResultReceiver.
					JSONObject payJson = new JSONObject(payString);
					PayReq req = new PayReq();
					req.appId = payJson.getString("appid");
					req.partnerId = payJson.getString("partnerid");
					req.prepayId = payJson.getString("prepayid");
					req.nonceStr = payJson.getString("noncestr");
					req.timeStamp = payJson.getString("timestamp");
					req.packageValue = payJson.getString("package");
					req.sign = payJson.getString("sign");
					wxApi.sendReq(req);
				}
			} catch (Exception e){
				e.printStackTrace();
				msg.what = ResultHandler.msgPayError;
				msg.obj = e.getMessage();
			}
			resultHandler.sendMessage(msg);
		}
	}

	/**
	 * Binds one row per package, reading sellPackages by position. getItem and getItemId are not
	 * used for lookup, and click handlers capture the position instead.
	 */
	class PayAmountAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return sellPackages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			PayAmountViewHolder holder;
			// Rows are recycled through the tag holder. The blink animation is attached only when
			// a row is first inflated.
			if (convertView == null) {
				holder = new PayAmountViewHolder();
				convertView = View.inflate(FinalActivity.this, R.layout.listview_payamount, null);
				holder.typeLayout = (LinearLayout) convertView.findViewById(R.id.ll_chargeType);
				holder.typeText = (TextView) convertView.findViewById(R.id.tv_chargeType);
				holder.detailView = (TextView) convertView.findViewById(R.id.tv_detail);
				holder.hintView = (TextView) convertView.findViewById(R.id.tv_hint);
				holder.payAmountLayout = (LinearLayout) convertView.findViewById(R.id.ll_payAmount);
				holder.payAmountButton = (Button) convertView.findViewById(R.id.btn_payAmount);
				holder.descriptionText = (TextView) convertView.findViewById(R.id.tv_description);
				holder.detailView.setAnimation(blinkAnimation);
				convertView.setTag(holder);
			} else {
				holder = (PayAmountViewHolder) convertView.getTag();
			}
			SellPackage sellPackage = sellPackages.get(position);
			// A row shows a charge-type header only when its type differs from the previous row's.
			// Row 0 compares against "-1", so it always gets one. Example: types [1,1,2] show
			// headers on rows 0 and 2, which only groups correctly if the list is sorted by type.
			String preChargeType = "-1";
			if (position > 0) {
				preChargeType = sellPackages.get(position - 1).getChargeType();
			}
			String chargeType = sellPackage.getChargeType();
			if (preChargeType.equals(chargeType)) {
				holder.typeLayout.setVisibility(View.GONE);
			} else {
				String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
				String chargeTypeStr = "";
				if (chargeType.equals(chargeTypeDaily)){
					chargeTypeStr = getString(R.string.daily_free);
				} else if (chargeType.equals(chargeTypeMonthly)) {
					chargeTypeStr = getString(R.string.monthly_free);
				} else if (chargeType.equals(chargeTypeMinutes)){
					if (countryCode.equals("86")) {
						chargeTypeStr = getString(R.string.minutes_free);
					} else {
						chargeTypeStr = getString(R.string.minutes_free1);
					}
				}
				holder.typeText.setText(chargeTypeStr);

				// In "86" mode each header row gets the same detail link as the top of the page,
				// plus a scale transition.
				if (countryCode.equals("86")) {
					ColorStateList textColors = UiStyleUtils.createPressedColorList(themeColor, Color.TRANSPARENT);
					holder.detailView.setTextColor(textColors);
					holder.detailView.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							Bitmap strongBitmap = UiStyleUtils.getBlurredBottomBar(FinalActivity.this);
							BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", strongBitmap);
							Intent intent = new Intent(FinalActivity.this, RechargeDetailActivity.class);
							FinalActivity.this.startActivity(intent);
							FinalActivity.this.overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
						}
					});
					holder.detailView.setVisibility(View.VISIBLE);
				} else {
					holder.detailView.setVisibility(View.GONE);
				}
				holder.typeLayout.setVisibility(View.VISIBLE);
			}
			String number2 = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			// Outside "86" the last row shows a per-minute cost hint, fetched on a new thread
			// every time that row is bound. The value must look numeric. It is multiplied by 100,
			// rounded up and divided by 10: "0.123" gives 12.3, ceil 13, so "1.3", and "0.5" gives
			// 50, so "5.0", trimmed to "5".
			if (position == sellPackages.size() - 1 && !number2.equals("86")) {
				holder.hintView.setText("");
				final PayAmountViewHolder holderRef = holder;
				new Thread() {
					@Override
					public void run() {
						final String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
						String callNumber = AppPreferences.getInstance().getPhoneNumber();
						String phone = "00" + countryCode + callNumber;
						final String costInfo = ApiClient.getErrorHelper().getChannel(phone);
						if (!TextUtils.isEmpty(costInfo) && StringMatcher.matchesRegex("\\d+\\.*\\d*", costInfo)) {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									try {
										float cost = 100f * Float.valueOf(costInfo);
										cost = (float) (Math.ceil(cost) / 10.0);
										String costStr = "" + cost;
										if (costStr.endsWith(".0")) {
											costStr = costStr.substring(0, costStr.length() - 2);
										}
										holderRef.hintView.setText(getString(R.string.cost_bean_per_min, countryCode, costStr));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
						}
					}
				}.start();
				holder.hintView.setVisibility(View.VISIBLE);
			} else {
				holder.hintView.setVisibility(View.GONE);
			}
			
			// Validation: an empty number always fails. In "86" mode the number must be a 1
			// followed by ten digits, and other country codes accept any non-empty text. The popup
			// is created once and reused through updateInfo for later rows.
			holder.payAmountLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					String phoneNumber = numberInput.getText().toString();
					boolean mobileNumberEmpty = TextUtils.isEmpty(phoneNumber);
					String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
					boolean mobilePhoneWrong = mobileNumberEmpty ? true 
							: countryCode.equals("86") ? !StringMatcher.matchesRegex("1\\d{10}", phoneNumber) : false;
					if (mobilePhoneWrong) {
						String cancel = getString(R.string.cancel);
						String ok = getString(R.string.ok);
						String errorMsg = getString(R.string.account_format_wrong);
						String title = getString(R.string.hint);
						WarningDialog warningDialog = new WarningDialog(FinalActivity.this, title, errorMsg, ok, cancel, true, false, true, 260, themeColor, true, true);
						warningDialog.show();
						return; // 验证失败
					}
					SellPackage sellPackage = sellPackages.get(position);
					if (payPopup == null) {
						payPopup = new PayChannelPopup(FinalActivity.this, 
								phoneNumber, sellPackage);
						payPopup.setPayChannelListener(new PayChannelPopup.OnPayChannelListener() {
							
							@Override
							public void onWeixinSelected(String phoneNumber, SellPackage sellPackage) {
								// WeChat is treated as installed when its package can be looked
								// up. Otherwise a notice is shown and no pay thread starts.
								boolean installed = false;
								try {
									PackageManager pm = getPackageManager();
									pm.getPackageInfo("com.tencent.mm", 0);
									installed = true;
								} catch (PackageManager.NameNotFoundException e) {
									e.printStackTrace();
								}
								if (!installed) {
									WarningDialog warningDialog2 = new WarningDialog(FinalActivity.this, "", 
											getString(R.string.wx_app_not_installed), FinalActivity.this.getString(R.string.i_know), "");
									warningDialog2.show();
								} else {
									loadingDialog5.show();
									new PayThread(phoneNumber, payChannelWechat, sellPackage).start();
								}
							}
							
							@Override
							public void onPaypalSelected(String phoneNumber, SellPackage sellPackage) {
								selectedPackage = sellPackage;
								String payAmountUS = sellPackage.getPayAmountUS();
								PayPalPayment payment = new PayPalPayment(new BigDecimal(payAmountUS), 
										"USD", getString(R.string.selpayamount_bean), PayPalPayment.PAYMENT_INTENT_SALE);
								
								Intent intent2 = new Intent(FinalActivity.this, PaymentActivity.class);
								intent2.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
								intent2.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
								startActivityForResult(intent2, paypalRequestCode);
							}
							
							@Override
							public void onAlipaySelected(String phoneNumber, SellPackage sellPackage) {
								loadingDialog5.show();
								new PayThread(phoneNumber, payChannelAlipay, sellPackage).start();
							}
						});
					} else {
						payPopup.updateInfo(phoneNumber, sellPackage);
					}
					payPopup.show(v);
				}
			});
			// The button shows the yuan amount in "86" mode and the US amount otherwise.
			String number1 = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (number1.equals("86")) {
				String num = sellPackage.getPayAmount();
				holder.payAmountButton.setText(getString(R.string.what_yuan, num));
			} else {
				String payAmountUS = sellPackage.getPayAmountUS();
				holder.payAmountButton.setText(getString(R.string.what_us, payAmountUS));
			}

			// The button background is a rounded drawable with a 20dp radius, using the theme
			// colour when pressed and a translucent version of it otherwise.
			int pressedColor = themeColor;
			int normalColor = UiStyleUtils.withTranslucentAlpha(pressedColor);
			float radius = UiStyleUtils.dpToPixel(FinalActivity.this, 20);
			
			StateListDrawable stateListDrawable = UiStyleUtils.createRoundStateDrawable(pressedColor, 
					normalColor, new float[] {radius}, android.R.attr.state_pressed);
			ApiUtil.setViewBackground(holder.payAmountButton, stateListDrawable);
			
			// The line text depends on charge type: days, months, or minutes. The minutes label
			// wording also depends on the country code.
			String chargeText = "";
			if (chargeType.equals(chargeTypeDaily)) {
				String chargeDayAmount = sellPackage.getChargeDayAmount();
				chargeText = getString(R.string.bao_what_tian, chargeDayAmount);
			} else if (chargeType.equals(chargeTypeMonthly)) {
				String chargeMonthAmount = sellPackage.getChargeMonthAmount();
				chargeText = getString(R.string.bao_what_yue, chargeMonthAmount);
			} else if (chargeType.equals(chargeTypeMinutes)) {
				String chargeMinAmount = sellPackage.getChargeMinAmount();
				if (number1.equals("86") ) {
					chargeText = getString(R.string.what_minutes, String.valueOf(chargeMinAmount));					
				} else {
					chargeText = getString(R.string.what_beans, String.valueOf(chargeMinAmount));
				}
			}
			String description = sellPackage.getDescription();
			// The server description is shown only in "86" mode. It is appended after a full-width
			// comma inside a font tag in the theme colour, and the result is rendered as HTML.
			if (!number1.equals("86")) {
				description = "";
			}
			if (!TextUtils.isEmpty(description)) {
				chargeText = chargeText + "\uff0c<font color=" + themeColor + ">" + description + "</font>";
			}
			holder.descriptionText.setText(ApiUtil.parseHtml(chargeText));
			int payAmountSize;
			int typeSize;
			float fontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
			
			if (isSmallScreen) {
				payAmountSize = 13;
				typeSize = 12;
			} else {
				payAmountSize = 15;
				typeSize = 14;
			}
			// Same capping rule as onCreate: above a 1.125 scale, sizes are multiplied by 1.125 /
			// fontScale and truncated.
			if (fontScale > 1.125) {
				payAmountSize = (int) (payAmountSize / fontScale * 1.125);
				typeSize = (int) (typeSize / fontScale * 1.125);
			}
			holder.detailView.setTextSize(typeSize);
			holder.hintView.setTextSize(typeSize);
			holder.typeText.setTextSize(typeSize);

			holder.payAmountButton.setTextSize(payAmountSize);
			return convertView;
		}
	}

	/**
	 * Views of one package row, cached in the row's tag so recycled rows skip findViewById.
	 */
	private class PayAmountViewHolder {
		private LinearLayout payAmountLayout;
		private Button payAmountButton;
		private TextView descriptionText;
		private LinearLayout typeLayout;
		private TextView typeText;
		private TextView detailView;
		private TextView hintView;
	}

	/**
	 * Sets the pinned label's text to the type of the first visible row, mapped the same way as
	 * the row headers. The label's layout is set to GONE in both branches here.
	 */
	private class PackageScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			if (firstVisibleItem < sellPackages.size()) {
				chargeTypeLayout.setVisibility(View.GONE);
				String chargeType = sellPackages.get(firstVisibleItem).getChargeType();
				String chargeTypeStr = "";
				if (chargeType.equals(chargeTypeDaily)){
					chargeTypeStr = getString(R.string.daily_free);
				} else if (chargeType.equals(chargeTypeMonthly)) {
					chargeTypeStr = getString(R.string.monthly_free);
				} else if (chargeType.equals(chargeTypeMinutes)){
					String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
					if (countryCode.equals("86")) {
						chargeTypeStr = getString(R.string.minutes_free);
					} else {
						chargeTypeStr = getString(R.string.minutes_free1);						
					}
				}
				chargeTypeText.setText(chargeTypeStr);
			} else {
				chargeTypeLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
		}
	}
	
	/**
	 * When the pay popup is showing, back only closes it. Otherwise the activity finishes.
	 */
	@Override
	public void onBackPressed() {
		if (payPopup != null && payPopup.isShowing()) {
			payPopup.dismiss();
		} else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_selectContact:
			// The cursor is hidden while the contact picker is used and shown again only when the
			// number field itself is tapped.
			numberInput.setCursorVisible(false);
			Intent pickIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			FinalActivity.this.startActivityForResult(pickIntent, contactRequestCode);
			break;
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.et_number:
			numberInput.setCursorVisible(true);
			break;
		case R.id.tv_country_num:
			// The picker only changes the displayed code. The stored country preference still
			// drives labels and validation, while PayThread and PayPal verification take their
			// digits from this text.
			Bitmap strongBitmap = UiStyleUtils.getBlurredBottomBar(this);
			BitmapCache.getInstance().put("WEAK_BM_SCREEN_SHOOT", strongBitmap);

			final CountryPickerDialog dialog = new CountryPickerDialog(this);
			dialog.showDialog();
			dialog.setListener(new CountryPickerDialog.OnCountrySelectedListener() {
				@Override
				public void onCountrySelected(Map<String, String> info) {
					String countryCode = "+" + info.get("country_code");
					countryCodeText.setText(countryCode);
				}
			});
			break;
		case R.id.tv_exchange:
			Intent intent2 = new Intent(this, ExchangeCodeActivity.class);
			startActivity(intent2);
			break;
		case R.id.tv_comment:
			
			// When the review reward is available (value 1), a dialog leads to the store and
			// records commentPending and the start time for onResume. Otherwise the store opens
			// with no reward tracking. In both cases a failure to start the store shows a toast.
			if (availableActivities != null && availableActivities.getCanCommentGetMin() == 1) {
				String noBtn = getString(R.string.close);
				String yesBtn = getString(R.string.goto_pick_up);
				String content = getString(R.string.personalo_comment_hint);
				String title = getString(R.string.lovely_expression);
				final WarningDialog warningDialog3 = new WarningDialog(this, title, content, yesBtn, noBtn, true, true, true, 260, themeColor, true, true);
				warningDialog3.setOkWithViewListener(new WarningDialog.OnClickOkBtnListener2() {

					@Override
					public void onClickOkBtn(View v) {
						try {  
						    Uri uri = Uri.parse("market://details?id=" + getPackageName());  
						    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
						    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
						    startActivity(intent);
						    commentPending = true;
						    commentStartTime = System.currentTimeMillis();
						} catch (Exception e) {  
							WarningDialog.showToastWithAnim(FinalActivity.this, 
									FinalActivity.this.getString(R.string.install_app_store_to_give_comment), R.style.ToastAnim, Toast.LENGTH_LONG);
						} 
					}
				});
				warningDialog3.show();
		}else {
		try {  
		    Uri uri = Uri.parse("market://details?id=" + getPackageName());  
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    startActivity(intent);
		} catch (Exception e) {  
			WarningDialog.showToastWithAnim(FinalActivity.this, 
					FinalActivity.this.getString(R.string.install_app_store_to_give_comment), R.style.ToastAnim, Toast.LENGTH_LONG);
		} 
	}
			break;
		}
	}
	
	/**
	 * Handles the two actions registered in onCreate. It turns WeChat results into ResultHandler
	 * messages: 0 is success, -2 is cancelled, -1 (also the default when the extra is missing) is
	 * unknown, and any other code is passed on as its number.
	 */
	private class ChargeResultReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null){
				String action = intent.getAction();
				if (TextUtils.isEmpty(action)){
					return;
				}
				if (action.equals("com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE")){
					AvailableActivities availableActivities = (AvailableActivities) intent.getSerializableExtra("availableActivities");
					updateAvailableActivities(availableActivities);
				} else if (action.equals(WXPayEntryActivity.ACTION_PAY_RESULT)) { // 微信充值返回
					Message msg = resultHandler.obtainMessage();
					int result = intent.getIntExtra("payresult", -1);
					final String failReason = result + "";
					if (result == 0) { 
						msg.what = ResultHandler.msgPaySuccess;
					} else if (result == -2) {
						msg.what = ResultHandler.msgPayFailed;
						Bundle bundle = new Bundle();
						bundle.putString(ResultHandler.failReasonKey, "user canceled");
						msg.setData(bundle);
					} else if (result == -1) {
						msg.what = ResultHandler.msgPayFailed;
						Bundle bundle = new Bundle();
						bundle.putString(ResultHandler.failReasonKey, "unknown reason");
						msg.setData(bundle);
					} else {
						msg.what = ResultHandler.msgPayFailed;
						Bundle bundle = new Bundle();
						bundle.putString(ResultHandler.failReasonKey, failReason);
						msg.setData(bundle);
					}
					resultHandler.sendMessage(msg);
				}
			}
		}
	}

	/**
	 * Unregisters through the application context used for registration and nulls the field, so a
	 * second call does nothing. It also clears the static instance.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (chargeReceiver != null) {
			getApplicationContext().unregisterReceiver(chargeReceiver);
			chargeReceiver = null;
		}
		if (instance != null) {
			instance = null;
		}
	}

	/**
	 * The constructor runs on the main thread and builds the ad dialog there, and run posts it to
	 * the handler with the result. The server response decides the message: "0" carries the reward
	 * minutes plus ad data, and "30004" is treated as already reviewed. That case also clears and
	 * saves the eligibility, broadcasts a zero reward and updates the link before sending a
	 * failure message.
	 */
	private class CommentRewardThread extends Thread {

		private WarningDialog dialog;
		
		private CommentRewardThread(){
			setName("CommentGetMin");
			dialog = EarnCallFareActivity.buildAdDialog(FinalActivity.this, UiStyleUtils.getCurrentBaseColor(FinalActivity.this), false);
		}
		
		@Override
		public void run() {
			super.run();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String jsonStr = ApiClient.getErrorHelper().encodeUrl(phoneNumber);
			Message msg = resultHandler.obtainMessage();
			String tip = "";
			JSONObject retObj;
			if (!TextUtils.isEmpty(jsonStr)) {
				try {
					jsonStr = jsonStr.trim();
					retObj = new JSONObject(jsonStr);
					String resultCode = retObj.getString("resultCode");
					if (resultCode.equals("0")) {
						msg.what = ResultHandler.msgCommentRewarded;
						Bundle data = new Bundle();
						int reward = retObj.getInt("minutes");
						data.putInt("minutes", reward);
						// With null adResult, parseAdData fetches ad data only when the dialog's
						// platform is "news". The ad keys go into the same bundle as the minutes.
						parseAdData(null, data, dialog != null ? dialog.getPlatform() : "");
						msg.setData(data);
						msg.obj = dialog;
					} else if (resultCode.equals("30004")) { // 已经评论过了
						availableActivities.setCanCommentGetMin(0);
						FileStore.saveAvailableActivities(availableActivities, FinalActivity.this);
						Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
						intent.putExtra("reward", 0);
						sendBroadcast(intent);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								commentText.setText(R.string.comment_notice_already);
								commentText.setVisibility(View.VISIBLE);
							}
						});

						// The server's reason is read, so a missing field sends this case to the
						// parse-error branch, but the shown tip is always the local
						// already-reviewed text.
						msg.what = ResultHandler.msgCommentFailed;
						String reason = retObj.getString("reason");
						tip = getString(R.string.selpayamount_already_comment);
						msg.obj = tip;
					} else {
						msg.what = ResultHandler.msgCommentFailed;
						tip = getString(R.string.server_connection_error);
						msg.obj = tip;
					}
				} catch (JSONException e) {
					msg.what = ResultHandler.msgCommentFailed;
					tip = getString(R.string.server_data_cannot_resolve);
					msg.obj = tip;
				}
			} else {
				msg.what = ResultHandler.msgCommentFailed;
				tip = getString(R.string.server_connection_error);
				msg.obj = tip;
			}
			resultHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Decides between cache and network. An empty cache always refetches. A non-empty cache is
	 * reused when the stored PARAM_SELL_PACKAGE value, fetched from the server if missing, sorts
	 * at or before the first package's updateTime. The comparison is on strings, so "105" sorts
	 * before "99".
	 */
	public class SellPackageLoader extends Thread {

		@Override
		public void run() {
			List<SellPackage> packages = FileStore.loadSellPackages(FinalActivity.this);
			boolean needRefresh = true;
			if (packages.size() > 0) {
				String jsonStr = AppPreferences.getInstance().getString("PARAM_SELL_PACKAGE");
				if (TextUtils.isEmpty(jsonStr)) { // 金额参数没有，尝试从网络获取
					String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
					String response = ApiClient.getErrorHelper().encodeBase64(phoneNumber);
					if (!TextUtils.isEmpty(response)) {
						Map<String, String> dates = ApiClient.parseUpdateDates(response.trim());
						if (dates.containsKey("PARAM_SELL_PACKAGE")) {
							jsonStr = dates.get("PARAM_SELL_PACKAGE");
						}
					}
				}
				if (packages.size() > 0 && !TextUtils.isEmpty(jsonStr) && jsonStr.compareTo(packages.get(0).getUpdateTime()) <= 0) {
					needRefresh = false;
				}
			}
			if (needRefresh) {
				new SellPackageFetcher().start();
			} else {
				Message msg = resultHandler.obtainMessage();
				msg.what = ResultHandler.msgPackagesLoaded;
				// The list is replaced on this worker thread before the message is posted, so the
				// handler's adapter sees the cached packages.
				sellPackages = packages;
				resultHandler.sendMessage(msg);
			}
			
			// Outside "86" it reloads system parameters and activity data when their preference
			// flags ask for it, then pushes the stored activity data to the review link through
			// updateAvailableActivities.
			String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
			if (!countryCode.equals("86")) {
				boolean sysParamChanged = AppPreferences.getInstance().getBooleanOr("should_reload_system", false);
				boolean availableChanged = AppPreferences.getInstance().getBooleanOr("should_reload_availableactivities", false);
				if (sysParamChanged) {
					ActivityLauncher.reloadSystemParams(instance);
				}
				if (availableChanged) {
					ActivityLauncher.reloadAvailableActivities(instance);
				}
				AvailableActivities availableActivities = FileStore.loadAvailableActivities(FinalActivity.this);
				updateAvailableActivities(availableActivities);
			}

		}
	}

	/**
	 * Parses every package with strict getters, so one missing field fails the whole response with
	 * the parse message. In "86" mode, packages are filtered to the minutes type only when feature
	 * three is on. Other countries always keep only minutes packages. New packages are appended to
	 * sellPackages, then the list is sorted and the raw response is written under
	 * "sellPackages.xml".
	 */
	private class SellPackageFetcher extends Thread {

		@Override
		public void run() {
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			String jsonStr = ApiClient.getErrorHelper().encryptText(phoneNumber);
			Message msg = resultHandler.obtainMessage();
			String tip = "";
			JSONObject retObj;
			if (!TextUtils.isEmpty(jsonStr)) {
				jsonStr = jsonStr.trim();
				try {
					retObj = new JSONObject(jsonStr);
					String resultCode = retObj.getString("resultCode");
					if (resultCode.equals("0")) {
						JSONArray sellPackagesArray = retObj.getJSONArray("sellPackages");
						int length = sellPackagesArray.length();
						for (int i = 0; i < length; i++) {
							SellPackage sellPackage = new SellPackage();
							JSONObject sellPackageM = sellPackagesArray.getJSONObject(i);
							String chargeDayAmount = sellPackageM.getString("chargeDayAmount");
							String chargeMinAmount = sellPackageM.getString("chargeMinAmount");
							String chargeMonthAmount = sellPackageM.getString("chargeMonthAmount");
							String chargeType = sellPackageM.getString("chargeType");
							String description = sellPackageM.getString("description");
							if (!TextUtils.isEmpty(description)) {
								// Strips newlines, tabs, carriage returns and ASCII spaces from
								// the description before it is embedded in row HTML.
								description = description.replaceAll("[\n\t\r ]", "");
							}
							String payAmount = sellPackageM.getString("payAmount");
							String payAmountUS = sellPackageM.getString("payAmountUS");
							String packageId = sellPackageM.getString("packageId");
							Good good = null;
							// good is optional: a missing or JSON-null "good" leaves it null. When
							// present, all four of its fields are required.
							if (!sellPackageM.isNull("good")){
								JSONObject goodObj = sellPackageM.getJSONObject("good");
								good = new Good();
								int costScore = goodObj.getInt("costScore");
								String goodName = goodObj.getString("goodName");
								int goodValue = goodObj.getInt("goodValue");
								String goodUnit = goodObj.getString("goodUnit");
								good.setCostScore(costScore);
								good.setGoodName(goodName);
								good.setGoodValue(goodValue);
								good.setGoodUnit(goodUnit);
							}
							
							sellPackage.setChargeDayAmount(chargeDayAmount);
							sellPackage.setChargeMinAmount(chargeMinAmount);
							sellPackage.setChargeMonthAmount(chargeMonthAmount);
							sellPackage.setChargeType(chargeType);
							sellPackage.setDescription(description);
							sellPackage.setPayAmount(payAmount);
							sellPackage.setPayAmountUS(payAmountUS);
							sellPackage.setPackageId(packageId);
							sellPackage.setGood(good);
							String number = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
							if (number.equals("86")) {
								if(!FeatureFlags.isFeatureThreeEnabled()){
									sellPackages.add(sellPackage);
								} else if (chargeType.equals(chargeTypeMinutes)){
									sellPackages.add(sellPackage);
								}
							} else {
								if (chargeType.equals(chargeTypeMinutes)){
									sellPackages.add(sellPackage);
								}
							}
						}
						// Sorting groups packages so the adapter's header logic, which compares
						// only neighbouring rows, shows one header per type.
						Collections.sort(sellPackages);
						FileStore.writeInterfaceConfig(jsonStr, "sellPackages.xml", FinalActivity.this);
						msg.what = ResultHandler.msgPackagesLoaded;
					} else {
						String reason = retObj.getString("reason");
						msg.what = ResultHandler.msgPackagesFailed;
						tip = reason;
						msg.obj = tip;
					}
				} catch (JSONException exception) {
					exception.printStackTrace();
					msg.what = ResultHandler.msgPackagesFailed;
					tip = getString(R.string.server_data_cannot_resolve);
					msg.obj = tip;
				}
			} else {
				msg.what = ResultHandler.msgPackagesFailed;
				tip = getString(R.string.server_connection_error);
				msg.obj = tip;
			}
			resultHandler.sendMessage(msg);
		}
	}
	
	/**
	 * Returns the instance most recently created, or null after it is destroyed or before the
	 * first onCreate.
	 */
	public static FinalActivity getInstance(){
		return instance;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is cleared on the first resume after the store visit. A return within 8000 ms,
		// for example after 5 seconds, only shows a warning and cannot be retried without going
		// through the dialog again.
		if (commentPending) {
			commentPending = false;
			if (System.currentTimeMillis() - commentStartTime > 8000) {
				loadingDialog5.show();
				new CommentRewardThread().start();
			} else {
				WarningDialog.showToastFromApp(getString(R.string.warning_no_valid_comment));
			}
		}
	}

	/**
	 * Can be called from any thread, since all work is posted to the main thread. The bonus is
	 * shown only when eligibility is 1 and COMMENT_GET_MIN is stored as an Integer. Example:
	 * eligibility 1 and Integer 10 show the offer with "10". The same value stored as a String
	 * stays "?" and shows the already-commented text.
	 */
	public void updateAvailableActivities(AvailableActivities availableActivities) {
		final AvailableActivities activities = availableActivities;
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				FinalActivity.this.availableActivities = activities;
				int canBonus = activities.getCanCommentGetMin();
				Object num = FileStore.loadSysParams(FinalActivity.this).get("COMMENT_GET_MIN");
				String bonus = "?";
				if ( num instanceof Integer) {
					bonus = String.valueOf((Integer)num);
				}
				if (canBonus == 1 && !bonus.equals("?")) {
					commentText.setText(getString(R.string.comment_to_acheive_bean, bonus));
					commentText.setVisibility(View.VISIBLE);
				} else {
					commentText.setText(R.string.comment_notice_already);
					commentText.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	/**
	 * A review entry for the review list. loadCommends fills only the first three fields.
	 */
	public class CommendItem {
		public String imageUrl;
		public String author;
		public String content;
		public String extraText1;
		public String extraText2;
		public String extraText3;
	}
	
	/**
	 * Binds one review per row from commendItems, which ResultHandler appends on the main thread
	 * before notifying.
	 */
	public class CommendAdapter extends RecyclerView.Adapter<CommendViewHolder> {

		@Override
		public void onBindViewHolder(final CommendViewHolder holder, int position) {
			final CommendItem item = commendItems.get(position);
			// The image is downloaded into the header cache directory under a name derived from
			// its URL, and skipped when already present. On success the first callback argument is
			// passed as the file path to the scaled loader on the callback's thread. Only
			// setImageBitmap is posted to the main thread.
			if (!TextUtils.isEmpty(item.imageUrl)) {
				File dirFile = FileStore.getOrCreateCacheDir(FinalActivity.this, headerCacheDir);
				final File fileName = new File(dirFile, FileNameUtils.toFileName(item.imageUrl));
				Downloader.getInstance().downloadIfAbsent(item.imageUrl, fileName.getAbsolutePath(), 
						new Downloader.DownloadCallback() {
						
						@Override
						public void downloadStart(long fileLength) {
							
						}
						
						@Override
						public void downloadProgress(long currentlyReadLength, long fileLength) {
							
						}
						
						@Override
						public void downloadFail(String errString, String failReason) {
							
						}
						
						@Override
						public void downloadSuc(final String errString, String failReason) {
							final Bitmap scaledBitmap = UiStyleUtils.loadScaledFileBitmap(errString, FinalActivity.this);
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									holder.iconView.setImageBitmap(scaledBitmap);
								}
							});
						}
					});
			}
					
			
			holder.nameView.setText(item.author);
			holder.contentView.setText(item.content);
		}

		@Override
		public CommendViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
			// Inflates against the parent without attaching, since RecyclerView attaches the row
			// itself.
			return new CommendViewHolder(inflater.inflate(R.layout.item_pay_commend, viewGroup, false));
		}

		@Override
		public int getItemCount() {
			return commendItems.size();
		}
	}
	
	/**
	 * Holds the three views of one review row, looked up once when the holder is created.
	 */
	public class CommendViewHolder extends RecyclerView.ViewHolder {
		
		public CommendViewHolder(View view) {
			super(view);
			iconView = (ImageView) view.findViewById(R.id.iv_icon);
			nameView = (TextView) view.findViewById(R.id.tv_name);
			contentView = (TextView) view.findViewById(R.id.tv_content);
		}

		public ImageView iconView;
		public TextView nameView;
		public TextView contentView;
	}
}
