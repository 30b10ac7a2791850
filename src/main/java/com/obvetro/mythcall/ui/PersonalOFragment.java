/*
 * Builds and runs a personal account screen. It shows a header background that the user can change
 * and that grows as the header is pulled, plus the account number, the minute balance, and rows
 * for charging, reward videos, sharing, app-store comments, settings and logging out. Cached
 * balance and reward data come from FileStore; pull-to-refresh and the first onSuccess reload them
 * on worker threads. Broadcasts reach MyBroadcastReceiver, and reward requests run on worker
 * threads; both hand results to PersonalOHandler, which changes views on the main thread only
 * while the fragment is added. A new background goes from camera or album to a crop screen, then
 * into a cache file, then into the header through onActivityResult.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.csipsimple.utils.PreferencesWrapper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.VGUtil;
import com.obvetro.mythcall.widget.CustomImageView;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.PortraitMenuPopup;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that handles the clicks of its own rows. It is built almost entirely in onCreate, and
 * a static pointer to the most recently attached instance is kept for other screens.
 */
@SuppressWarnings("deprecation")
public class PersonalOFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Inflated once in onCreate rather than in onCreateView, so every field lookup below happens
	 * before the fragment is first shown, and onCreateView only returns it.
	 */
	private View rootView;
	private TextView chargeText;
	private TextView vidText;
	private TextView sharePraiseText;
	private LinearLayout vidLayout;
	private TextView commentText;
	private TextView setText;
	private ImageView chargeIcon;
	private ImageView vidIcon;
	private ImageView shareIcon;
	private ImageView commentIcon;
	private ImageView setIcon;
	private TextView accountNumberText;
	private TextView minuteText;
	private TextView commentPraiseText;
	private TextView vidPraiseText;
	/**
	 * Created on the first tap of the header background and reused after that. bgEditMenu is the
	 * second-level menu that is reached from it.
	 */
	private PortraitMenuPopup chargeBgMenu;
	private PortraitMenuPopup bgEditMenu;
	private TextView shareText;
	private Button exitButton;
	private View maskView;
	/**
	 * Header background. Its image comes from the "balancebg" cache file or from the default
	 * drawable, and the pull listener drives its size.
	 */
	private CustomImageView balanceBgView;
	private ImageView bgImage1;
	private ImageView bgImage2;
	private ImageView bgImage3;
	private ImageView bgImage4;
	/**
	 * Set in onAttach. It serves as the Context everywhere, including on worker threads and in the
	 * receiver.
	 */
	private Activity activity;
	private int themeColor;
	/**
	 * Registered on the application context in onCreate. onDestroy unregisters it and then sets it
	 * to null, so the unregister runs at most once.
	 */
	public MyBroadcastReceiver balanceReceiver;
	/**
	 * Set in onAttach and cleared in onDestroy, so getInstance returns null outside that window.
	 */
	private static PersonalOFragment instance;
	/**
	 * Loading indicator shown while an ad or a reward request is pending. The share and ad
	 * callbacks and the handler dismiss it.
	 */
	protected LoadingDialog adController;
	/**
	 * Taken from isHighDensity. It picks the smaller size of each text-size pair in onCreate.
	 */
	private boolean useSmallText = false;
	private PullToRefreshScrollView refreshLayout;
	/**
	 * Created in onCreate. Worker threads and the receiver post to it, so all view changes they
	 * cause happen on the main thread.
	 */
	private PersonalOHandler handler;
	/**
	 * Computed at the end of onCreate. The header scroll listener reads it to rescale the
	 * background.
	 */
	private float screenWidth;
	/**
	 * Never smaller than screenWidth, because onCreate makes the header at least a square of the
	 * screen width.
	 */
	private float headerHeight;
	// 相机、相册取出
	protected static final int REQUEST_CAMERA = 0;
	protected final static int REQUEST_ALBUM = 1;
	protected static final int REQUEST_CROP = 2;
	/**
	 * Makes the full reload in onSuccess run only once for this fragment; later reloads come from
	 * pull gestures.
	 */
	private boolean initialLoadDone = false;
	/**
	 * Built before sharing when the share label shows a reward. ShareMinutesThread reads it to get
	 * the ad platform and to reuse it as the reward dialog; if it was never built, it stays null.
	 */
	private WarningDialog shareDialog;
	private WarningDialog commentDialog;
	/**
	 * Set when the app-store page is opened for a rewarded comment. onSuccess clears it and
	 * schedules the comment reward request.
	 */
	private boolean awaitingMarketReturn = false;
	/**
	 * Time at which the store page was opened. onSuccess uses it so that the reward request starts
	 * no earlier than 8000 ms after this time.
	 */
	protected long lastMarketReturnTime;

	/**
	 * The cast means the fragment only works when its host is an Activity. The instance is also
	 * recorded here.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		activity = (Activity) context;
		instance = this;
	}

	/**
	 * Builds the whole screen. It registers the receiver, loads the cached background, balance and
	 * reward data, wires pull-to-refresh, and finally sizes the header from the screen width and
	 * the font scale. The sizing must come last because it needs the views found above.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootView = View.inflate(activity, R.layout.fragment_personalo, null);
		balanceReceiver = new MyBroadcastReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess");
		filter.addAction("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH");
		filter.addAction("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
		filter.addAction("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.HANGUP");
		filter.addAction("com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE");
		// From API level 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so other apps
		// cannot deliver these actions to it. Older levels have no such flag.
		if (Build.VERSION.SDK_INT >= 33) {
			activity.getApplicationContext().registerReceiver(balanceReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			activity.getApplicationContext().registerReceiver(balanceReceiver, filter);
		}
		handler = new PersonalOHandler(this);
		themeColor = UiStyleUtils.getCurrentBaseColor(activity);
		adController = new LoadingDialog(activity, themeColor, true, true);
		useSmallText = UiStyleUtils.isHighDensity(activity);
		maskView = rootView.findViewById(R.id.vw_mask);
		maskView.setBackgroundColor(UiStyleUtils.withTranslucentAlpha(themeColor));
		final RelativeLayout balanceInfoLayout = (RelativeLayout) rootView.findViewById(R.id.rl_balanceInfo);
		balanceBgView = (CustomImageView) rootView.findViewById(R.id.rl_balancebg);
		Drawable balanceBgDrawable;
		Bitmap bitmap = null;
		// Prefers the user's cropped background. A missing file, an empty file or a bitmap that
		// fails to load all fall back to the default drawable.
		File balanceBgFile = FileStore.getCacheFileInDir(activity, "balancebg", "balancebg");
		String path = null;
		if (balanceBgFile != null) {
			path = balanceBgFile.getAbsolutePath();
			if (balanceBgFile.exists() && balanceBgFile.length() > 0) {
				bitmap = UiStyleUtils.loadFileBitmapForRows(path, activity, 1);
			}
		}
		if (bitmap != null) {
			balanceBgView.setBitmap(bitmap);
		} else {
			balanceBgDrawable = ApiUtil.getCompatDrawable(activity, R.drawable.personalo_bg);
			balanceBgView.setDrawble(balanceBgDrawable);
		}
		balanceBgView.setOnClickListener(this);
		bgImage1 = (ImageView) rootView.findViewById(R.id.iv_bg1);
		bgImage2 = (ImageView) rootView.findViewById(R.id.iv_bg2);
		bgImage3 = (ImageView) rootView.findViewById(R.id.iv_bg3);
		bgImage4 = (ImageView) rootView.findViewById(R.id.iv_bg4);
		// The four decorative images share one color: the app background color at alpha 120 out of
		// 255, tinted onto each resource.
		int color = ApiUtil.getAppColor(R.color.BgColor);
		color = UiStyleUtils.withAlpha(color, 120);
		Bitmap bgBitmap1 = UiStyleUtils.createTintedResourceBitmap(activity, R.drawable.wo_balance_bg1, color, 1);
		Bitmap bgBitmap2 = UiStyleUtils.createTintedResourceBitmap(activity, R.drawable.wo_balance_bg2, color, 1);
		Bitmap bgBitmap3 = UiStyleUtils.createTintedResourceBitmap(activity, R.drawable.wo_balance_bg3, color, 1);
		Bitmap bgBitmap4 = UiStyleUtils.createTintedResourceBitmap(activity, R.drawable.wo_balance_bg4, color, 1);
		ApiUtil.setViewBackground(bgImage1, new BitmapDrawable(getResources(), bgBitmap1));
		ApiUtil.setViewBackground(bgImage2, new BitmapDrawable(getResources(), bgBitmap2));
		ApiUtil.setViewBackground(bgImage3, new BitmapDrawable(getResources(), bgBitmap3));
		ApiUtil.setViewBackground(bgImage4, new BitmapDrawable(getResources(), bgBitmap4));
		accountNumberText = (TextView) rootView.findViewById(R.id.tv_number);
		String accountNumber = AppPreferences.getInstance().getPhoneNumber();
		String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
		Typeface typeFace = Typeface.createFromAsset(activity.getAssets(), "account_number_font.ttf");
		accountNumberText.setTypeface(typeFace);
		// Prefixes the country code with "00". For example, code 44 and number 7700 would show as
		// "0044 7700".
		accountNumberText.setText("00" + countryCode + " " + accountNumber);
		GradientDrawable drawable = UiStyleUtils.createRoundRectDrawable(0x44FFFFFF, 0x11FFFFFF,
				UiStyleUtils.dpToPixel(activity, 1.0f), new float[] { UiStyleUtils.dpToPixel(activity, 3.0f) });
		ApiUtil.setViewBackground(accountNumberText, drawable);
		minuteText = (TextView) rootView.findViewById(R.id.tv_minute);
		minuteText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));
		minuteText.setOnClickListener(this);
		// Null makes updateBalanceText read the cached balance, so the last known value shows
		// before any reload finishes.
		updateBalanceText(null);

		rootView.findViewById(R.id.ll_charge).setOnClickListener(this);
		vidLayout = (LinearLayout) rootView.findViewById(R.id.ll_vid);
		vidLayout.setOnClickListener(this);
		// On a foreign channel the reward-video row is hidden completely.
		if (CallLogHelper.isForeignChannel()) {
			vidLayout.setVisibility(View.GONE);
		}
		rootView.findViewById(R.id.ll_share).setOnClickListener(this);
		rootView.findViewById(R.id.ll_comment).setOnClickListener(this);
		rootView.findViewById(R.id.ll_set).setOnClickListener(this);
		chargeIcon = (ImageView) rootView.findViewById(R.id.iv_charge);
		vidIcon = (ImageView) rootView.findViewById(R.id.iv_vid);
		shareIcon = (ImageView) rootView.findViewById(R.id.iv_share);
		commentIcon = (ImageView) rootView.findViewById(R.id.iv_comment);
		setIcon = (ImageView) rootView.findViewById(R.id.iv_set);

		chargeText = (TextView) rootView.findViewById(R.id.tv_charge);
		TextView textView = (TextView) rootView.findViewById(R.id.tv_charge_hot);
		UiStyleUtils.setBadgeStyle(textView, getContext(),
				UiStyleUtils.isHighDensity(getContext()), true);
		vidText = (TextView) rootView.findViewById(R.id.tv_vid);
		textView = (TextView) rootView.findViewById(R.id.tv_vid_hot);
		UiStyleUtils.setBadgeStyle(textView, getContext(),
				UiStyleUtils.isHighDensity(getContext()), true);
		shareText = (TextView) rootView.findViewById(R.id.tv_share);
		commentText = (TextView) rootView.findViewById(R.id.tv_comment);
		setText = (TextView) rootView.findViewById(R.id.tv_set);
		commentPraiseText = (TextView) rootView.findViewById(R.id.tv_commentPraise);
		sharePraiseText = (TextView) rootView.findViewById(R.id.tv_sharePraise);
		vidPraiseText = (TextView) rootView.findViewById(R.id.tv_vidPraise);

		// The labels start empty. updateActivityRewards then fills them from the cached activity
		// data, or leaves them empty when a reward is not on offer.
		sharePraiseText.setText("");
		commentPraiseText.setText("");
		vidPraiseText.setText("");
		AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
		updateActivityRewards(availableActivities);

		exitButton = (Button) rootView.findViewById(R.id.btn_exit);
		exitButton.setOnClickListener(this);

		refreshLayout = (PullToRefreshScrollView) rootView.findViewById(R.id.pullToRefreshScrollView);
		// BOTH lets the user pull from the top or from the bottom. Both directions run the same
		// reload.
		refreshLayout.setMode(PullToRefreshBase.Mode.BOTH);
		refreshLayout.setOnHeaderScrollListener(new PullToRefreshBase.OnHeaderScrollListener() {
			@Override
			public void onHeaderReset() {
				// Puts the background back to scale 1 and to its resting width and height once the
				// pull is released.
				balanceBgView.scaleImage(1.0f);
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) balanceBgView.getLayoutParams();
				layoutParams.width = (int) screenWidth;
				layoutParams.height = (int) headerHeight;
			}

			@Override
			public void onHeaderScrollStart(int scrollY) {
			}

			@Override
			public void onHeaderScroll(int scrollY) {
				// Growth starts only once the pull passes headerOffset, the hidden part of the header.
				// Example: headerHeight 1080, headerOffset 378 and scrollY 486 give scaledPixel 108 and scale
				// 1.1, so the background becomes 1188 px wide and 1188 px high.
				if (scrollY > PullToRefreshBase.headerOffset) {
					// Only the part of the pull beyond the hidden offset enlarges the image. Width
					// and height grow by the same factor, so the image keeps its proportions.
					int scaledPixel = scrollY - PullToRefreshBase.headerOffset;
					float scale = (headerHeight + scaledPixel) / headerHeight;
					balanceBgView.scaleImage(scale);
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) balanceBgView.getLayoutParams();
					layoutParams.width = (int) (screenWidth * scale);
					layoutParams.height = (int) (scaledPixel + headerHeight);
				}
			}
		});
		// The two label proxies split the headers: (true, false) sets texts for the
		// pull-from-start header and (false, true) for the pull-from-end header, using the
		// matching pull-to-top and pull-to-bottom strings.
		com.handmark.pulltorefresh.library.ILoadingLayout bottomLoadingLayout = refreshLayout
				.getLoadingLayoutProxy(true, false);
		bottomLoadingLayout.setPullLabel(activity.getString(R.string.pull2bottom2refresh));
		bottomLoadingLayout.setRefreshingLabel(activity.getString(R.string.loading2refresh));
		bottomLoadingLayout.setReleaseLabel(activity.getString(R.string.loose2refresh));

		com.handmark.pulltorefresh.library.ILoadingLayout headerLoadingLayout = refreshLayout
				.getLoadingLayoutProxy(false, true);
		headerLoadingLayout.setPullLabel(activity.getString(R.string.pull2top2refresh));
		headerLoadingLayout.setRefreshingLabel(activity.getString(R.string.loading2refresh));
		headerLoadingLayout.setReleaseLabel(activity.getString(R.string.loose2refresh));
		refreshLayout.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// reloadAllData calls the ActivityLauncher reloads directly and only afterwards
				// checks their flags, so it runs on a new thread instead of the main thread.
				AppPreferences.getInstance().resetParams();
				new Thread() {
					@Override
					public void run() {
						reloadAllData();
					}
				}.start();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				AppPreferences.getInstance().resetParams();
				new Thread() {
					@Override
					public void run() {
						reloadAllData();
					}
				}.start();
			}
		});
		// Each pair gives the high-density size first. For example, row titles are 14 sp on high
		// density and 16 sp otherwise.
		chargeText.setTextSize(useSmallText ? 14.0f : 16.0f);
		vidText.setTextSize(useSmallText ? 14.0f : 16.0f);
		shareText.setTextSize(useSmallText ? 14.0f : 16.0f);
		commentText.setTextSize(useSmallText ? 14.0f : 16.0f);
		sharePraiseText.setTextSize(useSmallText ? 13.0f : 15.0f);
		vidPraiseText.setTextSize(useSmallText ? 13.0f : 15.0f);
		commentPraiseText.setTextSize(!useSmallText ? 15.0f : 13.0f);
		setText.setTextSize(useSmallText ? 14.0f : 16.0f);
		accountNumberText.setTextSize(useSmallText ? 14.0f : 16.0f);
		exitButton.setTextSize(!useSmallText ? 16.0f : 14.0f);
		// The balance digits are fixed at 60 sp. updateBalanceText shrinks the unit to 0.2 of that
		// size, which is 12 sp.
		minuteText.setTextSize(60);
		applyTheme(themeColor);
		// update UI according to font size
		float fontScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		// Caps the scale at 1.05, so the info area is at most about 217 dp high (207 × 1.05). At
		// density 3 and scale 1.0 it is 621 px.
		if (fontScale > 1.05f) {
			fontScale = 1.05f;
		}
		RelativeLayout.LayoutParams showBtnLayoutParams = (RelativeLayout.LayoutParams) balanceInfoLayout
				.getLayoutParams();
		showBtnLayoutParams.height = (int) (UiStyleUtils.dpToPixel(activity, 207.0f) * fontScale);
		screenWidth = UiStyleUtils.getScreenWidth(activity);
		// The header is at least a square of the screen width. Example at fontScale 1.0 and
		// density 3: the real height is dp(234) = 702 px. On a 1080 px wide screen, headerHeight
		// becomes 1080 and headerOffset becomes 378. When the real height already reaches the screen width, headerOffset
		// is 0 and nothing is hidden.
		float headerRealHeight = UiStyleUtils.dpToPixel(activity, 27 + fontScale * 207);
		if (headerRealHeight < screenWidth) {
			headerHeight = screenWidth;
			PullToRefreshBase.headerOffset = (int) (headerHeight - headerRealHeight);
		} else {
			headerHeight = headerRealHeight;
			PullToRefreshBase.headerOffset = 0;
		}

		// The info block spans the full screen width. The background height is set both in its
		// layout params and through setHeight on the view.
		showBtnLayoutParams.width = (int) screenWidth;
		LinearLayout.LayoutParams balanceBgLayoutParams = (LinearLayout.LayoutParams) balanceBgView.getLayoutParams();
		balanceBgLayoutParams.height = (int) headerHeight;
		balanceBgView.setHeight(headerHeight);

		RelativeLayout.LayoutParams refreshLayoutParams = (RelativeLayout.LayoutParams) refreshLayout.getLayoutParams();
		// The negative top margin pulls the scroll view up by headerOffset, so at rest only the lower
		// headerRealHeight pixels of the square background show. With the numbers above, the top
		// 378 px sit off screen.
		refreshLayoutParams.topMargin = -PullToRefreshBase.headerOffset;
		// Applied after the margin change so the pull view is laid out with the new top margin.
		refreshLayout.setLayoutParams(refreshLayoutParams);
	}

	/**
	 * Returns the view built in onCreate; nothing is inflated here.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return rootView;
	}

	/**
	 * Shows the minutes followed by the unit string, with the unit drawn at 0.2 of the text size.
	 * A null argument means the cached balance is read. If there is still no data, or the minutes
	 * are empty, the text becomes "--" plus the unit. For example, "120" with a one-character unit
	 * gives a four-character text whose span covers index 3 to 4.
	 */
	private void updateBalanceText(ReturnBalanceInfo balanceInfo) {
		if (balanceInfo == null) {
			balanceInfo = FileStore.loadBalanceInfo(activity);
		}
		// Records whether the real value was shown, so the "--" placeholder is drawn only in the
		// fallback case.
		boolean works = false;
		if (balanceInfo != null) {
			String minute = balanceInfo.getBalanceMinutes();
			if (!minute.equals("")) {
				String coin = activity.getString(R.string.personalo_bean);
				String numStr = minute + coin;
				SpannableStringBuilder ssb = new SpannableStringBuilder(numStr);
				RelativeSizeSpan sizeSpan;
				sizeSpan = new RelativeSizeSpan(0.2f);
				int sizeSpanStart = numStr.indexOf(coin);
				int sizeSpanEnd = numStr.length();
				ssb.setSpan(sizeSpan, sizeSpanStart, sizeSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				minuteText.setText(ssb);
				works = true;
			}
		}
		if (!works) {
			String coin = activity.getString(R.string.personalo_bean);
			String numStr = "--" + coin;
			SpannableStringBuilder ssb = new SpannableStringBuilder(numStr);
			RelativeSizeSpan sizeSpan;
			sizeSpan = new RelativeSizeSpan(0.2f);
			int sizeSpanStart = numStr.indexOf(coin);
			int sizeSpanEnd = numStr.length();
			ssb.setSpan(sizeSpan, sizeSpanStart, sizeSpanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			minuteText.setText(ssb);
		}
	}

	/**
	 * Runs on a worker thread. Each reload sets its "should_reload_*" flag to true, calls the
	 * ActivityLauncher method and reads the flag back. Only when the flag has turned false is the
	 * freshly cached data shown. The refresh spinner is stopped on the UI thread every time,
	 * whether or not the loads succeeded.
	 */
	private void reloadAllData() {
		AppPreferences.getInstance().setBooleanObject("should_reload_system", true);
		// get system configuration
		ActivityLauncher.reloadSystemParams(activity);
		AppPreferences.getInstance().setBooleanObject("should_reload_availableactivities", true);
		ActivityLauncher.reloadAvailableActivities(activity);
		// A flag that is still true means the reload did not finish, so the old labels are kept.
		if (!AppPreferences.getInstance().getBooleanOr("should_reload_availableactivities", false)) {
			AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
			updateActivityRewards(availableActivities);
		}

		AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
		ActivityLauncher.reloadBalance(activity);
		if (!AppPreferences.getInstance().getBooleanOr("should_reload_balance", false)) {
			ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(activity);
			Bundle bundle = new Bundle();
			bundle.putSerializable("returnBalanceInfo", balanceInfo);
			// A freshly obtained message has what equal to 0, which is MSG_BALANCE_UPDATE, so the
			// handler redraws the balance on the main thread.
			Message message = handler.obtainMessage();
			message.setData(bundle);
			handler.sendMessage(message);
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshLayout.onRefreshComplete();
			}
		});
	}

	/**
	 * Sends each click to the row it belongs to, using the clicked view's id.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens a two-level menu. The first level offers "change background" and "cancel".
		// "Change" opens a second menu with: view large, take photo, album, delete and cancel.
		// Both menus are built once and kept in fields.
		case R.id.rl_balancebg:
			if (chargeBgMenu == null) {
				List<Integer> menuEntities = new ArrayList<>();
				menuEntities.add(R.string.change_bg);
				menuEntities.add(R.string.cancel);
				chargeBgMenu = new PortraitMenuPopup(activity, menuEntities);
				chargeBgMenu.setListener(new PortraitMenuPopup.OnItemSelectedListener() {
					@Override
					public void onItemSelected(int itemId) {
						switch (itemId) {
						case R.string.change_bg:
							if (bgEditMenu == null) {
								List<Integer> menuEntities = new ArrayList<>();
								menuEntities.add(R.string.see_big_image);
								menuEntities.add(R.string.take_photo);
								menuEntities.add(R.string.album);
								menuEntities.add(R.string.delete);
								menuEntities.add(R.string.cancel);
								bgEditMenu = new PortraitMenuPopup(activity, menuEntities);
								bgEditMenu.setListener(new PortraitMenuPopup.OnItemSelectedListener() {
									@Override
									public void onItemSelected(int itemId) {
										switch (itemId) {
										// The zoom screen receives the cached file path when that
										// file has content; otherwise it receives the default
										// drawable's resource id.
										case R.string.see_big_image:
											File file = FileStore.findCachedFile(activity, "balancebg", "balancebg");
											Intent intent = new Intent(activity, ZoomActivity.class);
											if (file != null && file.exists() && file.length() > 0) {
												intent.putExtra("path", file.getAbsolutePath());
											} else {
												intent.putExtra("resId", R.drawable.personalo_bg);
											}
											startActivity(intent);
											break;
										// The camera writes into the same cache file that the
										// header reads, and the REQUEST_CAMERA result then crops
										// that file in place. When external storage is not
										// mounted, a toast is shown and no output file is set.
										case R.string.take_photo:
											intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
											if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
												intent.putExtra(MediaStore.EXTRA_OUTPUT,
														Uri.fromFile(FileStore.getCacheFileInDir(activity,
																"balancebg", "balancebg")));
											} else {
												WarningDialog.showToastWithAnim(activity,
														activity.getString(R.string.need_sd), R.style.ToastAnim, 1);
											}
											startActivityForResult(intent, REQUEST_CAMERA);
											break;
										// The picked image goes to the REQUEST_ALBUM branch, which
										// crops it into the cache file.
										case R.string.album:
											intent = new Intent(Intent.ACTION_PICK);
											intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
											startActivityForResult(intent, REQUEST_ALBUM);
											break;
										// Deleting the cache file and restoring the default
										// drawable happen right away; no other screen is involved.
										case R.string.delete:
											FindActivity.deleteCacheFile(activity, "balancebg", "balancebg");
											Drawable balanceBgDrawable = ApiUtil.getCompatDrawable(activity,
													R.drawable.personalo_bg);
											balanceBgView.setDrawble(balanceBgDrawable);
											WarningDialog.showToastWithAnim(activity,
													getString(R.string.delete_success), R.style.ToastAnim, 1);
											break;
										}
									}
								});
							}
							bgEditMenu.show(v);
							break;
						default:
							break;
						}
					}
				});
			}
			chargeBgMenu.show(v);

			break;
		// Opens the minute record screen. The handler's MSG_OPEN_RECORD case opens the same screen
		// with the same title.
		case R.id.tv_minute: {
			Intent intent = new Intent(activity, GainRecordActivity.class);
			intent.putExtra("title", activity.getString(R.string.minute_record));
			startActivity(intent);
			break;
		}
		case R.id.ll_charge:
			startActivity(new Intent(activity, FinalActivity.class));
			break;
		// On one specific channel, the first tap shows a consent dialog. Agreeing stores the
		// reminder flag and clicks the row again, so the second pass skips the dialog and goes on
		// to play the ad.
		case R.id.ll_vid: {
			String channel = MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
			boolean hasReminded = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_REMINDED_READ_INSTALLS");
			if (channel.equals("google") && !hasReminded) {
				final String msg = getString(R.string.warning_msg_before_watch_video);
				final WarningDialog dialog = new WarningDialog(getActivity(), "", msg,
						getString(R.string.warning_agree), getString(R.string.warning_refuse));
				dialog.show();
				dialog.setMessageCentered(false);
				dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
					@Override
					public void onClickOkBtn() {
						AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMINDED_READ_INSTALLS", true);
						vidLayout.performClick();
					}
				});
				return;
			}
			// The reward dialog is built before playback so that RewardAdThread can fill it with
			// the reward text afterwards.
			adController.show();
			final WarningDialog rewardDialog = EarnCallFareActivity
					.buildAdDialog(getActivity(), UiStyleUtils.getCurrentBaseColor(getContext()), false);
			// StringMatcher.selectAdPlatform picks a platform from the stored percentage string.
			// If the result is not one of the default platforms, no video is available: a notice
			// is shown and the loading indicator is dismissed.
			String percentages = AppPreferences.getInstance()
					.getStringWithDefault("AD_REWARD_CHANNEL_PERCENTAGE_ANR_FOREIGN");
			String[] supportedPlatforms = StringMatcher.SPLASH_DEFAULT_PLATFORMS;
			String platformName = StringMatcher.selectAdPlatform(percentages, supportedPlatforms);
			if (!Arrays.asList(supportedPlatforms).contains(platformName)) {
				WarningDialog warningDialog = new WarningDialog(getContext(), "^_^",
						getString(R.string.warning_no_video), getString(R.string.i_know), "");
				warningDialog.show();
				adController.dismiss();
				break;
			}
			final boolean lockPercentages = false;
			VGUtil.playAd(getActivity(), new VGUtil.PlayCallBack() {
				@Override
				public void onComplete(String id, VGUtil.Status status, String msg) {
					adController.dismiss();
					// A reward is requested only while the video label shows a count, meaning it
					// is neither empty nor the "no remaining" text that updateActivityRewards sets
					// when no views are left.
					if (status == VGUtil.Status.SHOULD_REWARD) {
						String existedTimes = vidPraiseText.getText().toString();
						if (!TextUtils.isEmpty(existedTimes)
								&& !existedTimes.equals(getString(R.string.personalo_no_remain))) {
							new RewardAdThread(rewardDialog).start();
						}
					}
					// SHOULD_NOTICE shows the message that the ad callback supplies.
					if (status == VGUtil.Status.SHOULD_NOTICE) {
						WarningDialog warningDialog = new WarningDialog(getContext(), "^_^", msg,
								getString(R.string.i_know), "");
						warningDialog.show();
					}
				}
			}, platformName, percentages, new ArrayList<>(Arrays.asList(supportedPlatforms)), lockPercentages);
			break;
		}
		// Sharing needs the cached system params. Without the English default content the tap does
		// nothing.
		case R.id.ll_share: {
			View btn = v;
			final String myInviteCode = AppPreferences.getInstance().getInviteCode();
			final Map<String, Object> params = FileStore.loadSysParams(activity);
			if (params.get("SHARE_DEFAULT_CONTENT_EN") == null) {
				break;
			}
			// A non-empty share label means sharing still earns minutes, so a reward dialog is
			// prepared for ShareMinutesThread to fill.
			String currentShareTimes = sharePraiseText.getText().toString();
			if (!TextUtils.isEmpty(currentShareTimes)) {
				shareDialog = EarnCallFareActivity.buildAdDialog(getActivity(),
						UiStyleUtils.getCurrentBaseColor(activity), false);
			}
			// The locale decides whether the Chinese or the English keys supply the content, the
			// title and the URL.
			final boolean isChinese = UiStyleUtils.isChineseLocale(activity);
			final String content = isChinese ? (String) params.get("SHARE_DEFAULT_CONTENT")
					: (String) params.get("SHARE_DEFAULT_CONTENT_EN");
			// The image URL is made absolute against the base address. A cached local copy of the
			// image, when one exists, is added as the image path.
			final String imgUrlArr = UiStyleUtils.ensureAbsoluteUrl(
					(String) params.get("SHARE_DEFAULT_IMG"),
					"http://cdn.example/resource/img/");
			File shareImgFile = FileStore.findCacheFile(activity, "share_default_image");
			final String imgUrlPath = shareImgFile != null ? shareImgFile.getAbsolutePath() : "";
			String url;
			// The Chinese URL replaces "#inviteCode#" with the invite code when there is one. A
			// stored short URL is used instead only when ENABLE_SHORT_URL is "1" and that short
			// URL is non-empty; a missing flag counts as "0". For example, flag "1" with no stored
			// short URL still gives the full URL.
			if (isChinese) {
				String enableShortUrl = (String) params.get("ENABLE_SHORT_URL");
				if (TextUtils.isEmpty(enableShortUrl)) {
					enableShortUrl = "0";
				}
				url = (String) params.get("SHARE_DEFAULT_URL");
				String referralUrl = AppPreferences.getInstance().getInviteCode();
				final String completeUrl;
				completeUrl = TextUtils.isEmpty(referralUrl) ? url
						: url.replace("#inviteCode#", referralUrl);
				String shortUrl = "";
				if (enableShortUrl.equals("1")) {
					shortUrl = AppPreferences.getInstance().getShortShareUrl();
				}
				if (!TextUtils.isEmpty(shortUrl)) {
					url = shortUrl;
				} else {
					url = completeUrl;
				}
			} else {
				// The international URL gets the same invite-code replacement but never a short
				// URL.
				url = (String) params.get("SHARE_DEFAULT_URL_INTERNATIONAL_ADR");
				final String completeUrl;
				completeUrl = TextUtils.isEmpty(myInviteCode) ? url
						: url.replace("#inviteCode#", myInviteCode);
				url = completeUrl;
			}

			final String title = isChinese ? (String) params.get("SHARE_DEFAULT_TITLE")
					: (String) params.get("SHARE_DEFAULT_TITLE_EN");
			// The same URL fills the title URL, the original title URL and the site URL.
			ShareContent shareContent = new ShareContent();
			shareContent.setTitle(title);
			shareContent.setTitleUrl(url);
			shareContent.setOriginTitleUrl(url);
			shareContent.setText(content);
			shareContent.setSite(getString(R.string.app_name));
			shareContent.setSiteUrl(url);
			shareContent.setImageUrl(imgUrlArr);
			if (!TextUtils.isEmpty(imgUrlPath)) {
				shareContent.setImagePath(imgUrlPath);
			}
			// The popup's callbacks only post handler messages, so every dialog appears on the
			// main thread. The loading indicator is shown only when one of two named platforms is
			// picked.
			SharePopup sharePopup = new SharePopup(activity, 3, shareContent);
			sharePopup.showAt(btn);
			sharePopup.setListener(new SharePopup.OnShareListener() {
				@Override
				public void onShareFailed() {
					adController.dismiss();
					String errorHint = activity.getString(R.string.share_cancel);
					Message message = handler.obtainMessage();
					message.what = PersonalOHandler.MSG_SHARE_FAILURE;
					message.obj = getString(R.string.share_failure, errorHint);
					handler.sendMessage(message);
				}

				@Override
				public void onShareComplete(String platform, String errorMessage) {
					adController.dismiss();
					Message message = handler.obtainMessage();
					message.what = PersonalOHandler.MSG_SHARE_FAILURE;
					message.obj = getString(R.string.share_failure, errorMessage);
					handler.sendMessage(message);
				}

				@Override
				public void onCancel() {
					adController.dismiss();
					handler.sendEmptyMessage(PersonalOHandler.MSG_SHARE_SUCCESS);
				}

				@Override
				public void onPlatformSelected(String platformName) {
					if (platformName.equals("Facebook") || platformName.equals("Twitter")) {
						adController.show();
					}
				}
			});
			break;
		}
		// When the cached data says a comment still earns minutes, a dialog is shown first.
		// Confirming opens the store page and records the time; onSuccess later uses that time to
		// request the reward.
		case R.id.ll_comment:
			if (FileStore.loadAvailableActivities(activity).getCanCommentGetMin() == 1) {
				commentDialog = EarnCallFareActivity.buildAdDialog(activity,
						UiStyleUtils.getCurrentBaseColor(activity), false);
				final String cancel = getString(R.string.close);
				final String check = getString(R.string.goto_pick_up);
				final String contextText = getString(R.string.personalo_comment_hint);
				String titleText = getString(R.string.lovely_expression);
				final WarningDialog dialog = new WarningDialog(activity, titleText, contextText, check, cancel, true,
						true, true, 260, themeColor, true, true);
				dialog.setOkWithViewListener(new WarningDialog.OnClickOkBtnListener2() {
					@Override
					public void onClickOkBtn(View view) {
						try {
							// If no app can open the store URI, the toast is shown instead, and
							// the awaiting flag stays false, so no reward is requested.
							Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							awaitingMarketReturn = true;
							lastMarketReturnTime = System.currentTimeMillis();
						} catch (Exception e) {
							WarningDialog.showToastWithAnim(activity,
									getString(R.string.install_app_store_to_give_comment), R.style.ToastAnim, 1);
						}
					}
				});
				dialog.show();
			} else {
				// Without a reward on offer the store page opens directly, and nothing is recorded
				// for onSuccess.
				try {
					Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				} catch (Exception ignored) {
					WarningDialog.showToastWithAnim(activity, getString(R.string.install_app_store_to_give_comment),
							R.style.ToastAnim, 1);
				}
			}
			break;
		// Clears the "remind to click settings" flag before opening settings, so that reminder is
		// shown only until the first visit.
		case R.id.ll_set:
			boolean hasNew = AppPreferences.getInstance().getBooleanWithDefault("KEY_REMIND_TO_CLICK_SETTINGS");
			if (hasNew)
				AppPreferences.getInstance().setBooleanObject("KEY_REMIND_TO_CLICK_SETTINGS", false);
			startActivity(new Intent(activity, SettingActivity.class));
			break;
		// Log-out happens only after confirmation. Confirming clears the stored account data and
		// caches, then opens the entry screen.
		case R.id.btn_exit: {
			String confirm = getString(R.string.confirm);
			String message = getString(R.string.confirm_to_login_out);
			String ok = getString(R.string.login_out);
			String cancel = getString(R.string.cancel);
			final WarningDialog dialog = new WarningDialog(activity, confirm, message, ok, cancel, true, true, true,
					260, themeColor, true, true);
			dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
				@Override
				public void onClickOkBtn() {
					// The country code is read before it is cleared, because removeStaleFragments
					// needs the old value at the end.
					final String countryCode = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
					AppPreferences.getInstance().setPhoneNumber("");
					AppPreferences.getInstance().setString("KEY_STR_COUNTRY_CODE", "");
					AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
					AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", false);
					// The HD-voice preference is forced to false. The SIP setting update and the
					// restart broadcast run only when it was true before, so nothing restarts when
					// the value did not change.
					SharedPreferences saveHDVoiceSharedPreferences = activity.getSharedPreferences("is_hd_voice",
							Context.MODE_PRIVATE);
					boolean previousHDVoiceValue = saveHDVoiceSharedPreferences.getBoolean("is_hd_voice", false);
					SharedPreferences.Editor editor = saveHDVoiceSharedPreferences.edit();
					editor.putBoolean("is_hd_voice", false);
					editor.commit();
					if (previousHDVoiceValue) {
						PreferencesWrapper.setHDVoiceOrNot(false, activity);
						Intent updateHDIntent = new Intent("com.csipsimple.service.ACTION_SIP_REQUEST_RESTART");
						activity.sendBroadcast(updateHDIntent);
					}
					// The balance file and the portrait caches are deleted, and the reload flags
					// are set, so the next account does not see this account's cached data.
					AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
					File balanceFile = FileStore.findCacheFile(activity, "balance.xml");
					if (balanceFile != null && balanceFile.length() > 0) {
						balanceFile.delete();
					}
					FindActivity.deleteCacheFiles(activity, "portrait");
					AppPreferences.getInstance().setBooleanObject("should_reload_availableactivities", true);
					AppPreferences.getInstance().setAccountInfo("");
					AppPreferences.getInstance().setShortShareUrl("");
					AppPreferences.getInstance().setShortLotteryShareUrl("");
					// The entry screen is started from the host activity, and its transition
					// animation is applied right after.
					activity.startActivityForResult(new Intent(getContext(), EntryActivity.class), 0);
					dialog.dismiss();
					activity.overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
					HomeActivity.getInstance().removeStaleFragments(countryCode);
				}
			});
			dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
				@Override
				public void onClickCancelBtn() {
					dialog.dismiss();
				}
			});
			dialog.show();
			break;
		}
		}
	}

	/**
	 * Reapplies every row title from the string resources and rebuilds the balance from the cache.
	 * The praise labels are rewritten with the current unit string. The closing
	 * updateActivityRewards call then sets all three labels again from the cached data, replacing
	 * the values set here.
	 */
	public void refreshTexts() {
		updateBalanceText(null);
		vidText.setText(R.string.personalo_watch_video_rewards);
		chargeText.setText(R.string.personalo_charge);
		shareText.setText(R.string.personalo_share);
		commentText.setText(R.string.personalo_comment);
		setText.setText(R.string.personalo_setting);
		exitButton.setText(R.string.personalo_exit);
		String sharePraise = sharePraiseText.getText().toString();
		String praiseNumber = StringMatcher.digitsOnly(sharePraise);
		if (!TextUtils.isEmpty(praiseNumber)) {
			sharePraiseText.setText("+" + praiseNumber + " " + getString(R.string.personalo_unit));
		}
		sharePraise = commentPraiseText.getText().toString();
		praiseNumber = StringMatcher.digitsOnly(sharePraise);
		if (!TextUtils.isEmpty(praiseNumber)) {
			commentPraiseText.setText("+" + praiseNumber + " " + getString(R.string.personalo_unit));
		}
		sharePraise = vidPraiseText.getText().toString();
		praiseNumber = StringMatcher.digitsOnly(sharePraise);
		if (!TextUtils.isEmpty(praiseNumber) && praiseNumber.contains("+")) {
			vidPraiseText.setText("+" + praiseNumber + " " + getString(R.string.personalo_unit));
		} else {
			vidPraiseText.setText(R.string.personalo_no_remain);
		}
		AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
		updateActivityRewards(availableActivities);
	}

	/**
	 * Stores the new color and re-tints all five row icons. The old bitmaps are cleared first, so
	 * they are no longer referenced while the new ones are created. Each icon gets the harmonized
	 * color for its index, 0 to 4, in row order.
	 */
	public void applyTheme(int themeColor) {
		this.themeColor = themeColor;
		chargeIcon.setImageBitmap(null);
		vidIcon.setImageBitmap(null);
		shareIcon.setImageBitmap(null);
		commentIcon.setImageBitmap(null);
		setIcon.setImageBitmap(null);
		System.gc();
		Bitmap bitmap;
		int theColor = UiStyleUtils.getHarmonizedColor(0, activity, false);
		bitmap = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_jifengshangcheng, theColor);
		chargeIcon.setImageBitmap(bitmap);
		theColor = UiStyleUtils.getHarmonizedColor(1, activity, false);
		bitmap = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_zhuanjinbi, theColor);
		vidIcon.setImageBitmap(bitmap);
		theColor = UiStyleUtils.getHarmonizedColor(2, activity, false);
		bitmap = UiStyleUtils.tintResourceBitmap(activity, R.drawable.personalo_share, theColor);
		shareIcon.setImageBitmap(bitmap);
		theColor = UiStyleUtils.getHarmonizedColor(3, activity, false);
		bitmap = UiStyleUtils.tintResourceBitmap(activity, R.drawable.personalo_comment, theColor);
		commentIcon.setImageBitmap(bitmap);
		theColor = UiStyleUtils.getHarmonizedColor(4, activity, false);
		bitmap = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_set, theColor);
		setIcon.setImageBitmap(bitmap);
		maskView.setBackgroundColor(UiStyleUtils.withTranslucentAlpha(this.themeColor));
		// The exit button gets a rounded state drawable with a 5 dp radius, built from the theme
		// color and its translucent variant and keyed on the pressed state.
		StateListDrawable stateListDrawableGreyGreen = UiStyleUtils.createRoundStateDrawable(this.themeColor,
				UiStyleUtils.withTranslucentAlpha(this.themeColor),
				new float[] { UiStyleUtils.dpToPixel(activity, 5.0f) }, android.R.attr.state_pressed);
		ApiUtil.setViewBackground(exitButton, stateListDrawableGreyGreen);
		sharePraiseText.setTextColor(themeColor);
		// The video label stays grey (0xFFB4B3B3) while it is empty or shows the "no remaining"
		// text, matching updateActivityRewards.
		String vidNumber = vidPraiseText.getText().toString();
		if (!TextUtils.isEmpty(vidNumber) && !vidNumber.equals(getString(R.string.personalo_no_remain))) {
			vidPraiseText.setTextColor(themeColor);
		} else {
			vidPraiseText.setTextColor(0xFFB4B3B3);
		}
		commentPraiseText.setTextColor(themeColor);
	}

	/**
	 * Clears the static instance, unregisters the receiver once and drops the row icon bitmaps.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		instance = null;
		if (balanceReceiver != null) {
			activity.getApplicationContext().unregisterReceiver(balanceReceiver);
			balanceReceiver = null;
		}
		if (chargeIcon != null) {
			chargeIcon.setImageBitmap(null);
			vidIcon.setImageBitmap(null);
			shareIcon.setImageBitmap(null);
			commentIcon.setImageBitmap(null);
			setIcon.setImageBitmap(null);
		}
		System.gc();
	}

	/**
	 * A static nested class that holds the fragment through a WeakReference, so queued messages do
	 * not keep it alive. Messages are ignored once the fragment has been collected, is not added,
	 * or is being removed.
	 */
	private static class PersonalOHandler extends Handler {

		/**
		 * The codes are plain ints and every poster must use these constants. MSG_BALANCE_UPDATE
		 * is 0, the default what value of an obtained message.
		 */
		private static final int MSG_BALANCE_UPDATE = 0;
		private static final int MSG_OPEN_RECORD = 1;
		private WeakReference<PersonalOFragment> fragmentRef;
		public static final int MSG_COMMENT_REWARD = 2;
		public static final int MSG_COMMENT_ERROR = 3;
		public static final int MSG_SHARE_REWARD = 4;
		public static final int MSG_SHARE_ERROR = 5;
		protected static final int MSG_SHARE_SUCCESS = 6;
		protected static final int MSG_SHARE_FAILURE = 7;
		public static final int MSG_AD_REWARD = 8;
		public static final int MSG_AD_ERROR = 9;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			PersonalOFragment fragment = fragmentRef.get();
			if (fragment == null)
				return;
			// 如果Fragment还未Attach到Activity或者已经Detach, 直接return
			if (!fragment.isAdded() || fragment.isRemoving()) {
				return;
			}
			switch (msg.what) {
			// 显示余额
			case MSG_BALANCE_UPDATE: {
				// The balance travels in the bundle under "returnBalanceInfo". If it is null,
				// updateBalanceText falls back to the cache.
				ReturnBalanceInfo balanceInfo = (ReturnBalanceInfo) msg.getData().getSerializable("returnBalanceInfo");
				fragment.updateBalanceText(balanceInfo);
				break;
			}
			case MSG_OPEN_RECORD: {
				Intent intent = new Intent(fragment.activity, GainRecordActivity.class);
				intent.putExtra("title", fragment.getString(R.string.minute_record));
				fragment.startActivity(intent);
				break;
			}
			// All three rewards share one path. The reward is marked as used in the cached
			// activity data, the minutes are added to the cached balance, MinutesGain.SIGN is
			// broadcast so the receiver redraws the labels, and a dialog is shown.
			case MSG_COMMENT_REWARD:
			case MSG_SHARE_REWARD:
			case MSG_AD_REWARD: {
				fragment.adController.dismiss();
				Bundle data = msg.getData();
				int getMin = data.getInt("minutes");
				AvailableActivities availableActivities = FileStore.loadAvailableActivities(fragment.activity);
				if (msg.what == MSG_COMMENT_REWARD)
					availableActivities.setCanCommentGetMin(0);
				else if (msg.what == MSG_SHARE_REWARD)
					availableActivities.setCanShareGetMin(0);
				else {
					// The remaining video count goes down by one but never below zero. For
					// example, 1 becomes 0, and 0 stays 0.
					int remainTimes = availableActivities.getTodayRewardADRemainTimes() - 1;
					if (remainTimes < 0) {
						remainTimes = 0;
					}
					availableActivities.setTodayRewardADRemainTimes(remainTimes);
				}
				FileStore.saveAvailableActivities(availableActivities, fragment.activity);
				ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(fragment.activity);
				// The balance is kept as a string, so it is parsed, summed and written back. For
				// example, "120" plus 5 minutes is saved as "125".
				balanceInfo.setBalanceMinutes(String.valueOf(Integer.valueOf(balanceInfo.getBalanceMinutes()) + getMin));
				FileStore.saveBalanceInfo(fragment.activity, balanceInfo);
				Intent updateIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
				fragment.activity.sendBroadcast(updateIntent);
				// msg.obj carries the dialog built before the action. Without one, a plain hint
				// dialog is created. Otherwise the bundle's ad data is bound to that dialog and
				// its content is replaced with the reward text.
				WarningDialog warningDialog = (WarningDialog) msg.obj;
				int msgId = R.string.personalo_comment_suc;
				String msgContent = fragment.getString(msgId, String.valueOf(getMin));
				if (warningDialog == null) {
					warningDialog = new WarningDialog(fragment.activity, fragment.getString(R.string.hint),
							msgContent, fragment.getString(R.string.ok), fragment.getString(R.string.cancel));
				} else {
					warningDialog.bindNewsAd(data);
					String shareOk = fragment.getString(R.string.received);
					warningDialog.updateContent("^_^", msgContent, shareOk, "", true, false, true, 260, true,
							true, true, null, null);
				}
				warningDialog.show();
				break;
			}
			// For these error codes, msg.obj holds the text to show.
			case MSG_COMMENT_ERROR:
			case MSG_SHARE_ERROR:
			case MSG_SHARE_FAILURE:
			case MSG_AD_ERROR: {
				fragment.adController.dismiss();
				String errorText = (String) msg.obj;
				WarningDialog dialog = new WarningDialog(fragment.activity, fragment.getString(R.string.hint),
						errorText, fragment.getString(R.string.ok), fragment.getString(R.string.cancel));
				dialog.show();
				break;
			}
			case MSG_SHARE_SUCCESS: {
				String currentShareTimes = fragment.sharePraiseText.getText().toString();
				// An empty share label means sharing earns nothing, so only a toast is shown.
				// Otherwise ShareMinutesThread is started; its constructor shows the loading
				// indicator on this thread.
				if (TextUtils.isEmpty(currentShareTimes)) {
					WarningDialog.showToastFromApp(fragment.getString(R.string.share_success));
				} else {
					fragment.new ShareMinutesThread().start();
				}
				break;
			}
			}
		}

		private PersonalOHandler(PersonalOFragment fragment) {
			fragmentRef = new WeakReference<>(fragment);
		}

	}

	/**
	 * Overrides BaseFragment's onSuccess. It schedules the comment reward after a return from the
	 * store, runs the first full reload once, and shows the announcement on the UI thread on every
	 * call.
	 */
	@Override
	public void onSuccess() {
		super.onSuccess();
		if (awaitingMarketReturn) {
			awaitingMarketReturn = false;
			// The delay keeps the request at least 8000 ms after the store was opened. For
			// example, coming back after 3000 ms waits 5000 ms, and coming back after 10000 ms
			// waits 0 ms.
			long retreatSpanning = System.currentTimeMillis() - lastMarketReturnTime;
			long waitMillis = retreatSpanning > 8000 ? 0 : 8000 - retreatSpanning;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					new CommentMinutesThread().start();
				}
			}, waitMillis);
		}
		// The first full reload runs on its own thread because reloadAllData calls the reloads
		// directly.
		new Thread() {
			@Override
			public void run() {
				if (!initialLoadDone) {
					initialLoadDone = true;
					reloadAllData();
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						BaseActivity.showAnnouncement(getActivity());
					}
				});
			}
		}.start();
		MyApplication.getInstance().getVersionName().compareTo("1.1.4");
	}

	/**
	 * Adds nothing to BaseFragment's behaviour.
	 */
	@Override
	public void onFailure() {
		super.onFailure();
	}

	/**
	 * Fills the three reward labels from the given data, or from the cache when it is null. It
	 * returns quietly when the views are not built yet or no data exists. The view changes run
	 * through runOnUiThread, so worker threads such as reloadAllData can call it.
	 */
	public void updateActivityRewards(AvailableActivities availableActivities) {
		if (availableActivities == null)
			availableActivities = FileStore.loadAvailableActivities(activity);
		if (commentPraiseText == null || sharePraiseText == null || vidPraiseText == null
				|| availableActivities == null)
			return;
		// A reward counts as on offer only when its flag equals 1. Any other value, 0 included,
		// hides that label.
		final boolean canCommentGetMinute = availableActivities.getCanCommentGetMin() == 1;
		final boolean canShareGetMinute = availableActivities.getCanShareGetMin() == 1;
		int remainTimes = availableActivities.getTodayRewardADRemainTimes();
		final boolean canVideoReward = remainTimes > 0;
		// Each minute value in the system params must be an Integer. Anything else becomes "?",
		// which empties the comment and share labels and makes the video label show "no
		// remaining".
		Map<String, Object> params = FileStore.loadSysParams(activity);
		Object commentMinutesObj = params.get("COMMENT_GET_MIN");
		Object shareMinutesObj = params.get("SHARE_GET_MIN");
		Object videoMinutesObj = params.get("REWARD_AD_GET_MIN_ANDROID");
		final String commentMinutes = (commentMinutesObj instanceof Integer) ? String
				.valueOf((Integer) commentMinutesObj) : "?";
		final String shareMinutes = (shareMinutesObj instanceof Integer) ? String.valueOf((Integer) shareMinutesObj)
				: "?";
		// The video label shows the total for all remaining views. For example, 10 minutes per
		// view with 3 views left shows "+30" followed by the unit.
		final String videoMinutes = (videoMinutesObj instanceof Integer) ? String
				.valueOf((Integer) videoMinutesObj * remainTimes) : "?";
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (canCommentGetMinute && !commentMinutes.equals("?")) {
					commentPraiseText.setText("+"
							+ commentMinutes + " " + activity.getString(R.string.personalo_unit));
				} else {
					commentPraiseText.setText("");
				}
				if (canShareGetMinute && !shareMinutes.equals("?")) {
					sharePraiseText.setText("+"
							+ shareMinutes + " " + activity.getString(R.string.personalo_unit));
				} else {
					sharePraiseText.setText("");
				}
				// The video label switches color with its state: the current base color while
				// views remain, grey otherwise.
				if (canVideoReward && !videoMinutes.equals("?")) {
					vidPraiseText.setTextColor(UiStyleUtils.getCurrentBaseColor(activity));
					vidPraiseText.setText("+"
							+ videoMinutes + " " + activity.getString(R.string.personalo_unit));
				} else {
					vidPraiseText.setTextColor(0xFFB4B3B3);
					vidPraiseText.setText(R.string.personalo_no_remain);
				}
			}
		});
	}

	/**
	 * Reacts to the five actions registered in onCreate. It is an inner class, so it reads the
	 * fragment's activity, handler and views. onReceive is synchronized, so deliveries to this
	 * receiver do not overlap.
	 */
	public class MyBroadcastReceiver extends BroadcastReceiver {
		@Override
		public synchronized void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A charge success shows a confirmation dialog and reloads the balance on a worker
			// thread.
			if (action.equals("com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess")) {
				String title = activity.getString(R.string.congradulations);
				String msg = activity.getString(R.string.pay_success_to_ensure_whether_received);
				String ok = activity.getString(R.string.received);
				String cancel = activity.getString(R.string.cancel);
				WarningDialog warningDialog = new WarningDialog(activity, title, msg, ok, cancel, true, false, true,
						260, themeColor, true, true);
				warningDialog.show();
				new Thread() {
					@Override
					public void run() {
						AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
						ActivityLauncher.reloadBalance(activity);
					}
				}.start();
			} else if (action.equals("com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.HANGUP")) {
				// The balance from the intent goes through the handler, so it is dropped when the
				// fragment is not added. A null extra makes updateBalanceText fall back to the
				// cache.
				ReturnBalanceInfo balanceInfo = (ReturnBalanceInfo) intent.getSerializableExtra("returnBalanceInfo");
				Message message = handler.obtainMessage();
				message.what = PersonalOHandler.MSG_BALANCE_UPDATE;
				Bundle bundle = new Bundle();
				message.setData(bundle);
				bundle.putSerializable("returnBalanceInfo", balanceInfo);
				message.obj = balanceInfo;
				handler.sendMessage(message);
			} else if (action.equals("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH")) {
				// A refresh request only reloads the balance on a worker thread.
				new Thread() {
					@Override
					public void run() {
						AppPreferences.getInstance().setBooleanObject("should_reload_balance", true);
						ActivityLauncher.reloadBalance(activity);
					}
				}.start();
			} else if (action.equals("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN")) {
				// MinutesGain.SIGN is the broadcast that the reward paths send after saving, so
				// both views are redrawn from the cache.
				updateBalanceText(null);
				updateActivityRewards(null);
			} else if (action.equals("com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE")) {
				// A day change carries new activity data. If the extra is missing,
				// updateActivityRewards reads the cache instead.
				AvailableActivities availableActivities = (AvailableActivities) intent.getSerializableExtra("availableActivities");
				updateActivityRewards(availableActivities);
			}
		}

	}

	/**
	 * Handles the three steps of changing the background. The camera and album results both start
	 * CropActivity with a 1:1 ratio and a 500 by 500 size, saving to the cache file; the crop
	 * result is loaded into the header.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent _data) {
		super.onActivityResult(requestCode, resultCode, _data);
		switch (requestCode) {
		case REQUEST_CAMERA:
			if (resultCode == Activity.RESULT_OK) {
				try {
					String path;
					String sdState = Environment.getExternalStorageState();
					// The camera already wrote the photo into this file, so the crop reads and
					// writes the same path.
					File file = FileStore.findCachedFile(activity, "balancebg", "balancebg");
					if (sdState.equals(Environment.MEDIA_MOUNTED) && file != null) {
						Intent intent = new Intent(activity, CropActivity.class);
						path = file.getAbsolutePath();
						intent.putExtra("path", path);
						intent.putExtra("aspectRatioX", 1);
						intent.putExtra("aspectRatioY", 1);
						intent.putExtra("width", 500);
						intent.putExtra("height", 500);
						intent.putExtra("savePath", file.getAbsolutePath());
						startActivityForResult(intent, REQUEST_CROP);
					} else {
						WarningDialog.showToastWithAnim(activity, activity.getString(R.string.need_sd),
								R.style.ToastAnim, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case REQUEST_ALBUM:
			if (resultCode == Activity.RESULT_OK && null != _data) {
				Uri uri = _data.getData();
				// An album pick is a content URI. It is turned into a file path for the crop
				// screen, which saves into the cache file.
				String path = StringMatcher.getFilePathFromUri(activity, uri);
				File file = FileStore.getCacheFileInDir(activity, "balancebg", "balancebg");
				if (uri != null && file != null) {
					String savePath = file.getAbsolutePath();
					Intent intent = new Intent(activity, CropActivity.class);
					intent.putExtra("path", path);
					intent.putExtra("aspectRatioX", 1);
					intent.putExtra("aspectRatioY", 1);
					intent.putExtra("width", 500);
					intent.putExtra("height", 500);
					intent.putExtra("savePath", savePath);
					startActivityForResult(intent, REQUEST_CROP);
				} else {
					WarningDialog.showToastWithAnim(activity, activity.getString(R.string.portrait_set_fail),
							R.style.ToastAnim, 1);
				}
			}
			break;
		case REQUEST_CROP:
			if (resultCode == Activity.RESULT_OK && null != _data) {
				try {
					String sdState = Environment.getExternalStorageState();
					String path = _data.getStringExtra("path");
					File file = new File(path);
					if (sdState.equals(Environment.MEDIA_MOUNTED) && file.exists()) {
						// The crop screen returns the saved path. The header shows it only when
						// storage is mounted and the file exists.
						Bitmap headBitmap = UiStyleUtils.loadScaledFileBitmap(file.getAbsolutePath(), activity);
						balanceBgView.setBitmap(headBitmap);
					} else {
						WarningDialog.showToastWithAnim(activity, activity.getString(R.string.need_sd),
								R.style.ToastAnim, 1);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * A worker that asks for the reward after a video. On success it posts MSG_AD_REWARD with the
	 * minutes and the prepared dialog. On AppException it posts MSG_AD_ERROR with the exception
	 * message.
	 */
	private class RewardAdThread extends Thread {
		private WarningDialog dialog;

		private RewardAdThread(WarningDialog dialog) {
			// The name is the fragment's class name and this class's name joined by "--", which
			// tells the thread apart in thread dumps.
			setName(PersonalOFragment.class.getSimpleName() + "--"
					+ getClass().getSimpleName());
			this.dialog = dialog;
		}

		public void run() {
			super.run();
			Message message = handler.obtainMessage();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			try {
				Bundle bundle = new Bundle();
				// parseAdData fills the bundle with ad data for the dialog's platform; without a
				// dialog the platform is an empty string.
				String platform = dialog != null ? dialog.getPlatform() : "";
				FinalActivity.parseAdData(null, bundle, platform);
				int codeStatus = ApiClient.getErrorHelper().getCodeStatus(phoneNumber);
				message.what = PersonalOHandler.MSG_AD_REWARD;
				bundle.putInt("minutes", codeStatus);
				message.setData(bundle);
				message.obj = dialog;
			} catch (AppException e) {
				e.printStackTrace();
				String errorMsg = e.getMessage();
				// When the message equals the daily used-up text, the cached remaining count is
				// set to 0 and MinutesGain.SIGN is broadcast, so the label switches to "no
				// remaining".
				if (errorMsg.equals(getString(R.string.if_daily_reward_used_up))) {
					AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
					availableActivities.setTodayRewardADRemainTimes(0);
					FileStore.saveAvailableActivities(availableActivities, activity);
					Intent updateIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
					activity.sendBroadcast(updateIntent);
				}
				message.what = PersonalOHandler.MSG_AD_ERROR;
				message.obj = errorMsg;
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Requests the share reward. The constructor runs on the caller's thread and shows the loading
	 * indicator before the thread starts.
	 */
	private class ShareMinutesThread extends Thread {
		private ShareMinutesThread() {
			adController.show();
			setName(PersonalOFragment.class.getSimpleName() + "--"
					+ "ShareGetMin");
		}

		@Override
		public void run() {
			super.run();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			// The response is expected to be a JSON string with a resultCode. An empty response
			// counts as a connection error.
			String resultStr = ApiClient.getErrorHelper().decodeBase64(phoneNumber);
			JSONObject jsonResponse;
			Message message = handler.obtainMessage();
			if (!TextUtils.isEmpty(resultStr)) {
				try {
					resultStr = resultStr.trim();
					jsonResponse = new JSONObject(resultStr);
					String resultCodes = jsonResponse.getString("resultCode");
					// Code "0" carries the granted minutes, which are posted with the share dialog
					// as MSG_SHARE_REWARD.
					if (resultCodes.equals("0")) {
						message.what = PersonalOHandler.MSG_SHARE_REWARD;
						Bundle bundle = new Bundle();
						int min = jsonResponse.getInt("minutes");
						bundle.putInt("minutes", min);
						String platform = shareDialog != null ? shareDialog.getPlatform() : "";
						FinalActivity.parseAdData(null, bundle, platform);
						message.setData(bundle);
						message.obj = shareDialog;
					} else if (resultCodes.equals("30002")) {
						// Code 30002 clears the cached share flag, broadcasts MinutesGain.SIGN so
						// the label empties, and shows the server's reason.
						AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
						availableActivities.setCanShareGetMin(0);
						FileStore.saveAvailableActivities(availableActivities, activity);
						Intent updateIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
						activity.sendBroadcast(updateIntent);
						message.what = PersonalOHandler.MSG_SHARE_ERROR;
						message.obj = jsonResponse.getString("reason");
					} else {
						message.what = PersonalOHandler.MSG_SHARE_ERROR;
						message.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					// A response that is not valid JSON shows the "cannot resolve" message
					// instead.
					message.what = PersonalOHandler.MSG_SHARE_ERROR;
					message.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				message.what = PersonalOHandler.MSG_SHARE_ERROR;
				message.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Requests the comment reward once onSuccess's delay has passed. It follows the same pattern
	 * as ShareMinutesThread, using commentDialog and the comment flags.
	 */
	private class CommentMinutesThread extends Thread {
		private CommentMinutesThread() {
			adController.show();
			setName(PersonalOFragment.class.getSimpleName() + "--"
					+ "CommentGetMin");
		}

		@Override
		public void run() {
			super.run();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			// An empty response counts as a connection error. Otherwise the trimmed text is parsed
			// as JSON.
			String resultStr = ApiClient.getErrorHelper().encodeUrl(phoneNumber);
			Message message = handler.obtainMessage();
			if (!TextUtils.isEmpty(resultStr)) {
				try {
					resultStr = resultStr.trim();
					JSONObject jsonResponse = new JSONObject(resultStr);
					String resultCode = jsonResponse.getString("resultCode");
					if (resultCode.equals("0")) {
						message.what = PersonalOHandler.MSG_COMMENT_REWARD;
						Bundle bundle = new Bundle();
						int min = jsonResponse.getInt("minutes");
						bundle.putInt("minutes", min);
						String platform = commentDialog != null ? commentDialog.getPlatform() : "";
						FinalActivity.parseAdData(null, bundle, platform);
						message.setData(bundle);
						message.obj = commentDialog;
					} else if (resultCode.equals("30004")) {
						// Code 30004 clears the cached comment flag, broadcasts MinutesGain.SIGN,
						// and ends by showing the "already commented" text.
						AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
						availableActivities.setCanCommentGetMin(0);
						FileStore.saveAvailableActivities(availableActivities, activity);
						Intent updateIntent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN");
						activity.sendBroadcast(updateIntent);
						message.what = PersonalOHandler.MSG_COMMENT_ERROR;
						message.obj = jsonResponse.getString("reason");
						message.obj = getString(R.string.selpayamount_already_comment);
					} else {
						message.what = PersonalOHandler.MSG_COMMENT_ERROR;
						message.obj = getString(R.string.server_connection_error);
					}
				} catch (JSONException e) {
					message.what = PersonalOHandler.MSG_COMMENT_ERROR;
					message.obj = getString(R.string.server_data_cannot_resolve);
				}
			} else {
				message.what = PersonalOHandler.MSG_COMMENT_ERROR;
				message.obj = getString(R.string.server_connection_error);
			}
			handler.sendMessage(message);
		}
	}

	/**
	 * Returns the fragment between onAttach and onDestroy, and null outside that window.
	 */
	public static PersonalOFragment getInstance() {
		return instance;
	}

	/**
	 * Only calls super. The static instance stays set until onDestroy.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}
}
