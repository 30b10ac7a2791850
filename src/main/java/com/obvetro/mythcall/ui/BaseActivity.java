/*
 * Base class for the app's activities, plus static helpers they share. getResources applies the
 * font scale stored in preferences to every resource lookup. The static show methods display
 * one-time dialogs driven by AppPreferences flags. Each one marks its has-shown flag before
 * displaying, so the dialog does not return while that flag stays set. RewardThread and
 * LoginThread run network calls off the UI thread. RewardThread hands its outcome to a Handler
 * that updates dialogs, cached balances and broadcasts. LoginThread serializes background logins
 * through a shared lock and sends credential failures back to the login screen.
 */
package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.AvailableActivities;
import com.obvetro.mythcall.models.ReturnBalanceInfo;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.LoadingDialog;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 所有Activity的基类
 */

public abstract class BaseActivity extends Activity {

    /**
     * Request code used by LoginThread when it opens ActivityLogin for a result.
     */
    public static final int REQUEST_CODE_LOGIN = 0x004;

    public static final int NOTICE_ICON_SIZE = 50;
    public static final int NOTICE_TEXT_SIZE = 35;
    /**
     * Matches the what value RewardThread sets on success; failures use the literal 1, handled as
     * case 1 below.
     */
    private static final int MSG_SUCCESS = 0;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;

    private static LoadingDialog loadingDialog;
    private static LevelUpHandler levelUpHandler;


    @Override
    public Resources getResources() {
        Resources resources = super.getResources();
        Configuration config = new Configuration();
        // A new Configuration is built on every call, with fontScale taken from the stored
        // KEY_FONT_SIZE value, and pushed into the shared Resources before they are returned.
        float fontSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        config.fontScale = fontSize;
        resources.updateConfiguration(config, resources.getDisplayMetrics());


        return resources;
    }

    public static void showAnnouncement(final Activity activity) {
        // String literals are interned, so this lock is shared process-wide by every caller. It
        // keeps the read, check and set of the has-shown flag from interleaving.
        synchronized ("USER_ANNOUNCEMENT_HASSHOWN") {
            final String annocenmentTitle = AppPreferences.getInstance().getStringValue("USER_ANNOUNCEMENT_TITLE");
            String annoucenmentUrlOri = AppPreferences.getInstance().getStringValue("USER_ANNOUNCEMENT_URL");
            // Placeholders are replaced only in a non-empty URL. An empty URL stays empty, which
            // hides the cancel button below.
            final String annoucenmentUrl = TextUtils.isEmpty(annoucenmentUrlOri) ? "" : UiStyleUtils.replaceUserPlaceholders(annoucenmentUrlOri );
            String iconUrl = AppPreferences.getInstance().getStringValue("USER_ANNOUNCEMENT_IMAGE_URL");
            boolean hasShowed = false; // 仅显示一次
            hasShowed = AppPreferences.getInstance().getBooleanOr("USER_ANNOUNCEMENT_HASSHOWN", false);
            // Nothing is shown when no title is stored or the announcement has already been shown.
            if (TextUtils.isEmpty(annocenmentTitle) || hasShowed) {
                return;
            }
            // The flag is set before the dialog is built, so even if display fails the
            // announcement is not offered again.
            AppPreferences.getInstance().setBooleanObject("USER_ANNOUNCEMENT_HASSHOWN", true);
            String titleNotice = activity.getString(R.string.title_smile);
            String contentNotice = annocenmentTitle.trim();
            String OKBtnNotice = activity.getString(R.string.click_to_view);
            String cancelBtnNotice = activity.getString(R.string.shoudao);
            // The second button appears only when there is a link for the OK button to open.
            boolean showCancel = !TextUtils.isEmpty(annoucenmentUrl);
            boolean showOk = true;
            boolean cancelable = true;
            int width = 260;
            int color = UiStyleUtils.getCurrentBaseColor(activity);
            boolean canelOutside = false;
            WarningDialog.OnClickOkBtnListener2 onClickOkBtnListener = new WarningDialog.OnClickOkBtnListener2() {
                @Override
                public void onClickOkBtn(View view) {

                    Intent intent = new Intent(activity, ThirdPartyActivity.class);
                    intent.putExtra("title", annocenmentTitle);
                    intent.putExtra("url", annoucenmentUrl);
                    intent.putExtra("hideBottomAndroid", "0");
                    intent.putExtra("hideTopAndroid", "0");
                    intent.putExtra("icon_url", "");
                    intent.putExtra("show_adds", true);
                    intent.putExtra("change_font_size", StringMatcher.isTrimmedOrEmpty(annocenmentTitle));
                    activity.startActivity(intent);

                }
            };

            int SubTextColor = color;
            WarningDialog warningDialog;

            // Two dialog forms are used: a plain text dialog when no image URL is stored,
            // otherwise the image notice layout, whose text and OK listener are filled in through
            // updateContent.
            if (TextUtils.isEmpty(iconUrl)) {
                warningDialog = new WarningDialog(activity, titleNotice,
                        contentNotice, OKBtnNotice, cancelBtnNotice, showCancel, showOk, true, width, color,
                        canelOutside, cancelable);
                warningDialog.setOkWithViewListener(onClickOkBtnListener);
            }
            else{
                warningDialog
                        = new WarningDialog(activity,
                            SubTextColor, "notice", false);
                // A relative icon path is made absolute against the fixed resource prefix before
                // the image is loaded.
                iconUrl = UiStyleUtils.ensureAbsoluteUrl(iconUrl, "http://static.example/resource/img/");
                warningDialog.loadNoticeImage(iconUrl);
                warningDialog.updateContent(titleNotice,
                        contentNotice, OKBtnNotice,
                        cancelBtnNotice,
                        showCancel, showOk,
                        true, width,
                        false, true, true,
                        onClickOkBtnListener, null);
            }
            warningDialog.show();


        }
    }

