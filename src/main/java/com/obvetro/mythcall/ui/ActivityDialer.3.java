package com.obvetro.mythcall.ui;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.csipsimple.service.SipService;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.Contacts;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.receiver.ReceiverForSipService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.AppException;
import com.obvetro.mythcall.utils.SipAccountConfig;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.DateUtil;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.AppLogger;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.SharePopup;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityDialer extends BaseFragment implements View.OnClickListener,
        AddressText.AddressTextListener {
    /**
     * Message code for the delayed refresh of the reminder page. It is scheduled and cancelled in
     * the view updates below.
     */
    private static final int NOTIFY_UPATE_PPD_PAGE = 2;
    private static ReceiverForSipService sipReceiver;
    private static boolean dialerFlag;
    private static String currentNumber = "";
    private static boolean isRegistered;
    private static int forceCallCount;
    private static Timer autoScrollTimer;
    private static TimerTask autoScrollTask;
    private static long callStartTime;
    private static int sRetryCount;
    private static Handler sHandler;

    private DialerHandler uiHandler;
    private boolean compactLayout = false;
    private RelativeLayout searchLayout;
    private AddressText addressText;
    private EditText numberInput;
    private TextView addressHint;
    private LinearLayout emptyContactLayout;
    private ListView contactList;
    private TextView addContactText;
    private TextView titleView;
    private RelativeLayout bottomBar;
    private int themeColor;
    private ScaleAnimation scaleAnimation;
    private RotateAnimation rotateAnimation;
    private View headerView;
    private TextView countText;
    private ListView recentList;

    private CallLogAdapter callLogAdapter;

    private int animationCounter = 0;

    private List<Map<String, Object>> callLogItems = new ArrayList<Map<String, Object>>();

    private List<Contacts> contacts = new ArrayList<Contacts>();
    private TextView tipText;
    private TextView newContactText;
    private TextView durationText;
    private TextView digitLabel;
    private TextView letterLabel;
    private Drawable normalDrawable;
    private Drawable pressedDrawable;
    private Drawable deleteIcon;
    private Drawable answerDrawable;
    private SearchContactAdapter contactAdapter;
    private IdleTimerTouchListener touchListener;
    private DialPagerAdapter pagerAdapter;
    private Bitmap avatarBitmap2;
    public Activity hostActivity;

    /**
     * Hands the number to ActivityWaiting after normalizing it. The settings request runs on its
     * own thread and does not delay the call; an AppException is only printed.
     */
    public static void dialNumber(final String number, final Activity activity) {
        new Thread() {
            @Override
            public void run() {
                try {
                    ApiClient.getErrorHelper().openSettings(activity);
                } catch (AppException e) {
                    e.printStackTrace();
                }
            }
        }.start();
        String phoneNumber = StringMatcher.digitsOnlyWithPlus(number);
        clearDialerInput();
        Intent intent = new Intent(activity, ActivityWaiting.class);
        Bundle bundle = new Bundle();
        // A leading "+" becomes "00", and a "0086" prefix is then removed. Example: "+8610123"
        // becomes "008610123", then "10123". "+4420..." becomes "004420..." and keeps its prefix.
        if (phoneNumber.startsWith("+"))
            phoneNumber = "00" + phoneNumber.substring(1);
        if (phoneNumber.startsWith("0086"))
            phoneNumber = phoneNumber.substring(4);
        AppPreferences preferences = AppPreferences.getInstance();
        // Only updated while the stored value is nonzero. A number starting with a single "0"
        // (e.g. "010...") stores 2. Anything else, including "00..." numbers, stores 1.
        if (preferences.getIntWithDefault("KEY_REMIND_TO_SET_AREACODE") != 0) {
            if (phoneNumber.startsWith("0") && !phoneNumber.startsWith("00")) {
                preferences.setInt("KEY_REMIND_TO_SET_AREACODE", 2);
            } else {
                preferences.setInt("KEY_REMIND_TO_SET_AREACODE", 1);
            }
        }
        bundle.putString(BroadcastKeys.EXTRA_CONTACT_NUMBER, phoneNumber);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * Starts SipService and waits for it asynchronously through broadcasts. The call is placed
     * once the service is both registered and bound, or 5000 ms after start if only registration
     * succeeded.
     */
    private static void placeSipCall(final String sipCallNumber, final Activity activity) {
        System.out.println("ActivityDialer--placeCallWithOption--sipCallNumber:" + sipCallNumber);
        activity.startService(new Intent(activity, SipService.class));

        // Per-call state lives in static fields. The timer and receiver callbacks can then read it
        // after the fragment that started the call is gone.
        dialerFlag = false;
        isRegistered = false;
        callStartTime = System.currentTimeMillis();
        currentNumber = sipCallNumber;

        // Cancels any poller left from an earlier call, so only one timer watches the current
        // number.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTask.cancel();
            autoScrollTimer = null;
            autoScrollTask = null;
        }
        autoScrollTimer = new Timer();
        autoScrollTask = new TimerTask() {
            @Override
            public void run() {
                // Fires only when registration has succeeded but no bind callback has set
                // dialerFlag within 5000 ms of callStartTime. Setting the flag here also stops the
                // later callbacks from treating the call as unbound.
                if (System.currentTimeMillis() - callStartTime > 5000 && isRegistered && !dialerFlag) {// 5秒钟未bound成功、但却已经register，需要强制拔打
                    AppLogger.info("slizp", "----------------------------ActivityDialer--TimerTask--force call"
                            + Thread.currentThread().getName());
                    dialerFlag = true;// force call
                    // forceCallCount is shared by this timer, onRegistered and onBoundSuccess.
                    // Whichever reaches zero first increments it, so placeSipCall2 runs at most
                    // once per placeSipCall.
                    if (forceCallCount == 0) {
                        forceCallCount++;
                        if (InCallActivity.getInstance() != null) {
                            // TimerTask runs on the timer's own thread. The call is posted to the
                            // UI thread, and only while an InCallActivity instance exists.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    placeSipCall2(currentNumber, activity);
                                }
                            });
                        }
                    }
                }
            }
        };
        autoScrollTimer.schedule(autoScrollTask, 0, 500);
        // Resetting after scheduling cannot race the timer. It cannot force a call until 5000 ms
        // after callStartTime, which was set just above.
        forceCallCount = 0;
        sRetryCount = 0;

        sipReceiver = new ReceiverForSipService();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_REGISTERE_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTERED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_UNREGISTER_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_RESSTART_SIPSTACK_FAIL");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_BOUND_FAILED");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_SUCCESS");
        filter.addAction("com.obvetro.mythcall.receiver.ReceiverForSipService.ACTION_SERVICE_START_FAILED");
        // Registered on the application context so it is not tied to the calling activity. It is
        // unregistered again in onUnregistered or onRegisterFailed.
        activity.getApplicationContext().registerReceiver(sipReceiver, filter);
        sipReceiver.setListener(new ReceiverForSipService.SipServiceListener() {
            @Override
            public void onUnregisterFailed() {

            }

            @Override
            public void onUnregistered() {
                try {
                    // After unregistration, a bound service is unbound and the poller stopped.
                    // Errors are swallowed so the receiver below is still unregistered.
                    if (HomeActivity.getInstance() != null && HomeActivity.getInstance().sipService != null) {
                        if (dialerFlag) {
                            HomeActivity.getInstance().unbindService(HomeActivity.getInstance().sipServiceConnection);
                            dialerFlag = false;
                            autoScrollTimer.cancel();
                            autoScrollTask.cancel();
                            autoScrollTimer = null;
                            autoScrollTask = null;
                        }
                    }
                } catch (Exception e) {
                }

                try {
                    if (sipReceiver != null) {
                        activity.getApplicationContext().unregisterReceiver(sipReceiver);
                        sipReceiver = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onRegistered() {
                AppLogger.info("slizp", "ActivityDialer--onRegistered--bound:" + dialerFlag);
                isRegistered = true;
                // A call needs both registration and a bind. Whichever of onRegistered or
                // onBoundSuccess arrives second places the call. Unlike the bound path, this one
                // also requires an InCallActivity instance.
                if (dialerFlag && isRegistered && forceCallCount == 0) {
                    forceCallCount++;
                    InCallActivity inst = InCallActivity.getInstance();
                    if (inst != null) {
                        inst.showConnectedState();
                        placeSipCall2(currentNumber, activity);
                    }
                }
            }

            @Override
            public void onRegisterFailed() {
                // Same teardown as onUnregistered. Dropping the receiver keeps later broadcasts
                // from acting on this call.
                if (HomeActivity.getInstance() != null && HomeActivity.getInstance().sipService != null) {
                    try {
                        if (dialerFlag) {
                            HomeActivity.getInstance().unbindService(HomeActivity.getInstance().sipServiceConnection);
                            dialerFlag = false;
                            autoScrollTimer.cancel();
                            autoScrollTask.cancel();
                            autoScrollTimer = null;
                            autoScrollTask = null;
                        }
                    } catch (Exception e) {
                    }
                }
                if (sipReceiver != null) {
                    activity.getApplicationContext().unregisterReceiver(sipReceiver);
                    sipReceiver = null;
                }
            }

            @Override
            public void onRestartSipStackSuccess() {

            }

            @Override
            public void onRestartSipStackFailed() {

            }

            @Override
            public void onBoundSuccess() {
                AppLogger.info("slizp", "ActivityDialer--onBoundSuccess--registered:" + isRegistered);
                // Marks the service as bound. If registration already arrived, this completes the
                // pair and places the call.
                dialerFlag = true;
                if (dialerFlag && isRegistered && forceCallCount == 0) {
                    forceCallCount++;
                    placeSipCall2(currentNumber, activity);
                }
            }

            @Override
            public void onBoundFailed() {

            }

            @Override
            public void onServiceStartSuccess() {
                // sRetryCount lets a repeated start-success broadcast switch the account and bind
                // only once per placeSipCall. The account is switched before binding, because
                // binding registers the account.
                if (sRetryCount == 0) {
                    sRetryCount++;
                    AppLogger.info("slizp", "ActivityDialer--onStartServiceSuccess");
                    SipAccountConfig.switchSipAccount(activity, true);// 这里先切换过去
                    // 再bind服务(注册账号)
                    HomeActivity homeActivity = HomeActivity.getInstance();
                    if (homeActivity != null) {
                        Intent intent = new Intent(homeActivity, SipService.class);
                        HomeActivity.getInstance().bindService(intent, HomeActivity.getInstance().sipServiceConnection, Context.BIND_AUTO_CREATE);
                    }
                }
            }

            @Override
            public void onServiceStartFailed() {

            }
        });
    }

    private void checkUserAnnouncement() {
        SimpleDateFormat format = DateUtil.newChinaDateFormat("yyyy-MM-dd");
        long currentTime = System.currentTimeMillis();
        String date = format.format(new Date(currentTime));
        AppPreferences preferences = AppPreferences.getInstance();
        // For the fixed-width yyyy-MM-dd format, string order equals date order. The check
        // therefore runs at most once per day.
        if (date.compareTo(preferences.getStringValue("KEY_DIALER_LAUNCH_TIME")) > 0) {
            // 新的一天开始，检查需要更新的内容
            preferences.setString("KEY_DIALER_LAUNCH_TIME", date);

            // 这里获取文件，遍历列表，然后遍历已读标识
            int name = preferences.getInt("KEY_USER_ANNOUNCEMENT_TOP_POS", -1);
            String titles = preferences.getStringValue("USER_ANNOUNCEMENT_TOP_TITLES");
            if (TextUtils.isEmpty(titles)) {
                titles = "";
            }
            // An empty string splits to a single empty element. Empty titles are skipped by the
            // isEmpty checks below.
            String[] titleArr = titles.split(";");
            // The stored position is the last announcement shown; -1 means none. A position beyond
            // the current list skips the whole check.
            if (name != -1 && name < titleArr.length) {
                // 这里读取文件中缓存的名字
                String filePath = hostActivity.getFilesDir() + "/USER_ANNOUNCEMENT_TOP_NAME";
                List<String> nameLst = (List<String>) FileStore.readObjectAtPath(hostActivity, filePath);

                // 这里读取文件中已读的id
                filePath = hostActivity.getFilesDir() + "/USER_ANNOUNCEMENT_TOP_NAMES";
                List<String> namesLst = (List<String>) FileStore.readObjectAtPath(hostActivity, filePath);
                if (namesLst == null) {
                    namesLst = new ArrayList<String>();
                }
                if (nameLst == null) {
                    nameLst = new ArrayList<String>();
                }

                int show = -1;
                int firstUnreadPos = -1;
                String showTitle = null;// 第一个未读的公告的标题
                // Searches from just after the last shown position and wraps to the start below.
                // It picks the first title found in neither list. It also remembers the first
                // title that is not in the read list, as a fallback.
                for (int i = name + 1; i < titleArr.length; i++) {
                    String title = titleArr[i];
                    if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && !nameLst.contains(title)) {
                        show = i;
                        break;
                    }
                    if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && TextUtils.isEmpty(showTitle)) {
                        firstUnreadPos = i;
                        showTitle = title;
                    }
                }
                if (show != -1) {
                    preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", show);
                    preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                    preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
                    showAnnouncement();
                } else {
                    // The wrap-around pass includes the last shown position itself.
                    for (int i = 0; i <= name; i++) {
                        String title = titleArr[i];
                        if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && !nameLst.contains(title)) {
                            show = i;
                            break;
                        }
                        if (!TextUtils.isEmpty(title) && !namesLst.contains(title) && TextUtils.isEmpty(showTitle)) {
                            firstUnreadPos = i;
                            showTitle = title;
                        }
                    }
                    if (show != -1) {
                        preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", show);
                        preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                        preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", false);
                        showAnnouncement();
                    } else {
                        // Every title left is in nameLst. The first one not yet read is shown
                        // again, with KEY_SHOWN_USER_ANNOUNCEMENT_TOP set to true instead of
                        // false.
                        if (!TextUtils.isEmpty(showTitle)) {
                            preferences.setInt("KEY_USER_ANNOUNCEMENT_TOP_POS", firstUnreadPos);
                            preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", true);
                            preferences.setBooleanObject("KEY_SHOWN_USER_ANNOUNCEMENT_TOP", true);
                            showAnnouncement();
                        } else {
                            // Nothing unread remains, so the top announcement is hidden.
                            preferences.setBooleanObject("SHOW_USER_ANNOUNCEMENT_TOP", false);
                            showAnnouncement();
                        }
                    }
                }
            }

        }
    }

    private void updateTextSizes() {
        titleView.setTextSize(compactLayout ? 15 : 18);
        titleView.getPaint().setFakeBoldText(true);
        addressText.setTextSize(compactLayout ? 26 : 28);
        float textSize = AppPreferences.getInstance().getFloat("KEY_FONT_SIZE");
        int maxHintSize = compactLayout ? 10 : 12;
        // Past a font scale of 1.125 the hint is shrunk to stay in place. Example: normal layout
        // at scale 1.25 gives 12 / 1.25 * 1.125 = 10.8, truncated to 10.
        if (textSize > 1.125f) {
            maxHintSize = (int) ((float) maxHintSize / textSize * 1.125);
        }
        addressHint.setTextSize(maxHintSize);
        tipText.setTextSize(compactLayout ? 14 : 16);
        digitLabel.setTextSize(compactLayout ? 14 : 16);
        letterLabel.setTextSize(compactLayout ? 14 : 16);
        durationText.setTextSize(compactLayout ? 14 : 16);
        newContactText.setTextSize(compactLayout ? 14 : 16);
        addContactText.setTextSize(compactLayout ? 14 : 16);
        numberInput.setTextSize(compactLayout ? 11 : 13);
    }

    private static void showShareDialog(final Activity activity, final String rewardMins, final String callTime, final String hangUpText,
            final String title, final String originTitle,
            final String shareTitle, final String resShareImageUrl) {
        // Created once and reused by later dialogs. It moves share callbacks onto this handler's
        // thread. Code 0 starts the reward thread, 1 shows the cancel toast, and 2 shows the
        // failure text carried in msg.obj.
        if (sHandler == null) {
            sHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    switch (msg.what) {
                        case 0:
                            new BaseActivity.RewardThread(activity, "11",
                                    HomeTabType.DIALER.index).start();
                            break;
                        case 1:
                            WarningDialog.showToastWithAnim(activity, activity.getString(R.string.share_cancel), R.style.ToastAnim, 1);
                            break;
                        case 2:
                            String warning = (String) msg.obj;
                            WarningDialog.showToastWithAnim(activity, warning, R.style.ToastAnim, 1);
                            break;
                    }
                }
            };
        }

        final String content = activity.getString(R.string.congradulations);
        final String hint = activity.getString(R.string.hang_up_share_hint, callTime, rewardMins);
        final String okText = activity.getString(R.string.share_to_get_minutes, rewardMins);
        final String cancelText = activity.getString(R.string.cancel);

        int color = UiStyleUtils.getCurrentBaseColor(activity);
        WarningDialog shareDialog = new WarningDialog(activity, content, hint,
                okText, cancelText, true, false, true, 260, color,
                true, true);
        shareDialog.show();
        shareDialog.setOkWithViewListener(new WarningDialog.OnClickOkBtnListener2() {
            @Override
            public void onClickOkBtn(View view) {
                File file = FileStore.findCacheFile(activity, "share_default_image");
                String path;
                // Without a cached image no local path is set. The remote image URL is always set.
                if (file != null) {
                    path = file.getAbsolutePath();
                } else {
                    path = "";
                }
                ShareContent shareContent = new ShareContent();
                shareContent.setTitle(shareTitle);
                shareContent.setTitleUrl(title);
                shareContent.setOriginTitleUrl(originTitle);
                shareContent.setText(hangUpText);
                shareContent.setSite(activity.getString(R.string.app_name));
                shareContent.setSiteUrl(title);
                if (!TextUtils.isEmpty(path)) {
                    shareContent.setImagePath(path);
                }
                shareContent.setImageUrl(resShareImageUrl);
                SharePopup sharePopup = new SharePopup(activity,
                        1, shareContent);
                sharePopup.showAt(view);
                sharePopup.setListener(new SharePopup.OnShareListener() {

                    @Override
                    public void onShareFailed(String platform, String msg) {
                        Message message = sHandler.obtainMessage();
                        message.what = 2;
                        message.obj = activity.getString(R.string.share_failure, msg);
                        sHandler.sendMessage(message);
                    }

                    @Override
                    public void onShareComplete() {
                        sHandler.sendEmptyMessage(0);
                    }

                    @Override
                    public void onPlatformSelected(String platform) {
                    }

                    @Override
                    public void onCancel() {
                        sHandler.sendEmptyMessage(1);
                    }

                });
            }
        });
    }

    private void updateCallLogView() {
        if (emptyContactLayout != null) {
            emptyContactLayout.setVisibility(View.GONE);
        }
        // With no call log entries, the reminder bar is built lazily and shown.
        if (callLogItems.size() <= 0) {
            // 显示提示页面
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
            if (bottomBar == null) {
                initRemindPages();
            }
            bottomBar.setVisibility(View.VISIBLE);
            countText.setText(getString(R.string.your_calllog_priority_is_ban));
            // The 8000 ms update is queued only if none is pending, so repeated refreshes do not
            // stack messages.
            if (!uiHandler.hasMessages(NOTIFY_UPATE_PPD_PAGE)) {
                uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
                uiHandler.sendEmptyMessageDelayed(NOTIFY_UPATE_PPD_PAGE, 8000);
            }
        } else {
            recentList.setVisibility(View.VISIBLE);
            contactList.setVisibility(View.GONE);
            // A null bar was never shown, so there is no pending update to cancel.
            if (bottomBar != null) {
                bottomBar.setVisibility(View.GONE);
                if (uiHandler.hasMessages(NOTIFY_UPATE_PPD_PAGE)) {
                    uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
                }
            }
        }
    }

    private void updateContactView() {
        if (contacts.size() <= 0) {
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
            emptyContactLayout.setVisibility(View.VISIBLE);
        } else {
            recentList.setVisibility(View.GONE);
            contactList.setVisibility(View.VISIBLE);
            emptyContactLayout.setVisibility(View.GONE);
        }

        // The adapter is created on first use. Later refreshes notify it and scroll back to the
        // top.
        if (contactAdapter == null) {
            contactAdapter = new SearchContactAdapter();
            contactList.setAdapter(contactAdapter);
        } else {
            contactAdapter.notifyDataSetChanged();
            contactList.setSelection(0);
        }
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
            uiHandler.removeMessages(NOTIFY_UPATE_PPD_PAGE);
        }
    }

    private class AuthorityClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Intent intent = new Intent(hostActivity,
                    AuthoritySettersActivity.class);
            intent.putExtra("type", 0);
            // Request code 1 identifies this result when the settings screen returns.
            startActivityForResult(intent, 1);
        }

    }

}
