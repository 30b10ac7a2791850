/*
 * Lottery wheel screen. A worker thread asks the server for a prize, the UI-thread handler spins
 * the wheel to that prize's slot, and applyReward then books the reward locally and shows the
 * prize dialog. remainTimes, minBuyRemainTimes and shareRemainTimes come from the launching intent
 * and change with draws and watched ads. The start button's enabled state marks a draw in
 * progress: a click disables it, and only an error message or the delayed post-spin reset enables
 * it again. currentAngle carries the wheel's rotation from one animation to the next.
 */
package com.obvetro.mythcall.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.VGUtil;
import com.obvetro.mythcall.utils.VGUtil.PlayCallBack;
import com.obvetro.mythcall.utils.VGUtil.Status;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.LuckyPanView;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WarningDialog.OnClickOkBtnListener;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowPanActivity extends BaseActivity implements OnClickListener {

	/**
	 * Message codes for ShowPanHandler. Worker threads and popup callbacks post these rather than
	 * touching views from their own thread.
	 */
	public static final int	MSG_LOTTERY_RESULT	= 0;
	public static final int	MSG_LOTTERY_ERROR	= 1;
	public static final int	MSG_EXTRA_CHANCE	= 2;
	public static final int	MSG_ERROR_DIALOG	= 3;
    protected static final int	MSG_RESET_BUTTON	= 4;
    public static final int MSG_SHARE_REQUEST = 5;
    public static final int MSG_SHARE_CANCELLED = 6;
    public static final int MSG_SHARE_FAILED = 7;

	private LuckyPanView		wheel;
	private String[]			prizes;

	/**
	 * Draws left today. A lottery result decrements it and an ad-granted extra chance increments
	 * it.
	 */
	public int					remainTimes;
	/** 分享可获得的抽奖机会的剩余次数 */
	public int					shareRemainTimes;
	/**
	 * Extra chances still obtainable by watching an ad. MSG_EXTRA_CHANCE decrements it. While it
	 * is positive and remainTimes is zero, the extra-chance prompt can open.
	 */
	private int					minBuyRemainTimes;
	/**
	 * Accumulated rotation in degrees. calcTargetAngle folds it into 0 to 360, and each finished
	 * spin stores its end angle here, so the next idle spin starts where the wheel stopped.
	 */
	private float				currentAngle		= 0;
	/**
	 * Slot count used for the slot width in calcTargetAngle. It matches the 12 entries onCreate
	 * pads the prize list to.
	 */
	private int					slotCount			= 12;
	private ImageView			startButton;
	private TextView			remainTimesText;
	private Animation			shakeAnimation;
	private Animation spinAnimation;
	private RotateAnimation			stopAnimation;
	private RelativeLayout rootLayout;
	private LoadingDialog loader;
	private ShowPanHandler handler;
	private List<String> lotteries;
	private boolean smallScreen = false;
	private RelativeLayout regularLayout;
	private TextView regularText;
	private static ShowPanActivity sInstance;
	private WarningDialog levelUpDialog;
	/**
	 * Keeps showExtraChanceDialog from stacking a second prompt. The dialog's dismiss listener
	 * clears it.
	 */
	private boolean isPromptShowing = false;
	/**
	 * BitmapCache key read for this screen's background in onCreate, and written with a blurred
	 * screenshot before the rules and address screens open.
	 */
	protected static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
	int themeColor;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_showpan);
		sInstance = this;
		themeColor = UiStyleUtils.getCurrentBaseColor(this);
		UiStyleUtils.setTransparentStatusBar(this, true);
		smallScreen = UiStyleUtils.isHighDensity(this);

		Intent intent = getIntent();
		List<String> lotteries2 = intent.getStringArrayListExtra("lotteries");
		lotteries = (List<String>)lotteries2;
		if (lotteries.size() <= 0) {
			WarningDialog.showToastWithAnim(ShowPanActivity.this, getString(R.string.earn_sd_no_inuse_refreshwo), R.style.ToastAnim,
				Toast.LENGTH_LONG);
			finish();
		}
		int size = lotteries.size();
		// Pads a short prize list to 12 by cycling from its start. For example, 5 prizes run the
		// loop for i from 0 to 6, adding 7 copies (prizes 0 to 4, then 0 and 1) for 12 in all.
		// lotteries and lotteries2 are the same list object, so prizes gets the padded entries
		// too.
		if(size < 12){
			int k = 0;
			for(int i = 0; i <= (12 -( size + 1)) ; i++){
				lotteries.add(lotteries.get(k%size));
				k++;
			}
		}
		prizes = new String[lotteries.size()];
		lotteries2.toArray(prizes);

		remainTimes = intent.getIntExtra("todayLotteryRemainTimes", 0);
		minBuyRemainTimes = intent.getIntExtra("todayLotteryMinBuyRemainTimes", 0);
		shareRemainTimes = intent.getIntExtra("todayLotteryShareRemainTimes", 0);
		wheel = (LuckyPanView)findViewById(R.id.luckypan);
		wheel.setText(prizes);
		wheel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		// The wheel turns slowly from the start, so the screen keeps moving while idle.
		startIdleSpin(currentAngle);

		startButton = (ImageView)findViewById(R.id.id_start_btn);
		startButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With no draws left, the button only shakes the counter text and sends no
				// request.
				if(remainTimes <= 0) {
					remainTimesText.startAnimation(shakeAnimation);
					return;
				}
				// Disabling the button marks the draw as running, which also makes onBackPressed
				// ignore back until an error or the post-spin reset enables it again.
				startButton.setEnabled(false);
				loader.show();
				new LotteryDrawThread().start();
				
			}
		});

		Bitmap bm = (Bitmap)BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
		rootLayout = (RelativeLayout)findViewById(R.id.rl_parent);
		// The cached screenshot becomes the background only if it exists and has not been
		// recycled.
		if(bm != null && !bm.isRecycled()) {
			ApiUtil.setViewBackground(rootLayout, new SafeBitmapDrawable(getResources(), bm));
		}
		// Tapping outside the content acts like back, so it is ignored during a draw as well.
		rootLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Shifts the text sideways by up to 10% of its own width. CycleInterpolator(2) makes two
		// back-and-forth cycles within the 200 ms.
		shakeAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0.1f, Animation.RELATIVE_TO_PARENT,
				0, Animation.RELATIVE_TO_PARENT, 0);
		CycleInterpolator cycleInterpolator = new CycleInterpolator(2);

		shakeAnimation.setDuration(200);
		shakeAnimation.setRepeatCount(0);
		shakeAnimation.setInterpolator(cycleInterpolator);
		shakeAnimation.setFillAfter(false);

		remainTimesText = (TextView)findViewById(R.id.tv_todayLotteryRemainTimes);
		// When no draws are left, updateRemainText may already open the extra-chance prompt from
		// here.
		updateRemainText();
		remainTimesText.startAnimation(shakeAnimation);
		remainTimesText.setOnClickListener(this);
		loader = new LoadingDialog(this, themeColor, true, true);
		handler = new ShowPanHandler(this);
		regularText = (TextView)findViewById(R.id.tv_lottery_regular);
		regularText.setTextColor(themeColor);
		regularLayout = (RelativeLayout)findViewById(R.id.rl_lottery_regular);
		StateListDrawable regularSelector = UiStyleUtils.createButtonSelector(UiStyleUtils.dpToPixel(this, 1), themeColor, getResources().getColor(R.color.trans),
			UiStyleUtils.withAlpha(themeColor, 0x11), UiStyleUtils.dpToPixel(this, 15));
		ApiUtil.setViewBackground(regularLayout, regularSelector);
		regularLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blurred screenshot is cached under the shared key before the rules screen
				// opens.
				Bitmap bitmap = UiStyleUtils.getBlurredBottomBar(ShowPanActivity.this);
				BitmapCache.getInstance().put(SCREEN_SHOOT_KEY, bitmap);
				Intent intent = new Intent(ShowPanActivity.this, LotteryRegularActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.lotteryregular_gradually_appear,
					R.anim.lotteryregular_fade_away);
			}
		});

		remainTimesText.setTextSize(smallScreen? 17 : 20);
		regularText.setTextSize(smallScreen? 12 : 15);
	}

	/**
	 * Restarts the idle rotation from initAngle: one full turn every 30 s, linear and endless. The
	 * wheel therefore continues from the angle the last stop animation ended on.
	 */
	private void startIdleSpin(float initAngle) {
		spinAnimation = new RotateAnimation(initAngle, initAngle + 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		spinAnimation.setDuration(30000);
		spinAnimation.setRepeatCount(Animation.INFINITE);
		spinAnimation.setRepeatMode(Animation.RESTART);
		LinearInterpolator lin = new LinearInterpolator();
		spinAnimation.setInterpolator(lin);
		wheel.startAnimation(spinAnimation);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		try {
			// Leaving is allowed only while no draw is in progress. Any exception during the check
			// or the transition is swallowed.
			if(startButton.isEnabled()) {
				finish();
				overridePendingTransition(R.anim.showpan_scale_in,
					R.anim.showpan_scale_out);
			}
		} catch (Exception e) {}
	}

    /**
     * Builds the share content from system parameters and shows the share popup anchored at view.
     * #goodName# in the content and #inviteCode# in the URL are replaced. The stored short URL is
     * used only when ENABLE_SHORT_URL is "1" and that URL is non-empty; otherwise the full URL is
     * used. The full URL is also kept as the original title URL. Popup outcomes are posted back
     * through the handler.
     */
    final void shareLottery(final ShowPanActivity activity, final String goodName, View view) {
        Map<String, Object> map = FileStore.loadSysParams(activity);
        String content = ((String)map.get("SHARE_LOTTERY_CONTENT")).replace("#goodName#", goodName);
        File file = FileStore.findCacheFile(activity, "share_default_image");
        String imagePath = "";
        // A local image path is attached only if the cached default image file exists. The remote
        // image URL is set either way.
        if(file != null) {
            imagePath = file.getAbsolutePath();
        }
        String enable_short_url1 = (String)map.get("ENABLE_SHORT_URL");
        if(TextUtils.isEmpty(enable_short_url1)) {
            enable_short_url1 = "0";
        }

        String url = (String)map.get("SHARE_LOTTERY_URL");
        String studentId = AppPreferences.getInstance().getInviteCode();
        if(!TextUtils.isEmpty(studentId)) {
            url = url.replace("#inviteCode#", studentId);
        }
        String lotteryShareUrl = url;
        if(enable_short_url1.equals("1")) {
            lotteryShareUrl = AppPreferences.getInstance().getShortLotteryShareUrl();
        }
        if(TextUtils.isEmpty(lotteryShareUrl)) {
            lotteryShareUrl = url;
        }

        String title = (String)map.get("SHARE_DEFAULT_TITLE");
        String image = (String)map.get("SHARE_DEFAULT_IMG");
        ShareContent shareContent = new ShareContent();
        shareContent.setTitle(title);
        shareContent.setTitleUrl(lotteryShareUrl);
        shareContent.setOriginTitleUrl(url);
        shareContent.setText(content);
        shareContent.setSite(activity.getString(R.string.app_name));
        shareContent.setSiteUrl(lotteryShareUrl);
        if(!TextUtils.isEmpty(imagePath)) {
            shareContent.setImagePath(imagePath);
        }
        shareContent.setImageUrl(image);

        SharePopup popup = new SharePopup(activity, 1, shareContent);
        popup.showAt(view);
        popup.setListener(new SharePopup.OnShareListener() {

            @Override
            public void onPlatformSelected(String platformName) {}

            @Override
            public void onCancel() {
                Message m = handler.obtainMessage();
                m.what = MSG_SHARE_REQUEST;
                handler.sendMessage(m);
            }

            @Override
            public void onShareFailed() {
                Message m = handler.obtainMessage();
                m.what = MSG_SHARE_CANCELLED;
                handler.sendMessage(m);
            }

            @Override
            public void onShareComplete(String platformName, String msg) {
                Message message = handler.obtainMessage();
                message.what = MSG_SHARE_FAILED;
                message.obj = activity.getString(R.string.share_failure,
                    msg);
                Bundle data = new Bundle();
                data.putString("goodName", goodName);
                message.setData(data);
                handler.sendMessage(message);
            }
        });
    }

	/**
	 * Holds the activity only weakly, so queued or delayed messages such as the 2 s reset don't
	 * keep a finished activity alive. Messages that arrive after the activity is collected are
	 * dropped.
	 */
	private static class ShowPanHandler extends Handler {

		private WeakReference<ShowPanActivity> activityRef;

		private ShowPanHandler(ShowPanActivity activity) {
			activityRef = new WeakReference<ShowPanActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final ShowPanActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}
			switch (msg.what) {
				case MSG_LOTTERY_RESULT:
					activity.remainTimes --;
					final WarningDialog adDialog = (WarningDialog)msg.obj;
					Bundle data = msg.getData();
					final String goodName = data.getString("goodName");
					final String goodValue = data.getString("goodValue");
					final String goodUnit = data.getString("goodUnit");
					final String costScore = data.getString("costScore");
					final String goodType = data.getString("goodType");

					// The server's prize name must match an entry in the padded list. An unknown
					// name becomes a lottery error message instead of a spin.
					int index = activity.lotteries.indexOf(goodName);
					if(index == -1) {
						Message m = activity.handler.obtainMessage();
						m.obj = activity.getString(R.string.get_winlottery_fail);
						m.what = MSG_LOTTERY_ERROR;
						activity.handler.sendMessage(m);
						return;
					}
					final float endAngle = activity.currentAngle + activity.calcTargetAngle(index);
					// Ad fields parsed from the response are bound to the pre-built ad dialog,
					// which PrizeDialogTask later refills with the prize text.
					if(adDialog != null){
						adDialog.bindNewsAd(data);
					}
					activity.loader.dismiss();
					activity.spinToResult(activity.currentAngle, endAngle, goodName, goodValue, goodUnit, goodType, costScore, adDialog);
					break;
				// Every failed draw ends here. The loader closes and the button works again, while
				// the idle spin, never cancelled, keeps running.
				case MSG_LOTTERY_ERROR:
					activity.loader.dismiss();
					WarningDialog.showToastWithAnim(activity, (String)msg.obj, R.style.ToastAnim,
						Toast.LENGTH_LONG);
					activity.startButton.setEnabled(true);
					break;
				// Posted 2 s after a spin ends. It re-enables drawing and resumes the idle
				// rotation from the stop angle.
				case MSG_RESET_BUTTON:
					activity.startButton.setEnabled(true);
					activity.startIdleSpin(activity.currentAngle);
					break;
				// A watched ad turned one extra chance into one draw. The new counts are
				// broadcast, saved to local storage and pushed to EarnCallFareActivity when it
				// exists, so other screens show the same numbers.
				case MSG_EXTRA_CHANCE:
					activity.loader.dismiss();
					activity.remainTimes ++;
					activity.minBuyRemainTimes --;
					Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LOTTERY");
					intent.putExtra("todayLotteryMinBuyRemainTimes", activity.minBuyRemainTimes);
					intent.putExtra("reward", 0);
					intent.putExtra("todayLotteryRemainTimes", activity.remainTimes);
					activity.sendBroadcast(intent);

					AvailableActivities aa = FileStore.loadAvailableActivities(activity);
					aa.setTodayLotteryShareRemainTimes(activity.shareRemainTimes);
					aa.setTodayLotteryRemainTimes(activity.remainTimes);
					FileStore.saveAvailableActivities(aa, activity);

					EarnCallFareActivity earn = EarnCallFareActivity.getInstance();
					if(earn != null){
						earn.setLotteryMinBuyRemainTimes(activity.minBuyRemainTimes);
						earn.setLotteryRemainTimes(activity.remainTimes);
						earn.refreshList();
					}
					activity.updateRemainText();
					break;
				// Shows the server's error text when claiming the ad reward failed.
				case MSG_ERROR_DIALOG:
					activity.loader.dismiss();
					String errorMsg = (String)msg.obj;
					new WarningDialog(activity, "", errorMsg, activity.getString(R.string.i_know), "")
							.show();
					break;
				case MSG_SHARE_REQUEST:
					// A completed share claims an extra lottery chance (share type "12").
					new BaseActivity.RewardThread(activity, "12", -1).start();
					break;
				case MSG_SHARE_CANCELLED:
					WarningDialog.showToastWithAnim(activity, activity.getString(R.string.share_cancel), R.style.ToastAnim,
						Toast.LENGTH_LONG);
					break;
                // Shows the error toast, then offers a retry dialog. Its OK reopens the share
                // popup for the prize name carried in the message data.
                case MSG_SHARE_FAILED:
                    String message = (String)msg.obj;
                    final String shareBtn = msg.getData().getString("goodName");
                    WarningDialog.showToastWithAnim(activity, message, R.style.ToastAnim, Toast.LENGTH_LONG);
                    String title = activity.getString(R.string.hint);
                    String DefMessage = activity.getString(R.string.share_fail_try_again);
                    String okText = activity.getString(R.string.ok);
                    String cancelText = activity.getString(R.string.cancel);
                    WarningDialog dialog = new WarningDialog(activity, title,
                            DefMessage, okText, cancelText, true, true, true, 260, activity.themeColor, true, true);
                    dialog.show();
                    dialog.setOkWithViewListener(new WarningDialog.OnClickOkBtnListener2() {

                        @Override
                        public void onClickOkBtn(View view) {
                            activity.shareLottery(activity, shareBtn, view);
                        }
                    });
                    break;
                default:
					break;
			}
		}
	}

	public static ShowPanActivity getInstance() {
		return sInstance;
	}

	// 计算让指定奖项停在指针下方所需转过的角度（另加五整圈）
	public float calcTargetAngle(int index) {
		// Worked example with 12 slots: middle is 360 / 12 = 30. With currentAngle 100 and index
		// 2, result = 270 - 90 - 100 = 80. The range is then 1880 to 1910, so the return lies
		// between 1881.5 and 1908.5. The %= also stores the folded angle back into currentAngle.
		float a = currentAngle %= 360;
		float middle = 360 / slotCount;
		float result = 270 - (index + 1) * middle - a;
		// A negative offset is moved into 0 to 360, so the wheel always turns forward.
		if(result < 0)
			result += 360;
		result %= 360;
		float min = result + 360 * 5;
		float max = result + middle + 360 * 5;
		// Clamping r keeps the pointer at least 5% of a slot away from either edge of the target
		// slot.
		double r = Math.random();
		if(r < 0.05)
			r = 0.05;
		if(r > 0.95)
			r = 0.95;
		result = (float)(min + r * (max - min));

		return result;
	}

	/**
	 * Replaces the idle spin with a 5 s decelerating rotation to finalAngle. fillAfter holds the
	 * wheel at the end pose until the next animation starts.
	 */
	private void spinToResult(float initAngle, final float finalAngle, final String goodName, final String goodValue, final String goodUnit, final String goodType, final String costScore, final WarningDialog adDialog) {
		spinAnimation.cancel();
		stopAnimation = new RotateAnimation(initAngle, finalAngle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		stopAnimation.setDuration(5000);
		stopAnimation.setFillAfter(true);
		DecelerateInterpolator din = new DecelerateInterpolator();
		stopAnimation.setInterpolator(din);
		wheel.startAnimation(stopAnimation);
		stopAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Order matters here. The reward is applied first, then currentAngle is set to the
				// end angle, and only then is the reset scheduled that restarts the idle spin from
				// that angle.
				applyReward(goodName, goodValue, goodUnit, goodType, costScore, adDialog);
				currentAngle = finalAngle;
				handler.sendEmptyMessageDelayed(MSG_RESET_BUTTON, 2000);
			}
		});

	}

	/**
	 * Posts the prize dialog, then books the reward by prize type: "1" adds balance minutes, "2"
	 * adds score and "7" asks another screen to refresh. In every case the new remaining count is
	 * broadcast, saved to local storage and passed to EarnCallFareActivity when it is alive.
	 */
	private void applyReward(String goodName, String goodValue, String goodUnit, String goodType, String costScore, WarningDialog adDialog) {
		runOnUiThread(new PrizeDialogTask(this, goodName, costScore, goodType, adDialog));
		Intent intent = new Intent();
		if(goodType.equals("1")){
			intent.setAction("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LOTTERY");
			intent.putExtra("reward", Integer.parseInt(goodValue));
		}
		if(goodType.equals("2")){
			intent.setAction("com.obvetro.mythcall.ui.ActivityWo.ScoreChange.LOTTERY");
			intent.putExtra("gainScore", Integer.parseInt(goodValue));

			// 更新sd存储的金币数
			ReturnBalanceInfo balanceInfo = FileStore.loadBalanceInfo(this);
			// The score is updated only when the loaded balance's value differs from that of a
			// freshly constructed ReturnBalanceInfo.
			if ( !balanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue()) ) {
				int score = Integer.parseInt(balanceInfo.getScore());
				int gainScore = Integer.parseInt(goodValue);
				int newScore = score + gainScore;
				balanceInfo.setScore(String.valueOf(newScore));

				// 更新正在显示的页面
				ActivityWo activityWo = ActivityWo.getInstance();
				if ( activityWo != null ) {
					activityWo.setScore(balanceInfo.getScore());
				}

				FileStore.saveBalanceInfo(ShowPanActivity.this, balanceInfo);
			}
		}
		if(goodType.equals("7")){
			intent.setAction("com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH");
		}
		intent.putExtra("todayLotteryRemainTimes", remainTimes);
		sendBroadcast(intent);
		AvailableActivities aa = FileStore.loadAvailableActivities(this);
		aa.setTodayLotteryRemainTimes(remainTimes);
		FileStore.saveAvailableActivities(aa, this);
		if(goodType.equals("1")){
			// A non-numeric stored balance or prize value only logs the parse error and leaves the
			// saved minutes unchanged.
			try {
				ReturnBalanceInfo data = FileStore.loadBalanceInfo(ShowPanActivity.this);
				int balanceMinute = Integer.valueOf(data.getBalanceMinutes());
				balanceMinute += Integer.parseInt(goodValue);
				data.setBalanceMinutes(String.valueOf(balanceMinute));
				FileStore.saveBalanceInfo(ShowPanActivity.this, data);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		EarnCallFareActivity earn = EarnCallFareActivity.getInstance();
		if(earn != null) {
			earn.setLotteryRemainTimes(remainTimes);
			// Minutes are recognised by the unit text and coins by the prize name, independently
			// of goodType.
			if(goodUnit.equals(getString(R.string.fenzhong))) {
				earn.addBalanceMinutes(goodValue);
			} else if(goodName.contains(getString(R.string.goldcoin))) {
				earn.addScore(goodValue);
			}
			earn.refreshList();
		}
	}


	/**
	 * A negative count leaves the text unchanged. At zero, the ad-based extra-chance prompt opens
	 * only when such chances remain and the lottery platform is enabled.
	 */
	public void updateRemainText() {
		if (remainTimes > 0) {
			remainTimesText.setText(getString(R.string.lottery_time_remains, String.valueOf(remainTimes)));
		} else if(remainTimes == 0) {
			boolean lotteryEnabled = StringMatcher.isLotteryPlatformEnabled();
			if(minBuyRemainTimes > 0 && lotteryEnabled) {
				remainTimesText.setText(getString(R.string.used_out_click_to_acheve_more));
				showExtraChanceDialog();
			} else {
				remainTimesText.setText(getString(R.string.lottery_time_used_out));
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the background and evicts the cached screenshot. The wheel bitmap is recycled
		// only after it has been detached from the view.
		ApiUtil.setViewBackground(rootLayout, null);
		BitmapCache.getInstance().evict(SCREEN_SHOOT_KEY);
		Bitmap bitmap = wheel.getWheel();
		if(bitmap != null && !bitmap.isRecycled()){
			wheel.setWheel(null);
			bitmap.recycle();
		}
		ApiUtil.setViewBackground(startButton, null);
		prizes = null;
		System.gc();
	}

	/**
	 * Runs the draw request off the UI thread. finally posts exactly one message, so the handler
	 * either spins the wheel or shows an error and re-enables the button.
	 */
	private class LotteryDrawThread extends Thread {

		/**
		 * The field initializer runs on the thread that calls new, here the start button's click
		 * handler, so the ad dialog is built on the UI thread.
		 */
		private WarningDialog adDialog = EarnCallFareActivity.buildAdDialog(ShowPanActivity.this, themeColor, false);

		@Override
		public void run() {
			super.run();
			Message msg = handler.obtainMessage();
			try {
				String phone = AppPreferences.getInstance().getPhoneNumber();
				String response = ApiClient.getErrorHelper().queryBalance(phone);
				// resultCode "0" carries the prize. 30011 and 30012 pass the server's reason text
				// through. Any other code or an empty response shows a generic connection error,
				// and unparsable JSON shows a separate message.
				if(!TextUtils.isEmpty(response)) {
					response = response.trim();
					JSONObject result = new JSONObject(response);
					String resultCode = result.getString("resultCode");
					String reason = result.getString("reason");
					if(resultCode.equals("0")) {
						msg.what = MSG_LOTTERY_RESULT;
						JSONObject good = result.getJSONObject("good");
						String goodName = good.getString("goodName");
						String goodValue = good.getString("goodValue");
						String goodUnit = good.getString("goodUnit");
						String costScore = good.getString("costScore");
						String goodType = good.getString("goodType");
						Bundle b = new Bundle();
						b.putString("goodName", goodName);
						b.putString("goodValue", goodValue);
						b.putString("goodUnit", goodUnit);
						b.putString("costScore", costScore);
						b.putString("goodType", goodType);
						String platform = adDialog != null ? adDialog.getPlatform()
												 : "";
						// Ad fields from the response are added to the same bundle, tagged with
						// the ad dialog's platform, or an empty string when there is no ad dialog.
						FinalActivity.parseAdData(result, b, platform);
						msg.setData(b);
						msg.obj = adDialog;
					} else if(resultCode.equals("30011")) {
						msg.what = MSG_LOTTERY_ERROR;
						msg.obj = reason;
					} else if(resultCode.equals("30012")) {
						msg.what = MSG_LOTTERY_ERROR;
						msg.obj = reason;
					} else {
						msg.what = MSG_LOTTERY_ERROR;
						msg.obj = getString(R.string.server_connection_error);
					}
				} else {
					msg.what = MSG_LOTTERY_ERROR;
					msg.obj = getString(R.string.server_connection_error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				msg.what = MSG_LOTTERY_ERROR;
				msg.obj = getString(R.string.server_data_cannot_resolve);
			} finally {
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Claims the ad-watch reward with type "19". It posts MSG_EXTRA_CHANCE on success, or
	 * MSG_ERROR_DIALOG with the exception message on failure.
	 */
	private class RewardVideoThread extends Thread {

		@Override
		public void run() {
			super.run();
			Message msg = handler.obtainMessage();
			String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
			try {
				ApiClient.getErrorHelper().writeFile(phoneNumber, "19");
				msg.what = MSG_EXTRA_CHANCE;
				msg.obj = 1;
			} catch (AppException e) {
				e.printStackTrace();
				msg.what = MSG_ERROR_DIALOG;
				msg.obj = e.getMessage();
			}
			handler.sendMessage(msg);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			case R.id.tv_todayLotteryRemainTimes:
				// Tapping the counter does something only when no draws remain and ad chances are
				// available.
				if(remainTimes > 0) {
					return;
				}
				if(remainTimes == 0) {
					boolean checkinEnabled = StringMatcher.isCheckinPlatformEnabled();
					if(minBuyRemainTimes > 0 && checkinEnabled) {
						showExtraChanceDialog();
					}
				}
				break;
		}
	}

	/**
	 * Offers the remaining extra chances. OK plays a reward ad, and cancel opens FinalActivity and
	 * closes this screen.
	 */
	private void showExtraChanceDialog() {
		if(isPromptShowing)
			return;
		isPromptShowing = true;
		Map<String, Object> loadSysParams = FileStore.loadSysParams(this);
		String promptInfo = "";
		if(loadSysParams.containsKey("PROMPT_RECHARGE_ADD_INFO")){
			String s = (String)loadSysParams.get("PROMPT_RECHARGE_ADD_INFO");
			if(!TextUtils.isEmpty(s)){
				promptInfo = s;
			}
		}
		String message = getString(R.string.exchange_rate_improve_level,
									String.valueOf(minBuyRemainTimes), promptInfo);
		String title = getString(R.string.exchage_remain_what, String.valueOf(minBuyRemainTimes));
		String okText = getString(R.string.improve_level);
		levelUpDialog = new WarningDialog(ShowPanActivity.this, "^_^", message,
						title, okText, true, true, true, 260, themeColor, true, true);
		levelUpDialog.setOkListener(new OnClickOkBtnListener() {

			@Override
			public void onClickOkBtn() {
				String imei = MyApplication.getInstance().getMetaDataString("BaiduMobAd_CHANNEL");
				boolean readAlerted = AppPreferences.getInstance().getBooleanWithDefault("KEY_BOL_REMINDED_READ_INSTALLS");
				// On this channel the user must first accept a notice. Accepting saves the flag
				// and clicks the counter again, so the flow restarts through onClick with the flag
				// set.
				if(imei.equals("google") && !readAlerted){
					String message = getString(R.string.warning_msg_before_watch_video);
					WarningDialog dialog = new WarningDialog(ShowPanActivity.this, "", message, getString(R.string.warning_agree), getString(R.string.warning_refuse));
					dialog.show();
					dialog.setMessageCentered(false);
					dialog.setOkListener(new OnClickOkBtnListener() {

						@Override
						public void onClickOkBtn() {
							AppPreferences.getInstance().setBooleanObject("KEY_BOL_REMINDED_READ_INSTALLS", Boolean.TRUE);
							remainTimesText.performClick();
						}

					});
					return;
				}
				// An ad platform is chosen from the stored percentages. A choice outside the
				// default list means no video can be played.
				loader.show();
				String playPercentage = AppPreferences.getInstance().getStringWithDefault("AD_REWARD_CHANNEL_PERCENTAGE_ANR_LOTTERY");
				String[] defaultPlatforms = StringMatcher.HANGUP_DEFAULT_PLATFORMS;
				String playPlatform = StringMatcher.selectAdPlatform(playPercentage, defaultPlatforms);
				if(!Arrays.asList(defaultPlatforms).contains(playPlatform)){
					new WarningDialog(ShowPanActivity.this, "^_^", getString(R.string.warning_no_video), getString(R.string.i_know), "").show();
					loader.dismiss();
					return;
				}
				VGUtil.playAd(ShowPanActivity.this, new PlayCallBack() {

					@Override
					public void onComplete(String platform, Status status, String msg) {
						loader.dismiss();
						// Only SHOULD_REWARD claims the chance, on a worker thread. SHOULD_NOTICE
						// just shows the returned message.
						if(status == Status.SHOULD_REWARD){
							new RewardVideoThread().start();
						}
						if(status == Status.SHOULD_NOTICE){
							new WarningDialog(ShowPanActivity.this, "^_^", msg, getString(R.string.i_know), "").show();
							loader.dismiss();
						}
					}
				}, playPlatform, playPercentage, new ArrayList<String>(Arrays.asList(defaultPlatforms)),
						false);

			}

		});
		levelUpDialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {

			@Override
			public void onClickCancelBtn() {
				Intent intent = new Intent(ShowPanActivity.this, FinalActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(R.anim.showpan_scale_in, R.anim.showpan_scale_out);
			}
		});
		levelUpDialog.setDismissListener(new WarningDialog.OnDialogDismissListener() {

			@Override
			public void onDialogDismiss() {
				isPromptShowing = false;
			}
		});
		levelUpDialog.show();
	}

}