    /**
     * Shows the tab reminder dots that the stored flags ask for (remind_to_click_find and
     * remind_to_click_wo), on a host that has them (TabHomeActivity); other hosts have none.
     */
    public static void refreshRedPoint(Activity activity) {
        if (activity instanceof TabHomeActivity) {
            TabHomeActivity home = (TabHomeActivity) activity;
            if (AppPreferences.getInstance().getBooleanOr("remind_to_click_find", false)) {
                home.showFindRemind();
            }
            // The reminder on the wo tab defaults to shown when IS_VERSION_14 is true and no value
            // has been stored.
            if (AppPreferences.getInstance().getBooleanOr("remind_to_click_wo", AppPreferences.IS_VERSION_14)) {
                home.showWoRemind();
            }
        }
    }

    public static void showReturnMessage(Context context) {
        // Lock on the interned key literal, so concurrent callers cannot both see the flag unset
        // and show the message twice.
        synchronized ("key_ret_messsage") {
            //返现弹出
            String returnMessage = AppPreferences.getInstance().getStringValue("key_ret_messsage");
            boolean hasShowed = AppPreferences.getInstance().getBooleanOr("key_ret_messsage_has_shown", false);
            if (!TextUtils.isEmpty(returnMessage)//有返现通知
                    && !hasShowed) {//没弹过此返现
                // Marked as shown before display, so each stored message pops up at most once
                // while the flag stays set.
                AppPreferences.getInstance().setBooleanObject("key_ret_messsage_has_shown", true);
                String returnMessageTitle = context.getString(R.string.congradulations);
                String returnMessageContent = returnMessage;
                String returnMessageOk = context.getString(R.string.received);
                String returnMessageCancel = context.getString(R.string.cancel);

                int color = UiStyleUtils.getCurrentBaseColor(context);
                // Per the argument order used throughout this class, this dialog has the cancel
                // button but no OK button, cannot be dismissed by an outside touch, and is
                // cancelable.
                WarningDialog wd = new WarningDialog(context, returnMessageTitle,
                        returnMessageContent, returnMessageOk, returnMessageCancel,
                        true, false, true, 260, color, false, true);
                wd.show();
            }
        }
    }

