/*
 * Drives the account tab of the home screen: a header with call minutes, coins, nickname, portrait
 * and a background that zooms on pull, plus menu entries into charging, earning, coin-trading and
 * settings screens. Worker threads (BalanceThread, ActivitiesThread, and SysParamsThread, which
 * may start SysParamsFetchThread and VipLevelsThread) post their results to DataHandler on the
 * main looper. DataHandler fills the static models and the four-entry availableMinutes map; once
 * all four entries exist it picks a hint, saves the models to FileStore and stops the
 * pull-to-refresh spinner, and after any failure it reloads the cached files instead. Broadcast
 * receivers registered in bindViews patch the shown balance when other screens report rewards,
 * charges, transfers or profile edits, and UiHandler runs the timed animations and the results of
 * portrait upload and delete. onAttach must run before onCreate, onCreate before bindViews, and
 * bindViews runs only once, on the first onSuccess.
 */
package com.obvetro.mythcall.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.Downloader;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.ThreadManager;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.VGUtil;
import com.obvetro.mythcall.utils.contacts.PinyinUtil;
import com.obvetro.mythcall.widget.CustomImageView;
import com.obvetro.mythcall.widget.DashedCircleView;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.PortraitMenuPopup;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.utils.BalanceCache;
import com.obvetro.mythcall.utils.FeatureFlags;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWo extends BaseFragment implements View.OnClickListener {

    /**
     * Intent extra and preference keys shared with other screens. The ACTION_* strings below are
     * the broadcast actions that the receivers registered in bindViews match on with equals, so a
     * sender must use exactly these values.
     */
    public static final String KEY_HAS_LEVEL_IMPROVED = "key_hasLevelImproved";
    public static final String KEY_TODAY_LOTTERY_REMAIN_TIMES = "todayLotteryRemainTimes";
    public static final String KEY_LOTTERIES = "lotteries";
    public static final String KEY_TODAY_LOTTERY_MIN_BUY_REMAIN_TIMES = "todayLotteryMinBuyRemainTimes";
    public static final String KEY_TODAY_LOTTERY_SHARE_REMAIN_TIMES = "todayLotteryShareRemainTimes";
    public static final String KEY_MIN_BUY_LOTTERY_COST = "MIN_BUY_LOTTERY_COST";
    /**
     * Request codes for startActivityForResult. onActivityResult switches on the literals 0 to 5,
     * which match these constants in order: portrait capture, portrait pick, portrait crop, then
     * the same three steps for the header background.
     */
    private static final int REQUEST_PORTRAIT_CAMERA = 0;
    private static final int REQUEST_PORTRAIT_ALBUM = 1;
    private static final int REQUEST_PORTRAIT_CROP = 2;
    private static final int REQUEST_BG_CAMERA = 3;
    private static final int REQUEST_BG_ALBUM = 4;
    private static final int REQUEST_BG_CROP = 5;
    /**
     * DataHandler message codes. Their values overlap with the UiHandler codes further down; each
     * set is only ever sent to its own handler, whose switch alone gives them meaning.
     */
    private static final int MSG_VIP_LEVELS_OK = 1;
    private static final int MSG_VIP_LEVELS_FAIL = 2;
    private static final int MSG_ACTIVITIES_OK = 3;
    private static final int MSG_ACTIVITIES_FAIL = 4;
    private static final int MSG_SYS_PARAMS_OK = 5;
    private static final int MSG_SYS_PARAMS_FAIL = 6;
    /**
     * Minute-reward broadcasts handled by MinutesGain. Every one of them except the
     * share-after-hangup action carries EXTRA_REWARD, the number of minutes to add to the shown
     * balance.
     */
    public static final String ACTION_MINUTES_GAIN_SIGN = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SIGN";
    public static final String ACTION_MINUTES_GAIN_BIRTHDAY = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.BIRTHDAY";
    public static final String ACTION_MINUTES_GAIN_LOTTERY = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LOTTERY";
    public static final String ACTION_MINUTES_GAIN_EXCHANGE = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.EXCHANGE";
    public static final String ACTION_MINUTES_GAIN_LEVEL_IMPROVE = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LEVELIMPROVE";
    public static final String ACTION_MINUTES_GAIN_SHARE_AFTER_HANGUP = "com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SHAREAFTERHANGUP";
    /**
     * Coin broadcasts handled by ScoreChange. Only the exchange action changes the stored score,
     * by subtracting the string extra EXTRA_COST_SCORE; the other two only redraw.
     */
    public static final String ACTION_SCORE_CHANGE_EXCHANGE = "com.obvetro.mythcall.ui.ActivityWo.ScoreChange.EXCHANGE";
    public static final String ACTION_SCORE_CHANGE_BIRTHDAY = "com.obvetro.mythcall.ui.ActivityWo.ScoreChange.BIRTHDAY";
    public static final String ACTION_SCORE_CHANGE_LOTTERY = "com.obvetro.mythcall.ui.ActivityWo.ScoreChange.LOTTERY";
    /**
     * Profile broadcasts handled by BalanceInfoChangeReceiver: a fresh balance object after a
     * call, a new portrait file path, a reset to the default portrait, or a new nickname in
     * EXTRA_NICK_NAME.
     */
    public static final String ACTION_BALANCE_CHANGE_HANGUP = "com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.HANGUP";
    public static final String ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT = "com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_CUSTOM_PORTRAIT";
    public static final String ACTION_BALANCE_CHANGE_DEFAULT_PORTRAIT = "com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_DEFAULT_PORTRAIT";
    public static final String ACTION_BALANCE_CHANGE_NICK_NAME = "com.obvetro.mythcall.ui.ActivityWo.BalanceInfoChange.SHOW_NICK_NAME";
    public static final String EXTRA_PORTRAIT_POSITION = "Extra_Portrait_Position";
    public static final String EXTRA_NICK_NAME = "nickName";
    public static final String EXTRA_RETURN_BALANCE_INFO = "returnBalanceInfo";
    /**
     * Sent with a new AvailableActivities object in EXTRA_AVAILABLE_ACTIVITIES;
     * AvailableActivitiesChangeReceiver passes it to DataHandler as if ActivitiesThread had
     * fetched it.
     */
    public static final String ACTION_ACTIVITIES_DAY_CHANGE = "com.obvetro.mythcall.ui.ActivityWo.AvailableActivitiesChange.DAYCHANGE";
    public static final String EXTRA_AVAILABLE_ACTIVITIES = "availableActivities";
    public static final String EXTRA_COST_SCORE = "costScore";
    public static final String EXTRA_GAIN_SCORE = "gainScore";
    public static final String EXTRA_REWARD = "reward";
    public static final String EXTRA_TODAY_LOTTERY_REMAIN_TIMES = "todayLotteryRemainTimes";
    public static final String EXTRA_TODAY_LOTTERY_MIN_BUY_REMAIN_TIMES = "todayLotteryMinBuyRemainTimes";
    public static final String EXTRA_TODAY_LOTTERY_SHARE_REMAIN_TIMES = "todayLotteryShareRemainTimes";
    /**
     * ChargeSuccess is registered for this action and for ACTION_SHOW_HIDE_SWITCH; the branch for
     * the second action is empty.
     */
    public static final String ACTION_CHARGE_SUCCESS = "com.obvetro.mythcall.ui.ActivityWo.ChargeSuccess";
    public static final String ACTION_SHOW_HIDE_SWITCH = "com.obvetro.mythcall.ui.ActivityWo.SHOW_HIDE_SWITCH";
    /**
     * Sent after an account transfer; TransferSuccess answers it with reloadData, which clears and
     * refetches every model.
     */
    protected static final String ACTION_MOVE_ACCOUNT_REFRESH = "com.obvetro.mythcall.ui.MoveAccountActivity.REFRESH";
    /**
     * 不同的vip等级可以得到的分钟数
     */
    private static SparseIntArray vipMinutesArray = new SparseIntArray();
    /**
     * Static, like vipMinutesArray, systemParams and availableActivities: DataHandler, resetState
     * and loadCachedData replace the object wholesale, while receivers and the setters below edit
     * it in place. The current value is shared by every instance of this fragment in the process,
     * and DataHandler reads it directly rather than through the instance.
     */
    private static ReturnBalanceInfo balanceInfo = new ReturnBalanceInfo();
    /**
     * 系统参数
     */
    private static Map<String, Object> systemParams = new HashMap<>();
    /**
     * 可获活动
     */
    private static AvailableActivities availableActivities = new AvailableActivities();
    /**
     * Decided once per process by updateAvailableHint: it starts Unknown, becomes Show on the
     * first call, and may flip to Hide by a random roll against the channel's display rate. Later
     * calls skip the roll, so the choice holds until the process ends.
     */
    public static CoinHintState coinHintState = CoinHintState.Unknown;
    private PullToRefreshScrollView scrollView;
    private RelativeLayout balanceInfoLayout;
    private ImageView vipPrivilegeImage;
    private ImageView conversionImage;
    private ImageView coinImage;
    private ImageView scoreMallImage;
    private ImageView novelImage;
    private ImageView settingImage;
    private TextView availableActivityText;
    private TextView chargeHintText;
    private TextView nickNameText, phoneNumberText;
    private TextView expireYearText;
    private TextView minutesText, coinNewText;
    private TextView scoreText, settingsNewText, portraitNewText;
    private TextView remindText;
    private TextView coinsText;
    private TextView levelPriorityText;
    private TextView earnMoneyText;
    private TextView earnCoinText;
    private TextView pointMallText;
    private TextView novelText;
    private TextView settingsText;
    private TextView enjoyPriorityText;
    private CustomImageView balanceBgImage;
    private ImageView balanceBgRemindImage;
    private ImageView remindImage, portraitImage, portraitWhiteEdge;
    private DashedCircleView portraitDashedCircle;
    private Button improveVipButton;
    /**
     * 装VIP等级的容器
     */
    private LinearLayout currentLevelLayout;
    /**
     * Host activity stored in onAttach. Strings, files, dialogs and the application context for
     * receivers all go through it, so onCreate and everything after it depend on onAttach having
     * run.
     */
    private Activity activity;
    /**
     * VIP等级及需要的充值金额
     */
    private SparseIntArray vipLevelsArray = new SparseIntArray();
    /**
     * 可获分钟
     */
    private Map<String, Integer> availableMinutes = new HashMap<>();
    /**
     * Read from preferences in onCreate and again in reloadPhoneNumber. ActivitiesThread queries
     * with this copy, while the other worker threads read the phone number from preferences each
     * time.
     */
    private String phoneNumber;
    private MinutesGain minutesGainReceiver;
    private ScoreChange scoreChangeReceiver;
    private BalanceInfoChangeReceiver balanceInfoReceiver;
    private AvailableActivitiesChangeReceiver activitiesReceiver;
    private ChargeSuccess chargeSuccessReceiver;
    private TransferSuccess transferSuccessReceiver;
    /**
     * levelCheckPending is raised by reloadAfterCharge and chargeConfirmed by the OK button of the
     * charge dialog. showLevelUpShareIfReady needs both, then clears both, and opens the level-up
     * share dialog only if levelImproved came in true with the charge broadcast.
     */
    private boolean levelCheckPending = false;
    private boolean levelImproved = false;
    private boolean chargeConfirmed = false;
    /**
     * Set by any failed load. It lets a charge confirmation count without all four minute values,
     * and at the end of DataHandler.handleMessage it makes the fragment reload its models from the
     * cached files. resetState and refreshHints clear it.
     */
    private boolean loadFailed = false;
    /**
     * Last hint text chosen by updateAvailableHint or the birthday branch of DataHandler;
     * resetState empties it.
     */
    private String availableHint = "";
    private Animation minuteShowAnim, minuteDismissAnim, addCoinAnim;
    private LinearLayout minutesLayout;
    private RelativeLayout scoreLayout;
    /**
     * Header height in dp before font scaling. onCreate multiplies it by the font factor capped at
     * 1.05 and, for the background, adds PULL_OFFSET_DP and the layout's top margin.
     */
    public static final int BALANCE_HEIGHT_DP = 207;
    private View rootView;
    /**
     * Background size in pixels at rest, fixed in onCreate. The pull listener in bindViews scales
     * up from these values and restores them when the header springs back.
     */
    private float balanceBgWidth;
    private float balanceBgHeight;
    public static final int PULL_OFFSET_DP = 27;
    /**
     * UiHandler message codes. MSG_COIN_REMIND and MSG_COIN_REMIND_CLEAR form one fade-then-clear
     * sequence, MSG_MINUTES_ANIM and MSG_MINUTES_FLIP form a loop that repeats every six seconds,
     * and the share codes are public for the share callbacks.
     */
    protected static final int MSG_GAIN_RECORD = 0;
    protected static final int MSG_SCORE_RECORD = 1;
    protected static final int MSG_PORTRAIT_SET_OK = 2;
    protected static final int MSG_PORTRAIT_SET_FAIL = 3;
    protected static final int MSG_PORTRAIT_DELETED = 4;
    protected static final int MSG_PORTRAIT_DELETE_FAIL = 5;
    protected static final int MSG_BALANCE_SWITCH = 6;
    protected static final int MSG_MINUTES_ANIM = 6;
    protected static final int MSG_MINUTES_FLIP = 7;
    protected static final int MSG_COIN_REMIND = 8;
    protected static final int MSG_COIN_REMIND_CLEAR = 9;
    public static final int MSG_SHARE_OK = 10;
    public static final int MSG_SHARE_CANCEL = 11;
    public static final int MSG_SHARE_FAIL = 12;
    public static final int MSG_COIN_ANIM = 13;
    /**
     * Balance results use values far above the other DataHandler codes 1 to 6, so a balance
     * message can never match a levels, activities or parameters branch.
     */
    private static final int MSG_BALANCE_OK = 10001;
    private static final int MSG_BALANCE_FAIL = 10002;
    private UiHandler uiHandler;
    private DataHandler dataHandler;
    /**
     * True while a user-chosen background is shown. While it is set, the server background from
     * MYSELF_HEAD_BG_IMAGE_URL is not downloaded over it; deleting the custom background clears
     * it.
     */
    private boolean hasCustomBg = false;
    private LoadingDialog loadingDialog;
    private int balanceBgColor;
    private RelativeLayout portraitLayout;
    private PortraitMenuPopup portraitMenuDialog;
    private PortraitMenuPopup portraitOptionsDialog;
    private PortraitMenuPopup bgMenuDialog;
    private PortraitMenuPopup bgOptionsDialog;
    private boolean isSmallScreen = false;
    /**
     * Static handle returned by getInstance. It is set in onAttach and cleared at the start of
     * onDestroy, so callers can get null and must check.
     */
    private static ActivityWo instance;
    private boolean animationShown;
    private LinearLayout novelLayoutInner;
    private View novelDivider;
    private ImageView bgImage1, bgImage2, bgImage3, bgImage4;
    /**
     * 0 until bindViews has run; onSuccess sets 1 while binding and 2 after, so views are bound,
     * loads started and receivers registered only once per instance.
     */
    private int initStep = 0;
    /**
     * Set at the end of onCreate; onSuccess does nothing before it, so no view lookup in bindViews
     * can run against a missing rootView.
     */
    private boolean viewCreated = false;
    /**
     * Whether the home screen showed this tab at the last onResume.
     */
    protected boolean isOnWoTab;
    /**
     * Starts true, so the first entry check treats parameters as stale and shows the points mall.
     * SysParamsThread recomputes it from update stamps and SysParamsFetchThread clears it after a
     * successful fetch; it is read and written both from worker threads and from the main thread.
     */
    private boolean needReloadParams = true;

    /**
     * 从缓存文件计算各项可获分钟数
     */
    public static HashMap<String, Integer> buildAvailableMinutes(
            Activity activity) {
        // Builds the same four keys that DataHandler builds at runtime, but from the cached files
        // only. Nothing is added unless the cached balance and activities differ from fresh
        // defaults and both cached maps are non-empty, so callers get an empty map before the
        // first successful load has been saved.
        HashMap<String, Integer> availableMinutes = new HashMap<>();

        ReturnBalanceInfo cachedBalanceInfo = FileStore.loadBalanceInfo(activity);
        Map<String, Object> systemParams = FileStore.loadSystemParams(activity);
        AvailableActivities cachedActivities = FileStore.loadAvailableActivities(activity);
        SparseIntArray vipMinutesArray = FileStore.loadVipMonthlyFreeMinutes(activity);

        if (!cachedBalanceInfo.getStrValue().equals(new ReturnBalanceInfo().getStrValue())
                && systemParams.size() > 0
                && !cachedActivities.getStrValue().equals(new AvailableActivities().getStrValue())
                && vipMinutesArray.size() > 0) {

            // SparseIntArray.get returns 0 for a level with no entry, so an unknown level yields 0
            // minutes rather than null. A non-numeric cached level makes Integer.parseInt throw
            // out of this method.
            availableMinutes.put("canVIPGetMin",
                    vipMinutesArray.get(Integer.parseInt(cachedBalanceInfo.getVipLevel())));

            // The casts expect Integer values in the parameter map; a missing key stores null
            // under the name, which still counts towards the size of the map.
            availableMinutes.put("canShareGetMin",
                    (Integer) systemParams.get("SHARE_GET_MIN"));
            availableMinutes.put("canCommentGetMin",
                    (Integer) systemParams.get("COMMENT_GET_MIN"));

            // A count of -1 means the sign-in streak is unknown, so canSignGetMin is left out and
            // the map has only three entries, which keeps every size-4 check in this class closed.
            int alreadySeqSignDaysCount = cachedActivities.getAlreadySeqSignDaysCount();
            if (alreadySeqSignDaysCount != -1) {
                // A count of 6 picks SIGN_GET_MIN_MAX. Any other known count, for example 2, picks
                // SIGN_GET_MIN_NORMAL, or SIGN_GET_MIN_NORMAL_VIDEO when StringMatcher reports the
                // check-in platform enabled.
                if (alreadySeqSignDaysCount == 6) {
                    availableMinutes.put("canSignGetMin",
                            (Integer) systemParams.get("SIGN_GET_MIN_MAX"));
                } else {
                    boolean twoChannel = StringMatcher.isCheckinPlatformEnabled();
                    availableMinutes.put(
                            "canSignGetMin",
                            (Integer) systemParams.get(twoChannel ? "SIGN_GET_MIN_NORMAL_VIDEO"
                                    : "SIGN_GET_MIN_NORMAL"));
                }
            }
        }
        return availableMinutes;
    }

    /**
     * Labels both ends of the pull-to-refresh view. The first proxy covers only the start loading
     * layout and the second only the end one, so each end gets its own pull text while both share
     * the refreshing and release text.
     */
    private void setupPullLabels() {
        ILoadingLayout loadingLayoutBottom = scrollView.getLoadingLayoutProxy(true, false);
        loadingLayoutBottom.setPullLabel(activity.getString(R.string.pull2bottom2refresh));// 刚下拉时，显示的提示
        loadingLayoutBottom.setRefreshingLabel(activity.getString(R.string.loading2refresh));// 刷新时
        loadingLayoutBottom.setReleaseLabel(activity.getString(R.string.loose2refresh));// 下来达到一定距离时，显示的提示

        ILoadingLayout loadingLayoutTop = scrollView.getLoadingLayoutProxy(false, true);
        loadingLayoutTop.setPullLabel(activity.getString(R.string.pull2top2refresh));// 刚下拉时，显示的提示
        loadingLayoutTop.setRefreshingLabel(activity.getString(R.string.loading2refresh));// 刷新时
        loadingLayoutTop.setReleaseLabel(activity.getString(R.string.loose2refresh));// 下来达到一定距离时，显示的提示
    }

    /**
     * Renders minutes and coins from the static balanceInfo. The expiry date is parsed with
     * DateUtil's format and written back with StringMatcher's format for the same pattern; if
     * parsing fails the raw string is kept and used as is below.
     */
    private void refreshBalanceDisplay() {
        String packageMinutes = balanceInfo.getHasSuite();
        String expireDate = balanceInfo.getExpireDate();
        try {
            DateFormat formatter = DateUtil.getFormat("yyyy-MM-dd");
            Date date = formatter.parse(expireDate);
            formatter = StringMatcher.getDateFormat("yyyy-MM-dd");
            expireDate = formatter.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String minutes = balanceInfo.getBalanceMinutes();
        String scores = balanceInfo.getScore();

        // 有套餐分钟数
        if (packageMinutes.equals("1")) {
            // The fixed offsets assume the yyyy-MM-dd shape: characters 0 to 4 are the year, 5 to
            // 7 the month and 8 to 10 the day. The big label shows month.day and the caption
            // carries the year.
            String year = expireDate.substring(0, 4);
            String month = expireDate.substring(5, 7);
            String day = expireDate.substring(8, 10);

            minutesText.setText(month + "." + day);
            expireYearText.setText(activity.getString(R.string.call_expireYear, year));
            // Removing both pending steps before scheduling keeps a single flip loop running
            // however often the balance is redrawn; the first flip starts six seconds later.
            uiHandler.removeMessages(MSG_MINUTES_ANIM);
            uiHandler.removeMessages(MSG_MINUTES_FLIP);
            uiHandler.sendEmptyMessageDelayed(MSG_MINUTES_ANIM, 6000);

        } else {
            // Plain minutes contain no '.', which is how refreshTexts and MSG_MINUTES_FLIP tell
            // this state apart from the date state.
            minutesText.setText(minutes);
            expireYearText.setText(activity.getString(R.string.call_minutes));

        }
        scoreText.setText(scores);
    }

    /**
     * Switches the header between the unpaid layout (pitch text and improve button) and the paid
     * layout (level row and nickname) by the total paid amount, then sets top margins that grow
     * with the font factor. A non-numeric amount, including the empty value left by resetState,
     * counts as 0, that is, unpaid.
     */
    private void adjustMarginsByPayment() {

        int payment;

        try {
            payment = Integer.parseInt(balanceInfo.getTotalPayAmount());
        } catch (NumberFormatException e) {
            e.printStackTrace();
            payment = 0;
        }

        // The factor is capped at 1.25 so margins stop growing past that size; a factor below 1
        // gives smaller, possibly negative margins.
        float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        if (fontSize > 1.25f) {
            fontSize = 1.25f;
        }

        if (payment == 0) {// 未充值
            currentLevelLayout.setVisibility(View.GONE);
            nickNameText.setVisibility(View.GONE);
            enjoyPriorityText.setVisibility(View.VISIBLE);

            LinearLayout.LayoutParams enjoyParams = (LinearLayout.LayoutParams) enjoyPriorityText
                    .getLayoutParams();
            LinearLayout.LayoutParams improveParams = (LinearLayout.LayoutParams) improveVipButton
                    .getLayoutParams();

            // Margins step per 0.25 of font factor. At factor 1.0 this gives 6 dp and 4 dp; at
            // 1.25 it gives (int)(0.25 / 0.25 + 6) = 7 dp and (int)(0.25 * 4 / 0.25 + 4) = 8 dp.
            enjoyParams.topMargin = UiStyleUtils.dp2px(activity, (int) (1.0f * (fontSize - 1f) / 0.25d + 6d));
            improveParams.topMargin = UiStyleUtils.dp2px(activity, (int) ((fontSize - 1f) * 4.0f / 0.25d + 4d));
        } else {
            currentLevelLayout.setVisibility(View.VISIBLE);
            nickNameText.setVisibility(View.VISIBLE);
            enjoyPriorityText.setVisibility(View.GONE);
            // The improve button is hidden only in the paid branch; the unpaid branch leaves its
            // visibility to the feature flags in bindViews.
            improveVipButton.setVisibility(View.GONE);
            LinearLayout.LayoutParams levelParams = (LinearLayout.LayoutParams) currentLevelLayout
                    .getLayoutParams();
            LinearLayout.LayoutParams nameParams = (LinearLayout.LayoutParams) nickNameText
                    .getLayoutParams();
            // At factor 1.0 the level row gets a top margin of -3 dp and the name 5 dp; at 1.25
            // they become 5 - 3 = 2 dp and 2 + 5 = 7 dp.
            levelParams.topMargin = UiStyleUtils.dp2px(activity, (int) (5.0f * (fontSize - 1f) / 0.25d) - 3);
            nameParams.topMargin = UiStyleUtils.dp2px(activity, (int) ((fontSize - 1f) * 2.0f / 0.25d) + 5);
        }
    }

    /**
     * Gives minutes and coins the bundled digit font and a size of 32 dp times the font factor,
     * capped at 40 dp. For example a factor of 1.1 gives 35.2, truncated to 35 dp, and any factor
     * above 1.25 gives 40 dp.
     */
    private void applyBalanceStyle() {
        nickNameText.setVisibility(View.VISIBLE);

        minutesText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));
        scoreText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));
        float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        int textSizePx = 32;
        if (fontSize > 1.25) {
            textSizePx = (int) (textSizePx * 1.25);
        } else {
            textSizePx = (int) (textSizePx * fontSize);
        }
        minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
    }

    /**
     * 加载失败时，显示的余额
     */
    private void showLoadFailure() {
        // Applies the same font and size rules as applyBalanceStyle, then fills both numbers with
        // the failure text and resets the caption to the minutes label. The nickname view is
        // hidden and the set-nickname prompt goes to both name views.
        nickNameText.setVisibility(View.GONE);
        minutesText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));
        scoreText.setTypeface(Typeface.createFromAsset(activity.getAssets(), "minute_coin.ttf"));
        float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        int textSizePx = 32;
        if (fontSize > 1.25) {
            textSizePx = (int) (textSizePx * 1.25);
        } else {
            textSizePx = (int) (textSizePx * fontSize);
        }
        minutesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);
        scoreText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizePx);

        String res = activity.getString(R.string.loading_fail);
        nickNameText.setText(getString(R.string.set_nick_name));
        enjoyPriorityText.setText(getString(R.string.set_nick_name));
        minutesText.setText(res);
        scoreText.setText(res);
        expireYearText.setText(activity.getString(R.string.call_minutes));
    }

    /**
     * 初始化所有视图
     */
    private void bindViews() {


        // With flags on, the invite-only mode shows the invite entry and hides recharge and the
        // improve button, and the other mode does the reverse; with flags off the layout's own
        // visibility stays.
        if (FeatureFlags.isEnabled()) {
            if (FeatureFlags.isInviteOnly()) {
                rootView.findViewById(R.id.layout_recharge).setVisibility(View.GONE);
                rootView.findViewById(R.id.btn_improve_vip).setVisibility(View.GONE);
                rootView.findViewById(R.id.layout_invite).setVisibility(View.VISIBLE);
            } else {
                rootView.findViewById(R.id.layout_recharge).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.btn_improve_vip).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.layout_invite).setVisibility(View.GONE);
            }
        }


        // Views that depend on loaded data are looked up here, on first display. improveVipButton,
        // used a few lines down, was already found in onCreate, which always runs before
        // bindViews.
        minutesText = (TextView) rootView.findViewById(R.id.tv_showMinutes);//套餐分钟数
        remindText = (TextView) rootView.findViewById(R.id.tv_remind);
        remindImage = (ImageView) rootView.findViewById(R.id.iv_remind);
        remindText.setVisibility(View.GONE);
        remindImage.setVisibility(View.GONE);
        scoreText = (TextView) rootView.findViewById(R.id.tv_showGoldGoins);//金币数
        settingsNewText = (TextView) rootView.findViewById(R.id.tv_set_new);
        settingsNewText.setVisibility(View.GONE);
        coinNewText = (TextView) rootView.findViewById(R.id.tv_coin_new);
        coinNewText.setVisibility(View.GONE);
        currentLevelLayout = (LinearLayout) rootView.findViewById(R.id.ll_currentLevel);
        improveVipButton.setOnClickListener(this);
        minutesLayout = (LinearLayout) rootView.findViewById(R.id.ll_showMinutes);
        minutesLayout.setOnClickListener(this);
        scoreLayout = (RelativeLayout) rootView.findViewById(R.id.rl_showGoldGoins);
        scoreLayout.setOnClickListener(this);
        chargeHintImage = (ImageView) rootView.findViewById(R.id.iv_chargehint);

        rootView.findViewById(R.id.layout_change_pwd).setOnClickListener(this);
        rootView.findViewById(R.id.layout_areacode).setOnClickListener(this);
        rootView.findViewById(R.id.layout_recharge).setOnClickListener(this);
        View freeCall = rootView.findViewById(R.id.layout_invite);
        freeCall.setOnClickListener(this);
        // A channel flag can hide the invite entry and its divider, after and regardless of the
        // feature-flag choice above.
        if (FileStore.isChannelAvailable("CHANNEL_HIDE_FREE_MIN")) {
            freeCall.setVisibility(View.GONE);
            rootView.findViewById(R.id.iv_dividerUnderEarn).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.layout_dial_setting).setOnClickListener(this);
        novelLayoutInner = (LinearLayout) rootView.findViewById(R.id.ll_novel);
        novelLayoutInner.setOnClickListener(this);
        novelDivider = rootView.findViewById(R.id.v_div_novel);
        // The novel entry starts hidden, and updateTaskEntries hides it again each time it runs.
        novelLayoutInner.setVisibility(View.GONE);
        novelDivider.setVisibility(View.GONE);

        scrollView = (PullToRefreshScrollView) rootView
                .findViewById(R.id.pullToRefreshScrollView);
        // BOTH allows a pull at either end; the two refresh callbacks below run the same reload.
        scrollView.setMode(PullToRefreshBase.Mode.BOTH);
        RelativeLayout.LayoutParams linkParams = (RelativeLayout.LayoutParams) scrollView
                .getLayoutParams();
        // Shifting the scroll view up by headerOffset hides the part of the square background that
        // is taller than the header. onCreate computed the offset into this library static, which
        // is why onCreate must run first.
        linkParams.topMargin = -PullToRefreshBase.headerOffset;
        scrollView.setLayoutParams(linkParams);
        scrollView.setOnHeaderScrollListener(new PullToRefreshBase.OnHeaderScrollListener() {
            @Override
            public void onHeaderScrollStart(int offset) {

            }

            @Override
            public void onHeaderScroll(int offset) {
                int pullOffset = PullToRefreshBase.headerOffset;
                // Zoom only begins once the pull passes the hidden part. Example: with
                // headerOffset 378 px and a 1080 px background, an offset of 478 gives zoomSize
                // 100, factor 1180 / 1080 ≈ 1.09, and an image of 1180 × 1180 px.
                if (offset > pullOffset) {
                    float zoomSize = offset - pullOffset;
                    float factor = (balanceBgHeight + zoomSize) / balanceBgHeight;// 根据下拉距离计算放大因子
                    balanceBgImage.setScale(factor);// 重设ImageView大小
                    LinearLayout.LayoutParams zoomParams = (LinearLayout.LayoutParams) balanceBgImage.getLayoutParams();
                    zoomParams.width = (int) (balanceBgWidth * factor);
                    zoomParams.height = (int) (zoomSize + balanceBgHeight);
                }
            }

            @Override
            public void onHeaderReset() {
                balanceBgImage.setScale(1f);// 重设ImageView大小
                LinearLayout.LayoutParams zoomParams = (LinearLayout.LayoutParams) balanceBgImage.getLayoutParams();
                zoomParams.width = (int) balanceBgWidth;
                zoomParams.height = (int) balanceBgHeight;
            }// 弹回时会执行这里，重设ImageView大小
        });
        setupPullLabels();
        // 设置scroll to refresh监听
        scrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Each pull clears all models before starting the three loads, so DataHandler's
                // size-4 gate must be met afresh before the spinner stops; a failed load stops it
                // instead.
                resetState();
                AppPreferences.getInstance().refresh();
                // 加载个人余额信息
                new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
                // 加载系统参数和vip等级
                new SysParamsThread("ActivityWo--threadCheckShouldReloadSystemData", true).start();
                // 加载可获活动
                new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
                // Same reload as a pull from the other end: clear the models, refresh preferences,
                // start the three loads.
                resetState();
                AppPreferences.getInstance().refresh();
                // 加载个人余额信息
                new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
                // 加载系统参数和vip等级
                new SysParamsThread("ActivityWo--threadCheckShouldReloadSystemData", true).start();
                // 加载可获活动
                new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
            }
        });

        // These animations are shared: minuteDismissAnim fades both the minutes block and the coin
        // bonus text, and minuteShowAnim brings back the minutes block and the score.
        minuteShowAnim = AnimationUtils.loadAnimation(activity,
                R.anim.wo_baoyue_minute_show);
        minuteDismissAnim = AnimationUtils.loadAnimation(activity,
                R.anim.wo_baoyue_minute_dismiss);
        addCoinAnim = AnimationUtils.loadAnimation(activity,
                R.anim.wo_add_coin_show);

        // DataHandler is created on the main thread, so the results of the loads started below are
        // handled there, and only after this method has returned.
        dataHandler = new DataHandler(this);

        // Initial load, the same clear-then-fetch sequence as a pull: balance, parameters with VIP
        // levels, and today's activities.
        resetState();
        // 加载个人余额信息
        new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
        // 加载系统参数和vip等级
        new SysParamsThread("ActivityWo--ThreadCheckShouldReloadSystemData", true).start();
        // 加载可获活动
        new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
        // 注册广播监听获得分钟数的交易
        minutesGainReceiver = new MinutesGain();
        // Receivers are registered on the application context, which outlives the fragment, so
        // onDestroy must unregister each of them from that same context.
        IntentFilter intentFilterMinutesGain = new IntentFilter();
        intentFilterMinutesGain.addAction(ACTION_MINUTES_GAIN_SIGN);
        intentFilterMinutesGain.addAction(ACTION_MINUTES_GAIN_LOTTERY);
        intentFilterMinutesGain.addAction(ACTION_MINUTES_GAIN_EXCHANGE);
        intentFilterMinutesGain
                .addAction(ACTION_MINUTES_GAIN_LEVEL_IMPROVE);
        intentFilterMinutesGain
                .addAction(ACTION_MINUTES_GAIN_SHARE_AFTER_HANGUP);
        intentFilterMinutesGain
                .addAction(ACTION_MINUTES_GAIN_BIRTHDAY);

        registerAppReceiver(minutesGainReceiver, intentFilterMinutesGain);
        // 注册广播监听获得金币的交易
        scoreChangeReceiver = new ScoreChange();
        IntentFilter intentFilterScoreChange = new IntentFilter();
        intentFilterScoreChange.addAction(ACTION_SCORE_CHANGE_EXCHANGE);
        intentFilterScoreChange.addAction(ACTION_SCORE_CHANGE_LOTTERY);
        intentFilterScoreChange.addAction(ACTION_SCORE_CHANGE_BIRTHDAY);

        registerAppReceiver(scoreChangeReceiver, intentFilterScoreChange);
        // 注册广播监听充值成功的交易
        chargeSuccessReceiver = new ChargeSuccess();
        IntentFilter intentFilterChargeSuccess = new IntentFilter();
        intentFilterChargeSuccess.addAction(ACTION_CHARGE_SUCCESS);
        intentFilterChargeSuccess.addAction(ACTION_SHOW_HIDE_SWITCH);
        registerAppReceiver(chargeSuccessReceiver, intentFilterChargeSuccess);
        //转账成功广播
        transferSuccessReceiver = new TransferSuccess();
        IntentFilter intentFilterChargeTransferSuccess = new IntentFilter();
        intentFilterChargeTransferSuccess.addAction(ACTION_MOVE_ACCOUNT_REFRESH);
        registerAppReceiver(transferSuccessReceiver, intentFilterChargeTransferSuccess);
        // 注册广播监听获得自定义头像,昵称,使用后台余额
        balanceInfoReceiver = new BalanceInfoChangeReceiver();
        IntentFilter intentFilterUseHangupBalance = new IntentFilter();
        intentFilterUseHangupBalance.addAction(ACTION_BALANCE_CHANGE_HANGUP);
        intentFilterUseHangupBalance.addAction(ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT);
        intentFilterUseHangupBalance.addAction(ACTION_BALANCE_CHANGE_DEFAULT_PORTRAIT);
        intentFilterUseHangupBalance.addAction(ACTION_BALANCE_CHANGE_NICK_NAME);
        registerAppReceiver(balanceInfoReceiver, intentFilterUseHangupBalance);
        // 注册广播监听获得可获活动的改变
        activitiesReceiver = new AvailableActivitiesChangeReceiver();
        IntentFilter intentFilterAvailableActivitiesDayChange = new IntentFilter();
        intentFilterAvailableActivitiesDayChange.addAction(ACTION_ACTIVITIES_DAY_CHANGE);
        registerAppReceiver(activitiesReceiver, intentFilterAvailableActivitiesDayChange);
        // Assigned last, yet still before any use by DataHandler: its messages run on this looper
        // only after bindViews has returned, and refreshBalanceDisplay and refreshHints read this
        // field.
        uiHandler = new UiHandler(this);
    }

    /**
     * From API 33 the export flag is passed; RECEIVER_NOT_EXPORTED limits delivery to broadcasts
     * from this app. Earlier versions use the two-argument call, which has no such flag.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context appContext = activity.getApplicationContext();
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            appContext.registerReceiver(receiver, filter);
        }
    }

    /**
     * 从文件中恢复可获活动、系统参数、余额和vip等级
     */
    private void loadCachedData() {
        // Replaces every static model, plus vipLevelsArray, with its cached copy. The UI is
        // redrawn only when the streak is known, both parameter and level maps hold data and a VIP
        // level is present; otherwise the models are swapped silently and the views keep what they
        // showed.
        availableActivities = FileStore.loadAvailableActivities(activity);
        balanceInfo = FileStore.loadBalanceInfo(activity);
        systemParams = FileStore.loadSystemParams(activity);
        vipLevelsArray = FileStore.loadVipLevels(activity);
        vipMinutesArray = FileStore.loadVipMonthlyFreeMinutes(activity);
        if (availableActivities.getAlreadySeqSignDaysCount() != -1
                && systemParams.size() > 0 && vipLevelsArray.size() > 0
                && !balanceInfo.getVipLevel().equals("")) {
            Integer.parseInt(balanceInfo.getVipLevel());
            applyBalanceStyle();
            refreshNickName();
            adjustMarginsByPayment();
            onDataReady();
            refreshBalanceDisplay();
            // buildAvailableMinutes reads the same files again, so availableMinutes matches the
            // models just loaded and can reach four entries without any network result.
            availableMinutes = buildAvailableMinutes(activity);
            updateAvailableHint();
        }

    }

    /***
     * 点击分享，会员升级时用到分享
     */
    private void shareInvite(View parent) {
        // Builds share content from system parameters: the text from SHARE_VIP_LEVEL_UP_CONTENT, a
        // cached default image if one exists, the remote image SHARE_DEFAULT_IMG, and a link that
        // may be shortened.
        String shareCommTxt = (String) systemParams
                .get("SHARE_VIP_LEVEL_UP_CONTENT");
        File imgFile = FileStore.findCacheFile(activity, "share_default_image");
        String pictureUri = "";
        if (imgFile != null) {
            pictureUri = imgFile.getAbsolutePath();
        }

        //======分享短链接===========
        String enableShortUrl = (String) systemParams.get("ENABLE_SHORT_URL");
        // A missing or empty ENABLE_SHORT_URL counts as "0", meaning the long link is shared.
        if (TextUtils.isEmpty(enableShortUrl))
            enableShortUrl = "0";
        String longUrl = (String) systemParams.get("SHARE_DEFAULT_URL");
        String recommendCode = AppPreferences.getInstance().getInviteCode();
        //设置默认分享链接
        if (!TextUtils.isEmpty(recommendCode)) {
            // The #inviteCode# placeholder in the long link is swapped for the user's invite code,
            // so a template ending in =#inviteCode# with code AB12 ends in =AB12. Without a stored
            // code the template goes out unchanged.
            longUrl = longUrl.replace("#inviteCode#", recommendCode);
        }
        String shortUrl = "";
        String shareUrl = "";
        // With shortening on, the stored short link is used, falling back to the long one when
        // none is stored; the long link is still passed separately as the origin title URL.
        if (enableShortUrl.equals("1"))
            shortUrl = AppPreferences.getInstance().getShortUrl();
        else
            shortUrl = longUrl;
        if (TextUtils.isEmpty(shortUrl))
            shortUrl = longUrl;
        shareUrl = shortUrl;
        //======分享短链接===========
        String shareTitle = (String) systemParams
                .get("SHARE_DEFAULT_TITLE");
        String imgUrl = (String) systemParams.get("SHARE_DEFAULT_IMG");
        ShareContent sc = new ShareContent();
        sc.setTitle(shareTitle);
        sc.setTitleUrl(shareUrl);
        sc.setOriginTitleUrl(longUrl);
        sc.setText(shareCommTxt);
        sc.setSite(activity.getString(R.string.app_name));
        sc.setSiteUrl(shareUrl);
        if (!TextUtils.isEmpty(pictureUri))
            sc.setImagePath(pictureUri);
        sc.setImageUrl(imgUrl);
        // The popup reports its outcome through the listener set after show, and each callback
        // only posts a message to uiHandler, so the toast or reward runs on the main thread.
        SharePopup dialog = new SharePopup(activity, 1, sc);
        dialog.show(parent);
        dialog.setOnShareListener(new SharePopup.OnShareListener() {

            @Override
            public void onShareFailed() {
                uiHandler.sendEmptyMessage(MSG_SHARE_CANCEL);
            }

            @Override
            public void onPlatformSelected(String platform) {
            }

            @Override
            public void onCancel() {
                uiHandler.sendEmptyMessage(MSG_SHARE_OK);
            }

            @Override
            public void onShareComplete(String s, String errorInfo) {
                Message message = uiHandler.obtainMessage();
                message.what = MSG_SHARE_FAIL;
                message.obj = activity.getString(R.string.share_failure,
                        errorInfo);
                uiHandler.sendMessage(message);
            }
        });
    }

    /**
     * Shows the nickname and pads its pill background so that short names get a wider pill. Names
     * that are neither matched by the letters-only pattern nor all Chinese keep whatever padding
     * they had, and an empty name changes nothing.
     */
    private void refreshNickName() {
        String nickName = balanceInfo.getNickName();

        if (!TextUtils.isEmpty(nickName)) {
            nickNameText.setText(nickName);

            if (StringMatcher.matches("^[a-zA-Z]*", nickName)) {
                // 纯字母
                int length = nickName.length();
                // A letters-only name shorter than 8 gets 4 dp more on each side per missing
                // letter: length 3 gives (8 - 3) * 4 + 8 = 28 dp left and right; length 8 or more
                // gets 8 dp.
                if (length < 8) {
                    int left = (8 - length) * 4 + 8;
                    int top = 5;
                    int right = (8 - length) * 4 + 8;
                    int bottom = 5;
                    nickNameText.setPadding(UiStyleUtils.dp2px(activity, left),
                            UiStyleUtils.dp2px(activity, top), UiStyleUtils.dp2px(activity, right),
                            UiStyleUtils.dp2px(activity, bottom));
                } else {
                    int left = 8;
                    int top = 5;
                    int right = 8;
                    int bottom = 5;
                    nickNameText.setPadding(UiStyleUtils.dp2px(activity, left),
                            UiStyleUtils.dp2px(activity, top), UiStyleUtils.dp2px(activity, right),
                            UiStyleUtils.dp2px(activity, bottom));
                }
            } else if (PinyinUtil.isChinese(nickName)) {
                // 纯汉字
                int length = nickName.length();
                // An all-Chinese name shorter than 4 gets 5 dp per missing character: length 2
                // gives (4 - 2) * 5 + 8 = 18 dp on each side; length 4 or more gets 8 dp.
                if (length < 4) {
                    int left = (4 - length) * 5 + 8;
                    int top = 5;
                    int right = (4 - length) * 5 + 8;
                    int bottom = 5;
                    nickNameText.setPadding(UiStyleUtils.dp2px(activity, left),
                            UiStyleUtils.dp2px(activity, top), UiStyleUtils.dp2px(activity, right),
                            UiStyleUtils.dp2px(activity, bottom));
                } else {
                    int left = 8;
                    int top = 5;
                    int right = 8;
                    int bottom = 5;
                    nickNameText.setPadding(UiStyleUtils.dp2px(activity, left),
                            UiStyleUtils.dp2px(activity, top), UiStyleUtils.dp2px(activity, right),
                            UiStyleUtils.dp2px(activity, bottom));
                }
            }
            // The unpaid layout shows the name in enjoyPriorityText instead, so both views are
            // kept in step.
            enjoyPriorityText.setText(nickName);
        }
    }

    /**
     * Redraws the coin reminder from preferences. A string literal is interned, so every
     * synchronized block on "showOrHideRedPoint" shares one lock, including the coin-remind steps
     * in UiHandler.
     */
    private void updateRedPoint() {
        synchronized ("showOrHideRedPoint") {
            // With the coin reminder set, known origin and added amounts play the +N animation;
            // when either is -1 only the red dot shows. With the reminder off the red dot is
            // hidden.
            if (AppPreferences.getInstance().getBoolean("remind_to_click_coin", false)) {
                int origin_coin = AppPreferences.getInstance().getInt("origin_coin", -1);
                int added_coin = AppPreferences.getInstance().getInt("added_coin", -1);

                if (origin_coin == -1 || added_coin == -1) {
                    remindImage.setVisibility(View.VISIBLE);
                } else {
                    showCoinAnimation(origin_coin, added_coin);
                }
            } else {
                remindImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows +added above the score and the old total; MSG_COIN_REMIND after 2 s fades the bonus
     * and MSG_COIN_REMIND_CLEAR then writes the sum. Example: origin 120 and added 30 show +30
     * over 120, then 150.
     */
    private void showCoinAnimation(int originCoin, int addedCoin) {
        remindText.startAnimation(addCoinAnim);
        remindText.setText("+" + String.valueOf(addedCoin));
        remindText.setVisibility(View.VISIBLE);

        remindImage.setVisibility(View.GONE);
        scoreText.startAnimation(minuteShowAnim);
        if (originCoin != -1) {
            scoreText.setText(String.valueOf(originCoin));
        }

        uiHandler.sendEmptyMessageDelayed(MSG_COIN_REMIND, 2000);
    }

    /**
     * Called from the charge dialog's OK button and after each DataHandler message that completes
     * or fails the reload; whichever of the two comes second opens the dialog. Both flags are
     * cleared afterwards, so one charge shows the dialog at most once.
     */
    private void showLevelUpShareIfReady() {
        if (levelCheckPending && chargeConfirmed) {

            if (levelImproved) {
                showLevelUpShareDialog();
                levelImproved = false;
            }

            levelCheckPending = false;
            chargeConfirmed = false;
        }
    }

    /**
     * The hint text takes the level from balanceInfo and the reward from
     * SHARE_VIP_LEVEL_UP_PRAISE_MIN; the OK button passes its anchor view on to shareInvite.
     */
    private void showLevelUpShareDialog() {
        String level = balanceInfo.getVipLevel();
        String title = activity.getString(R.string.congradulations);
        String minute = (String) systemParams
                .get("SHARE_VIP_LEVEL_UP_PRAISE_MIN");
        String hint = activity.getString(
                R.string.remind_share_after_vip_level_improved, level, minute);

        String okTxt = activity.getString(R.string.share_to_get_minutes, minute);
        String cancelTxt = activity.getString(R.string.cancel);
        WarningDialog dialog = new WarningDialog(activity, title, hint, okTxt,
                cancelTxt, true, true, true, 260, balanceBgColor, true, true);

        dialog.show();
        dialog.setOnClickOkBtnListener2(new WarningDialog.OnClickOkBtnListener2() {
            @Override
            public void onClickOkBtn(View parentView) {
                shareInvite(parentView);
            }
        });
    }

    /**
     * 更新任务入口：赚金币或积分商城，同时隐藏小说入口
     *
     * @param shouldReloadParams
     */
    public HashMap<String, Boolean> updateTaskEntries(boolean shouldReloadParams) {
        // Decides whether the earn-coin entry replaces the points mall, and sets the label. The
        // returned map uses the key DISPLAY_EARN_COINS_BANS for whether the earn-coin entry is
        // shown (true means shown) and always reports novels as hidden.
        HashMap<String, Boolean> entriesState = new HashMap<>();
        String currentChannel = MyApplication.getInstance().getChannel();
        // Without DISPLAY_EARN_COINS_BANS the hide list defaults to the current channel itself, so
        // the segment check below compares the channel with itself.
        String hideEntriesChannel = currentChannel;
        try {
            if (systemParams
                    .containsKey("DISPLAY_EARN_COINS_BANS")) {
                hideEntriesChannel = String.valueOf(systemParams
                        .get("DISPLAY_EARN_COINS_BANS"));
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }

        boolean showEarnCoinZone = true;
        // Earn-coin is shown only when parameters are current, the channel is not in the hide
        // list, and DISPLAY_EARN_COINS_ADR is the Integer 1; a string "1" or any other type does
        // not count.
        if (!shouldReloadParams && !StringMatcher
                .containsSegment(currentChannel, hideEntriesChannel)) {

            Object display = systemParams
                    .get("DISPLAY_EARN_COINS_ADR");
            if (display != null && display instanceof Integer
                    && (Integer) display == 1) {
                //启用“赚金币”入口
                pointMallText
                        .setText(R.string.wo_earn_coin);
            } else {
                // 积分商城
                showEarnCoinZone = false;
                pointMallText
                        .setText(R.string.wo_point_mall);
            }

        } else {
            // Stale parameters always fall back to the points mall, so the entry cannot switch to
            // earn-coin before a fetch has confirmed the setting.
            pointMallText.setText(R.string.wo_point_mall);
            showEarnCoinZone = false;
        }
        AppPreferences.getInstance().getValue("loc_city");
        // The novel entry and its divider are hidden on every call, matching the false reported
        // for DISPLAY_POPULAR_NOVELS.
        novelLayoutInner.setVisibility(View.GONE);
        novelDivider.setVisibility(View.GONE);
        entriesState.put("DISPLAY_EARN_COINS_BANS", showEarnCoinZone);
        entriesState.put("DISPLAY_POPULAR_NOVELS", false);
        return entriesState;
    }

    private ScaleAnimation scaleAnimationCoinImage;
    private int mAnimationCount = 0;
    private ImageView chargeHintImage;

    /**
     * Drops every model to an empty default so the next loads rebuild them. Afterwards
     * availableMinutes has no entries and the balance strings are empty, so DataHandler's size-4
     * gate stays closed until all four values come back, and loadFailed is cleared.
     */
    public void resetState() {
        loadFailed = false;
        systemParams = new HashMap<String, Object>();
        availableActivities = new AvailableActivities();
        balanceInfo = new ReturnBalanceInfo();
        availableMinutes = new HashMap<String, Integer>();
        availableHint = "";
        vipLevelsArray = new SparseIntArray();
        vipMinutesArray = new SparseIntArray();
    }

    /**
     * Receives minute rewards from other screens. Registered without a handler, it runs on the
     * main thread and can touch views directly.
     */
    public class MinutesGain extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Each reward branch adds EXTRA_REWARD (0 if absent) to the stored minutes and updates
            // the text only for users without a package, whose label shows minutes rather than the
            // expiry date.
            String minutesTxt = balanceInfo.getBalanceMinutes();
            String packageMinuteNumber = balanceInfo.getHasSuite();
            if (intentAction.equals(ACTION_MINUTES_GAIN_SIGN)) {

                try {
                    // Example: a stored "50" with reward 10 becomes "60". A non-numeric balance,
                    // such as the empty string right after resetState, makes parseInt throw, and
                    // the reward is not applied to the local copy.
                    int reward = intent.getIntExtra(EXTRA_REWARD, 0);
                    String minTxt = String.valueOf(Integer
                            .parseInt(minutesTxt) + reward);
                    balanceInfo.setBalanceMinutes(minTxt);
                    if (!packageMinuteNumber.equals("1")) {
                        minutesText.setText(minTxt);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }

                updateAvailableHint();
            } else if (intentAction.equals(ACTION_MINUTES_GAIN_LOTTERY)) {
                try {
                    int reward = intent.getIntExtra(EXTRA_REWARD, 0);
                    String minTxt = String.valueOf(Integer
                            .parseInt(minutesTxt) + reward);
                    balanceInfo.setBalanceMinutes(minTxt);
                    if (!packageMinuteNumber.equals("1")) {
                        minutesText.setText(minTxt);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                // The remaining lottery counts default to the current values, so a broadcast
                // without them leaves those counts unchanged before the hint is recomputed.
                int lotteryTimes = intent.getIntExtra(
                        EXTRA_TODAY_LOTTERY_REMAIN_TIMES,
                        availableActivities
                                .getTodayLotteryRemainTimes());
                int lotteryShareTimes = intent
                        .getIntExtra(
                                EXTRA_TODAY_LOTTERY_SHARE_REMAIN_TIMES,
                                availableActivities
                                        .getTodayLotteryShareRemainTimes());
                int lotteryMinBuyTimes = intent
                        .getIntExtra(
                                EXTRA_TODAY_LOTTERY_MIN_BUY_REMAIN_TIMES,
                                availableActivities
                                        .getTodayLotteryMinBuyRemainTimes());
                availableActivities.setTodayLotteryRemainTimes(lotteryTimes);
                availableActivities.setTodayLotteryShareRemainTimes(lotteryShareTimes);
                availableActivities
                        .setTodayLotteryMinBuyRemainTimes(lotteryMinBuyTimes);
                updateAvailableHint();
            } else if (intentAction.equals(ACTION_MINUTES_GAIN_EXCHANGE)) {
                try {
                    int reward = intent.getIntExtra(EXTRA_REWARD, 0);
                    String minTxt = String.valueOf(Integer
                            .parseInt(minutesTxt) + reward);
                    balanceInfo.setBalanceMinutes(minTxt);
                    if (!packageMinuteNumber.equals("1")) {
                        minutesText.setText(minTxt);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (intentAction.equals(ACTION_MINUTES_GAIN_LEVEL_IMPROVE)) {
                try {
                    int reward = intent.getIntExtra(EXTRA_REWARD, 0);
                    String minTxt = String.valueOf(Integer
                            .parseInt(minutesTxt) + reward);
                    balanceInfo.setBalanceMinutes(minTxt);
                    if (!packageMinuteNumber.equals("1")) {
                        minutesText.setText(minTxt);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (intentAction
                    .equals(ACTION_MINUTES_GAIN_SHARE_AFTER_HANGUP)) {
                // A share reward after a call triggers a full reload with a fresh phone number
                // instead of a local increment.
                reloadPhoneNumber();
            } else if (intentAction.equals(ACTION_MINUTES_GAIN_BIRTHDAY)) {
                try {
                    int reward = intent.getIntExtra(EXTRA_REWARD, 0);
                    String minTxt = String.valueOf(Integer
                            .parseInt(minutesTxt) + reward);
                    balanceInfo.setBalanceMinutes(minTxt);
                    if (!packageMinuteNumber.equals("1")) {
                        minutesText.setText(minTxt);
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public class ScoreChange extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            // Only the exchange branch changes the score: it subtracts EXTRA_COST_SCORE, so "200"
            // minus "50" leaves "150". A missing or non-numeric extra makes parseInt throw
            // NumberFormatException and the score is left as it was.
            String score = balanceInfo.getScore();

            if (intentAction.equals(ACTION_SCORE_CHANGE_EXCHANGE)) {
                try {
                    String reward = intent.getStringExtra(EXTRA_COST_SCORE);
                    String scoreTxt = String.valueOf(Integer
                            .parseInt(score) - Integer.parseInt(reward));
                    balanceInfo.setScore(scoreTxt);
                    scoreText.setText(scoreTxt);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            } else if (intentAction.equals(ACTION_SCORE_CHANGE_LOTTERY)) {
                // The lottery and birthday branches only redraw the current score; the lottery one
                // also takes the remaining-draw count and recomputes the hint.
                scoreText.setText(score);
                int lotteryTimes = intent
                        .getIntExtra(
                                ActivityWo.EXTRA_TODAY_LOTTERY_REMAIN_TIMES,
                                availableActivities
                                        .getTodayLotteryRemainTimes());
                availableActivities.setTodayLotteryRemainTimes(lotteryTimes);
                updateAvailableHint();
            } else if (intentAction.equals(ACTION_SCORE_CHANGE_BIRTHDAY)) {
                scoreText.setText(score);
            }
        }
    }

    /**
     * Answers a completed charge: remembers whether the level rose, asks the user to confirm
     * receipt, and restarts every load with charge tracking on.
     */
    public class ChargeSuccess extends BroadcastReceiver {
        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals(ACTION_CHARGE_SUCCESS)) {
                levelImproved = intent.getBooleanExtra(KEY_HAS_LEVEL_IMPROVED, false);
                // Clearing availableMinutes closes the size-4 gate until the reload started below
                // completes.
                availableMinutes = new HashMap<String, Integer>();
                String title = activity.getString(R.string.congradulations);
                String hint = activity.getString(R.string.pay_success_to_ensure_whether_received);
                String okTxt = activity.getString(R.string.received);
                String cancelTxt = activity.getString(R.string.cancel);
                WarningDialog dialog = new WarningDialog(activity, title, hint,
                        okTxt, cancelTxt, true, false, true, 260, balanceBgColor, true, true);
                dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
                    @Override
                    public void onClickOkBtn() {
                        // A tap counts as confirmation only when all four minute values are in or
                        // a load has failed; then the share check runs under the same
                        // interned-string lock that DataHandler takes.
                        if (availableMinutes.size() == 4 || loadFailed) {
                            synchronized ("isRefreshFromChargeSuccess") {
                                chargeConfirmed = true;
                                showLevelUpShareIfReady();
                            }
                        }
                    }
                });
                dialog.show();
                // reloadAfterCharge raises levelCheckPending and restarts all loads while the
                // dialog is already showing.
                reloadAfterCharge();
                AppPreferences.getInstance().putBoolean("has_logined_background", false);
            } else if (intentAction.equals(ACTION_SHOW_HIDE_SWITCH)) {
            }
        }
    }

    public class TransferSuccess extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            // Any transfer broadcast leads to a full reload of every model.
            if (intentAction.equals(ACTION_MOVE_ACCOUNT_REFRESH)) {
                reloadData();
            }
        }
    }

    public class BalanceInfoChangeReceiver extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (intentAction.equals(ACTION_BALANCE_CHANGE_HANGUP)) {
                // The hang-up balance travels through DataHandler exactly as if BalanceThread had
                // fetched it. DataHandler reads it from the bundle, and because the Bundle object
                // is already attached by setData, adding the value afterwards still reaches the
                // handler.
                ReturnBalanceInfo info = (ReturnBalanceInfo) intent
                        .getSerializableExtra(EXTRA_RETURN_BALANCE_INFO);
                Message msg = dataHandler.obtainMessage();
                msg.what = MSG_BALANCE_OK;
                Bundle data = new Bundle();
                msg.setData(data);
                data.putSerializable(EXTRA_RETURN_BALANCE_INFO, info);
                msg.obj = info;
                dataHandler.sendMessage(msg);
            } else if (intentAction.equals(ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT)) {
                String portraitPath = intent.getStringExtra(EXTRA_PORTRAIT_POSITION);
                if (!TextUtils.isEmpty(portraitPath)) {
                    // A custom portrait is decoded, cut to a circle the width of the bitmap and
                    // shown with the white edge; success also clears the portrait reminder and
                    // hides its badge. A missing path or undecodable file leaves the portrait
                    // unchanged.
                    Bitmap bm = UiStyleUtils.loadFileBitmapForRows(portraitPath, activity, 4);
                    if (bm != null) {
                        Bitmap roundBitmap = UiStyleUtils.createCircleBitmap(bm, bm.getWidth());
                        if (roundBitmap != null) {
                            portraitWhiteEdge.setVisibility(View.VISIBLE);
                            portraitImage.setImageBitmap(roundBitmap);
                            portraitDashedCircle.setVisibility(View.GONE);
                            AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CLICK_TOUXIANG", false);
                            portraitNewText.setVisibility(View.GONE);
                        }
                    }
                }
            } else if (intentAction.equals(ACTION_BALANCE_CHANGE_DEFAULT_PORTRAIT)) {
                // The default portrait is the bundled icon tinted with the portrait color, shown
                // without the white edge and with the dashed circle.
                Bitmap defaultPortrait = UiStyleUtils.tintResourceBitmap(activity,
                        R.drawable.wo_touxiang,
                        getResources().getColor(R.color.touxiang));
                portraitWhiteEdge.setVisibility(View.GONE);
                portraitImage.setImageBitmap(defaultPortrait);
                portraitDashedCircle.setVisibility(View.VISIBLE);
            } else if (intentAction.equals(ACTION_BALANCE_CHANGE_NICK_NAME)) {
                String nickName = intent.getStringExtra(EXTRA_NICK_NAME);
                if (!TextUtils.isEmpty(nickName)) {
                    // The name goes into the shared model before refreshNickName redraws it, so
                    // later reads of balanceInfo see it too.
                    balanceInfo.setNickName(nickName);
                    refreshNickName();
                    enjoyPriorityText.setText(nickName);
                }
            }
        }
    }

    public class AvailableActivitiesChangeReceiver extends BroadcastReceiver {

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION_ACTIVITIES_DAY_CHANGE)) {
                AvailableActivities activities = (AvailableActivities) intent
                        .getSerializableExtra(EXTRA_AVAILABLE_ACTIVITIES);
                // Passes the new day's activities to DataHandler as MSG_ACTIVITIES_OK, the same
                // path ActivitiesThread uses, so the sign-in minutes and hint are recomputed.
                Message msg = dataHandler.obtainMessage();
                msg.what = MSG_ACTIVITIES_OK;
                msg.obj = activities;
                dataHandler.sendMessage(msg);
            }
        }
    }

    /**
     * Reload used after a charge. levelCheckPending must be raised before the loads start, so that
     * showLevelUpShareIfReady sees the charge when they finish.
     */
    public void reloadAfterCharge() {
        levelCheckPending = true;
        resetState();
        // 加载个人余额信息
        new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
        // 加载系统参数和vip等级
        new SysParamsThread("ActivityWo--threadCheckShouldReloadSystemData", true).start();
        // 加载可获活动
        new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
    }

    /**
     * Full refresh with no charge tracking: clear the models, then start the three loads.
     */
    public void reloadData() {
        resetState();
        // 加载个人余额信息
        new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
        // 加载系统参数和vip等级
        new SysParamsThread("ActivityWo--threadCheckShouldReloadSystemData", true).start();
        // 加载可获活动
        new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
    }

    /**
     * Re-reads the phone number first because ActivitiesThread queries with the field, then clears
     * and reloads every model.
     */
    public void reloadPhoneNumber() {
        phoneNumber = AppPreferences.getInstance().getPhoneNumber();
        phoneNumberText.setText(phoneNumber);
        resetState();

        // 加载个人余额信息
        new BalanceThread("ActivityWo--threadGetBalanceInfo").start();
        // 加载系统参数和vip等级
        new SysParamsThread("ActivityWo--threadCheckShouldReloadSystemData", true).start();
        // 加载可获活动
        new ActivitiesThread("ActivityWo--threadGetAvailableActivities").start();
    }

    // ////////////////////////setters//////////////////////////////
    public void setAlipayAccount(String alipayAccount) {
        // These setters write straight into the shared static models and redraw nothing; the
        // change shows up only when a later render or hint call reads the model.
        balanceInfo.setAlipayAccount(alipayAccount);
    }

    public void setAlreadySeqSignDaysCount(int alreadySeqSignDaysCount) {
        availableActivities
                .setAlreadySeqSignDaysCount(alreadySeqSignDaysCount);
    }

    public void setBirthday(String birthday) {
        balanceInfo.setBirthday(birthday);
    }

    public void setBirthdayGift(int canGetBirthdayGift,
                                String canNotGetBirthdayGiftCode, String canNotGetBirthdayGiftReason) {
        availableActivities.setCanGetBirthdayGift(canGetBirthdayGift);
        availableActivities
                .setCanNotGetBirthdayGiftCode(canNotGetBirthdayGiftCode);
        availableActivities
                .setCanNotGetBirthdayGiftReason(canNotGetBirthdayGiftReason);
    }

    public void setCanCommentGetMin(int canCommentGetMin) {
        availableActivities.setCanCommentGetMin(canCommentGetMin);
    }

    public void setCanShareGetMin(int canShareGetMin) {
        availableActivities.setCanShareGetMin(canShareGetMin);
    }

    public void setCanSignGetMin(int canSignGetMin) {
        availableActivities.setCanSignGetMin(canSignGetMin);
    }

    public void setCanVipGetMin(int canVipGetMin) {
        availableActivities.setCanVIPGetMin(canVipGetMin);
    }

    public void setLastVipGetMinDate(String lastVipGetMinDate) {
        availableActivities.setLasVIPGetMinDate(lastVipGetMinDate);
    }

    public void setLastShareGetMinDate(String lastShareGetMinDate) {
        availableActivities.setLastShareGetMinDate(lastShareGetMinDate);
    }

    public void setScore(String score) {
        balanceInfo.setScore(score);
    }

    public void setUserAddress(String userAddress) {
        balanceInfo.setUserAddr(userAddress);
    }

    private void onDataReady() {
    }

    /**
     * 更新可获得分钟数的显示
     */
    public void updateAvailableHint() {
        // Picks one hint for the available-activities line. It first fixes coinHintState once per
        // process, then, for VIP level 0, walks the chain sign-in, lottery, share, comment,
        // monthly VIP minutes and shows the first that applies; when none applies, or any step
        // throws, the line is cleared.
        String sCurrentChannel = MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL");
        // 按渠道配置的比例随机决定是否显示评论提示
        if (coinHintState == CoinHintState.Unknown) {
            // Show is set before the roll, so a missing COMMENT_DISPLAY_RATE leaves the comment
            // hint enabled for the rest of the process.
            coinHintState = CoinHintState.Show;
            if (systemParams.containsKey("COMMENT_DISPLAY_RATE")) {
                String displayRate = (String) systemParams.get("COMMENT_DISPLAY_RATE");
                String channelRate = StringMatcher.findValueByPrefix(sCurrentChannel, displayRate);
                float rate = 1.0f;
                try {
                    // A channel rate such as "30%" becomes 0.3, so the comment hint is hidden with
                    // probability 0.7. If the value cannot be parsed the rate stays 1.0, and since
                    // Math.random() is below 1 the roll never hides the hint.
                    rate = Float.parseFloat(channelRate.replace("%", "")) / 100.0f;
                } catch (Exception e) {
                    e.printStackTrace();
                    AppLogger.report("other", displayRate + "," + channelRate + "," + sCurrentChannel, e);
                }
                if (Math.random() > rate) {
                    coinHintState = CoinHintState.Hide;
                }
            }
        }
        String b = balanceInfo.getVipLevel();
        try {
            boolean canSignGetMin = availableActivities
                    .getCanSignGetMin() == 1;
            int lotteryTimes = availableActivities
                    .getTodayLotteryRemainTimes();
            int freeLotteryTimes = availableActivities
                    .getTodayLotteryMinBuyRemainTimes();

            // When a sign-in or draw is open and the read-installs mode is 2, VGUtil is
            // initialized once, provided the channel check or reminder flag passes and
            // CallLogHelper.isForeignChannel returns false.
            if (canSignGetMin || lotteryTimes > 0 || freeLotteryTimes > 0) {
                int freqReadInstalls = AppPreferences.getInstance().getReadInstallsMode();
                if (freqReadInstalls == 2) {
                    boolean isRemindedReadInstalls = AppPreferences.getInstance()
                            .getFlag("KEY_BOL_REMINDED_READ_INSTALLS");
                    if (!(sCurrentChannel.equals("google")) || isRemindedReadInstalls) {
                        boolean isCallLogFull = CallLogHelper.isForeignChannel();
                        if (!isCallLogFull && !VGUtil.initialized) {
                            new SimpleDateFormat("yyyy-MM-dd");
                            new Date();
                            VGUtil.init(getActivity());
                        }
                    }
                }
            }
            // Only a level of 0 or below gets a hint; any higher level falls through to the
            // clearing at the end. A non-numeric level, such as the empty value after resetState,
            // throws and also ends with the line cleared.
            if (Integer.parseInt(b) > 0) {
            } else {
                if (availableActivities.getCanSignGetMin() == 1) {
                    availableHint = activity
                            .getString(R.string.wo_avail_act_sign);
                    availableActivityText.setText(availableHint);
                    return;
                } else {
                    if (lotteryTimes > 0) {

                        availableHint = activity
                                .getString(R.string.lottery_time_remains,
                                        String.valueOf(lotteryTimes));
                        availableActivityText.setText(availableHint);
                        return;
                    } else {
                        // The minute counts are unboxed from availableMinutes; a missing or null
                        // entry throws here, and the catch below leaves the line cleared.
                        int canShareGet = availableMinutes
                                .get("canShareGetMin");
                        if (availableActivities.getCanShareGetMin() == 1) {
                            availableHint = activity.getString(
                                    R.string.wo_avail_act_share,
                                    String.valueOf(canShareGet));
                            availableActivityText.setText(availableHint);
                            return;

                        } else {
                            int canCommentGet = availableMinutes
                                    .get("canCommentGetMin");
                            String showComment = (String) systemParams
                                    .get("EARN_MIN_SHOW_COMMENT");
                            boolean allInConditionComment = true;

                            // The comment hint needs EARN_MIN_SHOW_COMMENT to be non-empty and not
                            // "0", the channel not to be listed in it, the comment reward to be
                            // open, and coinHintState not Hide.
                            if (TextUtils.isEmpty(showComment)
                                    || showComment.equals("0")
                                    || StringMatcher.containsSegment(
                                    sCurrentChannel, showComment)
                                    || availableActivities.getCanCommentGetMin() != 1) {
                                allInConditionComment = false;
                            }

                            if (allInConditionComment && coinHintState != CoinHintState.Hide) {
                                availableHint = activity.getString(
                                        R.string.wo_avail_act_comment,
                                        String.valueOf(canCommentGet));

                                availableActivityText.setText(availableHint);
                                return;
                            } else {
                                int canVipGet = availableMinutes
                                        .get("canVIPGetMin");
                                if (availableActivities.getCanVIPGetMin() == 1) {
                                    availableHint = activity.getString(
                                            R.string.wo_avail_act_monthlyget,
                                            String.valueOf(canVipGet));
                                    availableActivityText.setText(availableHint);
                                    return;
                                } else {
                                    String twoChannel = (String) systemParams
                                            .get("TASK_MIN_DISPLAY_ANDROID");
                                    sCurrentChannel.equals("PP助手活动包");
                                    TextUtils.isEmpty("0");
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();

        }

        // Reached only when no branch returned a hint, including after an exception.
        availableActivityText.setText("");
    }

    /**
     * Ends the pull-to-refresh spinner. DataHandler calls it once all four values have arrived or
     * after a failed load, so a pull with nothing ready keeps spinning.
     */
    private void stopRefreshing() {
        scrollView.onRefreshComplete();
    }

    /**
     * Runs on every display of the tab: rechecks parameters without posting cached results, loads
     * balance and user data in the background, and redraws the badges and reminders from
     * preferences.
     */
    public void refreshHints() {
        loadFailed = false;

        // With notifyOnResult false, SysParamsThread posts nothing when its caches are current, so
        // DataHandler is only reached when a fresh fetch of parameters or VIP levels runs.
        new SysParamsThread("threadCheckShouldReloadSystemData", false).start();

        new Thread() {
            @Override
            public void run() {
                ActivityLauncher.loadBalanceInfo(activity);
            }
        }.start();
        MyApplication.getInstance().getVersion().compareTo("1.1.4");
        new Thread() {
            @Override
            public void run() {
                ActivityLauncher.loadUserData(activity);
            }
        }.start();

        // Each badge and reminder below is driven by a preference flag, which the matching onClick
        // branch clears when the user opens that entry.
        if (AppPreferences.getInstance().getBoolean("KEY_REMIND_TO_CLICK_RECHARGE", false))
            chargeHintImage.setVisibility(View.VISIBLE);
        else
            chargeHintImage.setVisibility(View.GONE);
        updateRedPoint();

        boolean isRemindedToClickSettings = AppPreferences.getInstance().getFlag(
                "KEY_REMIND_TO_CLICK_SETTINGS");

        UiStyleUtils.showNewBadge(settingsNewText, activity, isSmallScreen,
                isRemindedToClickSettings);

        boolean isRemindedToClickInvite = AppPreferences.getInstance().getFlag(
                "KEY_REMIND_TO_CLICK_INVITE");

        UiStyleUtils.showNewBadge(coinNewText, activity, isSmallScreen,
                isRemindedToClickInvite);

        boolean isRemindedToChangeTouXiang = AppPreferences.getInstance().getFlag(
                "KEY_REMIND_TO_CLICK_TOUXIANG");

        UiStyleUtils.showNewBadge(portraitNewText, activity, isSmallScreen,
                isRemindedToChangeTouXiang);

        boolean isRemindToChangeBgColor = AppPreferences.getInstance().getFlag("KEY_REMIND_TO_CHANGE_BG");
        balanceBgRemindImage.setVisibility(isRemindToChangeBgColor ? View.VISIBLE
                : View.GONE);

        // Built once and reused: it scales from half size to full size around its center with a
        // bounce over 500 ms.
        if (scaleAnimationCoinImage == null) {

            scaleAnimationCoinImage = new ScaleAnimation(0.5f, 1.0f, 0.5f, 1.0f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            scaleAnimationCoinImage.setInterpolator(new BounceInterpolator());

            scaleAnimationCoinImage.setDuration(500);
        }
        // Bounds the MSG_COIN_ANIM runs: the first call raises the count to 1 and posts after 500
        // ms, the handler raises it to 2 and posts once more after 2 s, and from then on neither
        // side posts again.
        if (mAnimationCount <= 1) {
            mAnimationCount++;
            uiHandler.sendEmptyMessageDelayed(MSG_COIN_ANIM, 500);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The literal cases 0 to 5 match the REQUEST_* constants. Capture and pick results go to
        // CropActivity at 1:1, 300 × 300 for the portrait and 500 × 500 for the background; crop
        // results upload the portrait or set the background locally.
        switch (requestCode) {
            case 0: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String sdStatus = Environment.getExternalStorageState();
                        // The camera wrote into the portrait file that the take-photo action
                        // handed it as EXTRA_OUTPUT, so the crop reads and overwrites that same
                        // path.
                        File fileCameraCaptured = FileStore.findImageFile(activity, "portrait", "portrait");
                        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)
                                || fileCameraCaptured == null) {
                            WarningDialog.showToast(
                                    activity,
                                    activity.getString(R.string.need_sd),
                                    R.style.ToastAnim,
                                    Toast.LENGTH_LONG);
                            // break inside the try leaves the switch, so no crop starts when
                            // storage is not mounted or the file is missing.
                            break;
                        }
                        Intent intent = new Intent(activity,
                                CropActivity.class);
                        intent.putExtra("path",
                                fileCameraCaptured.getAbsolutePath());
                        intent.putExtra("aspectRatioX", 1); // 横向比例:1
                        intent.putExtra("aspectRatioY", 1); // 纵向比例:1
                        intent.putExtra("width", 300); // 输出宽度
                        intent.putExtra("height", 300); // 输出高度
                        // 输出路径
                        intent.putExtra("savePath",
                                fileCameraCaptured.getAbsolutePath());
                        startActivityForResult(intent, 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 1: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        // The picked content URI is turned into a file path for CropActivity, and
                        // the crop writes into the portrait file, leaving the picked image
                        // untouched.
                        String path = StringMatcher.getFilePathFromUri(
                                activity, uri);
                        File outputFile = FileStore.getImageFile(activity, "portrait",
                                "portrait");
                        if (uri == null || outputFile == null) {
                            WarningDialog.showToast(
                                    activity,
                                    activity.getString(R.string.portrait_set_fail),
                                    R.style.ToastAnim,
                                    Toast.LENGTH_LONG);
                            break;
                        }
                        String outUrl = outputFile.getAbsolutePath();
                        Intent intent = new Intent(activity,
                                CropActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("aspectRatioX", 1); // 横向比例:1
                        intent.putExtra("aspectRatioY", 1); // 纵向比例:1
                        intent.putExtra("width", 300); // 输出宽度
                        intent.putExtra("height", 300); // 输出高度
                        intent.putExtra("savePath", outUrl);
                        startActivityForResult(intent, 2);
                    }
                }
                break;
            }
            case 2: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        try {
                            String sdStatus = Environment.getExternalStorageState();
                            String imgpath = data.getStringExtra("path");
                            File file = new File(imgpath);
                            if (!sdStatus.equals(Environment.MEDIA_MOUNTED)
                                    || !file.exists()) {
                                WarningDialog.showToast(
                                        activity,
                                        activity.getString(R.string.need_sd),
                                        R.style.ToastAnim,
                                        Toast.LENGTH_LONG);
                                break;
                            }
                            String localPath = file.getAbsolutePath();
                            Bitmap bm = UiStyleUtils.decodeBitmap(localPath,
                                    activity);

                            // The cropped image is sent as a base64 string; the loading dialog
                            // stays up until UiHandler handles the upload result.
                            String portraitStr = UiStyleUtils.bitmapToBase64(bm);
                            loadingDialog.show();
                            new PortraitUploadThread(portraitStr).start();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                break;
            }
            case 3: {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        String sdStatus = Environment.getExternalStorageState();
                        // Same checks and crop request as the portrait capture, but with the
                        // background file and crop request code 5.
                        File files = FileStore.findImageFile(activity, "balancebg", "balancebg");
                        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)
                                || files == null) {
                            WarningDialog.showToast(
                                    activity,
                                    activity.getString(R.string.need_sd),
                                    R.style.ToastAnim,
                                    Toast.LENGTH_LONG);
                            break;
                        }
                        Intent intent = new Intent(activity,
                                CropActivity.class);

                        intent.putExtra("path",
                                files.getAbsolutePath());
                        intent.putExtra("aspectRatioX", 1); // 横向比例:1
                        intent.putExtra("aspectRatioY", 1); // 纵向比例:1
                        intent.putExtra("width", 500); // 输出宽度
                        intent.putExtra("height", 500); // 输出高度
                        // 输出路径
                        intent.putExtra("savePath",
                                files.getAbsolutePath());
                        startActivityForResult(intent, 5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 4: {
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();
                        String path = StringMatcher.getFilePathFromUri(activity, uri);
                        File outputFile = FileStore.getImageFile(activity, "balancebg", "balancebg");

                        if (uri == null || outputFile == null) {
                            WarningDialog.showToast(
                                    activity,
                                    activity.getString(R.string.portrait_set_fail),
                                    R.style.ToastAnim,
                                    Toast.LENGTH_LONG);
                            break;
                        }
                        String outUrl = outputFile.getAbsolutePath();
                        Intent intent = new Intent(activity,
                                CropActivity.class);
                        intent.putExtra("path", path);
                        intent.putExtra("aspectRatioX", 1); // 横向比例:1
                        intent.putExtra("aspectRatioY", 1); // 纵向比例:1
                        intent.putExtra("width", 500); // 输出宽度
                        intent.putExtra("height", 500); // 输出高度
                        intent.putExtra("savePath", outUrl);
                        startActivityForResult(intent, 5);
                    }
                }
                break;
            }
            case 5: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        String sdStatus = Environment.getExternalStorageState();
                        String imgpath = data.getStringExtra("path");
                        File file = new File(imgpath);
                        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)
                                || !file.exists()) {
                            WarningDialog.showToast(
                                    activity,
                                    activity.getString(R.string.need_sd),
                                    R.style.ToastAnim,
                                    Toast.LENGTH_LONG);
                            break;
                        }
                        String localPath = file.getAbsolutePath();
                        Bitmap bm = UiStyleUtils.decodeBitmap(localPath,
                                activity);
                        // The background change is only local. 0xffffff has a zero alpha byte, so
                        // the view's color becomes fully transparent and only the bitmap shows.
                        balanceBgImage.setBitmap(bm);
                        balanceBgImage.setBackgroundColor(0xffffff);
                        // Marks the background as user-chosen so that server backgrounds no longer
                        // replace it.
                        hasCustomBg = true;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is cast to the hosting Activity and kept; the fragment lifecycle runs
        // onAttach before onCreate, which relies on this field.
        activity = (Activity) context;
        instance = this;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_showMinutes:
                Intent intent = new Intent(activity, GainRecordActivity.class);
                intent.putExtra("title", activity
                        .getString(R.string.call_fare_achieve_record));
                startActivity(intent);
                break;
            case R.id.rl_showGoldGoins:
                // Opening the coin record clears the coin reminder and its pending amounts, so
                // updateRedPoint shows nothing next time.
                AppPreferences.getInstance().putBoolean("remind_to_click_coin", false);
                remindImage.setVisibility(View.GONE);
                AppPreferences.getInstance().putInt("origin_coin", -1);
                AppPreferences.getInstance().putInt("added_coin", -1);
                Intent intent1 = new Intent(activity, GainRecordActivity.class);
                intent1.putExtra("title", activity
                        .getString(R.string.score_achieve_record));
                startActivity(intent1);
                break;
            case R.id.btn_improve_vip:
                Intent ii = new Intent(activity, FinalActivity.class);
                startActivity(ii);
                break;
            case R.id.layout_areacode:
                if (AppPreferences.getInstance().getFlag("KEY_REMIND_TO_CLICK_SETTINGS"))
                    AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CLICK_SETTINGS", false);
                startActivity(new Intent(activity, SettingActivity.class));
                break;
            case R.id.layout_change_pwd:
                if (AppPreferences.getInstance().getFlag("KEY_REMIND_TO_CLICK_INVITE"))
                    AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CLICK_INVITE", false);
                // After resetState the amount is empty, so until the balance and
                // FIRST_RECHARGE_FREE_SCORE are both loaded a tap only shows a loading toast.
                String payAmount = balanceInfo.getTotalPayAmount();
                Intent intent2 = new Intent(activity, EarnScoreActivity.class);
                if (!payAmount.equals("")
                        && systemParams.containsKey("FIRST_RECHARGE_FREE_SCORE")) {
                    intent2.putExtra(
                            "totalPayAmount",
                            (int) Integer.parseInt(payAmount));
                    intent2.putExtra(
                            "FIRST_RECHARGE_FREE_SCORE",
                            (int) (Integer) systemParams.get("FIRST_RECHARGE_FREE_SCORE"));
                    startActivity(intent2);
                } else {
                    WarningDialog.showToast(activity,
                            activity.getString(R.string.loading),
                            R.style.ToastAnim,
                            Toast.LENGTH_LONG);
                }
                break;
            case R.id.layout_recharge:
                startActivity(new Intent(activity,
                        FinalActivity.class));
                break;
            case R.id.layout_invite:
                // The earning screen opens only once all four minute values are loaded; otherwise
                // a loading toast is shown and the tap does nothing else.
                if (availableMinutes.size() != 4) {
                    WarningDialog.showToast(activity,
                            activity.getString(R.string.loading),
                            R.style.ToastAnim,
                            Toast.LENGTH_LONG);
                    return;
                } else {
                    startActivity(new Intent(activity,
                            EarnCallFareActivity.class));
                }
                break;
            case R.id.layout_dial_setting:
                // The entry choice needs DISPLAY_EARN_COINS_ADR; without it parameters count as
                // not loaded.
                if (!systemParams.containsKey("DISPLAY_EARN_COINS_ADR")) {
                    WarningDialog.toast(activity.getString(R.string.loading));
                    return;
                }
                // Recomputes the entry state and label at tap time: true opens the third-party
                // screen, false opens coin trading.
                boolean indigen = (Boolean) updateTaskEntries(needReloadParams)
                        .get("DISPLAY_EARN_COINS_BANS");
                if (indigen) {
                    Intent intentThirdParty = new Intent(getActivity(),
                            ThirdPartyActivity.class);
                    intentThirdParty.putExtra("isxw", true);
                    startActivity(intentThirdParty);
                } else {
                    String minute = balanceInfo.getBalanceMinutes();
                    String coins = balanceInfo.getScore();
                    if (minute.equals("")) {
                        WarningDialog.showToast(activity,
                                activity.getString(R.string.loading_balance),
                                R.style.ToastAnim,
                                Toast.LENGTH_LONG);
                        return;
                    }
                    // Coin trading needs the balance and all three share-exchange parameters,
                    // which are passed on as extras; any of them missing gives a loading toast
                    // instead.
                    boolean isLoaded = systemParams != null
                            && systemParams.size() > 0
                            && systemParams
                            .containsKey("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE")
                            && systemParams
                            .containsKey("SHARE_EXCHANGE_CONTENT")
                            && systemParams
                            .containsKey("SHARE_EXCHANGE_PRAISE_MIN");
                    if (!isLoaded) {
                        WarningDialog.showToast(activity,
                                activity.getString(R.string.loading_sysParams),
                                R.style.ToastAnim,
                                Toast.LENGTH_LONG);
                        return;
                    }
                    String shareContent = (String) systemParams
                            .get("SHARE_EXCHANGE_CONTENT");
                    String shareScore = (String) systemParams
                            .get("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE");
                    String praiseMinutes = (String) systemParams
                            .get("SHARE_EXCHANGE_PRAISE_MIN");
                    Intent intentScore = new Intent(activity,
                            ScoreTradeActivity.class);
                    intentScore.putExtra("minutes", minute);
                    intentScore.putExtra("coins", coins);
                    intentScore.putExtra("SHARE_EXCHANGE_PRAISE_AT_LEASE_SCORE", shareScore);
                    intentScore.putExtra("SHARE_EXCHANGE_CONTENT", shareContent);
                    intentScore.putExtra("SHARE_EXCHANGE_PRAISE_MIN", praiseMinutes);
                    startActivity(intentScore);
                }
                break;
            case R.id.tv_name:
            case R.id.tv_enjoy_priority:
                // Both name views open the nickname editor, prefilled with the current name when
                // there is one.
                Intent in = new Intent(activity, SetNickAvtivity.class);
                String nickName = balanceInfo.getNickName();
                if (!TextUtils.isEmpty(nickName)) {
                    in.putExtra("nickName", nickName);
                }
                startActivity(in);
                break;
            case R.id.rl_touxiang:
                if (AppPreferences.getInstance().getFlag("KEY_REMIND_TO_CLICK_TOUXIANG")) {
                    AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CLICK_TOUXIANG", false);
                    portraitNewText.setVisibility(View.GONE);
                }
                // Both portrait menus are built on first use and kept. The first offers change or
                // cancel; choosing change opens the second with view, camera, album and delete.
                if (portraitMenuDialog == null) {
                    List<Integer> stringIds = new ArrayList<Integer>();
                    stringIds.add(R.string.change_portrait);
                    stringIds.add(R.string.cancel);
                    portraitMenuDialog = new PortraitMenuPopup(
                            activity, stringIds);
                    portraitMenuDialog
                            .setItemSelectedListener(new PortraitMenuPopup.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(int item_id) {
                                    if (item_id == R.string.change_portrait) {
                                        if (portraitOptionsDialog == null) {
                                            List<Integer> stringIds = new ArrayList<Integer>();
                                            stringIds.add(R.string.see_big_image);
                                            stringIds.add(R.string.take_photo);
                                            stringIds.add(R.string.album);
                                            stringIds.add(R.string.delete);
                                            stringIds.add(R.string.cancel);
                                            portraitOptionsDialog = new PortraitMenuPopup(
                                                    activity, stringIds);
                                            portraitOptionsDialog
                                                    .setItemSelectedListener(new PortraitMenuPopup.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(
                                                                int item_id) {
                                                            switch (item_id) {
                                                                case R.string.see_big_image: {
                                                                    // The full-size portrait is looked up in the
                                                                    // portrait cache under the image URL and opened only
                                                                    // if the file exists and is non-empty; otherwise the
                                                                    // tap does nothing.
                                                                    String imgUrl = balanceInfo
                                                                            .getUserImgUrl();
                                                                    File imageFile = FileStore
                                                                            .findImageFile(activity,
                                                                                    "portrait", imgUrl);
                                                                    if (imageFile != null
                                                                            && imageFile.exists()
                                                                            && imageFile.length() > 0) {
                                                                        Intent intent = new Intent(
                                                                                activity,
                                                                                ZoomActivity.class);
                                                                        intent.putExtra(
                                                                                "path",
                                                                                imageFile
                                                                                        .getAbsolutePath());
                                                                        startActivity(intent);
                                                                    }
                                                                    break;
                                                                }
                                                                case R.string.take_photo: {
                                                                    String[] permissionDeniedTips = {activity.getString(R.string.warning_camera_permis)};
                                                                    String[] permissions = {Manifest.permission.CAMERA};
                                                                    // The capture is wrapped in a Runnable handed to
                                                                    // PermissionCallbacks.request together with the
                                                                    // CAMERA permission and its denial tip.
                                                                    PermissionCallbacks.request(getActivity(), 105,
                                                                            permissionDeniedTips, new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Intent intentCamera = new Intent(
                                                                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                                                                        String sdStatus = Environment
                                                                                                .getExternalStorageState();
                                                                                        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                                                                                            File outputFile = FileStore.getImageFile(activity, "portrait", "portrait");
                                                                                            if (Build.VERSION.SDK_INT >= 24) {
                                                                                                intentCamera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                                                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", outputFile));
                                                                                            } else {
                                                                                                intentCamera.putExtra(
                                                                                                        MediaStore.EXTRA_OUTPUT,
                                                                                                        Uri.fromFile(outputFile));
                                                                                            }
                                                                                            startActivityForResult(
                                                                                                    intentCamera, 0);
                                                                                        } else {
                                                                                            WarningDialog
                                                                                                    .showToast(activity,
                                                                                                            activity.getString(R.string.need_sd),
                                                                                                            R.style.ToastAnim,
                                                                                                            Toast.LENGTH_LONG);
                                                                                        }
                                                                                    } catch (ActivityNotFoundException e) {
                                                                                        e.printStackTrace();
                                                                                        WarningDialog
                                                                                                .toast(getString(R.string.dialer_not_support_function));
                                                                                    }
                                                                                }
                                                                            }, null,
                                                                            permissions);
                                                                    break;
                                                                }
                                                                case R.string.album: {
                                                                    String[] permissionDeniedTips = {activity.getString(R.string.warning_storage_permis)};
                                                                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                                    PermissionCallbacks.request(getActivity(), 105,
                                                                            permissionDeniedTips, new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Intent intent = new Intent(
                                                                                                Intent.ACTION_PICK);
                                                                                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                                                        startActivityForResult(intent,
                                                                                                1);
                                                                                    } catch (ActivityNotFoundException e) {
                                                                                        e.printStackTrace();
                                                                                        WarningDialog
                                                                                                .toast(getString(R.string.dialer_not_support_function));
                                                                                    }
                                                                                }
                                                                            }, null,
                                                                            permissions);
                                                                    break;
                                                                }
                                                                case R.string.delete:
                                                                    // Delete shows the loading dialog and asks the
                                                                    // server to remove the portrait; UiHandler resets
                                                                    // the view when the result arrives.
                                                                    PermissionCallbacks.request(getActivity(), 105, null, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            loadingDialog.show();
                                                                            new PortraitDeleteThread().start();
                                                                        }
                                                                    }, null, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                                                    break;
                                                            }
                                                        }
                                                    });
                                        }
                                        portraitOptionsDialog
                                                .show(v);
                                    }
                                }
                            });
                }
                portraitMenuDialog.show(v);
                break;
            case R.id.rl_balancebg:
                if (AppPreferences.getInstance().getFlag("KEY_REMIND_TO_CHANGE_BG")) {
                    AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CHANGE_BG", false);
                    balanceBgRemindImage.setVisibility(View.GONE);
                }
                // The background menus mirror the portrait ones but use request codes 3 to 5 and
                // handle deletion locally.
                if (bgMenuDialog == null) {
                    List<Integer> stringIds = new ArrayList<Integer>();
                    stringIds.add(R.string.change_bg);
                    stringIds.add(R.string.cancel);
                    bgMenuDialog = new PortraitMenuPopup(
                            activity, stringIds);
                    bgMenuDialog
                            .setItemSelectedListener(new PortraitMenuPopup.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(int item_id) {
                                    if (item_id == R.string.change_bg) {
                                        if (bgOptionsDialog == null) {
                                            List<Integer> stringIds = new ArrayList<Integer>();
                                            stringIds.add(R.string.see_big_image);
                                            stringIds.add(R.string.take_photo);
                                            stringIds.add(R.string.album);
                                            stringIds.add(R.string.delete);
                                            stringIds.add(R.string.cancel);
                                            bgOptionsDialog = new PortraitMenuPopup(
                                                    activity, stringIds);
                                            bgOptionsDialog
                                                    .setItemSelectedListener(new PortraitMenuPopup.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(
                                                                int item_id) {
                                                            switch (item_id) {
                                                                case R.string.see_big_image: {
                                                                    // Viewing the background falls back to the bundled
                                                                    // default drawable when no custom file exists, so
                                                                    // this always opens the zoom screen.
                                                                    File imageFile = FileStore
                                                                            .findImageFile(activity,
                                                                                    "balancebg", "balancebg");
                                                                    Intent intent = new Intent(
                                                                            activity,
                                                                            ZoomActivity.class);
                                                                    if (imageFile != null
                                                                            && imageFile.exists()
                                                                            && imageFile
                                                                            .length() > 0) {
                                                                        intent.putExtra(
                                                                                "path",
                                                                                imageFile
                                                                                        .getAbsolutePath());
                                                                    } else {
                                                                        intent.putExtra(
                                                                                "resId",
                                                                                R.drawable.wo_balance_bg);
                                                                    }
                                                                    startActivity(intent);
                                                                    break;
                                                                }
                                                                case R.string.take_photo: {
                                                                    String[] permissionDeniedTips = {activity.getString(R.string.warning_camera_permis)};
                                                                    String[] permissions = {Manifest.permission.CAMERA};
                                                                    PermissionCallbacks.request(getActivity(), 105,
                                                                            permissionDeniedTips, new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Intent intentCamera = new Intent(
                                                                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                                                                        String sdStatus = Environment
                                                                                                .getExternalStorageState();
                                                                                        if (sdStatus.equals(Environment.MEDIA_MOUNTED)) {
                                                                                            File outputFile = FileStore.getImageFile(activity, "balancebg", "balancebg");
                                                                                            if (Build.VERSION.SDK_INT >= 24) {
                                                                                                intentCamera.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                                                                intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileProvider", outputFile));
                                                                                            } else {
                                                                                                intentCamera.putExtra(
                                                                                                        MediaStore.EXTRA_OUTPUT,
                                                                                                        Uri.fromFile(outputFile));
                                                                                            }
                                                                                            startActivityForResult(
                                                                                                    intentCamera, 3);
                                                                                        } else {
                                                                                            WarningDialog
                                                                                                    .showToast(activity,
                                                                                                            activity.getString(R.string.need_sd),
                                                                                                            R.style.ToastAnim,
                                                                                                            Toast.LENGTH_LONG);
                                                                                        }
                                                                                    } catch (ActivityNotFoundException e) {
                                                                                        e.printStackTrace();
                                                                                        WarningDialog
                                                                                                .toast(getString(R.string.dialer_not_support_function));
                                                                                    }
                                                                                }
                                                                            }, null,
                                                                            permissions);
                                                                    break;
                                                                }
                                                                case R.string.album: {
                                                                    String[] permissionDeniedTips = {activity.getString(R.string.warning_storage_permis)};
                                                                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                                                    PermissionCallbacks.request(getActivity(), 105,
                                                                            permissionDeniedTips, new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Intent intent = new Intent(
                                                                                                Intent.ACTION_PICK);
                                                                                        intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                                                                        startActivityForResult(intent,
                                                                                                4);
                                                                                    } catch (ActivityNotFoundException e) {
                                                                                        e.printStackTrace();
                                                                                        WarningDialog
                                                                                                .toast(getString(R.string.dialer_not_support_function));
                                                                                    }
                                                                                }
                                                                            }, null,
                                                                            permissions);
                                                                    break;
                                                                }
                                                                case R.string.delete:
                                                                    PermissionCallbacks.request(getActivity(), 105, null, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            // Deleting the custom background removes the cached
                                                                            // file and clears hasCustomBg, then shows the server
                                                                            // background if MYSELF_HEAD_BG_IMAGE_URL is set and
                                                                            // a download directory exists, otherwise the bundled
                                                                            // image on the theme color.
                                                                            FindActivity.deleteCacheFile(activity, "balancebg", "balancebg");
                                                                            hasCustomBg = false;
                                                                            String imgUrl = (String) systemParams
                                                                                    .get("MYSELF_HEAD_BG_IMAGE_URL");
                                                                            imgUrl = UiStyleUtils.completeUrl(imgUrl, "http://cdn.example/resource/img/");
                                                                            File fileBg = FileStore
                                                                                    .getDownloadDir(getActivity(), "balancebg");
                                                                            if (!TextUtils.isEmpty(imgUrl) && fileBg != null) {
                                                                                String filePath = fileBg.getAbsolutePath();
                                                                                Downloader.getInstance().download(
                                                                                        imgUrl,
                                                                                        filePath,
                                                                                        new Downloader.DownloadListener() {
                                                                                            @Override
                                                                                            public void downloadSuc(
                                                                                                    String sourcePath,
                                                                                                    String url) {
                                                                                                final Bitmap bitmap = UiStyleUtils
                                                                                                        .decodeBitmap(sourcePath,
                                                                                                                getActivity());
                                                                                                // Decoding happens in the download callback; only
                                                                                                // the view update is posted through
                                                                                                // ThreadManager.post.
                                                                                                ThreadManager
                                                                                                        .getInstance()
                                                                                                        .post(new Runnable() {
                                                                                                            @Override
                                                                                                            public void run() {
                                                                                                                balanceBgImage.setBitmap(bitmap);
                                                                                                            }
                                                                                                        });
                                                                                            }

                                                                                            @Override
                                                                                            public void downloadFail(
                                                                                                    String sourceUrl,
                                                                                                    String filePath) {
                                                                                            }

                                                                                            @Override
                                                                                            public void downloadProgress(
                                                                                                    long downSize, long fileSize) {
                                                                                            }

                                                                                            @Override
                                                                                            public void downloadStart(
                                                                                                    long fileSize) {
                                                                                            }
                                                                                        });
                                                                                // The color goes transparent right away, before the
                                                                                // download finishes, so until it does the view shows
                                                                                // whatever bitmap it already held.
                                                                                balanceBgImage
                                                                                        .setBackgroundColor(0xffffff);
                                                                            } else {
                                                                                Drawable b1Draw = ApiUtil
                                                                                        .getDrawable(
                                                                                                activity,
                                                                                                R.drawable.wo_balance_bg);
                                                                                balanceBgImage
                                                                                        .setDrawble(b1Draw);
                                                                                balanceBgImage
                                                                                        .setBackgroundColor(balanceBgColor);
                                                                            }
                                                                            WarningDialog
                                                                                    .showToast(activity,
                                                                                            getString(R.string.delete_success),
                                                                                            R.style.ToastAnim,
                                                                                            Toast.LENGTH_LONG);
                                                                        }
                                                                    }, null, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
                                                                    break;
                                                            }
                                                        }
                                                    });
                                        }
                                        bgOptionsDialog
                                                .show(v);
                                    }
                                }
                            });
                }
                bgMenuDialog.show(v);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // Inflates the layout here, before onCreateView, which just returns rootView. Everything
        // that does not depend on loaded data is set up now, while bindViews waits for first
        // display.
        rootView = View.inflate(activity, R.layout.activity_wo, null);
        balanceBgColor = UiStyleUtils.getThemeColor(activity);
        isSmallScreen = UiStyleUtils.isSmallScreen(activity);
        balanceBgImage = (CustomImageView) rootView
                .findViewById(R.id.rl_balancebg);
        balanceBgImage.setBackgroundColor(balanceBgColor);

        // A non-empty cached background file wins over the default drawable and also clears the
        // reminder to change the background.
        File balanceBgFile = FileStore.getImageFile(activity, "balancebg", "balancebg");
        Bitmap balanceBg = null;

        if (balanceBgFile != null) {
            String balanceBgPath = balanceBgFile.getAbsolutePath();
            if (balanceBgFile.exists() && balanceBgFile.length() > 0) {
                balanceBg = UiStyleUtils.loadFileBitmapForRows(balanceBgPath, activity, 1);
            }
        }
        if (balanceBg != null) {
            // 如果有背景图片
            hasCustomBg = true;
            balanceBgImage.setBitmap(balanceBg);
            AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CHANGE_BG", false);
            balanceBgImage.setBackgroundColor(0xffffff);
        } else {
            hasCustomBg = false;
            Drawable defaultBalanceBg = ApiUtil.getDrawable(activity,
                    R.drawable.wo_balance_bg);
            balanceBgImage.setDrawble(defaultBalanceBg);
        }
        balanceBgImage.setOnClickListener(this);
        bgImage1 = (ImageView) rootView.findViewById(R.id.iv_bg1);
        bgImage2 = (ImageView) rootView.findViewById(R.id.iv_bg2);
        bgImage3 = (ImageView) rootView.findViewById(R.id.iv_bg3);
        bgImage4 = (ImageView) rootView.findViewById(R.id.iv_bg4);
        // The four decoration images are tinted with BgColor at alpha 120.
        int alpha = 120;
        int color = UiStyleUtils.withAlpha(
                getResources().getColor(R.color.BgColor),
                alpha);
        Bitmap bg1Bitmap = UiStyleUtils.createTintedBitmap(activity, R.drawable.wo_balance_bg1, color, 1);
        Bitmap bg2Bitmap = UiStyleUtils.createTintedBitmap(activity, R.drawable.wo_balance_bg2, color, 1);
        Bitmap bg3Bitmap = UiStyleUtils.createTintedBitmap(activity, R.drawable.wo_balance_bg3, color, 1);
        Bitmap bg4Bitmap = UiStyleUtils.createTintedBitmap(activity, R.drawable.wo_balance_bg4, color, 1);
        ApiUtil.setBackground(bgImage1, new BitmapDrawable(getResources(), bg1Bitmap));
        ApiUtil.setBackground(bgImage2, new BitmapDrawable(getResources(), bg2Bitmap));
        ApiUtil.setBackground(bgImage3, new BitmapDrawable(getResources(), bg3Bitmap));
        ApiUtil.setBackground(bgImage4, new BitmapDrawable(getResources(), bg4Bitmap));
        phoneNumberText = (TextView) rootView.findViewById(R.id.tv_number);
        phoneNumber = AppPreferences.getInstance().getPhoneNumber();
        phoneNumberText.setText(phoneNumber);
        loadingDialog = new LoadingDialog(activity, balanceBgColor,
                true, true);
        portraitLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_touxiang);
        portraitLayout.setOnClickListener(this);
        balanceBgRemindImage = (ImageView) rootView
                .findViewById(R.id.iv_remind_balance_bg);
        balanceBgRemindImage.setVisibility(View.GONE);
        portraitNewText = (TextView) rootView
                .findViewById(R.id.tv_touxiang_new);
        portraitNewText.setVisibility(View.GONE);
        portraitWhiteEdge = (ImageView) rootView
                .findViewById(R.id.iv_white_edge);
        portraitDashedCircle = (DashedCircleView) rootView.findViewById(R.id.dashedCircleView);
        portraitImage = (ImageView) rootView.findViewById(R.id.iv_touxiang);
        Bitmap defaultPortrait = UiStyleUtils.tintResourceBitmap(activity,
                R.drawable.wo_touxiang, getResources()
                        .getColor(R.color.touxiang));
        portraitImage.setImageBitmap(defaultPortrait);
        portraitWhiteEdge.setVisibility(View.GONE);
        portraitDashedCircle.setVisibility(View.VISIBLE);
        // 加载头像
        // 从文件中恢复余额信息
        ReturnBalanceInfo tmp = FileStore.loadBalanceInfo(activity);
        // 若文件不为空
        if (!tmp.getStrValue().equals(
                new ReturnBalanceInfo().getStrValue())) {
            // The portrait is restored only when cached balance info exists and carries an image
            // URL. The cached file is named after the URL; when it is missing, empty or
            // undecodable it is downloaded again, and success is broadcast with
            // ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT so BalanceInfoChangeReceiver draws it.
            String bigImageUrl = tmp.getUserImgUrl();
            // 若有图片URL
            if (!TextUtils.isEmpty(bigImageUrl)) {
                File f = FileStore.getImageFile(activity, "portrait", bigImageUrl);
                if (f != null) {
                    String bigPath = f.getAbsolutePath();
                    // 若图片不存在
                    if (!f.exists() || f.length() <= 0) {
                        Downloader.getInstance().download(bigImageUrl, bigPath, new Downloader.DownloadListener() {
                                    @Override
                                    public void downloadSuc(String sroucePath, String url) {
                                        Intent intent = new Intent(
                                                ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT);
                                        intent.putExtra(
                                                EXTRA_PORTRAIT_POSITION,
                                                sroucePath);
                                        getContext().sendBroadcast(intent);
                                    }

                                    @Override
                                    public void downloadFail(String sourceUrl, String path) {
                                    }

                                    @Override
                                    public void downloadProgress(long downSize, long fileSize) {
                                    }

                                    @Override
                                    public void downloadStart(long fileSize) {
                                    }
                                });
                    }
                    // 若图片存在，直接设置
                    else {
                            // An existing file is drawn at once as a circle with the white edge,
                            // and the portrait reminder is cleared.
                            Bitmap bm = UiStyleUtils.loadFileBitmapForRows(
                                    bigPath, activity, 4);

                            if (bm != null) {
                                Bitmap circlePortrait = UiStyleUtils
                                        .createCircleBitmap(bm,
                                                bm.getWidth());
                                if (circlePortrait != null) {
                                    portraitWhiteEdge.setVisibility(View.VISIBLE);
                                    portraitImage.setImageBitmap(circlePortrait);
                                    AppPreferences.getInstance().putBoolean("KEY_REMIND_TO_CLICK_TOUXIANG", false);
                                    portraitNewText.setVisibility(View.GONE);
                                    portraitDashedCircle.setVisibility(View.GONE);
                                }
                            } else {
                                // 图片无法解码时重新下载
                                Downloader.getInstance().download(bigImageUrl, bigPath, new Downloader.DownloadListener() {
                                            @Override
                                            public void downloadSuc(String sroucePath, String url) {
                                                Intent intent = new Intent(
                                                        ACTION_BALANCE_CHANGE_CUSTOM_PORTRAIT);
                                                intent.putExtra(
                                                        EXTRA_PORTRAIT_POSITION,
                                                        sroucePath);
                                                getContext().sendBroadcast(intent);
                                            }

                                            @Override
                                            public void downloadFail(String sourceUrl, String path) {
                                            }

                                            @Override
                                            public void downloadProgress(long downSize, long fileSize) {
                                            }

                                            @Override
                                            public void downloadStart(long fileSize) {
                                            }
                                        });
                            }
                    }
                }
            }
        }
        balanceInfoLayout = (RelativeLayout) rootView
                .findViewById(R.id.rl_balanceInfo);
        vipPrivilegeImage = (ImageView) rootView.findViewById(R.id.iv_dengjitequan);
        conversionImage = (ImageView) rootView.findViewById(R.id.iv_zhuanhuafei);
        coinImage = (ImageView) rootView.findViewById(R.id.iv_zhuanjinbi);
        scoreMallImage = (ImageView) rootView.findViewById(R.id.iv_jifenshangcheng);
        novelImage = (ImageView) rootView.findViewById(R.id.iv_novel);
        settingImage = (ImageView) rootView.findViewById(R.id.iv_shezhi);
        availableActivityText = (TextView) rootView
                .findViewById(R.id.tv_show_available_activity);// 当前可获分钟数
        chargeHintText = (TextView) rootView.findViewById(R.id.tv_chargeHint);
        // updateColors runs before this instance loads parameters, so the menu icons start as
        // tinted defaults unless the static systemParams already holds menu icon URLs.
        updateColors(balanceBgColor);
        nickNameText = (TextView) rootView.findViewById(R.id.tv_name);
        StateListDrawable d = UiStyleUtils.createStateDrawable(0x44FFFFFF, 0x22FFFFFF,
                UiStyleUtils.dp2px(activity, 10));
        ApiUtil.setBackground(nickNameText, d);
        // 设置监听器
        nickNameText.setOnClickListener(this);
        expireYearText = (TextView) rootView.findViewById(R.id.tv_expireyear_minutes);
        coinsText = (TextView) rootView.findViewById(R.id.tv_coins);
        float fontsize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        // Caption sizes shrink when the font factor exceeds 1.25: 15 at factor 1.5 becomes
        // (int)(15 / 1.5 * 1.25) = 12, so the result stays close to the base size.
        int normal = isSmallScreen ? 12 : 15;
        if (fontsize > 1.25) {
            normal = (int) (normal / fontsize * 1.25);
        }
        nickNameText.setTextSize(TypedValue.COMPLEX_UNIT_SP, normal);
        expireYearText.setTextSize(normal);
        coinsText.setTextSize(normal);
        TextView chargeTxt = (TextView) rootView.findViewById(R.id.tv_charge_hot);
        UiStyleUtils.showNewBadge(chargeTxt, getContext(), UiStyleUtils.isSmallScreen(getContext()), true);
        TextView novelTxt = (TextView) rootView.findViewById(R.id.tv_novel_hot);
        UiStyleUtils.showNewBadge(novelTxt, getContext(), UiStyleUtils.isSmallScreen(getContext()), true);
        levelPriorityText = (TextView) rootView.findViewById(R.id.tv_level_priority);
        earnMoneyText = (TextView) rootView.findViewById(R.id.tv_earn_money);
        earnCoinText = (TextView) rootView.findViewById(R.id.tv_earn_coin);
        pointMallText = (TextView) rootView.findViewById(R.id.tv_point_mall);
        novelText = (TextView) rootView.findViewById(R.id.tv_novel);

        pointMallText.setText(R.string.wo_point_mall);
        settingsText = (TextView) rootView.findViewById(R.id.tv_set);
        enjoyPriorityText = (TextView) rootView
                .findViewById(R.id.tv_enjoy_priority);
        enjoyPriorityText.setOnClickListener(this);
        improveVipButton = (Button) rootView
                .findViewById(R.id.btn_improve_vip);

        levelPriorityText.setTextSize(isSmallScreen ? 14 : 16);
        earnMoneyText.setTextSize(isSmallScreen ? 14 : 16);
        earnCoinText.setTextSize(isSmallScreen ? 14 : 16);
        pointMallText.setTextSize(isSmallScreen ? 14 : 16);
        novelText.setTextSize(isSmallScreen ? 14 : 16);
        settingsText.setTextSize(isSmallScreen ? 14 : 16);
        availableActivityText.setTextSize(12);
        chargeHintText.setTextSize(12);

        // Same rule for the phone number: 20 at factor 1.5 becomes (int)(20 / 1.5 * 1.25) = 16.
        normal = (isSmallScreen ? 18 : 20);
        if (fontsize > 1.25) {
            normal = (int) (normal / fontsize * 1.25);
        }
        phoneNumberText.setTextSize(normal);
        // The pitch text and button text scale directly with the factor, capped at 1.25: 14
        // becomes 17 and 12 becomes 15 at that cap.
        int enjoyTextSize = (isSmallScreen ? 12 : 14);
        int improveTextSize = (isSmallScreen ? 10 : 12);
        if (fontsize > 1.25) {
            enjoyTextSize = (int) (enjoyTextSize * 1.25);
            improveTextSize = (int) (improveTextSize * 1.25);
        } else {
            enjoyTextSize = (int) (enjoyTextSize * fontsize);
            improveTextSize = (int) (improveTextSize * fontsize);
        }
        enjoyPriorityText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, enjoyTextSize);
        improveVipButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, improveTextSize);
        // On small screens the portrait and its white edge shrink to 63 dp and the dashed circle
        // is redrawn to 71 dp so it still surrounds them.
        if (isSmallScreen) {
            RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) portraitImage
                    .getLayoutParams();
            para.width = UiStyleUtils.dp2px(activity, 63);
            para.height = UiStyleUtils.dp2px(activity, 63);
            RelativeLayout.LayoutParams paraW = (RelativeLayout.LayoutParams) portraitWhiteEdge
                    .getLayoutParams();
            paraW.width = UiStyleUtils.dp2px(activity, 63);
            paraW.height = UiStyleUtils.dp2px(activity, 63);
            int dashCircleSize = UiStyleUtils.dp2px(activity, 71f);
            int circleStroke = UiStyleUtils.dp2px(activity, 1f);
            int dashStrokeWidth = UiStyleUtils.dp2px(activity, 4f);
            int dashStrokeGap = UiStyleUtils.dp2px(activity, 2f);
            int circleColor = getResources().getColor(R.color.touxiang_dash_circle);
            portraitDashedCircle.setCircleStyle(dashCircleSize, circleStroke, dashStrokeWidth, dashStrokeGap, circleColor);
        }

        // Header sizing caps the factor at 1.05, tighter than the text caps above.
        if (fontsize > 1.05f) {
            fontsize = 1.05f;
        }

        RelativeLayout.LayoutParams para = (RelativeLayout.LayoutParams) balanceInfoLayout
                .getLayoutParams();
        para.height = (int) ((float) UiStyleUtils.dp2px(activity,
                BALANCE_HEIGHT_DP) * fontsize);

        // The background is at least as tall as the screen is wide. Example: 1080 px at density 3,
        // factor 1.0, no top margin gives 207 + 27 = 234 dp = 702 px, so the background is 1080 px
        // tall and headerOffset is 378 px, hidden above the top by bindViews.
        para.width = (int) (balanceBgWidth = UiStyleUtils.getScreenWidth(activity));
        float zoomBalanceHeight = (float) UiStyleUtils.dp2px(activity,
                fontsize * BALANCE_HEIGHT_DP + PULL_OFFSET_DP + para.topMargin);
        if (zoomBalanceHeight < balanceBgWidth) {
            balanceBgHeight = balanceBgWidth;
            PullToRefreshBase.headerOffset = (int) (balanceBgWidth - zoomBalanceHeight);
        } else {
            balanceBgHeight = zoomBalanceHeight;
            PullToRefreshBase.headerOffset = 0;
        }

        LinearLayout.LayoutParams balanceBgImageParams = (LinearLayout.LayoutParams) balanceBgImage
                .getLayoutParams();
        balanceBgImageParams.height = (int) balanceBgHeight;
        balanceBgImage.setHeight(balanceBgHeight);
        viewCreated = true;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
        // A fragment destroyed before its first display never registered receivers, and these null
        // checks skip them; each one is nulled after unregistering.
        if (minutesGainReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    minutesGainReceiver);
            minutesGainReceiver = null;
        }
        if (scoreChangeReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    scoreChangeReceiver);
            scoreChangeReceiver = null;
        }

        if (chargeSuccessReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    chargeSuccessReceiver);
            chargeSuccessReceiver = null;
        }
        if (transferSuccessReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    transferSuccessReceiver);
            transferSuccessReceiver = null;
        }

        if (balanceInfoReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    balanceInfoReceiver);
            balanceInfoReceiver = null;
        }

        if (activitiesReceiver != null) {
            activity.getApplicationContext().unregisterReceiver(
                    activitiesReceiver);
            activitiesReceiver = null;
        }

        // Drops the portrait and menu icon bitmaps before the view goes away.
        if (portraitImage != null) {
            portraitImage.setImageBitmap(null);
            vipPrivilegeImage.setImageBitmap(null);
            conversionImage.setImageBitmap(null);
            coinImage.setImageBitmap(null);
            scoreMallImage.setImageBitmap(null);
            settingImage.setImageBitmap(null);
            novelImage.setImageBitmap(null);
        }
        System.gc();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        // The view was built in onCreate, so the inflater and container are not used.
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean isInWoTab;
        // The tab counts as shown only when the home screen's current page is this one; onSuccess
        // then binds views on the first show and refreshes hints every time.
        if (((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.WO.index) {
            isInWoTab = true;
        } else {
            isInWoTab = false;
        }
        isOnWoTab = isInWoTab;

        if (isInWoTab) {
            onSuccess();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving while this tab is current reports onFailure to the base class.
        if (((HomeActivity) getActivity()).getCurrentPageIndex() == HomeTabType.WO.index) {
            onFailure();
        }
    }

    @Override
    public void onFailure() {
        super.onFailure();
    }

    @Override
    public void onSuccess() {
        super.onSuccess();
        // isAdded keeps the work from running after the fragment has been detached.
        if (viewCreated && isAdded()) {
            // 首次显示时才初始化视图
            if (initStep == 0) {
                initStep = 1;
                bindViews();
                initStep = 2;
            }
            refreshHints();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * 显示充值失败信息
     */
    public void showAddPointsFailed(String message) {
        // The failure message from the caller is appended to the standard failure text.
        String title = activity.getString(R.string.hint);
        String hint = activity.getString(R.string.addpoints_fail) + message;
        String okText = activity.getString(R.string.ok);
        String cancelText = activity.getString(R.string.cancel);
        WarningDialog dialog = new WarningDialog(activity, title, hint, okText,
                cancelText, true, false, true, 260, balanceBgColor, true, true);
        dialog.show();
    }

    /**
     * 显示获奖的提示框
     *
     * @param productName
     * @param productCode
     * @param amount
     */
    public void showLotteryReward(String productName, String productCode,
                                  int amount) {
        String title = activity.getString(R.string.congradulations);
        String msg = activity.getString(R.string.congraulations_for_you_to_earn,
                String.valueOf(amount), productName);
        String okText = activity.getString(R.string.received);
        String cancelText = activity.getString(R.string.cancel);

        WarningDialog dialog = new WarningDialog(activity, title, msg, okText,
                cancelText, true, false, true, 260, balanceBgColor, true, true);
        dialog.show();
        // Reloads all models after showing the reward so the balance matches it.
        reloadData();
    }

    public void refreshTexts() {
        // Re-applies every fixed label from resources, keeps the minutes caption in step with what
        // the big label shows, then restores cached models and the entry state.
        enjoyPriorityText.setText(R.string.enjoy_priority);
        improveVipButton.setText(R.string.improve_vip);
        // A '.' in the label means the expiry date is shown, so the year caption is rebuilt from
        // the date.
        if (minutesText.getText().toString().contains(".")) {
            try {
                String dueDate = balanceInfo.getExpireDate();
                try {
                    DateFormat formatter = DateUtil
                            .getFormat("yyyy-MM-dd");
                    Date date = formatter.parse(dueDate);
                    formatter = StringMatcher.getDateFormat("yyyy-MM-dd");
                    dueDate = formatter.format(date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The length check skips the redraw when an unparsed date is shorter than
                // yyyy-MM-dd.
                if (dueDate.length() >= 10) {
                    String year = dueDate.substring(0, 4);
                    String month = dueDate.substring(5, 7);
                    String day = dueDate.substring(8, 10);

                    minutesText.setText(month + "." + day);
                    expireYearText.setText(activity.getString(R.string.call_expireYear, year));
                }
            } catch (Exception ex) {
            }
        } else {
            expireYearText.setText(activity.getString(R.string.minute));

        }
        coinsText.setText(R.string.gold_coin);
        levelPriorityText.setText(R.string.wo_go_charge);
        chargeHintText.setText("");
        earnMoneyText.setText(R.string.setting_earn_money);
        // Restoring the cached models here redraws balance, name and hint from files when all
        // caches are present.
        loadCachedData();
        earnCoinText.setText(R.string.recommend_for_bonus);
        updateTaskEntries(needReloadParams);
        novelText.setText(R.string.wo_novel);
        settingsText.setText(R.string.setting_set);
    }

    public void updateColors(int color) {
        // Stores the theme color and paints the header with it; later dialogs take balanceBgColor
        // too.
        balanceBgColor = color;

        balanceBgImage.setBackgroundColor(color);
        String menuImgUrl = (String) systemParams
                .get("MYSELF_MENU_IMAGE_URL");
        // Without MYSELF_MENU_IMAGE_URL the six menu icons are redrawn from bundled images, tinted
        // by positions 0 to 5; with it the icons are left for the downloads in DataHandler.
        if (TextUtils.isEmpty(menuImgUrl)) {
            vipPrivilegeImage.setImageBitmap(null);
            conversionImage.setImageBitmap(null);
            coinImage.setImageBitmap(null);
            scoreMallImage.setImageBitmap(null);
            novelImage.setImageBitmap(null);
            settingImage.setImageBitmap(null);
            System.gc();
            int position = 0;
            int iconColor = UiStyleUtils.getMenuIconColor(position, activity,
                    false);
            Bitmap menuIcon = UiStyleUtils.tintResourceBitmap(activity,
                    R.drawable.improvelevel_huiyuan, iconColor);
            vipPrivilegeImage.setImageBitmap(menuIcon);
            position = 1;
            iconColor = UiStyleUtils.getMenuIconColor(position,
                    activity, false);
            menuIcon = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_earn_money, iconColor);
            conversionImage.setImageBitmap(menuIcon);
            position = 2;
            iconColor = UiStyleUtils.getMenuIconColor(position, activity,
                    false);
            menuIcon = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_zhuanjinbi, iconColor);
            coinImage.setImageBitmap(menuIcon);
            position = 3;
            iconColor = UiStyleUtils.getMenuIconColor(position, activity,
                    false);
            menuIcon = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_jifengshangcheng, iconColor);
            scoreMallImage.setImageBitmap(menuIcon);
            position = 4;
            iconColor = UiStyleUtils.getMenuIconColor(position, activity,
                    false);
            menuIcon = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_yuedu, iconColor);
            novelImage.setImageBitmap(menuIcon);
            position = 5;
            iconColor = UiStyleUtils.getMenuIconColor(position, activity,
                    false);
            menuIcon = UiStyleUtils.tintResourceBitmap(activity, R.drawable.wo_set, iconColor);
            settingImage.setImageBitmap(menuIcon);

        }
        availableActivityText.setTextColor(color);
        chargeHintText.setTextColor(color);
    }

    public static ActivityWo getInstance() {
        // Null before the first onAttach and after onDestroy.
        return instance;
    }

    public enum CoinHintState {
        Unknown, Show, Hide
    }

    public class BalanceThread extends Thread {
        public BalanceThread(String threadName) {
            setName(threadName);
        }

        @Override
        public void run() {
            // Fetches on a worker thread. The local balanceInfo shadows the static field, so the
            // shared model only changes when DataHandler applies the message on the main thread.
            String balanceResponse = ApiClient.getErrorHelper()
                    .getBalance(AppPreferences.getInstance().getPhoneNumber());
            Message msg = dataHandler.obtainMessage();
            Bundle data = new Bundle();
            if (!TextUtils.isEmpty(balanceResponse)) {
                String balanceResponseTrim = balanceResponse.trim();
                ReturnBalanceInfo balanceInfo = ApiClient
                        .parseBalanceInfo(balanceResponseTrim);
                String resultCode = balanceInfo.getResultCode();
                // Only resultCode "0" is success; the parsed info is also handed to BalanceCache
                // before the message goes out.
                if (!TextUtils.isEmpty(resultCode) && resultCode.equals("0")) {
                    msg.what = MSG_BALANCE_OK;
                    data.putSerializable(EXTRA_RETURN_BALANCE_INFO, balanceInfo);
                    BalanceCache.save(balanceInfo);
                } else {
                    msg.what = MSG_BALANCE_FAIL;
                }
            } else {
                msg.what = MSG_BALANCE_FAIL;
            }
            // On failure the bundle stays empty, and DataHandler does not read it for
            // MSG_BALANCE_FAIL.
            msg.setData(data);
            dataHandler.sendMessage(msg);
        }
    }

    public class ActivitiesThread extends Thread {
        public ActivitiesThread(String threadName) {
            setName(threadName);
        }

        @Override
        public void run() {
            // Queries with the phoneNumber field rather than reading preferences, so
            // reloadPhoneNumber refreshes that field first.
            String response = ApiClient.getErrorHelper()
                    .getAvailableActivities(phoneNumber);
            Message msg = dataHandler.obtainMessage();

            AvailableActivities activities = ApiClient
                    .parseAvailableActivities(response);
            // A result equal to a fresh AvailableActivities means nothing usable was parsed and is
            // reported as failure; success passes the object in msg.obj.
            if (activities.getStrValue().equals(
                    new AvailableActivities().getStrValue())) {
                msg.what = MSG_ACTIVITIES_FAIL;
            } else {
                msg.what = MSG_ACTIVITIES_OK;
                msg.obj = activities;
            }
            dataHandler.sendMessage(msg);
        }
    }

    public class SysParamsFetchThread extends Thread {
        @Override
        public void run() {
            String nzn = AppPreferences.getInstance().getPhoneNumber();
            String response = ApiClient.getErrorHelper()
                    .getSystemParams(nzn);

            Message msg = dataHandler.obtainMessage();
            // Success needs a non-empty response, resultCode "0" and a non-empty parsed map; every
            // failure path puts a reason string in msg.obj.
            if (!TextUtils.isEmpty(response)) {
                String responseTrim = response.trim();
                try {
                    JSONObject resultJson = new JSONObject(responseTrim);
                    String code = resultJson.getString("resultCode");
                    if (code.equals("0")) {
                        Map<String, Object> systemParams = ApiClient
                                .parseSysParams(responseTrim, activity);
                        if (systemParams.size() > 0) {
                            msg.what = MSG_SYS_PARAMS_OK;
                            // The red-point refresh runs on the UI thread as soon as parameters
                            // arrive, before DataHandler handles the map.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    BaseActivity.refreshRedPoint(getActivity());
                                    AppPreferences.getInstance().getBoolean(
                                            "remind_to_click_find", false);
                                }

                            });
                            // Cleared on the worker thread before the message is queued, so the
                            // updateTaskEntries call in DataHandler already sees parameters as
                            // current.
                            needReloadParams = false;
                            msg.obj = systemParams;
                        } else {
                            msg.what = MSG_SYS_PARAMS_FAIL;
                        }
                    } else {
                        // A non-zero resultCode passes the server's reason along.
                        String reason = resultJson.getString("reason");
                        msg.what = MSG_SYS_PARAMS_FAIL;
                        msg.obj = reason;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String reason = activity
                            .getString(R.string.server_data_cannot_resolve);
                    msg.what = MSG_SYS_PARAMS_FAIL;
                    msg.obj = reason;
                }

            } else {
                String reason = activity
                        .getString(R.string.server_connection_error);
                msg.what = MSG_SYS_PARAMS_FAIL;
                msg.obj = reason;
            }

            dataHandler.sendMessage(msg);
        }
    }

    private class PortraitUploadThread extends Thread {
        private String portraitStr;

        @Override
        public void run() {
            super.run();
            String phoneNum = AppPreferences.getInstance().getPhoneNumber();
            String response = ApiClient.getErrorHelper()
                    .uploadPortrait(phoneNum, portraitStr, "jpg");
            Message msg = uiHandler.obtainMessage();

            boolean success = false;
            // Success needs resultCode "0" and a non-empty objUrl, which travels in msg.obj to
            // MSG_PORTRAIT_SET_OK; any other outcome, including unparsable JSON, reports failure.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String code = obj.getString("resultCode");
                    if (code.equals("0")) {
                        String picUrl = obj.getString("objUrl");
                        if (!TextUtils.isEmpty(picUrl)) {
                            success = true;
                            msg.obj = picUrl;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!success) {
                msg.what = MSG_PORTRAIT_SET_FAIL;
            } else {
                msg.what = MSG_PORTRAIT_SET_OK;
            }
            uiHandler.sendMessage(msg);
        }

        private PortraitUploadThread(String portraitStr) {
            this.portraitStr = portraitStr;
        }
    }

    private class PortraitDeleteThread extends Thread {

        @Override
        public void run() {
            super.run();
            String phoneNum = AppPreferences.getInstance().getPhoneNumber();
            String response = ApiClient.getErrorHelper()
                    .deletePortrait(phoneNum);
            Message msg = uiHandler.obtainMessage();

            boolean success = false;
            // Only resultCode "0" counts as deleted; an empty response or bad JSON reports
            // failure.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String code = obj.getString("resultCode");
                    if (code.equals("0")) {
                        success = true;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (!success) {
                msg.what = MSG_PORTRAIT_DELETE_FAIL;
            } else {
                msg.what = MSG_PORTRAIT_DELETED;
            }
            uiHandler.sendMessage(msg);
        }
    }

    /**
     * 跟JSON数据服务器的HTTP连接和更新UI在不同的线程中处理
     */
    public class SysParamsThread extends Thread {

        /**
         * When false, results from current caches are not posted, which refreshHints uses to
         * recheck quietly.
         */
        private boolean notifyOnResult = true;

        public SysParamsThread(String threadName, boolean notifyOnResult) {
            setName(threadName);
            this.notifyOnResult = notifyOnResult;
        }

        /**
         * Decides what to refresh by comparing update stamps with the caches. With nothing cached,
         * levels are reloaded and needReloadParams keeps its current value, which starts true.
         */
        @Override
        public void run() {
            // 检查系统参数和会员等级信息是否为空
            Map<String, Object> systemParams = FileStore.loadSystemParams(activity);
            SparseIntArray vipLevels = FileStore.loadVipLevels(activity);
            boolean reloadLevels = true;
            if (systemParams.size() > 0 || vipLevels.size() > 0) {
                // Known stamps come from PARAM_SYS_PARAM and PARAM_VIPLEVELS. If either is missing
                // both are asked from the config endpoint, and a missing system stamp or an empty
                // reply forces a parameter reload.
                String systemParamStr = AppPreferences.getInstance().getString("PARAM_SYS_PARAM");
                String vipLevelStr = AppPreferences.getInstance().getString("PARAM_VIPLEVELS");
                if (TextUtils.isEmpty(systemParamStr)
                        || TextUtils.isEmpty(vipLevelStr)) {
                    String phoneNumber = AppPreferences.getInstance().getPhoneNumber();
                    String confResponse = ApiClient.getErrorHelper()
                            .getConfig(phoneNumber);
                    if (!TextUtils.isEmpty(confResponse)) {
                        Map<String, String> confMap = ApiClient.parseUpdateDates(confResponse
                                .trim());
                        if (confMap.containsKey("PARAM_SYS_PARAM"))
                            systemParamStr = confMap.get("PARAM_SYS_PARAM");
                        else
                            needReloadParams = true;
                        if (confMap.containsKey("PARAM_VIPLEVELS"))
                            vipLevelStr = confMap.get("PARAM_VIPLEVELS");
                    } else
                        needReloadParams = true;
                }
                // Levels are assumed current from here unless the check below finds a reason to
                // reload them.
                reloadLevels = false;
                if (systemParams.size() > 0 && !TextUtils.isEmpty(systemParamStr)) {
                    String fileParam = (String) systemParams.get("updateTime");
                    // Stamps are compared as strings, so they order correctly only while both
                    // share one fixed-width format; a server stamp greater than the cached
                    // updateTime marks parameters stale, an equal or smaller one marks them
                    // current.
                    needReloadParams = systemParamStr.compareTo(fileParam) > 0;
                }
                // Levels reload when none are cached, no server stamp is known, or the server
                // stamp is newer than PARAM_VIPLEVELS_LOCAL.
                if (vipLevels.size() <= 0 || TextUtils.isEmpty(vipLevelStr)
                        || vipLevelStr.compareTo(AppPreferences.getInstance().getString("PARAM_VIPLEVELS_LOCAL")) > 0)
                    reloadLevels = true;
            }
            //判断地理位置是否存在
            if (TextUtils.isEmpty(AppPreferences.getInstance().getValue(
                    "loc_city"))) {
                // 获取地理位置
                ApiClient.getErrorHelper().requestLocation();
                AppPreferences.getInstance().getValue("loc_city");
            }
            // VipLevelsThread always posts its result. The cached-levels message goes out only
            // when notifyOnResult is true, and DataHandler reads the levels back from FileStore
            // rather than from msg.obj.
            if (reloadLevels) {
                new VipLevelsThread().start();
            } else {
                // 通知UI更新VIP等级状态
                if (notifyOnResult) {
                    Message msg = dataHandler.obtainMessage();
                    msg.what = MSG_VIP_LEVELS_OK;
                    msg.obj = vipLevels;
                    dataHandler.sendMessage(msg);
                }
            }

            // 需要重新加载时从服务器获取系统参数，否则使用缓存的系统参数
            if (needReloadParams) {
                // 根据系统参数设置“赚金币”和“积分商城”的显示状态
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateTaskEntries(needReloadParams);
                    }

                });
                // updateTaskEntries runs first with stale parameters, so the points mall shows
                // until the fetch succeeds and DataHandler rechecks.
                new SysParamsFetchThread().start();
            } else {

                // Parameters are current, so the cached map is reused and, when requested, posted
                // as if just fetched.
                ActivityLauncher.loadResources(getContext());
                if (notifyOnResult) {
                    Message msg = dataHandler.obtainMessage();
                    msg.what = MSG_SYS_PARAMS_OK;
                    msg.obj = systemParams;
                    dataHandler.sendMessage(msg);
                }
            }
        }
    }

    public class VipLevelsThread extends Thread {
        @Override
        public void run() {
            String nzn = AppPreferences.getInstance().getPhoneNumber();
            String response = ApiClient.getErrorHelper()
                    .getVipLevels(nzn);

            // On resultCode "0" ApiClient.parseVipLevels handles the response and its boolean
            // decides success; DataHandler then reloads the levels from FileStore.
            Message msg = dataHandler.obtainMessage();
            if (!TextUtils.isEmpty(response)) {
                try {
                    response = response.trim();
                    JSONObject resultJson = new JSONObject(response);
                    String code = resultJson.getString("resultCode");
                    if (code.equals("0")) {
                        boolean isLoaded = ApiClient.parseVipLevels(response,
                                activity);
                        if (isLoaded) {
                            msg.what = MSG_VIP_LEVELS_OK;
                        } else {
                            msg.what = MSG_VIP_LEVELS_FAIL;
                        }
                    } else {
                        msg.what = MSG_VIP_LEVELS_FAIL;
                    }
                } catch (JSONException e) {
                    msg.what = MSG_VIP_LEVELS_FAIL;
                    e.printStackTrace();
                }
            } else {
                msg.what = MSG_VIP_LEVELS_FAIL;
            }
            dataHandler.sendMessage(msg);
        }
    }

    /**
     * Handles timed animations, record shortcuts, portrait results and share outcomes on the main
     * thread.
     */
    private static class UiHandler extends Handler {
        WeakReference<ActivityWo> activityRef;

        private UiHandler(ActivityWo activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Through the weak reference, a message left over after the fragment is gone, detached
            // or being removed is dropped.
            final ActivityWo activity = activityRef.get();
            if (activity == null)
                return;
            if (!activity.isAdded() || activity.isRemoving())
                return;

            switch (msg.what) {
                case MSG_GAIN_RECORD: {
                    Intent intent = new Intent(activity.activity, GainRecordActivity.class);
                    intent.putExtra("title", activity
                            .getString(R.string.call_fare_achieve_record));
                    activity.startActivity(intent);
                    break;
                }
                case MSG_SCORE_RECORD: {
                    AppPreferences.getInstance().putBoolean("remind_to_click_coin", false);
                    activity.remindImage.setVisibility(View.GONE);
                    AppPreferences.getInstance().putInt("origin_coin", -1);
                    AppPreferences.getInstance().putInt("added_coin", -1);
                    Intent scoreRecordIntent = new Intent(
                            activity.activity, GainRecordActivity.class);
                    scoreRecordIntent.putExtra("title", activity
                            .getString(R.string.score_achieve_record));
                    activity.startActivity(scoreRecordIntent);
                    break;
                }
                case MSG_PORTRAIT_SET_OK: {
                    activity.loadingDialog.dismiss();
                    // The new URL replaces the one in the cached balance file; with no cache a
                    // balance reload is requested instead. Old cached portraits are deleted, so a
                    // later start downloads the image for the new URL.
                    String newImgUrl = (String) msg.obj;
                    FindActivity.deleteCacheFiles(activity.activity, "portrait");
                    ReturnBalanceInfo tmp = FileStore
                            .loadBalanceInfo(activity.activity);
                    if (tmp.getStrValue().equals(new ReturnBalanceInfo().getStrValue())) {
                        AppPreferences.getInstance().putBoolean("should_reload_balance", true);
                        ActivityLauncher.loadBalanceInfo(activity.activity);
                    } else {
                        tmp.setUserImgUrl(newImgUrl);
                        FileStore.saveBalanceInfo(activity.activity, tmp);
                    }
                    balanceInfo.setUserImgUrl(newImgUrl);
                    String message = activity.getString(R.string.portrait_set_success);
                    WarningDialog.showToast(activity.activity, message,
                            R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
                }
                case MSG_PORTRAIT_SET_FAIL: {
                    activity.loadingDialog.dismiss();
                    String message = activity.getString(R.string.portrait_set_fail);
                    WarningDialog.showToast(activity.activity, message,
                            R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
                }
                case MSG_PORTRAIT_DELETED: {
                    activity.loadingDialog.dismiss();
                    // Mirrors the upload case: clears the URL in the cached balance or requests a
                    // reload, deletes cached portraits, and shows the tinted default portrait.
                    ReturnBalanceInfo tmpBalance = FileStore.loadBalanceInfo(activity.activity);
                    if (!tmpBalance.getStrValue().equals(
                            new ReturnBalanceInfo().getStrValue())) {
                        tmpBalance.setUserImgUrl("");
                        FileStore.saveBalanceInfo(activity.activity, tmpBalance);
                    } else {
                        AppPreferences.getInstance().putBoolean("should_reload_balance",
                                true);
                        new Thread() {
                            @Override
                            public void run() {
                                ActivityLauncher.loadBalanceInfo(activity.activity);
                            }
                        }.start();
                    }
                    balanceInfo.setUserImgUrl("");
                    FindActivity.deleteCacheFiles(activity.activity, "portrait");
                    Bitmap defaultPortrait = UiStyleUtils.tintResourceBitmap(activity.activity,
                            R.drawable.wo_touxiang, activity.getResources()
                                    .getColor(R.color.touxiang));
                    activity.portraitImage.setImageBitmap(defaultPortrait);
                    activity.portraitWhiteEdge.setVisibility(View.GONE);
                    activity.portraitDashedCircle.setVisibility(View.VISIBLE);
                    WarningDialog.showToast(activity.activity, activity.getString(R.string.delete_success),
                            R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
                }
                case MSG_PORTRAIT_DELETE_FAIL: {
                    activity.loadingDialog.dismiss();
                    String message = activity.getString(R.string.delete_fail);
                    WarningDialog.showToast(activity.activity, message,
                            R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
                }
                case MSG_MINUTES_ANIM: {
                    // Fades out, then 100 ms later MSG_MINUTES_FLIP swaps the text and fades back
                    // in and schedules this step again after 6 s; refreshBalanceDisplay removes
                    // both pending steps before starting a new loop.
                    activity.minutesLayout.startAnimation(activity.minuteDismissAnim);
                    activity.uiHandler.sendEmptyMessageDelayed(MSG_MINUTES_FLIP, 100);
                    break;
                }
                case MSG_MINUTES_FLIP: {
                    // 在套餐到期日和剩余分钟数之间切换显示
                    if (activity.minutesText.getText().toString().contains(".")) {
                        // The date is showing, so switch to plain minutes with the minute caption.
                        String minutes = balanceInfo.getBalanceMinutes();
                        activity.minutesText.setText(minutes);
                        activity.expireYearText.setText(activity.activity.getString(R.string.minute));
                    } else {
                        try {
                            String dueDate = balanceInfo.getExpireDate();
                            try {
                                DateFormat formatter = DateUtil.getFormat("yyyy-MM-dd");
                                Date date = formatter.parse(dueDate);
                                formatter = StringMatcher.getDateFormat("yyyy-MM-dd");
                                dueDate = formatter.format(date);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            // Shorter strings, such as an unparsed or empty date, leave the label
                            // as it was.
                            if (dueDate.length() >= 10) {
                                String year = dueDate.substring(0, 4);
                                String month = dueDate.substring(5, 7);
                                String day = dueDate.substring(8, 10);
                                activity.minutesText.setText(month + "." + day);
                                activity.expireYearText.setText(activity.activity.getString(R.string.call_expireYear, year));
                            }
                        } catch (Exception ex) {
                        }
                    }
                    activity.minutesLayout.startAnimation(activity.minuteShowAnim);
                    activity.uiHandler.sendEmptyMessageDelayed(MSG_MINUTES_ANIM, 6000);
                    break;
                }
                case MSG_COIN_REMIND:
                    synchronized ("showOrHideRedPoint") {
                        // Both coin steps lock the same interned string as updateRedPoint, so a
                        // redraw of the reminder cannot interleave with them.
                        activity.remindText.startAnimation(activity.minuteDismissAnim);
                        activity.uiHandler.sendEmptyMessageDelayed(MSG_COIN_REMIND_CLEAR, 100);
                    }
                    break;
                case MSG_COIN_REMIND_CLEAR:
                    synchronized ("showOrHideRedPoint") {
                        activity.remindText.setVisibility(View.GONE);
                        activity.remindImage.setVisibility(View.VISIBLE);

                        int origin_coin = AppPreferences.getInstance().getInt("origin_coin", -1);
                        int added_coin = AppPreferences.getInstance().getInt("added_coin", -1);

                        // Shows origin plus added, then resets both to -1 so the animation does
                        // not play again on the next redraw.
                        if (origin_coin != -1 && added_coin != -1) {
                            activity.scoreText.setText(String
                                    .valueOf(origin_coin
                                            + added_coin));
                        }
                        AppPreferences.getInstance().putInt("origin_coin", -1);
                        AppPreferences.getInstance().putInt("added_coin", -1);
                    }
                    break;
                case MSG_SHARE_OK:
                    new BaseActivity.RewardThread(activity.activity, "13",
                            HomeTabType.WO.index).start();
                    break;
                case MSG_SHARE_CANCEL:
                    WarningDialog.showToast(activity.activity, activity.activity.getString(R.string.share_cancel),
                            R.style.ToastAnim, Toast.LENGTH_LONG);
                    break;
                case MSG_SHARE_FAIL: {
                    String hint = (String) msg.obj;
                    WarningDialog.showToast(activity.activity, hint, R.style.ToastAnim,
                            Toast.LENGTH_LONG);
                    break;
                }
                case MSG_COIN_ANIM:
                    if (activity.chargeHintText != null) {
                        ScaleAnimation animation = activity.scaleAnimationCoinImage;
                    }
                    // Counts up to 2 and stops reposting, matching the bound set in refreshHints.
                    if (activity.mAnimationCount < 2) {
                        activity.mAnimationCount++;
                        activity.uiHandler
                                .sendEmptyMessageDelayed(
                                        MSG_COIN_ANIM,
                                        2000);
                    }
                    break;
            }
        }
    }

    /**
     * Applies every load result to the shared models on the main thread, then decides whether the
     * round is complete or failed.
     */
    static class DataHandler extends Handler {
        WeakReference<ActivityWo> activityRef;

        private DataHandler(ActivityWo activity) {
            activityRef = new WeakReference<ActivityWo>(activity);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Every data message is applied under StringMatcher.FOUR_THREAD_LOCK and only while
            // the fragment is still usable. Each branch fills part of availableMinutes; after the
            // switch, a full map triggers saving and stops the spinner, and a failure restores
            // cached data.
            synchronized (StringMatcher.FOUR_THREAD_LOCK) {
                final ActivityWo activity = activityRef.get();
                if (ApiUtil.isFragmentUnusable(activity))
                    return;
                switch (msg.what) {
                    case MSG_BALANCE_OK: {
                        StringMatcher.log("ActivityWo--GET_BALANCE_SUCCESS1:");

                        // Replaces the shared model with the fetched one before anything reads the
                        // level.
                        balanceInfo = (ReturnBalanceInfo) msg.getData()
                                .getSerializable(EXTRA_RETURN_BALANCE_INFO);
                        activity.applyBalanceStyle();
                        int level = Integer.parseInt(balanceInfo
                                .getVipLevel());

                        // A level of 1 or more sets pref_choose_tc_key to "1".
                        if (level >= 1) {
                            AppPreferences.getInstance().putString("pref_choose_tc_key", "1");
                        }
                        activity.refreshBalanceDisplay();
                        activity.onDataReady();
                        activity.adjustMarginsByPayment();
                        activity.refreshNickName();

                        // Whichever of balance and VIP levels arrives second fills canVIPGetMin:
                        // this branch uses the levels if they are already loaded, and
                        // MSG_VIP_LEVELS_OK uses the balance if its level is known. A level with
                        // no entry gives 0.
                        if (activity.vipLevelsArray.size() > 0) {
                            activity.availableMinutes.put("canVIPGetMin",
                                    vipMinutesArray.get(level));
                        }
                        // The hint is recomputed only once all four entries are present.
                        if (activity.availableMinutes.size() == 4) {
                            activity.updateAvailableHint();
                        }
                        break;
                    }
                    case MSG_BALANCE_FAIL:
                        StringMatcher.log("ActivityWo--GET_BALANCE_FAIL1:");
                        activity.showLoadFailure();
                        activity.availableActivityText.setText("");// 可获得数
                        // A failure marks loadFailed, which at the end of this method reloads
                        // cached data, and sets a preference asking for a later reload.
                        activity.loadFailed = true;
                        // 更新标志为true
                        AppPreferences.getInstance().putBoolean("should_reload_balance", true);
                        break;
                    case MSG_VIP_LEVELS_OK: {
                        StringMatcher.log("ActivityWo--GET_VIPLEVELS_SUCCESS1:");
                        // Levels come from FileStore, not from msg.obj.
                        vipMinutesArray = FileStore.loadVipMonthlyFreeMinutes(activity.activity);
                        activity.vipLevelsArray = FileStore.loadVipLevels(activity.activity);
                        // After resetState the level is empty until the balance arrives, in which
                        // case the balance branch fills the entry later.
                        String vipLevelStr = balanceInfo.getVipLevel();
                        if (!vipLevelStr.equals("")) {
                            int vipLevel = Integer.parseInt(vipLevelStr);
                            Integer vipMinutes = vipMinutesArray.get(vipLevel);
                            activity.availableMinutes.put("canVIPGetMin",
                                    vipMinutes);
                        }
                        if (activity.availableMinutes.size() == 4) {
                            activity.updateAvailableHint();
                        }

                        break;
                    }
                    case MSG_VIP_LEVELS_FAIL:
                        StringMatcher.log("ActivityWo--GET_VIPLEVELS_FAIL1:");
                        activity.availableActivityText.setText("");// 可获得数
                        activity.loadFailed = true;
                        AppPreferences.getInstance().putBoolean("should_reload_vip", true);
                        break;
                    case MSG_ACTIVITIES_OK:
                        StringMatcher.log("ActivityWo--GET_AVAILABLEACTIVITIES_SUCCESS1:");

                        // The new activities replace the shared model before the hint and sign-in
                        // minutes read it.
                        availableActivities = ((AvailableActivities) msg.obj);
                        // A birthday gift sets the hint at once; if the map is already full,
                        // updateAvailableHint below replaces it.
                        if (availableActivities
                                .getCanGetBirthdayGift() == 1) {
                            activity.availableHint = activity
                                    .getString(R.string.wo_avail_act_birthday);// 可获活动
                            activity.availableActivityText
                                    .setText(activity.availableHint);
                        }
                        // canSignGetMin needs parameters. If they are not in yet,
                        // MSG_SYS_PARAMS_OK fills it later from these activities.
                        if (systemParams.size() > 0) {
                            if (availableActivities
                                    .getAlreadySeqSignDaysCount() == 6) {
                                activity.availableMinutes.put(
                                        "canSignGetMin",
                                        (Integer) systemParams
                                                .get("SIGN_GET_MIN_MAX"));
                            } else {
                                boolean twoChannel = StringMatcher.isCheckinPlatformEnabled();
                                activity.availableMinutes.put(
                                        "canSignGetMin",
                                        (Integer) (twoChannel ? systemParams.get("SIGN_GET_MIN_NORMAL_VIDEO")
                                                : systemParams.get("SIGN_GET_MIN_NORMAL")));
                            }
                        }
                        if (activity.availableMinutes.size() == 4) {
                            activity.updateAvailableHint();
                        }
                        break;
                    case MSG_ACTIVITIES_FAIL:
                        StringMatcher.log("ActivityWo--GET_AVAILABLEACTIVITIES_FAIL1:");
                        activity.loadFailed = true;
                        activity.availableActivityText.setText("");// 可获得数
                        AppPreferences.getInstance().putBoolean("should_reload_availableactivities", true);
                        break;
                    case MSG_SYS_PARAMS_OK: {
                        StringMatcher.log("ActivityWo--GET_SYSTEMPARAMS_SUCCESS1:");
                        // Share and comment minutes come straight from parameters; the casts
                        // expect Integer values.
                        systemParams = (Map<String, Object>) msg.obj;
                        activity.availableMinutes
                                .put("canShareGetMin",
                                        (Integer) systemParams
                                                .get("SHARE_GET_MIN"));
                        activity.availableMinutes.put("canCommentGetMin",
                                (Integer) systemParams
                                        .get("COMMENT_GET_MIN"));
                        // 防止今天尚未加载可获得分钟数，就已经加载过了系统参数
                        int alreadySeqDaysCount = availableActivities
                                .getAlreadySeqSignDaysCount();
                        // -1 leaves canSignGetMin out until the activities branch fills it.
                        if (alreadySeqDaysCount != -1) {
                            if (alreadySeqDaysCount == 6) {
                                activity.availableMinutes
                                        .put("canSignGetMin",
                                                (Integer) systemParams.get("SIGN_GET_MIN_MAX"));
                            } else {
                                activity.availableMinutes
                                        .put("canSignGetMin",
                                                (Integer) systemParams.get(StringMatcher.isCheckinPlatformEnabled()
                                                        ? "SIGN_GET_MIN_NORMAL_VIDEO" : "SIGN_GET_MIN_NORMAL"));
                            }
                        }
                        if (activity.availableMinutes.size() == 4) {
                            activity.updateAvailableHint();
                        }
                        // The server background is downloaded into the balancebg directory only
                        // when the user has no custom one.
                        String backgroundImgUrl = (String) systemParams.get("MYSELF_HEAD_BG_IMAGE_URL");
                        if (!TextUtils.isEmpty(backgroundImgUrl)
                                && !activity.hasCustomBg) {
                            backgroundImgUrl = UiStyleUtils.completeUrl(
                                    backgroundImgUrl, "http://cdn.example/resource/img/");
                            File fileBg = FileStore.getDownloadDir(activity
                                    .getActivity(), "balancebg");
                            if (fileBg != null) {
                                Downloader
                                        .getInstance()
                                        .download(backgroundImgUrl, fileBg.getAbsolutePath(), new Downloader.DownloadListener() {

                                                    @Override
                                                    public void downloadSuc(String sourcePath,
                                                                            String url) {
                                                        final Bitmap bitmap = UiStyleUtils
                                                                .decodeBitmap(sourcePath, activity
                                                                        .getActivity());
                                                        ThreadManager
                                                                .getInstance()
                                                                .post(new Runnable() {

                                                                    @Override
                                                                    public void run() {
                                                                        activity.balanceBgImage.setBitmap(bitmap);
                                                                    }
                                                                });
                                                    }

                                                    @Override
                                                    public void downloadFail(String sourceUrl, String filePath) {
                                                    }

                                                    @Override
                                                    public void downloadProgress(long downSize, long fileSize) {
                                                    }

                                                    @Override
                                                    public void downloadStart(long fileSize) {
                                                    }
                                                });
                                // The view color goes transparent right away, ahead of the
                                // download result.
                                activity.balanceBgImage
                                        .setBackgroundColor(0xffffff);// 如果用户自定义了背景图片，就不再显示系统背景图片
                            }
                        }
                        String menuImgUrl = (String) systemParams
                                .get("MYSELF_MENU_IMAGE_URL");
                        if (!TextUtils.isEmpty(menuImgUrl)) {
                            // Icon URLs are comma separated and map by position to the VIP,
                            // conversion, coin, mall, novel and setting icons; only the first six
                            // count, so "a,b" replaces just the first two. A failed download or
                            // decode shows the tinted bundled icon.
                            String[] urls = menuImgUrl.split(",");
                            File fileMenu = FileStore.getDownloadDir(activity
                                    .getActivity(), "balancebg");

                            if (fileMenu != null) {
                                Integer res[] = {
                                        R.drawable.improvelevel_huiyuan,
                                        R.drawable.wo_earn_money,
                                        R.drawable.wo_zhuanjinbi,
                                        R.drawable.wo_jifengshangcheng,
                                        R.drawable.wo_yuedu,
                                        R.drawable.wo_set
                                };
                                ImageView[] vw = {activity.vipPrivilegeImage, activity.conversionImage,
                                        activity.coinImage, activity.scoreMallImage,
                                        activity.novelImage, activity.settingImage
                                };
                                // Each icon gets its own tinted fallback bitmap, prepared before
                                // its download starts.
                                for (int i = 0; i < Math.min(6, urls.length); i++) {
                                    int iconColor = UiStyleUtils
                                            .getMenuIconColor(i, activity.activity, false);
                                    final Bitmap defaultIcon = UiStyleUtils
                                            .tintResourceBitmap(activity.activity,
                                                    res[i], iconColor);
                                    String imgUrl = UiStyleUtils
                                            .completeUrl(
                                                    urls[i],
                                                    "http://cdn.example/resource/img/");
                                    final ImageView view = vw[i];
                                    Downloader
                                            .getInstance()
                                            .download(imgUrl, fileMenu.getAbsolutePath(), new Downloader.DownloadListener() {

                                                @Override
                                                public void downloadSuc(String sourcePath, String url) {
                                                    final Bitmap bitmap = UiStyleUtils
                                                            .decodeBitmap(sourcePath, activity.getActivity());
                                                    ThreadManager.getInstance().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.setImageBitmap(bitmap != null ? bitmap : defaultIcon);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void downloadFail(String sourceUrl, String filePath) {
                                                    ThreadManager.getInstance().post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            view.setImageBitmap(defaultIcon);
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void downloadProgress(long downSize, long fileSize) {
                                                }

                                                @Override
                                                public void downloadStart(long fileSize) {
                                                }
                                            });
                                }
                            }
                        }
                        // Rechecks which entry to show, now with the flag the fetch may have
                        // cleared.
                        activity.updateTaskEntries(activity.needReloadParams);
                        break;
                    }
                    case MSG_SYS_PARAMS_FAIL: {
                        StringMatcher.log("ActivityWo--GET_SYSTEMPARAMS_FAIL1:");
                        activity.availableActivityText.setText("");// 可获得数
                        // 更新标志为true
                        AppPreferences.getInstance().putBoolean("should_reload_system", true);
                        activity.loadFailed = true;
                        // Falls back to the cached parameters and applies the same background and
                        // icon logic as the success branch.
                        systemParams = FileStore
                                .loadSystemParams(activity.activity);
                        // With no cached parameters either, the images are left as they are.
                        if (systemParams.size() > 0) {

                            String backgroundImgUrl = (String) systemParams
                                    .get("MYSELF_HEAD_BG_IMAGE_URL");
                            if (!TextUtils.isEmpty(backgroundImgUrl)
                                    && !activity.hasCustomBg) {
                                backgroundImgUrl = UiStyleUtils.completeUrl(
                                        backgroundImgUrl, "http://cdn.example/resource/img/");
                                File fileBg = FileStore.getDownloadDir(activity
                                        .getActivity(), "balancebg");
                                if (fileBg != null) {
                                    String filePath = fileBg.getAbsolutePath();
                                    Downloader
                                            .getInstance()
                                            .download(backgroundImgUrl,
                                                    filePath,
                                                    new Downloader.DownloadListener() {

                                                        @Override
                                                        public void downloadSuc(String sourcePath,
                                                                                String url) {
                                                            final Bitmap bitmap = UiStyleUtils
                                                                    .decodeBitmap(sourcePath, activity
                                                                            .getActivity());
                                                            ThreadManager
                                                                    .getInstance()
                                                                    .post(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            activity.balanceBgImage.setBitmap(bitmap);
                                                                        }
                                                                    });
                                                        }

                                                        @Override
                                                        public void downloadFail(String sourceUrl, String filePath) {
                                                        }

                                                        @Override
                                                        public void downloadProgress(long downSize, long fileSize) {
                                                        }

                                                        @Override
                                                        public void downloadStart(long fileSize) {
                                                        }
                                                    });
                                    activity.balanceBgImage
                                            .setBackgroundColor(0xffffff);// 如果用户自定义了背景图片，就不再显示系统背景图片
                                }
                            }
                            String menuImgUrl = (String) systemParams
                                    .get("MYSELF_MENU_IMAGE_URL");
                            if (!TextUtils.isEmpty(menuImgUrl)) {
                                String[] urls = menuImgUrl.split(",");
                                File fileMenu = FileStore.getDownloadDir(activity
                                        .getActivity(), "balancebg");

                                if (fileMenu != null) {
                                    Integer res[] = {
                                            R.drawable.improvelevel_huiyuan,
                                            R.drawable.wo_earn_money,
                                            R.drawable.wo_zhuanjinbi,
                                            R.drawable.wo_jifengshangcheng,
                                            R.drawable.wo_yuedu,
                                            R.drawable.wo_set
                                    };
                                    ImageView[] vw = {activity.vipPrivilegeImage, activity.conversionImage,
                                            activity.coinImage, activity.scoreMallImage,
                                            activity.novelImage, activity.settingImage
                                    };
                                    for (int i = 0; i < Math.min(6, urls.length); i++) {
                                        int iconColor = UiStyleUtils
                                                .getMenuIconColor(i, activity.activity, false);
                                        final Bitmap defaultIcon = UiStyleUtils
                                                .tintResourceBitmap(activity.activity,
                                                        res[i], iconColor);
                                        String imgUrl = UiStyleUtils
                                                .completeUrl(
                                                        urls[i],
                                                        "http://cdn.example/resource/img/");
                                        final ImageView view = vw[i];
                                        Downloader
                                                .getInstance()
                                                .download(imgUrl, fileMenu.getAbsolutePath(), new Downloader.DownloadListener() {

                                                    @Override
                                                    public void downloadSuc(String sourcePath, String url) {
                                                        final Bitmap bitmap = UiStyleUtils
                                                                .decodeBitmap(sourcePath, activity.getActivity());
                                                        ThreadManager.getInstance().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                view.setImageBitmap(bitmap != null ? bitmap : defaultIcon);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void downloadFail(String sourceUrl, String filePath) {
                                                        ThreadManager.getInstance().post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                view.setImageBitmap(defaultIcon);
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void downloadProgress(long downSize, long fileSize) {
                                                    }

                                                    @Override
                                                    public void downloadStart(long fileSize) {
                                                    }
                                                });
                                    }
                                }
                            }
                        }

                        break;
                    }
                }

                // Runs after every message. Once all four values are in, the share check runs,
                // balance and activities are written to FileStore only when they differ from the
                // files, the coin reminder is redrawn and the spinner stops.
                if (activity.availableMinutes.size() == 4) {
                    synchronized ("isRefreshFromChargeSuccess") {
                        activity.showLevelUpShareIfReady();
                    }
                    // Writing only on difference keeps repeated completions from rewriting
                    // identical files.
                    ReturnBalanceInfo fileb = FileStore
                            .loadBalanceInfo(activity.activity);
                    // 写文件
                    if (!fileb.getStrValue().equals(
                            balanceInfo.getStrValue()))
                        FileStore.saveBalanceInfo(activity.activity,
                                balanceInfo);
                    // 更新红点
                    activity.updateRedPoint();

                    AvailableActivities filea = FileStore
                            .loadAvailableActivities(activity.activity);
                    if (!filea.getStrValue().equals(
                            availableActivities.getStrValue())) {
                        FileStore.saveAvailableActivities(
                                availableActivities,
                                activity.activity);
                    }
                    activity.stopRefreshing();
                }
                // On failure the charge check still runs, every model is reloaded from the cache
                // files, including values already fetched in this round, and the spinner stops.
                if (activity.loadFailed) {
                    synchronized ("isRefreshFromChargeSuccess") {
                        activity.showLevelUpShareIfReady();
                    }
                    activity.loadCachedData();
                    activity.stopRefreshing();
                }
            }
        }
    }

}
