/*
 * Shows a full-screen payment-channel picker for one sell package, with the account balance and a
 * price line, and reports which channel row the user tapped. The constructor inflates the layout
 * once and decides row visibility from the stored country code, installed packages and a system
 * parameter. updateInfo later rewrites only the two text lines, and describeSellPackage supplies
 * the package wording for both. The balance and package held in fields are what every listener
 * callback receives, so updateInfo also changes what a later tap reports.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.csipsimple.utils.Log;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.SellPackage;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class PayChannelPopup {

	private PopupWindow popupWindow;
	private Activity activity;
	private String balance;
	private SellPackage sellPackage;
	/**
	 * Tracks only calls to show() and dismiss() on this object; no dismiss listener is registered
	 * on the window.
	 */
	private boolean showing = false;

	/**
	 * Optional; while null, channel rows ignore taps and the popup stays open.
	 */
	private OnPayChannelListener listener;

	public PayChannelPopup(Activity activity, String balance,
			SellPackage sellPackage) {
		this.activity = activity;
		this.balance = balance;
		this.sellPackage = sellPackage;

		View rootView = View.inflate(activity, R.layout.popup_select_channel,
				null);
		// The window fills its parent over the R.color.trans background, and a tap that lands on
		// rl_parent closes it through the handler below.
		popupWindow = new PopupWindow(rootView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.trans)));
		if (!UiStyleUtils.statusBarSkipped) {
			rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		RelativeLayout rl_parent = (RelativeLayout) rootView
				.findViewById(R.id.rl_parent);

		rl_parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// Country code "86" shows ll_foreverVIP, prices with getPayAmount and what_yuan, hides
		// PayPal and always shows ll_zhifubao; any other code prices with getPayAmountUS, shows
		// PayPal and shows ll_zhifubao only when that package is installed.
		String countryCode = AppPreferences.getInstance().getStringWithDefault(
				"KEY_STR_COUNTRY_CODE");

		LinearLayout ll_foreverVIP = (LinearLayout) rootView
				.findViewById(R.id.ll_foreverVIP);
		if (countryCode.equals("86")) {
			ll_foreverVIP.setVisibility(View.VISIBLE);
		} else {
			ll_foreverVIP.setVisibility(View.GONE);
		}

		ImageView iv_foreverVIP = (ImageView) rootView
				.findViewById(R.id.iv_foreverVIP);
		Bitmap foreverVIP = UiStyleUtils.tintResourceBitmap(activity, R.drawable.improvelevel_huiyuan,
				Color.RED);
		iv_foreverVIP.setImageBitmap(foreverVIP);

		TextView tv_foreverVIP = (TextView) rootView.findViewById(R.id.tv_foreverVIP);

		TextView tv_balance = (TextView) rootView.findViewById(R.id.tv_balance);
		tv_balance.setText(activity.getString(R.string.account_is) + balance);

		TextView tv_sellpackage = (TextView) rootView
				.findViewById(R.id.tv_sellpackage);

		String chargeType = sellPackage.getChargeType();
		String descLine = describeSellPackage(chargeType, sellPackage, activity);

		// Price and description are joined by a full-width comma; e.g. charge type "2" gives
		// what_yuan(payAmount) + "，" + bao_what_yue(month amount).
		if (countryCode.equals("86")) {
			String payAmount = sellPackage.getPayAmount();
			tv_sellpackage.setText(activity.getString(R.string.what_yuan,
					payAmount) + "，" + descLine);
		} else {
			String payAmount = sellPackage.getPayAmountUS();
			tv_sellpackage.setText(activity.getString(R.string.what_us,
					payAmount) + "，" + descLine);
		}

		ImageView iv_close = (ImageView) rootView.findViewById(R.id.iv_close);

		iv_close.setImageDrawable(UiStyleUtils.createIconSelector(activity, Color.LTGRAY,
				0xFF959595, R.drawable.thirdparty_close));

		iv_close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// showWeixinAlipay only feeds showPaypal; the ll_weixin row depends solely on SHOW_WX_PAY
		// below.
		final boolean showWeixinAlipay = countryCode.equals("86");
		final boolean showPaypal = !showWeixinAlipay;
		boolean showAlipay = true;
		boolean showWeixin = false;

		if (showPaypal) {

			// the WeChat check result is not used
			PermissionUtils.isPackageInstalled("com.tencent.mm");

			showAlipay = PermissionUtils.isPackageInstalled("com.eg.android.AlipayGphone");
		}

		// Only a value whose string form is exactly "1" enables ll_weixin; any exception while
		// loading the parameters is swallowed and leaves the row hidden.
		try {
			String json_Parms = String.valueOf(FileStore.loadSysParams(activity).get(
					"SHOW_WX_PAY"));
			Log.e("aaaaa ", "parms = " + json_Parms);
			if (json_Parms.equals("1")) {
				showWeixin = true;
			}
		} catch (Exception e) {

		}

		TextView tv_zhifubao = (TextView) rootView.findViewById(R.id.tv_zhifubao);
		final LinearLayout ll_zhifubao = (LinearLayout) rootView
				.findViewById(R.id.ll_zhifubao);
		ll_zhifubao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the current balance and package fields, then closes the popup.
				if (listener != null) {
					listener.onAlipaySelected(PayChannelPopup.this.balance,
							PayChannelPopup.this.sellPackage);
					dismiss();
				}
			}
		});

		View vw_above_wx = rootView.findViewById(R.id.vw_above_wx);
		// vw_above_wx follows the ll_zhifubao row, as vw_above_union follows ll_weixin below.
		if (showAlipay) {
			ll_zhifubao.setVisibility(View.VISIBLE);
			vw_above_wx.setVisibility(View.VISIBLE);
		} else {
			ll_zhifubao.setVisibility(View.GONE);
			vw_above_wx.setVisibility(View.GONE);
		}

		TextView tv_weixin = (TextView) rootView.findViewById(R.id.tv_weixin);
		final LinearLayout ll_weixin = (LinearLayout) rootView
				.findViewById(R.id.ll_weixin);
		ll_weixin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onWeixinSelected(PayChannelPopup.this.balance,
							PayChannelPopup.this.sellPackage);
					dismiss();
				}
			}
		});

		View vw_above_union = rootView.findViewById(R.id.vw_above_union);
		if (showWeixin) {
			ll_weixin.setVisibility(View.VISIBLE);
			vw_above_union.setVisibility(View.VISIBLE);
		} else {
			ll_weixin.setVisibility(View.GONE);
			vw_above_union.setVisibility(View.GONE);
		}

		TextView tv_paypal = (TextView) rootView.findViewById(R.id.tv_paypal);
		LinearLayout ll_paypal = (LinearLayout) rootView
				.findViewById(R.id.ll_paypal);
		// The click handler is attached only when the row is visible.
		if (showPaypal) {
			ll_paypal.setVisibility(View.VISIBLE);
			ll_paypal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onPaypalSelected(PayChannelPopup.this.balance,
								PayChannelPopup.this.sellPackage);
						dismiss();
					}
				}
			});
		} else {
			ll_paypal.setVisibility(View.GONE);
		}

		// High-density screens use 13 sp for every label; otherwise 15 for the VIP label, 14 for
		// balance and package, and 16 for channel names.
		boolean highDensity = UiStyleUtils.isHighDensity(activity);
		tv_foreverVIP.setTextSize(highDensity ? 13 : 15);
		tv_balance.setTextSize(highDensity ? 13 : 14);
		tv_sellpackage.setTextSize(highDensity ? 13 : 14);
		tv_zhifubao.setTextSize(highDensity ? 13 : 16);
		tv_weixin.setTextSize(highDensity ? 13 : 16);
		tv_paypal.setTextSize(highDensity ? 13 : 16);
	}

	/**
	 * "3" formats the day amount with bao_what_tian, "2" the month amount with bao_what_yue, and
	 * "1" the minimum amount as minutes under country code "86" or beans otherwise. Any other type
	 * returns an empty string, so the price line ends at the comma. chargeType must be non-null
	 * because equals is called on it.
	 */
	private static String describeSellPackage(String chargeType,
			SellPackage sellPackage, Context context) {
		String descLine = "";

		String countryCode = AppPreferences.getInstance().getStringWithDefault(
				"KEY_STR_COUNTRY_CODE");

		if (chargeType.equals("3")) {
			descLine = context.getString(R.string.bao_what_tian,
					sellPackage.getChargeDayAmount());
		} else if (chargeType.equals("2")) {
			descLine = context.getString(R.string.bao_what_yue,
					sellPackage.getChargeMonthAmount());
		} else if (chargeType.equals("1")) {
			String gift = sellPackage.getChargeMinAmount();
			if (countryCode.equals("86")) {
				descLine = context.getString(R.string.what_minutes,
						String.valueOf(gift));
			} else {
				descLine = context.getString(R.string.what_beans,
						String.valueOf(gift));
			}
		}

		return descLine;
	}

	/**
	 * Replaces the balance and package that later callbacks receive and redraws both text lines
	 * with the constructor's formatting, re-reading the country code; row visibility is not
	 * recomputed.
	 */
	public void updateInfo(String balance, SellPackage sellPackage) {
		this.balance = balance;
		this.sellPackage = sellPackage;
		
		if(popupWindow != null) {
			View contentView = popupWindow.getContentView();
			
			TextView tv_balance = (TextView) contentView.findViewById(R.id.tv_balance);
			tv_balance.setText(activity.getString(R.string.account_is) + balance);

			TextView tv_sellpackage = (TextView) contentView.findViewById(R.id.tv_sellpackage);

			String chargeType = sellPackage.getChargeType();
			String descLine = describeSellPackage(chargeType, sellPackage, activity);

			String countryCode = AppPreferences.getInstance().getStringWithDefault(
					"KEY_STR_COUNTRY_CODE");
			
			String text;
			if (countryCode.equals("86")) {
				String payAmount = sellPackage.getPayAmount();
				text = activity.getString(R.string.what_yuan,
						payAmount) + "，" + descLine;
			} else {
				String payAmount = sellPackage.getPayAmountUS();
				text = activity.getString(R.string.what_us,
						payAmount) + "，" + descLine;
			}
			
			tv_sellpackage.setText(text);
		}
	}
	
	public void dismiss() {
		try {
			if (popupWindow != null) {
				// The flag is cleared before the window call, so it stays false even if dismiss
				// throws; the exception is only printed.
				showing = false;
				popupWindow.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Slides ll_menu up from one own height below to its resting place over 100 ms, with fillAfter
	 * keeping the end position. It then opens the window at offset 0,0 with top and start gravity.
	 * Exceptions are printed, not rethrown.
	 */
	public void show(View atView) {
		try {
			if (popupWindow != null) {
				showing = true;

				View contentView = popupWindow.getContentView();
				TranslateAnimation ta = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				ta.setDuration(100);
				ta.setRepeatCount(0);
				ta.setFillAfter(true);
				ta.setInterpolator(new DecelerateInterpolator());
				((LinearLayout) contentView.findViewById(R.id.ll_menu)).startAnimation(ta);
				popupWindow.showAtLocation(atView, Gravity.TOP | ApiUtil.getStartGravity(), 0, 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public interface OnPayChannelListener {
		void onWeixinSelected(String balance, SellPackage sellPackage);

		void onAlipaySelected(String balance, SellPackage sellPackage);

		void onPaypalSelected(String balance, SellPackage sellPackage);
	}

	/**
	 * Alias for setOnPayChannelListener; the latest call from either replaces the listener.
	 */
	public void setPayChannelListener(OnPayChannelListener listener) {
		setOnPayChannelListener(listener);
	}

	public void setOnPayChannelListener(OnPayChannelListener listener) {
		this.listener = listener;
	}

}
