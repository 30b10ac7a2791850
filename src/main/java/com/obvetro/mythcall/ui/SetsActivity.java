/*
 * Settings grid drawn over a blurred screenshot of the screen that opened it. Each cell's icon id
 * selects an action, and most actions start a child screen for a result. Before starting, those
 * actions store a fresh blurred bitmap in BitmapCache under SCREEN_SHOOT_KEY; the child draws it
 * as its background and evicts it when destroyed. RESULT_OK from any child also closes this
 * screen. "New" badges come from AppPreferences remind flags, which onResume reads and a tap on
 * the cell clears. The customer-service cell builds its dialogs on the dialer fragment's activity
 * and then closes this screen.
 */
package com.obvetro.mythcall.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.WarningDialog;

public class SetsActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * One request code per child screen. onActivityResult handles all eight the same way.
	 */
	private static final int REQUEST_TONE = 0;
	private static final int REQUEST_SKIN = 1;
	private static final int REQUEST_RECORD = 2;
	private static final int REQUEST_WALLPAPER = 3;
	private static final int REQUEST_QUICK_DIAL = 4;
	protected static final int REQUEST_CALL_SETUP = 5;
	protected static final int REQUEST_HELP = 6;
	private static final int REQUEST_BAK_CONTACT = 7;
	private boolean smallTextMode = false;
	/**
	 * Same key that SetToneActivity reads, so a child started from here finds the bitmap stored
	 * just before startActivityForResult.
	 */
	public static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points to this object, so
	 * destroying an older instance after a newer one's onCreate does not null the newer reference.
	 */
	private static SetsActivity instance = null;
	private RelativeLayout rootLayout;
	private GridView gridView;
	private GridAdapter adapter;

	/**
	 * labelIds and iconIds are parallel arrays indexed by grid position, and getCount uses
	 * labelIds.length (nine cells). The icon id also decides the click action.
	 */
	private int[] labelIds = { R.string.sets_ques, R.string.keyboardtone,
			R.string.skin_color, R.string.records, R.string.call_wallpaper,
			R.string.speed_dial, R.string.sets_callset, R.string.sets_bak_contact,
			R.string.sets_contact };

	private int[] iconIds = { R.drawable.sets_questions, R.drawable.sets_music,
			R.drawable.sets_skin, R.drawable.sets_roundrecord,
			R.drawable.sets_call_bg, R.drawable.sets_quick_dial,
			R.drawable.sets_callset, R.drawable.sets_bakcontact, R.drawable.sets_costomerservice };


	/**
	 * Indexed by grid position. onResume refreshes entries 2, 4, 5 and 7, which are the skin, call
	 * wallpaper, speed dial and contact backup cells.
	 */
	private boolean[] newBadges = { false, false, false, false, false, false,
			false, false, false, false };

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
			// Any of the listed children returning RESULT_OK closes this screen as well; other
			// result codes leave it open.
			switch (requestCode) {
			case REQUEST_TONE:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_SKIN:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_RECORD:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_WALLPAPER:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_QUICK_DIAL:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_CALL_SETUP:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_HELP:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
			case REQUEST_BAK_CONTACT:
				if (resultCode == RESULT_OK) {
					onBackPressed();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// overridePendingTransition has to follow finish to replace the exit animation with the
		// scale-in/scale-out pair.
		finish();
		overridePendingTransition(R.anim.showpan_scale_in,
				R.anim.showpan_scale_out);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.rl_parent:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sets);
		// 设置状态栏透明
		UiStyleUtils.setTransparentStatusBar(this, true);
		smallTextMode = UiStyleUtils.isHighDensity(this);
		// 获得父控件
		rootLayout = ((RelativeLayout) findViewById(R.id.rl_parent));
		// Taps on the root layout reach onClick and close the screen.
		rootLayout.setOnClickListener(this);
		Bitmap bm = (Bitmap) BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
		// A missing or recycled bitmap leaves the layout's own background.
		if (bm != null && !bm.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bm));
		}

		// 页面切换设为全局变量
		instance = this;
		// 创建入动画
		Animation appearingAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.ABSOLUTE, 100.0f);
		// Duration 0 makes the first layout pass place the cells at once. When it ends,
		// onAnimationEnd installs the 150 ms bounce slide from 100 px to 0, with a 0.1 delay
		// fraction between cells, as the grid's layout animation for later runs.
		appearingAnim.setDuration(0);
		appearingAnim.setRepeatCount(0);
		appearingAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// 动画识位延时
				Animation animation1 = new TranslateAnimation(
						Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
						0.0f, Animation.ABSOLUTE, 100.0f,
						Animation.ABSOLUTE, 0.0f);
				animation1.setDuration(150);
				animation1.setRepeatCount(0);
				animation1.setInterpolator(new BounceInterpolator());
				LayoutAnimationController lac = new LayoutAnimationController(
						animation1);
				lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
				lac.setDelay(0.1f);
				// gridView is assigned further down in onCreate. This listener only runs once the
				// layout animation has started, and by then the field is set.
				gridView.setLayoutAnimation(lac);
			}
		});
		// 配置新建页面
		gridView = ((GridView) findViewById(R.id.gv_sets));
		gridView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onBackPressed();
				return false;
			}
		});
		LayoutAnimationController lac = new LayoutAnimationController(
				appearingAnim);
		lac.setOrder(LayoutAnimationController.ORDER_NORMAL);
		lac.setDelay(0.0f);
		gridView.setLayoutAnimation(lac);
		adapter = new GridAdapter();
		gridView.setAdapter(adapter);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ApiUtil.setViewBackground(rootLayout, null);
		BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
		if (instance == this) {
			instance = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 气泡判定
		newBadges[4] = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_REMIND_TO_CLICK_CALLWALLPAPER");
		newBadges[2] = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_REMIND_TO_CLICK_SKIN");
		newBadges[5] = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_REMIND_TO_CLICK_QUICK_DIAL");
		newBadges[7] = AppPreferences.getInstance().getBooleanWithDefault(
				"KEY_REMIND_TO_CLICK_BAKCONTACT");
		// Redraws the cells so the badge changes become visible.
		adapter.notifyDataSetChanged();
	}

	private class GridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return labelIds.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View convertView, ViewGroup arg2) {
			final int position = arg0;
			ItemViewHolder holder;
			View view;
			// 复用
			if (convertView == null) {
				holder = new ItemViewHolder();
				view = View.inflate(SetsActivity.this, R.layout.gridview_sets,
						null);
				holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
				holder.nameText = (TextView) view.findViewById(R.id.tv_name);
				holder.newBadge = (TextView) view.findViewById(R.id.tv_new);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ItemViewHolder) view.getTag();
			}
			final int iconId = iconIds[position];
			holder.icon.setImageResource(iconId);
			final int labelId = labelIds[position];
			holder.nameText.setText(labelId);
			final boolean newBadge = newBadges[position];
			UiStyleUtils.setBadgeStyle(holder.newBadge, SetsActivity.this,
					smallTextMode, newBadge);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The switch is on the icon id rather than the position, so each action
					// follows its icon in iconIds.
					switch (iconId) {
					// 备份联系人
					case R.drawable.sets_bakcontact:
						// Clears the remind flag on the first tap; the badge then disappears at
						// the next onResume.
						if (AppPreferences.getInstance().getBooleanWithDefault(
								"KEY_REMIND_TO_CLICK_BAKCONTACT")) {
							AppPreferences.getInstance().setBooleanObject(
									"KEY_REMIND_TO_CLICK_BAKCONTACT",
									false);
						}
						Intent newIntent = new Intent(SetsActivity.this,
								BakContactActivity.class);
						// The blur is captured before the child starts, so it shows this screen as
						// it is now.
						Bitmap bm = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm);
						startActivityForResult(newIntent, REQUEST_BAK_CONTACT);
						// Only this action turns off the window transition animation for the
						// child.
						overridePendingTransition(0, 0);
						break;
					// 通话背景
					case R.drawable.sets_call_bg:
						if (AppPreferences.getInstance().getBooleanWithDefault(
								"KEY_REMIND_TO_CLICK_CALLWALLPAPER")) {
							AppPreferences.getInstance().setBooleanObject(
									"KEY_REMIND_TO_CLICK_CALLWALLPAPER",
									false);
						}
						Intent newintent2 = new Intent(SetsActivity.this,
								CallWallpaperActivity.class);
						Bitmap bm2 = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm2);
						startActivityForResult(newintent2, REQUEST_WALLPAPER);
						break;
					// 拨号盘变色
					case R.drawable.sets_skin:

						if (AppPreferences.getInstance().getBooleanWithDefault(
								"KEY_REMIND_TO_CLICK_SKIN")) {
							AppPreferences.getInstance().setBooleanObject(
									"KEY_REMIND_TO_CLICK_SKIN",
									false);
						}
						Intent newintent = new Intent(SetsActivity.this,
								SetSkinActivity.class);
						Bitmap bm3 = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm3);
						startActivityForResult(newintent, REQUEST_SKIN);
						break;
					// 通话录音
					case R.drawable.sets_roundrecord:
						Intent newintent4 = new Intent(SetsActivity.this,
								PlayRecordActivity.class);
						Bitmap bm4 = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm4);
						startActivityForResult(newintent4, REQUEST_RECORD);
						break;
					// 快捷键盘
					case R.drawable.sets_quick_dial:
						if (AppPreferences.getInstance().getBooleanWithDefault(
								"KEY_REMIND_TO_CLICK_QUICK_DIAL")) {
							AppPreferences.getInstance().setBooleanObject(
									"KEY_REMIND_TO_CLICK_QUICK_DIAL",
									false);
						}
						Bitmap bm5 = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm5);
						Intent newintent5 = new Intent(SetsActivity.this,
								QuickDialActivity.class);
						startActivityForResult(newintent5, REQUEST_QUICK_DIAL);
						break;
					// 通话设置
					case R.drawable.sets_callset:
						// Call setup and help start without caching a bitmap.
						Intent newintent6 = new Intent(SetsActivity.this,
								CallSetupActivity.class);
						startActivityForResult(newintent6, REQUEST_CALL_SETUP);

						break;
					// 拨号按键声
					case R.drawable.sets_music:
						Intent newintent7 = new Intent(SetsActivity.this,
								SetToneActivity.class);
						Bitmap bm7 = UiStyleUtils
								.getBlurredBottomBar(SetsActivity.this);
						BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bm7);
						startActivityForResult(newintent7, REQUEST_TONE);
						break;
					case R.drawable.sets_questions:
						Intent newintent9 = new Intent(SetsActivity.this,
								HelpActivity.class);
						newintent9.putExtra("title",
								getString(R.string.sets_ques));
						startActivityForResult(newintent9, REQUEST_HELP);
						break;
					case R.drawable.sets_costomerservice:
						final Fragment dialer = ActivityDialer.getInstance();
						// Without a dialer fragment the tap does nothing and the screen stays
						// open.
						if (dialer == null)
							return;
						FragmentActivity activity = dialer.getActivity();
						final String countryCode = AppPreferences
								.getInstance()
								.getStringWithDefault(
										"KEY_STR_COUNTRY_CODE");
						// The "CONTACT" system parameter is searched with StringMatcher by the
						// prefixes "qq", "email" and, in the first branch, "wx".
						final String contact = (String) FileStore
								.loadSysParams(MyApplication.getAppContext())
								.get("CONTACT");
						final String qqNumber = StringMatcher
								.findValueByPrefix("qq", contact);
						final String emailAddress = StringMatcher
								.findValueByPrefix("email", contact);
						String content;
						String cancel;
						String message;
						boolean showInCenter;
						// When the stored country code equals "86", the dialog offers two
						// accounts, and the cancel and OK buttons each lead to a copy step.
						// Otherwise it shows the email text with empty cancel text and an OK
						// button.
						if (countryCode.equals("86")) {
							final String weixinNumber = StringMatcher
									.findValueByPrefix("wx", contact);
							content = getString(
									R.string.wechat_qq_customer_service,
									weixinNumber, qqNumber);
							cancel = getString(R.string.qq_customer_service);
							message = getString(R.string.wechat_customer_service);
							showInCenter = true;
						} else {
							content = getString(
									R.string.email_customer_service,
									emailAddress);
							cancel = "";
							message = getString(R.string.enter_email);
							showInCenter = false;
						}
						String title = getString(R.string.title_smile);
						int skinColor = UiStyleUtils
								.getCurrentBaseColor(activity);
						WarningDialog warningDialog = new WarningDialog(
								activity, title, content, message, cancel,
								true, showInCenter, true, 260, skinColor,
								true, true);
						warningDialog.show();
						// Listeners are attached after show(). Each listener fetches the dialer
						// fragment again because this activity finishes at the end of this case,
						// while the dialog stays on the dialer's activity.
						if (countryCode.equals("86")) {
							warningDialog
									.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
										@Override
										public void onClickCancelBtn() {
											Fragment dialer = ActivityDialer
													.getInstance();
											if (dialer == null)
												return;
											final Context context = dialer
													.getActivity();
											// Copies the looked-up account, then shows a second
											// dialog whose OK tries to launch the matching app by
											// package name.
											ApiUtil.copyToClipboard(context,
													qqNumber);
											int skinColor = UiStyleUtils
													.getCurrentBaseColor(context);
											WarningDialog warningDialog = new WarningDialog(
													context,
													context.getString(R.string.lovely_expression),
													context.getString(R.string.qq_account_already_copied),
													context.getString(R.string.go_qq),
													"",
													true,
													false,
													true,
													260,
													skinColor,
													true,
													true);
											warningDialog.show();
											warningDialog
													.setOkListener(new WarningDialog.OnClickOkBtnListener() {
														@Override
														public void onClickOkBtn() {
															Fragment dialer = ActivityDialer
																	.getInstance();
															if (dialer == null)
																return;
															final Context context = dialer
																	.getActivity();
															AboutActivity
																	.launchAppOrWarn(
																			context,
																			"com.tencent.mobileqq",
																			context.getString(R.string.app_name_qq));
														}
													});
										}
									});
							warningDialog
									.setOkListener(new WarningDialog.OnClickOkBtnListener() {
										@Override
										public void onClickOkBtn() {
											Fragment dialer = ActivityDialer
													.getInstance();
											if (dialer == null)
												return;
											final Context context = dialer
													.getActivity();
											// Copies a string resource rather than the looked-up
											// value, then offers to open the matching app by
											// package name.
											ApiUtil.copyToClipboard(context,
													context.getString(R.string.weixin_weibo));
											int skinColor = UiStyleUtils
													.getCurrentBaseColor(context);
											WarningDialog warningDialog = new WarningDialog(
													context,
													context.getString(R.string.lovely_expression),
													context.getString(R.string.wechat_account_already_copied),
													context.getString(R.string.go_wechat),
													"",
													true,
													false,
													true,
													260,
													skinColor,
													true,
													true);
											warningDialog.show();
											warningDialog
													.setOkListener(new WarningDialog.OnClickOkBtnListener() {
														@Override
														public void onClickOkBtn() {
															// Uses the application context here, so no dialer
															// fragment is needed for this step.
															Context context = MyApplication
																	.getAppContext();
															AboutActivity
																	.launchAppOrWarn(
																			context,
																			"com.tencent.mm",
																			context.getString(R.string.app_name_weixin));
														}
													});
										}
									});
						} else {
							warningDialog
									.setOkListener(new WarningDialog.OnClickOkBtnListener() {
										@Override
										public void onClickOkBtn() {
											Fragment dialer = ActivityDialer
													.getInstance();
											if (dialer == null)
												return;
											final FragmentActivity context = dialer
													.getActivity();
											// Copies the looked-up email address, shows a toast
											// and then hands off to AboutActivity.sendErrorReport.
											ApiUtil.copyToClipboard(context,
													emailAddress);
											WarningDialog.showToastFromApp(context.getString(R.string.email_already_copied));
											AboutActivity.sendErrorReport(context);
										}
									});
						}
						// Closes settings right after the dialog is shown; the dialog is owned by
						// the dialer activity, not by this one.
						onBackPressed();
						break;
					}
				}
			});
			holder.nameText.setTextSize(smallTextMode ? 12 : 15);
			return view;
		}

		private class ItemViewHolder {
			private ImageView icon;
			private TextView nameText;
			private TextView newBadge;
		}
	}

	/**
	 * Returns null before the first onCreate and after the current instance is destroyed.
	 */
	public static SetsActivity getInstance() {
		return instance;
	}

}
