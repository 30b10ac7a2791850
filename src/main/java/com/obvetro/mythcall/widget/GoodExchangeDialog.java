/*
 * Shows a dialog for one good: a colored card with the good's value or name, or a downloaded
 * picture of it, together with its type, its cost in coins, a description and one action button.
 * The theme color, taken from the good's type code, tints the border, the card and the button.
 * When the good has an image URL, ImageDownloadCallback later fills the card on the UI thread,
 * through showGoodImage on success or showGoodInfo on failure. The button opens either an
 * ExchangeConfirmDialog or a WarningDialog built from balance and system data cached by FileStore,
 * which leads on to EarnScoreActivity or FinalActivity. The dialog then closes, unless that cached
 * data was missing.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Good;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.EarnScoreActivity;
import com.obvetro.mythcall.ui.FinalActivity;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileNameUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.io.File;
import java.util.Map;

public class GoodExchangeDialog {

	private Dialog dialog;
	private RelativeLayout goodInfoLayout;
	private TextView goodNameView;
	private TextView goodValueView;
	private TextView goodUnitView;
	private TextView goodTypeDesView;
	/**
	 * Set from UiStyleUtils.isHighDensity; when true, the constructor picks the smaller text sizes
	 * at its end.
	 */
	private boolean isSmallScreen = false;
	/**
	 * Package-private so that ImageDownloadCallback can reach it for resources and for
	 * runOnUiThread.
	 */
	Activity activity;
	
	public GoodExchangeDialog(Activity context, final Good good, final boolean isExchange, final String goodTypeDes) {
		this.activity = context;
		this.isSmallScreen = UiStyleUtils.isHighDensity(activity);
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		Window win = dialog.getWindow();
		win.setContentView(R.layout.dialog_good_exchange);
		win.setWindowAnimations(R.style.DialogWindowAnim);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Leaves 20dp of the screen width outside the dialog.
		lp.width = screenWidth - UiStyleUtils.dpToPixel(context, 20);
		
		int strokeW = UiStyleUtils.dpToPixel(activity, 2);
		int hPadding = UiStyleUtils.dpToPixel(activity, 10);
		int innerMargin = UiStyleUtils.dpToPixel(activity, 10);
		int upperHeightReduce = UiStyleUtils.dpToPixel(context, 82);
		// Font scale read from preferences; both the height reduction and the text sizes are
		// capped at a scale of 1.25.
		float textScale = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
		// The compound assignment truncates back to int: 82dp at 3x density is 246px, which
		// becomes 270 at scale 1.1, and 307 at any scale above 1.25 (246 * 1.25 = 307.5).
		upperHeightReduce *= textScale > 1.25 ? 1.25 : textScale;
		double upperHeightPercent = 0.6;
		// Inner width (window width minus both strokes, both paddings and one inner margin) times
		// 0.6 times 0.75, plus the paddings, the strokes and the scaled reduction. At 3x density,
		// scale 1.0 and a 1020px window: (1020 - 12 - 60 - 30) * 0.45 = 413.1, plus 60 + 12 + 246,
		// gives 731px.
		lp.height = (int)((lp.width - 2 * strokeW - 2 * hPadding - innerMargin) * upperHeightPercent * 0.75 + 2 * hPadding + 2 * strokeW + upperHeightReduce);
		
		win.setAttributes(lp);
		
		// The type code is kept as a string: it is parsed back to an int for the theme color and
		// compared with "5" and "6" in showGoodInfo.
		String goodType = String.valueOf(good.getGoodType());
		String goodImgUrl = good.getGoodImgUrl();
		String goodValue = String.valueOf(good.getGoodValue());
		String goodUnit = good.getGoodUnit();
		String goodName = good.getGoodName();
		String costScore = String.valueOf(good.getCostScore());
		String goodDes = good.getGoodDescription();
	
		int themeColor = UiStyleUtils.getHarmonizedColor(Integer.parseInt(goodType), activity, true);
		
		LinearLayout darkLayout = (LinearLayout) win.findViewById(R.id.ll_parent);
		
		// Outer panel: light gray fill, 15dp corners, and a 2dp border slightly brighter than the
		// theme color.
		GradientDrawable b1 = new GradientDrawable();
		b1.setStroke(UiStyleUtils.dpToPixel(activity, 2), UiStyleUtils.brightenColor(themeColor, 10));
		b1.setColor(activity.getResources().getColor(R.color.fff3f3f3));
		b1.setCornerRadius(UiStyleUtils.dpToPixel(activity, 15));
		ApiUtil.setViewBackground(darkLayout, b1);
		
		LinearLayout whiteLayout = (LinearLayout) win.findViewById(R.id.ll_tophalf);
		GradientDrawable b2 = new GradientDrawable();
		int corner = UiStyleUtils.dpToPixel(activity, 15);
		b2.setColor(activity.getResources().getColor(R.color.White));
		// Radii are given as x,y pairs clockwise from the top-left corner, so only the top two
		// corners are rounded and the bottom edge meets the panel below squarely.
		b2.setCornerRadii(new float[] { corner, corner, corner, corner, 0, 0, 0, 0 });
		ApiUtil.setViewBackground(whiteLayout, b2);
		
		goodInfoLayout = (RelativeLayout) win.findViewById(R.id.rl_goodinfo);
		// 商品名称
		goodNameView = (TextView) win.findViewById(R.id.tv_goodName);
		// 商品价值数值
		goodValueView = (TextView) win.findViewById(R.id.tv_goodValue);
		// 商品价值单位
		goodUnitView = (TextView) win.findViewById(R.id.tv_goodUnit);
		// 商品类别描述
		goodTypeDesView = (TextView) win.findViewById(R.id.tv_goodTypeDes);
		
		// Corner radius shared by the text card and by the bitmap rounding done in
		// ImageDownloadCallback.
		int radius = UiStyleUtils.dpToPixel(activity, 10);
		// With no URL, the text card is drawn at once; otherwise the card stays as laid out until
		// the download callback fills it.
		if (TextUtils.isEmpty(goodImgUrl)) {
			showGoodInfo(radius, themeColor, goodName, goodType, goodValue, goodUnit, goodTypeDes);
		} else {
			String host = "http://assets.example/resource/img/";
			// A relative image path is resolved against the host above before the download starts.
			goodImgUrl = UiStyleUtils.ensureAbsoluteUrl(goodImgUrl, host);
			loadGoodImage(goodInfoLayout, goodImgUrl, radius, themeColor, goodName, goodType, goodValue, goodUnit, goodTypeDes);
		}
		
		// 商品类别
		MarqueeTextView typeView = (MarqueeTextView) win.findViewById(R.id.mtv_goodType);
		// 消耗积分
		MarqueeTextView scoreView = (MarqueeTextView) win.findViewById(R.id.mtv_costScore);
		
		typeView.setText(activity.getResources().getString(R.string.goodtype, goodTypeDes));
		scoreView.setText(activity.getResources().getString(R.string.cosume_coin, costScore));
		
		RelativeLayout buyLayout = (RelativeLayout) win.findViewById(R.id.rl_exchange);
		// Alpha 179 of 255 is about 70% opacity; it is shared by the button background and the
		// warning text color.
		int buyBgAlpha = 179;
		GradientDrawable b = new GradientDrawable();
		b.setColor(themeColor);
		b.setAlpha(buyBgAlpha);
		b.setCornerRadius(UiStyleUtils.dpToPixel(activity, 5));
		ApiUtil.setViewBackground(buyLayout, b);
		
		Button btn = (Button) win.findViewById(R.id.btn_exchange);
		// isExchange chooses both this label and the click behavior below.
		if(isExchange) {
			btn.setText(activity.getString(R.string.exchange));
		} else {
			btn.setText(activity.getString(R.string.zhuanjinbi));
		}
		final int translucentColor = UiStyleUtils.withAlpha(themeColor, buyBgAlpha);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirm dialog is shown first; this dialog is dismissed at the end of
				// onClick.
				if(isExchange) {
					new ExchangeConfirmDialog(activity, good, goodTypeDes).show();
				} else {
					
					final SparseIntArray vipTotalPayAmount = FileStore.loadVipTotalPayAmounts(activity);
					final ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
					
					final Map<String, Object> map = FileStore.loadSysParams(activity);
					
					// A balance equal to a freshly built ReturnBalanceInfo counts as no cached
					// balance, and the click returns without dismissing this dialog.
					if(info.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
						return;
					}
					// Also returns early, leaving the dialog open, when either the VIP amounts or
					// the system parameters are empty.
					if(vipTotalPayAmount.size() <= 0 || map.size() <= 0) {
						return;
					}
					String title = activity.getString(R.string.zhuanjinbi);
					
					String addInfo = "";
					// If the key is absent or its value is empty, the hint is formatted with no
					// extra text.
					if(map.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
						addInfo = (String) map.get("PROMPT_RECHARGE_ADD_INFO");
						if(TextUtils.isEmpty(addInfo)) {
							addInfo = "";
						}
					}
					String content = activity.getString(R.string.zhuanjinbi_hint, addInfo);
					
					String okBtnText = activity.getString(R.string.zhuanjinbi);
					
					String cancelBtnText = activity.getString(R.string.improve_level);
					
					int promptTextColor = translucentColor;
					WarningDialog dialog = new WarningDialog(activity, title, content, okBtnText, cancelBtnText, true, true, true, 260, promptTextColor, true, true);
					dialog.show();
					
					dialog.setOkListener(new WarningDialog.OnClickOkBtnListener() {
						@Override
						public void onClickOkBtn() {
							
							// Total pay amount from the cached balance; parseInt below throws if
							// it is not a plain integer.
							String currentRecharge = info.getTotalPayAmount();
							
							Intent intent = new Intent(activity, EarnScoreActivity.class);
							intent.putExtra("totalPayAmount", Integer.parseInt(currentRecharge));
							// Requires FIRST_RECHARGE_FREE_SCORE to be in the map as an Integer;
							// if the key is missing, the unboxing throws a NullPointerException.
							intent.putExtra("FIRST_RECHARGE_FREE_SCORE", ((Integer) map.get("FIRST_RECHARGE_FREE_SCORE")).intValue());
							activity.startActivity(intent);
						}
					});
					
					dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
						
						@Override
						public void onClickCancelBtn() {
							Intent intent = new Intent(activity, FinalActivity.class);
							activity.startActivity(intent);
						}
					});
					
				}
				// Refers to the field, not to the local WarningDialog, which is scoped to the else
				// block; it runs after either branch unless an early return above skipped it.
				dialog.dismiss();
			}
		});
		
		TextView desView = (TextView) win.findViewById(R.id.tv_goodDes);
		desView.setText(goodDes);
	
		// Sizes are in sp; for example, the value text is 26 on high-density screens and 30
		// otherwise.
		goodValueView.setTextSize(isSmallScreen ? 26 : 30);
		goodUnitView.setTextSize(isSmallScreen ? 15 : 18);
		goodTypeDesView.setTextSize(isSmallScreen ? 12 : 15);
		goodNameView.setTextSize(isSmallScreen ? 15 : 18 );
		
		int textSize = isSmallScreen ? 13 : 15;
		// Above a font scale of 1.25 the size is scaled back down: 15 at scale 1.5 gives (int)(15
		// / 1.5 * 1.25) = 12, which renders close to 15 at scale 1.25.
		textSize = textScale > 1.25 ? (int)(textSize / textScale * 1.25) : textSize;
		typeView.setTextSize(textSize);
		scoreView.setTextSize(textSize);
		btn.setTextSize(textSize);
		desView.setTextSize(textSize);
	}

	public void show() {
		dialog.show();
	}
	
	/**
	 * 使用大图片
	 */
	final void showGoodImage(int radius, int color, Bitmap bitmap) {
		ApiUtil.setViewBackground(goodInfoLayout, new BitmapDrawable(activity.getResources(), bitmap));
		goodNameView.setVisibility(View.GONE);
		goodValueView.setVisibility(View.GONE);
		goodUnitView.setVisibility(View.GONE);
		goodTypeDesView.setVisibility(View.GONE);
	}

	/**
	 * 加载商品信息
	 */
	public void showGoodInfo(int radius, int color, String goodName, String goodType, String goodValue, String goodUnit, String goodTypeDes) {
		GradientDrawable drawable = new GradientDrawable();
		
		drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
		drawable.setColor(color);
		int goodinfo_bg_translucent = 179;
		drawable.setAlpha(goodinfo_bg_translucent);
		ApiUtil.setViewBackground(goodInfoLayout, drawable);
		if(goodType.equals("5") || goodType.equals("6")) {
			goodValueView.setVisibility(View.GONE);
			goodUnitView.setVisibility(View.GONE);
			goodTypeDesView.setVisibility(View.GONE);
			goodNameView.setVisibility(View.VISIBLE);
			goodNameView.setText(goodName);
		}else{
			goodValueView.setVisibility(View.VISIBLE);
			goodUnitView.setVisibility(View.VISIBLE);
			goodTypeDesView.setVisibility(View.VISIBLE);
			goodValueView.setText(goodValue);
			goodUnitView.setText(goodUnit);
			goodTypeDesView.setText(goodTypeDes);
			goodNameView.setVisibility(View.GONE);
		}
	}

	/**
	 * Load the good image and displayed in the good info layout, if the
	 * bitmap is not available, use the default good info.
	 */
	public void loadGoodImage(RelativeLayout goodInfoLayout, String goodImgUrl, int radius, int color, String goodName, String goodType, String goodValue, String goodUnit, String goodTypeDes) {
		File imgDir = FileStore.getOrCreateCacheDir(activity, "BitmapUtils/IMG1");
		File file = new File(imgDir, FileNameUtils.digest(goodImgUrl));
		Downloader.getInstance().downloadIfAbsent(goodImgUrl, file.getAbsolutePath(), new ImageDownloadCallback(this, radius, color, goodName, goodType, goodValue, goodUnit, goodTypeDes));
	}

	
	
}
