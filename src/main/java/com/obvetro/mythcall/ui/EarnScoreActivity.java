/*
 * Runs the invite-and-earn screen. It builds an invite link on a background thread, shows it as
 * text and a QR code, lets the user copy or share it, and runs an endlessly scrolling list of
 * praise entries. Worker threads never touch views. They post Messages to uiHandler, a
 * MessageHandler bound to this activity, which updates the views on the main thread. The
 * inviteLink field is written by InviteLinkThread and read by the copy and share clicks, which
 * refuse to act while it is empty. Scrolling is a MSG_SCROLL_TICK message that reposts itself; it
 * is started in onResume or on the first list load and removed in onPause.
 */
package com.obvetro.mythcall.ui;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.RecommendPraise;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.QrCodeUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;

import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 赚电话分
 */
public class EarnScoreActivity extends BaseActivity implements View.OnClickListener {
    private LinearLayout backLayout, recordsLayout;
    private LinearLayout titleBar;
    private TextView titleText,recordsText,earnCoinText;
    TextView earnCoinHintText;
    TextView inviteCodeText;
    private View divider1;
    View listDivider;
    private Button copyLinkButton,improveLevelButton,recommendButton;
    ListView autoScrollList;
    PraiseListAdapter praiseAdapter;
    ImageView qrCodeImage;
    private TextView prizeRegulationText;
    /**
     * Tinted VIP badge bitmaps keyed by the level string, filled by VipBadgeLoader threads; its
     * capacity is counted in kilobytes, as set up in onCreate.
     */
    private LruCache<String,Bitmap> bitmapCache;
    private int firstRechargeFreeScore;
    private int themeColor;
    /**
     * Set from UiStyleUtils.isHighDensity; when true, the smaller text sizes are chosen both in
     * onCreate and in every list row.
     */
    private boolean smallScreen = false;
    /**
     * Base invite URL with the code substituted, written by InviteLinkThread off the main thread;
     * it stays null when the code or URL was unavailable.
     */
    private String inviteLink;
    /**
     * Passed through unchanged to ImproveLevelActivity; it is 0 when the extra is absent.
     */
    private int totalPayAmount;

    
	/**
	 * Both worker threads deliver results through uiHandler, so their handling runs only after
	 * onCreate returns, by which time bitmapCache, listDivider and the adapter target exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_earn_score);
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		smallScreen = UiStyleUtils.isHighDensity(this);
		Intent intent = getIntent();
		this.totalPayAmount = intent.getIntExtra("totalPayAmount", 0);
		this.firstRechargeFreeScore = intent.getIntExtra("FIRST_RECHARGE_FREE_SCORE", 0);
		titleBar = (LinearLayout) findViewById(R.id.ll_titleBar);
		titleText = (TextView) findViewById(R.id.tv_title);
		recordsText = (TextView) findViewById(R.id.tv_records);
		backLayout = (LinearLayout) findViewById(R.id.ll_back);
		backLayout.setOnClickListener(this);
		ImageView backImage = (ImageView) findViewById(R.id.iv_back);
		UiStyleUtils.applyTitleBarStyle(this, titleBar, titleText, recordsText, backImage);
		recordsLayout = (LinearLayout) findViewById(R.id.ll_records);
		recordsLayout.setOnClickListener(this);
		earnCoinText = (TextView) findViewById(R.id.tv_earnCoin);
		divider1 = findViewById(R.id.view_divider1);
		inviteCodeText = (TextView) findViewById(R.id.tv_inviteCode);
		earnCoinHintText = (TextView) findViewById(R.id.tv_earnCoinHint);
		copyLinkButton = (Button) findViewById(R.id.btn_copyLink);
		copyLinkButton.setOnClickListener(this);
		qrCodeImage = (ImageView) findViewById(R.id.iv_erWeiMa);
		prizeRegulationText = (TextView) findViewById(R.id.tv_prizeRegular);
		prizeRegulationText.setText(Html.fromHtml(getString(R.string.prize_regulation)));
		// Posts MSG_INVITE_CODE_READY with the link to display, or MSG_INVITE_CODE_UNREADY with a
		// refresh hint that then occupies inviteCodeText.
		new InviteLinkThread().start();		
		improveLevelButton = (Button) findViewById(R.id.btn_choucheng);
		improveLevelButton.setOnClickListener(this);
		
		recommendButton = (Button) findViewById(R.id.btn_recommendImmediately);
		recommendButton.setOnClickListener(this);
		
		listDivider = findViewById(R.id.view_divider2);
		// Stays hidden until MSG_PRAISE_LIST_LOADED shows it; MSG_PRAISE_LIST_FAILED hides it
		// again.
		listDivider.setVisibility(View.GONE);
		autoScrollList = (ListView) findViewById(R.id.lv_autoScroll);
		// When disabled, the list is only hidden; the fetch thread and the scroll ticks still run.
		if(!FeatureFlags.isPraiseListEnabled()){
			autoScrollList.setVisibility(View.GONE);
		}
		//初始化bitmapCache
		int maxMemory = (int) (Runtime.getRuntime().maxMemory() / (1024));
		int cacheSize = maxMemory / 8;
		bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// 重写此方法来衡量每张图片的大小，默认返回图片数量。
				if (MyApplication.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
					// Returns kilobytes so entry sizes use the same unit as cacheSize; the older
					// branch computes bytes as row bytes times height.
					return value.getByteCount() / 1024;
				} else {
					return value.getRowBytes() * value.getHeight() / 1024;
				}
			}
		};
		new DefaultRecommendFetchThread().start();
		initListState();
		applyThemeColor(themeColor);
		// The one-argument setTextSize uses scaled-pixel units, while the row views in getView set
		// dip explicitly.
		earnCoinText.setTextSize(smallScreen ? 15 : 18);
		earnCoinHintText.setTextSize(smallScreen ? 14 : 16);
		inviteCodeText.setTextSize(smallScreen ? 12 : 15);
		copyLinkButton.setTextSize(smallScreen ? 12 : 15);
		prizeRegulationText.setTextSize(smallScreen ? 12 : 15);
		improveLevelButton.setTextSize(smallScreen ? 12 : 15);
		recommendButton.setTextSize(smallScreen ? 14 : 16);
	}
    @Override
	protected void onPause() {
		super.onPause();
		// Removing the pending tick breaks the self-reposting chain; without it the list would
		// keep scrolling every 50 ms while the screen is not visible.
		uiHandler.removeMessages(MSG_SCROLL_TICK);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// The hasMessages check keeps a single tick chain; a second chain would double the scroll
		// speed.
		if(!uiHandler.hasMessages(MSG_SCROLL_TICK)){
			uiHandler.sendEmptyMessageDelayed(MSG_SCROLL_TICK, 50);
		}
	}
	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.ll_back:
			onBackPressed();
			break;
		case R.id.btn_choucheng:
			String vipLevel = FileStore.loadBalanceInfo(this).getVipLevel();
			SparseIntArray vipTotalPayAmounts = FileStore.loadVipTotalPayAmounts(this);
			if(vipLevel.equals("") || vipTotalPayAmounts.size() <= 0){
				WarningDialog.showToastWithAnim(this, getString(R.string.fail_to_getlevel_try_again_after_refresh2, getString(R.string.tab_me)), R.style.ToastAnim, 1);
				return;
			}
			// The SparseIntArray maps a level to its cumulative pay threshold. begin is the
			// current level's value and end the next level's. get returns 0 for a missing key.
			// Example: with {1:100, 2:500, 3:1000}, level 2 gives begin 500 and end 1000, while
			// level 3 gives end 0.
			int viplevelInt = Integer.parseInt(vipLevel);
			int begin = vipTotalPayAmounts.get(viplevelInt);
			int end = vipTotalPayAmounts.get(viplevelInt+1);
			int maxLevel = FileStore.lastKey(vipTotalPayAmounts);
			intent = new Intent(this, ImproveLevelActivity.class);
			intent.putExtra("currentLevel", viplevelInt);//当前vip等级
			intent.putExtra("maxLevel", maxLevel);
			intent.putExtra("totalPayAmount", totalPayAmount);
			intent.putExtra("begin", begin);//起始金额
			intent.putExtra("end", end);//结束金额
			startActivity(intent);
			 break;
		case R.id.btn_copyLink:
			// What is copied is the displayed text, the short or full URL chosen by
			// InviteLinkThread, not the inviteLink field itself.
			String inviteLink = inviteCodeText.getText().toString();
			if(TextUtils.isEmpty(inviteLink) || TextUtils.isEmpty(this.inviteLink)) {
				WarningDialog.showToastWithAnim(this, getString(R.string.invitecode_unready), R.style.ToastAnim, 1);
				return;
			}
			ApiUtil.copyToClipboard(this, inviteLink);
			WarningDialog.showToastWithAnim(EarnScoreActivity.this, getString(R.string.link_copy_success), R.style.ToastAnim, 1);
			break;
		case R.id.btn_recommendImmediately:
			// Created once, on the first share click, on the main thread, so its toasts show there
			// whichever thread the popup callbacks use.
			if(shareResultHandler == null){
				shareResultHandler = new Handler(){
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						switch (msg.what) {
						case SHARE_RESULT_SUCCESS://分享成功
							WarningDialog.showToastWithAnim(EarnScoreActivity.this, getString(R.string.invite_success), R.style.ToastAnim, 1);
							break;
						case SHARE_RESULT_CANCEL://分享取消
							WarningDialog.showToastWithAnim(EarnScoreActivity.this, getString(R.string.invite_cancel), R.style.ToastAnim, 1);
							break;
						case SHARE_RESULT_FAILURE://分享失败
							String errMsg = (String) msg.obj;
							WarningDialog.showToastWithAnim(EarnScoreActivity.this, errMsg, R.style.ToastAnim, 1);
							break;
						}
					}
				};
			}
			// Title, content and image URL all come from the stored system params. A cached
			// default image, when a file is found, is attached as a local path next to the URL.
			Map<String, Object> sysParams = FileStore.loadSysParams(this);
			String inviteUrl = (String) inviteCodeText.getText();
			String title = (String) sysParams.get("RECOMMEND_DEFAULT_TITLE");
			String content = (String) sysParams.get("RECOMMEND_DEFAULT_CONTENT");
			String imgUrl = "";
			String imgPath = "";
			File defaultImgCacheFile = FileStore.findCacheFile(this, "recommend_default_image");
			if(defaultImgCacheFile != null)
				imgPath = defaultImgCacheFile.getAbsolutePath();
			// The text view holds the hint message instead when the code is not ready, so the built
			// link is checked as well.
			if (TextUtils.isEmpty(inviteUrl) || TextUtils.isEmpty(this.inviteLink)) {
				WarningDialog.showToastWithAnim(EarnScoreActivity.this, getString(R.string.invitecode_unready), R.style.ToastAnim, 1);
				return;
			}
			// Missing content stops the share, but a missing title or image does not.
			if(TextUtils.isEmpty(content)) {
				// 没有措辞
				WarningDialog.showToastWithAnim(EarnScoreActivity.this, getString(R.string.GET_SYSTEMPARAMS_FAIL2, getString(R.string.tab_me)), R.style.ToastAnim, 1);
				return;
			}
			imgUrl = (String) sysParams.get("RECOMMEND_DEFAULT_IMG");
			ShareContent shareInfo = new ShareContent();
			shareInfo.setTitle(title);
			shareInfo.setTitleUrl(inviteUrl);
			shareInfo.setOriginTitleUrl(this.inviteLink);
			shareInfo.setText(content);
			shareInfo.setSite(getString(R.string.app_name));
			shareInfo.setSiteUrl(inviteUrl);
			if(!TextUtils.isEmpty(imgPath))
				shareInfo.setImagePath(imgPath);
			shareInfo.setImageUrl(imgUrl);
			
			int gravityType = 0;
			SharePopup popup = new SharePopup(this, gravityType,shareInfo);
			popup.showAt(v);
			// Each callback only posts a message to shareResultHandler, so no view work happens
			// inside the popup's callbacks.
			popup.setListener(new SharePopup.OnShareListener() {
				@Override
				public void onCancel() { // SharePopup reports a completed share here
					shareResultHandler.sendEmptyMessage(SHARE_RESULT_SUCCESS);
				}
				@Override
				public void onPlatformSelected(String platformName) {
				}
				@Override
				public void onShareComplete(String errCode, String errMsg) { // the error report
					Message message = shareResultHandler.obtainMessage();
					message.what = SHARE_RESULT_FAILURE;
					// The failure text wraps the popup's errMsg in the invite_failure string;
					// errCode is not included.
					message.obj = getString(R.string.invite_failure, errMsg);
					shareResultHandler.sendMessage(message);
				}
				@Override
				public void onShareFailed() { // the cancel report
					shareResultHandler.sendEmptyMessage(SHARE_RESULT_CANCEL);
				}
			});
			break;
		// This case has no break and falls into default, which only breaks.
		case R.id.ll_records://积分收入列表记录
			intent = new Intent(this, GainRecordActivity.class);
			intent.putExtra("title", getString(R.string.score_achieve_record));
			startActivity(intent);
		default:
			break;
		}
		
	}
	/**
	 * 按主题色更新标题栏高度、分割线和按钮背景
	 * @param color
	 */
	public void applyThemeColor(int color) {
		themeColor = color;
		if(UiStyleUtils.setStatusBarColor(this, getResources().getColor(R.color.titlebar_bg))) {
			int height = UiStyleUtils.dpToPixel(this, 35.0F);
			LinearLayout.LayoutParams titlePrm = (LinearLayout.LayoutParams) this.titleBar.getLayoutParams();
			titlePrm.height = height;
		}else{
			int height = UiStyleUtils.dpToPixel(this, 50.0F);
			LinearLayout.LayoutParams titlePrm = (LinearLayout.LayoutParams) this.titleBar.getLayoutParams();
			titlePrm.height = height;
		}
		this.divider1.setBackgroundColor(color);
		GradientDrawable normalBt = new GradientDrawable();
		float radius = UiStyleUtils.dpToPixel(this, 5.0F);
		normalBt.setCornerRadius(radius);
		// The normal state is lightened once and the pressed state twice, so pressing makes the
		// button lighter still.
		int normalColor = UiStyleUtils.lightenColor(color);
		normalBt.setColor(normalColor);
		GradientDrawable focusBt = new GradientDrawable();
		focusBt.setCornerRadius(radius);
		focusBt.setColor(UiStyleUtils.lightenColor(normalColor));
		StateListDrawable bt = new StateListDrawable();
		// The pressed state is added first because StateListDrawable picks the first matching
		// entry, and the empty state set matches every state.
		bt.addState(new int[]{android.R.attr.state_pressed}, focusBt);
		bt.addState(new int[]{}, normalBt);
		ApiUtil.setViewBackground(recommendButton, bt);
		listDivider.setBackgroundColor(color);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/*********************************************************************************
	                                                                  				 *
	                                分享结果Handler                      				 *
	                                                                  				 *
	/*********************************************************************************/ 	
		public static final int SHARE_RESULT_SUCCESS = 0;
		public static final int SHARE_RESULT_CANCEL = 1;
		public static final int SHARE_RESULT_FAILURE = 2;
		private Handler shareResultHandler;
	// 消息机制
	private static final int MSG_NONE = 0;
	public static final int MSG_INVITE_CODE_READY = 0;
	public static final int MSG_INVITE_CODE_UNREADY = 1;
	public static final int MSG_PRAISE_LIST_LOADED = 3;
	public static final int MSG_PRAISE_LIST_FAILED = 4;
	public static final int MSG_SCROLL_TICK = 5;
	/**
	 * Replaced as a whole on MSG_PRAISE_LIST_LOADED; the adapter reads this field directly, so it
	 * must only change on the main thread.
	 */
	List<RecommendPraise> praiseList = new ArrayList<RecommendPraise>();
	/**
	 * Built in a field initializer on the main thread, so it is bound to the main looper and every
	 * handleMessage call runs there.
	 */
	Handler uiHandler = new MessageHandler(this);
	/**
	 * Fetches the praise JSON and posts exactly one message. That is LOADED with a new list, or
	 * FAILED with a reason: the server's "reason" field, a connection-error string for an empty
	 * response, or a parse-error string on JSONException.
	 */
	class RecommendFetchThread extends Thread{

		@Override
		public void run() {
			super.run();
			Message message = uiHandler.obtainMessage();
			try {
				String response = ApiClient.getErrorHelper().getSessionId();
				if(!TextUtils.isEmpty(response)) {
					JSONObject resultObj = new JSONObject(response);
					String resultCode = resultObj.getString("resultCode");
					if(resultCode.equals("0")){
						message.what = MSG_PRAISE_LIST_LOADED;
						JSONArray recommendPraiseShowList = resultObj.getJSONArray("RecommendPraiseShowList");
							// The local list hides the activity field of the same name, so the
							// visible list changes only when the handler assigns the posted
							// object.
							List<RecommendPraise> praiseList = new ArrayList<RecommendPraise>();
							// Each entry needs all four string keys; getString throws
							// JSONException on a missing key, which turns the whole load into a
							// failure.
							for (int i = 0; i < recommendPraiseShowList.length(); i++) {
								JSONObject praiseObj = recommendPraiseShowList.getJSONObject(i);
								String vipLevel = praiseObj.getString("vipLevel");
								String telNum = praiseObj.getString("telNum");
								String location = praiseObj.getString("location");
								String shortDesc = praiseObj.getString("shortDesc");
								RecommendPraise praise = new RecommendPraise();
								praise.setVipLevel(vipLevel);
								praise.setTelNum(telNum);
								praise.setLocation(location);
								praise.setShortDesc(shortDesc);
								praiseList.add(praise);
							}
							message.obj = praiseList;
					}else{//返回不成功
						String reason = resultObj.getString("reason");
						message.what = MSG_PRAISE_LIST_FAILED;
						message.obj = reason;
					}
				}else{
					message.what = MSG_PRAISE_LIST_FAILED;
					message.obj = getString(R.string.server_connection_error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				message.what = MSG_PRAISE_LIST_FAILED;
				message.obj = getString(R.string.resolve_fail);
			}
			uiHandler.sendMessage(message);
		}
		
	}
	
	//获取邀请码
	private class InviteLinkThread extends Thread{
		@Override
		public void run() {
			super.run();
			Message message = uiHandler.obtainMessage();
			String inviteCode = AppPreferences.getInstance().getInviteCode();
			Map<String, Object> sysParams = FileStore.loadSysParams(EarnScoreActivity.this);
			if(!sysParams.containsKey("RECOMMEND_DEFAULT_URL") || TextUtils.isEmpty(inviteCode)) {
				ActivityWo activityWo = ActivityWo.getInstance();
				if(activityWo != null) {
					activityWo.new SysParamsThread("EarnScoreActivity--ThreadCheckShouldReloadSystemData", true).start();
				}
				message.what = MSG_INVITE_CODE_UNREADY;
				message.obj = getString(R.string.pls_refresh_wo);
			}else{				
				// ENABLE_SHORT_URL equal to "1" selects the stored short URL. Any other value, or
				// none, uses the default URL, and an empty short URL also falls back to it.
				String enableShortUrl = (String) sysParams.get("ENABLE_SHORT_URL");
				if(TextUtils.isEmpty(enableShortUrl))
					enableShortUrl = "0";
				// This field is assigned on the worker thread; the clicks read it on the main
				// thread.
				inviteLink = (String) sysParams.get("RECOMMEND_DEFAULT_URL");
				String inviteUrlWithInviteCode = "";
				//获取短链
				if(enableShortUrl.equals("1")) {
					inviteUrlWithInviteCode = AppPreferences.getInstance().getShortRecommendUrl();
				}else{
					inviteUrlWithInviteCode = inviteLink;
				}
				if(TextUtils.isEmpty(inviteUrlWithInviteCode))
					inviteUrlWithInviteCode = inviteLink;
				// In this branch the code is already known to be non-empty, so both the displayed
				// URL and the base link always get #inviteCode# replaced. Example: a template
				// ending in #inviteCode#, with code AB12, ends in AB12.
				if(!TextUtils.isEmpty(inviteCode)){
					inviteUrlWithInviteCode = inviteUrlWithInviteCode.replace("#inviteCode#", inviteCode);
					inviteLink = inviteLink.replace("#inviteCode#", inviteCode);
				}
				message.what = MSG_INVITE_CODE_READY;
				message.obj = inviteUrlWithInviteCode;
			}
			uiHandler.sendMessage(message);
		}
		
	}
	/**
	 * Has no overrides and runs exactly as RecommendFetchThread.
	 */
	class DefaultRecommendFetchThread extends RecommendFetchThread{

	}
	/**
	 * A static class with an explicit activity reference. Every case dereferences that activity's
	 * views, which onCreate has set before any message is handled.
	 */
	static class MessageHandler extends Handler{
		private final EarnScoreActivity activity;
		MessageHandler(EarnScoreActivity activity){this.activity = activity;}
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_INVITE_CODE_READY:
					String inviteCode = (String) msg.obj;
					activity.inviteCodeText.setText(inviteCode);
					activity.earnCoinHintText.setText(activity.getString(R.string.invitecode_ready));
					try {
						// The QR code is generated on the main thread at 145 dp. A WriterException
						// leaves the image empty while the link text is still shown.
						Bitmap qrCode = QrCodeUtil.createQrCode(inviteCode, UiStyleUtils.dpToPixel(activity, 145.0F));
						activity.qrCodeImage.setImageBitmap(qrCode);
					} catch (WriterException e) {
						e.printStackTrace();
					}
				break;
			case MSG_INVITE_CODE_UNREADY:
				String errMsg = (String)msg.obj;
				activity.inviteCodeText.setText(errMsg);
				activity.earnCoinHintText.setText(activity.getString(R.string.invitecode_unready));
				break;
			case MSG_PRAISE_LIST_LOADED:
					activity.praiseList = (List<RecommendPraise>) msg.obj;
					// The first load creates the adapter and starts a tick chain if none is
					// pending; later loads only notify the existing adapter.
					if(activity.praiseAdapter == null){
						activity.praiseAdapter = activity.new PraiseListAdapter();
						activity.autoScrollList.setAdapter(activity.praiseAdapter);
						if(!activity.uiHandler.hasMessages(MSG_SCROLL_TICK))
							activity.uiHandler.sendEmptyMessageDelayed(MSG_SCROLL_TICK, 50);
						//初始化滑动位置
						activity.autoScrollList.setSelection(400);
					}else{
						activity.praiseAdapter.notifyDataSetChanged();
					}
					activity.listDivider.setVisibility(View.VISIBLE);
				break;
			case MSG_PRAISE_LIST_FAILED:
				activity.listDivider.setVisibility(View.GONE);
				break;
			case MSG_SCROLL_TICK:
				// Reposting before scrolling keeps the chain alive. At 20 ticks a second and -3 px
				// each, the list moves about 60 px per second toward its top.
				activity.uiHandler.sendEmptyMessageDelayed(MSG_SCROLL_TICK, 50);
				activity.autoScrollList.smoothScrollBy(-3, 10);
				break;
			}
		}
	}
	/**
	 * 点赞列表Adapter
	 */
	class PraiseListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// Reports a near-endless row count when entries exist; getView wraps the position with
			// a modulo, so the same entries repeat and the scroll never reaches an end.
			return praiseList.isEmpty() ? 0 : Integer.MAX_VALUE;
		}
		@Override
		public Object getItem(int position) {
			// ListView here only needs getCount and getView, so items and ids are not backed by
			// data.
			return null;
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			PraiseViewHolder holder = null;
			if(convertView == null){
				holder = new PraiseViewHolder();
				view = View.inflate(EarnScoreActivity.this, R.layout.listview_coin_revenue, null);
				holder.vipLevelView = (TextView) view.findViewById(R.id.tv_vipLevel);
				holder.vipLevelView.getPaint().setFakeBoldText(true);
				holder.telNumView = (TextView) view.findViewById(R.id.tv_telNum);
				holder.locationView = (TextView) view.findViewById(R.id.tv_location);
				holder.shortDescView = (TextView) view.findViewById(R.id.tv_shortDesc);
				holder.vipBadgeView = (ImageView) view.findViewById(R.id.iv_viplevel);
				view.setTag(holder);
			}else{
				view = convertView;
				holder = (PraiseViewHolder) convertView.getTag();
			}
			// getCount returns 0 for an empty list, so size is never zero here. Example: with 5
			// entries, position 12 shows entry 2.
			RecommendPraise recommendPraise = praiseList.get(position%praiseList.size());
			String vipLevel = recommendPraise.getVipLevel();
			String telNum = recommendPraise.getTelNum();
			String location = recommendPraise.getLocation();
			String shortDesc = recommendPraise.getShortDesc();
			int color = 0;
			// Level "0" gets a fixed grey background with darker grey text. Other levels are
			// parsed as an int for a rainbow colour with white text. Rows are recycled, so every
			// property is set again on each bind.
			if(vipLevel.equals("0")){
				color = 0xFFD3D3D3;
				holder.vipLevelView.setTextColor(0xFFB3B3B3);
			}else{
				color = UiStyleUtils.getRainbowColor(Integer.parseInt(vipLevel));
				holder.vipLevelView.setTextColor(Color.WHITE);
			}
			GradientDrawable backgroundColor = UiStyleUtils.createRoundedRect(color, UiStyleUtils.dpToPixel(EarnScoreActivity.this, 10.0F));
			holder.vipLevelView.setText(getString(R.string.zhuanjinbi_viplevel, vipLevel));
			ApiUtil.setViewBackground(holder.vipLevelView, backgroundColor );
			
			//异步加载带颜色的vip角标图
			new VipBadgeLoader(holder.vipBadgeView, vipLevel).start();
			
			holder.telNumView.setText(telNum);
			holder.locationView.setText(location);
			holder.shortDescView.setText(shortDesc);
			
			// Both branches set the colour and the bold flag because a recycled row keeps whatever
			// the previous entry set.
			if(shortDesc.contains("提现")){//区分奖品和提现的颜色显示
				int rainbowColor = UiStyleUtils.getRainbowColor(3);
				holder.shortDescView.setTextColor(rainbowColor);
				holder.shortDescView.getPaint().setFakeBoldText(true);
			}else{
				holder.shortDescView.setTextColor(0xFF666666);
				holder.shortDescView.getPaint().setFakeBoldText(false);
			}
			holder.vipLevelView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallScreen ? 9 : 11);
			holder.telNumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallScreen ? 12 : 14);
			holder.locationView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallScreen ? 12 : 14);
			holder.shortDescView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallScreen ? 12 : 14);
			return view;
		}
		
	}
	
	/**
	 * On its own thread, it looks up the badge by level and, on a miss, tints the badge resource
	 * with the level's colour and caches it. It then posts a main-thread task that reads the cache
	 * again and sets the drawable. Two loaders of one level may both tint, and the later put
	 * replaces the earlier.
	 */
	private class VipBadgeLoader extends Thread{
		private ImageView badgeView;
		private String vipLevel;
		private VipBadgeLoader(ImageView iv, String vl){
			badgeView = iv;
			vipLevel = vl;
		}
		@Override
		public void run() {
			super.run();
			Bitmap bitmap = bitmapCache.get(vipLevel);
			if(bitmap == null){
				int color = 0;
				if (vipLevel.equals("0")){
					color = 0xFFD3D3D3;
				}else{
					color = UiStyleUtils.getRainbowColor(Integer.parseInt(vipLevel));
				}
				bitmap = UiStyleUtils.tintResourceBitmap(EarnScoreActivity.this, R.drawable.improvelevel_huiyuan, color);
				bitmapCache.put(vipLevel, bitmap);
			}
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bitmap bitmap = bitmapCache.get(vipLevel);
					badgeView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
				}
			});
		}
		
	}
	/**
	 * Filled once per inflated row and stored as that view's tag, so recycled rows skip the
	 * findViewById calls.
	 */
	private class PraiseViewHolder{
		private TextView vipLevelView;
		private TextView telNumView;
		private TextView locationView;
		private TextView shortDescView;
		private ImageView vipBadgeView;
	}
	private void initListState() {
		
	}
}