    public static void showCallerNumberNotice(final Activity activity, boolean cancelable, boolean showOnZero) {
        // When FORCE_SHOW_NUMBER is set, the notice is skipped entirely.
        if (AppPreferences.getInstance().getBooleanWithDefault("FORCE_SHOW_NUMBER")) {
            return;
        }
        synchronized ("Key_CanShowCallerNumber") {
            String caller = AppPreferences.getInstance().getStringValue("Key_CanShowCallerNumber");
            boolean hasShowed = false; // 仅显示一次
            hasShowed = AppPreferences.getInstance().getBooleanOr("Key_CanShowCallerNumber_HasShown", false);

            // For status "0", pref_choose_tc_key is switched to "2" before the has-shown check, so
            // this happens on every call, even after the dialog has been seen.
            if (caller.equals("0")) {
                AppPreferences.getInstance().setString("pref_choose_tc_key", "2");
            }
            if (TextUtils.isEmpty(caller) || hasShowed) {
                return;
            }
            // Only statuses "0" and "1" continue. Any other value returns without setting the
            // has-shown flag.
            if (!(caller.equals("0") || caller.equals("1"))) { // 0过期发通知，1免费通知
                return;
            }
            // If the system parameters lack the try-day entry, the call returns before the flag is
            // set, so a later call can still show the notice.
            final Map<String, Object> map = FileStore.loadSysParams(activity);
            if (!map.containsKey("VIP_0_CALLER_NUMBER_DISP_TRY_DAY")) {
                return;
            }
            String showNumberTryDay = (String) map.get("VIP_0_CALLER_NUMBER_DISP_TRY_DAY");
            // When showOnZero is false, a try-day value of "0" suppresses the notice. LoginThread
            // always passes false.
            if (!showOnZero && showNumberTryDay.equals("0")) {
                return;
            }
            // The flag is set only after every check has passed, right before the dialog is built.
            AppPreferences.getInstance().setBooleanObject("Key_CanShowCallerNumber_HasShown", true);
            String rechargeContent = "";
            if (map.containsKey("PROMPT_RECHARGE_ADD_INFO")) {
                rechargeContent = (String) map.get("PROMPT_RECHARGE_ADD_INFO");
                // An empty or absent recharge note becomes "", so the formatted messages receive
                // an empty string rather than null.
                if (TextUtils.isEmpty(rechargeContent)) {
                    rechargeContent = "";
                }
            }
            String title = "", message = "";
            String dayRemain = AppPreferences.getInstance().getStringValue("Key_RemainShowCallerNumberDays");
            if (caller.equals("0")) {
                title = activity.getString(R.string.notice);
                message = activity.getString(R.string.show_num_out_of_date, rechargeContent);
            } else if (caller.equals("1")) {
                title = activity.getString(R.string.congradulations);
                message = activity.getString(R.string.show_num_in_try, dayRemain, rechargeContent);
                // Status "1" sets pref_choose_tc_key to "1"; status "0" already set it to "2"
                // above.
                AppPreferences.getInstance().setString("pref_choose_tc_key", "1");
            }
            String ok = activity.getString(R.string.continue_use);
            String cancel = activity.getString(R.string.improve_level);
            int color = UiStyleUtils.getCurrentBaseColor(activity);
            // The inner cancel flag is always true. Whether a touch outside the dialog dismisses
            // it follows the caller's cancelable argument.
            boolean canelInside = true, cancelOutside = cancelable;
            WarningDialog dialog = new WarningDialog(activity, title, message, ok, cancel, true, true, true, 260, color,
                    cancelOutside, canelInside);
            // The cancel button, labelled as improving the level, opens FinalActivity. The OK
            // button only closes the dialog.
            dialog.setCancelListener(new WarningDialog.OnClickCancelBtnListener() {
                @Override
                public void onClickCancelBtn() {
                    Intent intent = new Intent(activity, FinalActivity.class);
                    activity.startActivity(intent);
                }
            });

            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UiStyleUtils.wrapContextWithLanguage(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Requests a reward on a background thread. The constructor shows the loading dialog, builds
     * the ad dialog and creates RewardHandler on the calling thread's Looper, so it must be called
     * from a thread with a Looper, in practice the UI thread. start() then performs the request,
     * and handleMessage runs back on that thread.
     */
    public static class RewardThread extends Thread {
        private Activity activity;
        private LoadingDialog loadingDialog;
        private RewardHandler resultHandler;
        private String requestParam;
        private com.obvetro.mythcall.widget.WarningDialog resultDialog;

        public RewardThread(Activity activity, String requestParam, int count) {
            this.activity = activity;

            int color = UiStyleUtils.getCurrentBaseColor(activity);
            loadingDialog = new LoadingDialog(activity, color, true, true);
            loadingDialog.show();
            this.requestParam = requestParam;

            //创建弹出的窗口
            resultDialog = EarnCallFareActivity.buildAdDialog(activity, color, false);

            resultHandler = new RewardHandler(activity, loadingDialog, count);
        }

        @Override
        public void run() {
            super.run();

            // The message is obtained before the try, so the finally block always has a message to
            // send.
            Message msg = resultHandler.obtainMessage();

            try {
                String accont = AppPreferences.getInstance().getPhoneNumber();
                // The response text comes back from the helper. An empty reply is treated as a
                // connection failure.
                String monitor = ApiClient.getErrorHelper().encodeUtf(accont, requestParam);
                if (!TextUtils.isEmpty(monitor)) {
                    monitor = monitor.trim();
                    JSONObject jo = new JSONObject(monitor);
                    String success = jo.getString("resultCode");
                    String reason = jo.getString("reason");

                    // resultCode "0" gives what 0, with optional minutes and the parsed ad fields
                    // in the data bundle and the ad dialog as obj. Any other code gives what 1,
                    // with the server's reason as the toast text.
                    if (success.equals("0")) {
                        Bundle data = new Bundle();
                        if (jo.has("minutes")) {
                            data.putInt("minutes", jo.getInt("minutes"));
                        }

                        msg.what = 0;
                        FinalActivity.parseAdData(jo, data, resultDialog != null ? resultDialog.getPlatform() : "");
                        msg.obj = resultDialog;
                        msg.setData(data);
                    } else {
                        msg.what = 1;
                        msg.obj = reason;
                    }
                } else {
                    msg.what = 1;
                    msg.obj = activity.getString(R.string.server_connection_error);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                msg.what = 1;
                msg.obj = activity.getString(R.string.server_data_cannot_resolve);
            } finally {
                // Sending in finally means the handler, which dismisses the loading dialog, hears
                // back on each outcome produced above.
                resultHandler.sendMessage(msg);
            }
        }

        /**
         * Holds the activity and the loading dialog only through weak references, reading them
         * back when a message arrives.
         */
        private static class RewardHandler extends Handler {
            private WeakReference<Activity> activityRef;
            private WeakReference<LoadingDialog> loadingDialogRef;
            private WeakReference<Integer> countRef;

            private RewardHandler(Activity activity, LoadingDialog dialog, int count) {
                activityRef = new WeakReference<>(activity);
                loadingDialogRef = new WeakReference<>(dialog);
                countRef = new WeakReference<>(count);
            }

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                LoadingDialog loadingDialog = loadingDialogRef.get();
                Activity activity = activityRef.get();
                int count = countRef.get();

                switch (msg.what) {
                    case MSG_SUCCESS:
                        loadingDialog.dismiss();
                        String cancel = activity.getString(R.string.cancel);
                        String ok = activity.getString(R.string.ok);
                        WarningDialog resultDialog = (WarningDialog) msg.obj;
                        Bundle bundle = msg.getData();
                        //显示恭喜获得
                        String message;
                        int minutes;
                        // A ShowPanActivity host gets the extra-lottery-chance message and 0
                        // minutes. Other hosts get the minutes from the bundle, which
                        // Bundle.getInt reads as 0 when the key is absent.
                        boolean isLottery = activity instanceof ShowPanActivity;
                        if (isLottery) {
                            message = activity.getString(R.string.congradulation_extra_lottery_time);
                            minutes = 0;
                        } else {
                            minutes = bundle.getInt("minutes");

                            message = activity.getString(R.string.congraulations_for_you_to_achieve, String.valueOf(minutes));
                        }
                        String title = activity.getString(R.string.congradulations);

                        // With no ad dialog, a plain congratulation dialog is shown. Otherwise the
                        // ad dialog receives the ad data from the bundle and this text.
                        if (resultDialog == null) {
                            int color = UiStyleUtils.getCurrentBaseColor(activity);
                            WarningDialog dialog1 = new WarningDialog(activity, title,
                                    message, ok, cancel, true, false, true, 260, color, true, true);

                            dialog1.show();
                        } else {
                            resultDialog.bindNewsAd(bundle);
                            resultDialog.updateContent(title, message, ok, cancel, true, false, true, 260,
                                    true, true, false, null, null);

                            resultDialog.show();


                        }
                        // The cached balance is loaded once and updated below only for the hosts
                        // that add minutes to it.
                        ReturnBalanceInfo lastBalance = FileStore.loadBalanceInfo(activity);

                        //刷新tab
                        if (activity instanceof HomeActivity && HomeActivity.getInstance().getTabView().getCurrentPage() == HomeTabType.DIALER
                                || activity instanceof ActivityContactDetail
                                || activity instanceof SearchContactActivity
                                ) {
                            // The dialer tab, contact detail and search hosts only get a refresh
                            // broadcast. The wo tab and score trade hosts also add the reward to
                            // the cached balance, and the lottery host adjusts its counters.
                            Intent intent = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.SHAREAFTERHANGUP");
                            activity.sendBroadcast(intent);
                        } else if (activity instanceof HomeActivity && HomeActivity.getInstance().getTabView().getCurrentPage() == HomeTabType.WO) {
                            Intent i = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LEVELIMPROVE");
                            i.putExtra("reward", minutes);
                            activity.sendBroadcast(i);

                            ReturnBalanceInfo info = lastBalance;
                            // The cached balance is a numeric string. For example, a balance of
                            // "30" and a reward of 5 are saved as "35".
                            info.setBalanceMinutes(String.valueOf(Integer.parseInt(info.getBalanceMinutes()) + minutes));
                            FileStore.saveBalanceInfo(activity, info);
                        } else if (activity instanceof ScoreTradeActivity) {
                            Intent i = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.EXCHANGE");
                            i.putExtra("reward", minutes);
                            activity.sendBroadcast(i);

                            ReturnBalanceInfo info = lastBalance;
                            info.setBalanceMinutes(String.valueOf(Integer.parseInt(info.getBalanceMinutes()) + minutes));
                            FileStore.saveBalanceInfo(activity, info);
                        } else if (isLottery) {
                            ((ShowPanActivity) activity).remainTimes++;
                            ((ShowPanActivity) activity).shareRemainTimes--;
                            Intent i = new Intent("com.obvetro.mythcall.ui.ActivityWo.MinutesGain.LOTTERY");
                            i.putExtra("todayLotteryShareRemainTimes", ((ShowPanActivity) activity).shareRemainTimes);
                            i.putExtra("todayLotteryRemainTimes", ((ShowPanActivity) activity).remainTimes);
                            activity.sendBroadcast(i);

                            AvailableActivities availableActivities = FileStore.loadAvailableActivities(activity);
                            availableActivities.setTodayLotteryShareRemainTimes(((ShowPanActivity) activity).shareRemainTimes);
                            availableActivities.setTodayLotteryRemainTimes(((ShowPanActivity) activity).remainTimes);
                            FileStore.saveAvailableActivities(availableActivities, activity);
                            EarnCallFareActivity earnCallFareActivity = EarnCallFareActivity.getInstance();
                            if (earnCallFareActivity != null) {
                                earnCallFareActivity.setLotteryShareRemainTimes(((ShowPanActivity) activity).shareRemainTimes);
                                earnCallFareActivity.setLotteryRemainTimes(((ShowPanActivity) activity).remainTimes);
                                earnCallFareActivity.refreshList();
                            }
                            ((ShowPanActivity) activity).updateRemainText();
                        }
                        break;

                    case 1:
                        // Failure: the loading dialog closes and msg.obj, the reason or error text
                        // set in run, is shown as a long toast.
                        loadingDialog.dismiss();
                        WarningDialog.showToastWithAnim(activity, (String) msg.obj, R.style.ToastAnim, Toast.LENGTH_LONG);
                        break;
                }
            }
        }
    }

    /**
     * Static, so only one LoginThread at a time, across all activities, runs the login sequence.
     */
    private static Lock loginLock = new ReentrantLock();

    public static class LoginThread extends Thread {
        private WeakReference<Activity> activityRef;

        public LoginThread(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            super.run();
            Thread.currentThread().setName("BaseActivity--ThreadLogin");
            try {
                loginLock.lock();
                final Activity activity = activityRef.get();
                // Skips the launcher and entry screens, and returns when the activity has already
                // been collected.
                if (activity == null || activity instanceof ActivityLauncher || activity instanceof EntryActivity) {
                    return;
                }
                // A set has_logined_background flag means a background login already happened, so
                // there is nothing to do.
                if (AppPreferences.getInstance().getBoolean("has_logined_background")) { // 检查是否已经登录过
                    return;
                }
                final String phone = AppPreferences.getInstance().getPhoneNumber();

                String password = AppPreferences.getInstance().getPassword();

                // Without a stored password there is nothing to log in with.
                if (TextUtils.isEmpty(password)) {
                    return;
                }
                String code = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
                String number = phone;
                // Numbers outside code "86" get an international prefix. For example, code "44"
                // and phone "1234" become "00441234". An empty code or "86" leaves the phone
                // unchanged.
                if (!TextUtils.isEmpty(code) && !code.equals("86")) {
                    number = "00" + code + phone;
                }

                try {
                    // On success, the UI thread shows the return message and then the
                    // caller-number notice, with showOnZero false. The activity is read again from
                    // activityRef when those run.
                    ApiClient.getErrorHelper().startPayment(activity, number, password);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            BaseActivity.showReturnMessage(activityRef.get());
                            BaseActivity.showCallerNumberNotice(activityRef.get(), false, false);
                        }
                    });
                } catch (AppException e) {
                    // Errors are told apart by comparing the message with localized strings. The
                    // HTTP-get error text is excluded from both branches, and other messages fall
                    // through with no action.
                    String message = e.getMessage();
                    if (!message.equals(activity.getString(R.string.login_http_get_error)) &&
                            message.contains(activity.getString(R.string.account_or_psw_wrong))) { // 密码错误，需要重新登录
                        // A wrong password clears the stored password and the first-launch flag,
                        // then opens the login screen with a warning, using REQUEST_CODE_LOGIN.
                        AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
                        AppPreferences.getInstance().setPassword("");
                        Intent intent = new Intent(activity, ActivityLogin.class);
                        intent.putExtra("warning_words", activity.getString(R.string.your_psw_changed_pls_relogin));
                        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    } else if (!message.equals(activity.getString(R.string.login_http_get_error)) &&
                            message.contains(activity.getString(R.string.account_invalid, ""))) { // 号码被删掉，需要重新登录
                        AppPreferences.getInstance().setBooleanObject("first_launch_suceeded_once_key", false);
                        AppPreferences.getInstance().setPassword("");
                        Intent intent = new Intent(activity, ActivityLogin.class);
                        // The contact shown in the warning is the value
                        // StringMatcher.findValueByPrefix picks from the CONTACT system parameter.
                        final String contactNumber = StringMatcher.findValueByPrefix("qq",
                                (String) FileStore.loadSysParams(MyApplication.getAppContext()).get("CONTACT"));
                        intent.putExtra("warning_words", activity.getString(
                                R.string.account_invalid, contactNumber));
                        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The clipboard is written on the UI thread, after the login
                                // screen has been started.
                                ApiUtil.copyToClipboard(activity, contactNumber);
                            }
                        });
                    }
                }
            } finally {
                loginLock.unlock();
            }
        }
    }

    /**
     * On MSG_SUCCESS, dismisses the static loadingDialog, reads the cached balance and the VIP
     * payment thresholds, and opens ImproveLevelActivity with the current level, top level, total
     * paid and the thresholds of the current and next level. An empty level or an empty threshold
     * table shows a network-error toast instead.
     */
    private static class LevelUpHandler extends Handler {
        private Activity activity;

        private LevelUpHandler(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_SUCCESS) {
                loadingDialog.dismiss();
                ReturnBalanceInfo info = FileStore.loadBalanceInfo(activity);
                String currentLevel = info.getVipLevel();
                SparseIntArray vipAmounts = FileStore.loadVipTotalPayAmounts(activity);
                if (currentLevel.equals("") || vipAmounts.size() <= 0) {
                    WarningDialog.showToastWithAnim(activity, activity.getString(R.string.network_error), R.style.ToastAnim, Toast.LENGTH_LONG);
                } else {
                    int vipLevel = Integer.parseInt(currentLevel);
                    // SparseIntArray.get returns 0 for a missing key. For example, with the table
                    // {1:0, 2:100, 3:300} and level 2, begin is 100 and end is 300. At level 3,
                    // end becomes 0.
                    int begin = vipAmounts.get(vipLevel);
                    int end = vipAmounts.get(vipLevel + 1);
                    int max = FileStore.lastKey(vipAmounts);
                    int totalPayAmount = Integer.valueOf(info.getTotalPayAmount());

                    Intent intent = new Intent(activity, ImproveLevelActivity.class);
                    intent.putExtra("currentLevel", vipLevel);
                    intent.putExtra("maxLevel", max);
                    intent.putExtra("totalPayAmount", totalPayAmount);
                    intent.putExtra("begin", begin);
                    intent.putExtra("end", end);
                    activity.startActivity(intent);
                }
            }
        }
    }

}
