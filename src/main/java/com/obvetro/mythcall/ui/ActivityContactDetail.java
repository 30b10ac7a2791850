/*
 * Shows one contact or unknown number. A header holds the avatar, the name and up to ten recent
 * call-log rows. Below it, a list has one row per distinct phone number, or a fixed action menu
 * when there are no numbers. onCreate reads the id, color, number and related call-log numbers
 * from the intent extras, then starts ContactLoadThread and, when related numbers exist,
 * CallLogLoadThread; both post their results to ContactHandler, which runs on the main thread and
 * installs or refreshes the two adapters. expandedPosition is shared by PhoneInfoAdapter.getView,
 * the more-button listener and onItemLongClick so that one row's action strip is open at a time.
 * Two receivers react to phone-state changes and in-call results by reloading the balance and
 * showing reminders, and the static sInstance lets other screens reach the live activity through
 * getInstance and loadContact.
 */
package com.obvetro.mythcall.ui;

import android.support.annotation.NonNull;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.ShareContent;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BroadcastKeys;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.PermissionCallbacks;
import com.obvetro.mythcall.utils.PhoneCallTask;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper.ContactInfo;
import com.obvetro.mythcall.utils.contacts.ContactsWrapper.PhoneInfo;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.widget.CallNationalDialog;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.PortraitMenuPopup;
import com.obvetro.mythcall.widget.SharePopup;
import com.obvetro.mythcall.widget.WarningDialog;

import com.obvetro.mythcall.utils.FeatureFlags;
import com.obvetro.mythcall.utils.PrefKeys;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The activity is its own listener: onClick serves the title bar, onItemClick serves the no-number
 * menu rows and onItemLongClick toggles a number row's action strip.
 */
public class ActivityContactDetail extends BaseActivity implements OnClickListener, OnItemClickListener, OnItemLongClickListener {
    private TextView nameView;
    private ListView listView;
    private ImageView avatarView;
    private View headerView;
    private Bitmap dialIconBase;
    private Bitmap defaultAvatar;
    private LinearLayout titleLayout;
    private LinearLayout titleRightLayout;
    /**
     * Number passed in the extras. MSG_PHONE_NUMBERS rewrites it to its
     * StringMatcher.phoneDigitsNoCountry form when both it and the number list are non-empty. The
     * no-number menu actions dial or message this value.
     */
    private String phoneNumber;
    /**
     * Color from the extras, used for the title bar, the status bar, the icon tint, the default
     * avatar, the menu text and the dialogs.
     */
    private int themeColor;
    /**
     * Distinct numbers of the contact. MSG_PHONE_NUMBERS replaces the whole list, and
     * PhoneInfoAdapter reads it; an empty list switches the adapter to the menu rows.
     */
    private ArrayList<PhoneInfo> phoneInfos;
    private PhoneInfoAdapter phoneAdapter;
    private Animation overshootAnim;
    /**
     * Every PhoneInfoHolder the adapter inflates is kept here so onDestroy can detach the shared
     * icon bitmaps from their views; menuHolders plays the same part for the menu rows.
     */
    private List<PhoneInfoHolder> phoneHolders = new ArrayList<PhoneInfoHolder>();
    private List<MenuHolder> menuHolders = new ArrayList<MenuHolder>();
    private CallLogAdapter callLogAdapter;

    /**
     * Results for request codes 0 to 3 all end in onActivityResult broadcasting that contact data
     * may have changed.
     */
    protected static final int REQUEST_EDIT_CONTACT = 0;
    protected static final int REQUEST_INSERT_CONTACT = 1;
    protected static final int REQUEST_AUTHORITY = 2;
    private static final int REQUEST_ADD_CONTACT = 3;


    /**
     * Results for this request code are passed on to PermissionCallbacks from both
     * onActivityResult and onRequestPermissionsResult.
     */
    public static final int REQUEST_CODE_PERMISSION = 4;
    /**
     * Contact id from the extras; an empty value ends the activity in onCreate. The values "-1"
     * and "-2" are kept apart from real ids when loading photos and in loadContact.
     */
    private String contactId = null;
    private String contactName;
    private LinearLayout callLogsLayout;
    private ListView callLogsList;
    /**
     * Display-ready call-log entries with the keys type, date, duration and freeType.
     * CallLogLoadThread fills them and CallLogAdapter reads them.
     */
    private List<Map<String, Object>> callLogs = new ArrayList<Map<String, Object>>();
    /**
     * Numbers whose call logs are queried. When this is null or empty, no call-log load is
     * started.
     */
    private ArrayList<String> relatedNumbers = new ArrayList<String>();
    private List<CallLogHolder> callLogHolders = new ArrayList<CallLogHolder>();

    private ContactHandler contactHandler;
    /**
     * Applies background results on the thread that created it, which is the main thread because
     * onCreate builds it. It holds the activity only through a weak reference and drops any
     * message that arrives after the activity is destroyed, so a late result cannot touch released
     * views.
     */
    private static class ContactHandler extends Handler {
        private WeakReference<ActivityContactDetail> activityRef;
        public static final int MSG_RELOAD_BALANCE = 0;
        public static final int MSG_PHONE_NUMBERS = 1;
        public static final int MSG_CALL_LOGS = 2;

        public static final int MSG_ACHIEVEMENT = 3;
        public static final int MSG_WARNING = 4;

        public static final int MSG_CALL_ENDED = 5;
        private ContactHandler(ActivityContactDetail activity) {
            activityRef = new WeakReference<ActivityContactDetail>(activity);
        }

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ActivityContactDetail activity = activityRef.get();
            if (ApiUtil.isActivityDestroyed(activity))
                return;
            switch (msg.what) {
                case MSG_RELOAD_BALANCE:
                    // Balance reload and dialer refresh run on a new thread, off the main looper;
                    // the should_reload_balance flag is written before reloadBalance is called.
                    new Thread() {
                        @Override
                        public void run() {
                            AppPreferences.getInstance().put("should_reload_balance",
                                    true);
                            ActivityLauncher.reloadBalance(
                                    activity);
                            ActivityDialer activityDialer = ActivityDialer.getInstance();
                            if (activityDialer != null) {
                                activityDialer.refreshCallLogs();
                            }
                        }
                    }.start();
                    break;
                case MSG_PHONE_NUMBERS:
                    // The previous list is emptied before the field is pointed at the new list
                    // from msg.obj.
                    if (activity.phoneInfos != null)
                        activity.phoneInfos.clear();
                    activity.phoneInfos = (ArrayList<PhoneInfo>) msg.obj;
                    // Picks which row opens expanded: the first number whose normalized digits
                    // contain the normalized passed-in number, or are contained in it. For
                    // example, normalized forms 5551234 and 0105551234 match because the longer
                    // contains the shorter. If nothing matches, expandedPosition keeps its value,
                    // 0 at first, so the first row opens.
                    if (!TextUtils.isEmpty(activity.phoneNumber) && activity.phoneInfos != null) {
                        for (int i = 0; i < activity.phoneInfos.size(); i++) {
                            String number = activity.phoneInfos.get(i).getNumber();
                            number = StringMatcher.phoneDigitsNoCountry(number);
                            // The normalized form is stored back into the field, so later actions
                            // on phoneNumber use the stripped digits.
                            activity.phoneNumber = StringMatcher.phoneDigitsNoCountry(activity.phoneNumber);
                            if (number.contains(activity.phoneNumber)
                                    || activity.phoneNumber.contains(number)) {
                                activity.expandedPosition = i;
                                break;
                            }
                        }
                    }
                    // The adapter and item listeners are installed on the first delivery only.
                    // Later deliveries, for example after loadContact, just refresh the list.
                    if (activity.phoneAdapter == null) {
                        activity.phoneAdapter = activity.new PhoneInfoAdapter();
                        activity.listView.setAdapter(activity.phoneAdapter);
                        activity.listView.setOnItemClickListener(activity);
                        activity.listView.setOnItemLongClickListener(activity);
                    } else
                        activity.phoneAdapter.notifyDataSetChanged();
                    // With no numbers the adapter shows the menu rows. They get a layout animation
                    // with a 0.1 delay between rows, and the title-bar button that opens the edit
                    // and delete menu is hidden.
                    if ((activity.phoneInfos == null) || (activity.phoneInfos != null && activity.phoneInfos.size() <= 0)) {
                        LayoutAnimationController controller = new LayoutAnimationController(activity.overshootAnim);
                        controller.setOrder(LayoutAnimationController.ORDER_NORMAL);
                        controller.setDelay(0.1f);
                        activity.listView.setLayoutAnimation(controller);
                        activity.titleRightLayout.setVisibility(View.INVISIBLE);
                    } else
                        activity.titleRightLayout.setVisibility(View.VISIBLE);
                    // The name is recomputed here because its fallback to the first stored number
                    // needs the new list.
                    activity.updateContactName(activity.contactName, activity.phoneNumber, activity.phoneInfos);
                    break;
                case MSG_CALL_LOGS:
                    // The call-log views are looked up in the header each time. The section is
                    // made visible before the adapter is set and its height measured, then hidden
                    // again when the list is empty.
                    activity.callLogs = (List<Map<String, Object>>) msg.obj;
                    activity.callLogsLayout = (LinearLayout) activity.headerView.findViewById(R.id.ll_calllogs);
                    activity.callLogsList = (ListView) activity.headerView.findViewById(R.id.lv_calllogs);

                    activity.callLogsLayout.setVisibility(View.VISIBLE);

                    if (activity.callLogAdapter == null) {
                        activity.callLogAdapter = activity.new CallLogAdapter();
                        activity.callLogsList.setAdapter(activity.callLogAdapter);
                    } else
                        activity.callLogAdapter.notifyDataSetChanged();

                    // setListHeight counts rows through the adapter, so it must run after the
                    // adapter holds the new entries.
                    activity.setListHeight(activity.callLogsList);
                    if (activity.callLogs.size() == 0)
                        activity.callLogsLayout.setVisibility(View.GONE);
                    break;
                case MSG_ACHIEVEMENT:
                    // msg.obj must be an Integer; it is formatted into the congratulation string
                    // as text.
                    WarningDialog.showToast(activity,
                            activity.getString(R.string.congraulations_for_you_to_achieve,
                                    String.valueOf(((Integer) msg.obj).intValue())), R.style.ToastAnim,
                            Toast.LENGTH_LONG);
                    break;
                case MSG_WARNING:
                    // msg.obj must be the String to show.
                    WarningDialog.showToast(activity, (String) msg.obj, R.style.ToastAnim,
                            Toast.LENGTH_LONG);
                    break;
                case MSG_CALL_ENDED:
                    // PhoneStateReceiver posts this when the phone returns to idle.
                    ActivityDialer.showCallbackReminder(activity, activity.themeColor);
                    break;
            }
        }
    }

    private InCallReceiver inCallReceiver;
    private Vibrator vibrator;
    private PhoneStateReceiver phoneStateReceiver;
    private ActivityPhoneBook activityPhoneBook;

    /**
     * Decodes the contact's full-size photo from the contacts provider. contactId must parse as a
     * long, or NumberFormatException is thrown. A contact without a photo gives a null stream and
     * so a null bitmap. PhotoLoadTask calls this off the main thread.
     */
    public static Bitmap loadContactPhoto(Context ctx, String contactId) {

        Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(ctx.getContentResolver(), personUri);
        Bitmap photo = BitmapFactory.decodeStream(input);
        // The stream is closed after decoding. A failure to close is only printed, and the decoded
        // bitmap is still returned.
        try {
            if (input != null)
                input.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Reads the contact's numbers off the main thread and posts a de-duplicated list as
     * MSG_PHONE_NUMBERS.
     */
    private class ContactLoadThread extends Thread {
        @Override
        public void run() {
            super.run();

            // A Message may be obtained from a background thread; it is delivered on the handler's
            // thread.
            Message msg = contactHandler.obtainMessage();
            // 得到联系人电话
            ArrayList<PhoneInfo> tempList = ContactsWrapper.getInstance().getPhoneNumbers(ActivityContactDetail.this, contactId);
            ArrayList<PhoneInfo> phoneInfoTempList = new ArrayList<ContactsWrapper.PhoneInfo>();
            // Drops exact repeats of the number string while keeping the order in which numbers
            // were first seen, so 123, 456, 123 becomes 123, 456. Numbers that differ only in
            // spacing or prefix are compared as different strings and both kept.
            for (PhoneInfo phoneNum : tempList) {
                boolean alreadyExists = false;
                for (PhoneInfo item : phoneInfoTempList) {
                    if (item.getNumber().equals(phoneNum.getNumber())) {
                        alreadyExists = true;
                    }
                }
                if (!alreadyExists)
                    phoneInfoTempList.add(phoneNum);
            }

            msg.what = ContactHandler.MSG_PHONE_NUMBERS;
            msg.obj = phoneInfoTempList;
            contactHandler.sendMessage(msg);
        }
    }


    /**
     * Reads recent call logs for relatedNumbers, turns them into display maps and posts them as
     * MSG_CALL_LOGS.
     */
    private class CallLogLoadThread extends Thread {

        /**
         * The constructor empties the shown logs on the main thread before the query starts, so
         * old rows do not stay while the thread runs. runOnUiThread runs the block at once when
         * the constructor is already on the main thread, as in onCreate.
         */
        private CallLogLoadThread() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callLogs.clear();
                    if (callLogAdapter != null)
                        callLogAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public synchronized void run() {
            super.run();
            List<Map<String, Object>> tempCallLogs = new ArrayList<Map<String, Object>>();

            Message msg = contactHandler.obtainMessage();
            List<Map<String, String>> maps = CallLogHelper.queryCallLogs(ActivityContactDetail.this, relatedNumbers);
            // Each log's freeType is read from CallDatabase by its date in milliseconds and its
            // number. The date must be a numeric string, or parseLong throws and the thread ends
            // without posting.
            CallDatabase callDatabase = new CallDatabase(sInstance);
            if (maps != null) {
                // Only the first ten returned entries are looked at. Entries with an empty
                // duration are skipped without taking another in their place, so fewer than ten
                // rows can result.
                for (int i = 0; i < Math.min(10, maps.size()); i++) {
                    Map<String, String> map = maps.get(i);
                    String type = map.get("type");
                    String date = map.get("date");
                    String number = map.get("number");
                    String duration = map.get("duration");
                    int freeType = callDatabase.getFreeType(Long.parseLong(date), number);
                    if (!TextUtils.isEmpty(duration)) {
                        // Durations are rewritten with Chinese unit characters. A two-part value
                        // such as 3:05 becomes 3分05秒. A three-part value such as 1:02:03 fails the
                        // first pattern, because matches needs the whole string, and becomes
                        // 1小时02分03秒. A plain count such as 125 goes through formatSecondsText to
                        // 2分5秒. Any other text is kept unchanged.
                        Pattern ms = Pattern.compile("\\d+:\\d+");
                        Matcher msMatcher = ms.matcher(duration);
                        Pattern hms = Pattern.compile("\\d+:\\d+:\\d+");
                        Matcher hmsMatcher = hms.matcher(duration);
                        if (msMatcher.matches()) {
                            duration = duration.replaceFirst(":", "分") + "秒";
                        } else if (hmsMatcher.matches()) {
                            duration = duration.replaceFirst(":", "小时").replaceFirst(":", "分") + "秒";
                        } else {
                            String secondsStr = "\\d+";
                            Pattern secondsPat = Pattern.compile(secondsStr);
                            Matcher secondsMat = secondsPat.matcher(duration);
                            if (secondsMat.matches() && Integer.parseInt(duration) >= 0)
                                duration = formatSecondsText(Integer.parseInt(duration));
                        }


                        // Type and date stay as raw strings; CallLogAdapter parses them when a row
                        // binds.
                        Map<String, Object> cl = new HashMap<String, Object>();
                        cl.put("type", type);
                        cl.put("date", date);
                        cl.put("duration", duration);
                        cl.put("freeType", freeType);

                        tempCallLogs.add(cl);
                    }
                }
            }

            msg.obj = tempCallLogs;
            msg.what = ContactHandler.MSG_CALL_LOGS;
            contactHandler.sendMessage(msg);
        }
    }

    ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contact_detail);
        phoneInfos = new ArrayList<PhoneInfo>();
        // sInstance is set before CallLogLoadThread starts, since that thread builds its
        // CallDatabase from it.
        sInstance = this;
        isSmallScreen = UiStyleUtils.isSmallScreen(this);
        Intent intent = getIntent();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            contactId = bundle.getString(BroadcastKeys.EXTRA_CONTACT_ID);
            themeColor = bundle.getInt(BroadcastKeys.EXTRA_CONTACT_COLOR);
            phoneNumber = bundle.getString(BroadcastKeys.EXTRA_CONTACT_NUMBER);
            relatedNumbers = bundle.getStringArrayList(BroadcastKeys.EXTRA_CALLLOG_IDS);
        }

        // Without a contact id there is nothing to show, so the activity finishes. onDestroy still
        // runs, and its null checks cover receivers that were never registered.
        if (TextUtils.isEmpty(contactId)) {
            finish();
            return;
        }

        // The avatar cache is a static field of ActivityPhoneBook shared with that screen; it is
        // created here only if it does not yet exist. Its budget is one eighth of the maximum heap
        // in kilobytes, so a 256 MB heap gives 262144 KB and a 32768 KB cache.
        if (ActivityPhoneBook.avatarCache == null) {
            // Maximum heap size in kilobytes.
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

            // Use 1/8th of the available memory for this memory cache.
            final int cacheSize = memClass / 8;

            ActivityPhoneBook.avatarCache = new LruCache<String, Bitmap>(
                    cacheSize) {
                // Entries are weighed in kilobytes to match the budget; a 200 by 200 ARGB_8888
                // bitmap has 160000 bytes and counts as 156. getByteCount exists only from API 12,
                // so older systems use row bytes times height.
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.

                    if (MyApplication.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        return bitmap.getByteCount() / 1024;
                    } else
                        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        // defaultAvatar is an empty mutable bitmap with the base icon's size and config.
        // drawDefaultAvatar later paints the tinted icon into it.
        dialIconBase = UiStyleUtils.loadScaledResourceBitmap(R.drawable.wo_touxiang, 1);
        defaultAvatar = Bitmap.createBitmap(dialIconBase.getWidth(), dialIconBase.getHeight(), dialIconBase.getConfig());

        overshootAnim = AnimationUtils.loadAnimation(this,
                R.anim.contactdetail_overshoot);


        // 注册接收通话呼叫的广播
        inCallReceiver = new InCallReceiver();
        // Priority 2000 places this receiver ahead of lower-priority receivers of the in-call
        // result broadcast, which InCallReceiver then aborts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.setPriority(2000);
        intentFilter
                .addAction("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity");
        registerReceiver(inCallReceiver, intentFilter);

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // Phone-state broadcasts drive the delayed balance reload and the callback reminder after
        // a call.
        phoneStateReceiver = new PhoneStateReceiver();
        IntentFilter phoneStateFilter = new IntentFilter(
                TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        registerReceiver(phoneStateReceiver, phoneStateFilter);
        contactHandler = new ContactHandler(this);

        titleLayout = (LinearLayout) findViewById(R.id.ll_title);

        // The title bar is 35 dp high when setStatusBarColor reports success and 50 dp otherwise.
        if (UiStyleUtils.setStatusBarColor(this, themeColor)) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout
                    .getLayoutParams();
            params.height = UiStyleUtils.dp2px(this, 35);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) titleLayout
                    .getLayoutParams();
            params.height = UiStyleUtils.dp2px(this, 50);
        }

        LinearLayout titleLeftLayout = (LinearLayout) findViewById(R.id.ll_back);
        titleLeftLayout.setVisibility(View.VISIBLE);
        titleLeftLayout.setOnClickListener(this);
        ImageView backImg = (ImageView) findViewById(R.id.iv_back);

        titleRightLayout = (LinearLayout) findViewById(R.id.ll_title_right);
        titleRightLayout.setVisibility(View.VISIBLE);
        titleRightLayout.setOnClickListener(this);
        TextView middleTxt = (TextView) findViewById(R.id.tv_title_middle);
        middleTxt.setText(getString(R.string.details));

        TextView rightTxt = (TextView) findViewById(R.id.tv_title_right);
        rightTxt.setText(getString(R.string.edit));

        UiStyleUtils.styleTitleBar(this, titleLayout, middleTxt, rightTxt, backImg);
        titleLayout.setBackgroundColor(themeColor);

        listView = (ListView) findViewById(R.id.lv);
        // The header is inflated with the list as parent but not attached, so it gets the list's
        // layout parameters before addHeaderView adds it.
        headerView = getLayoutInflater().inflate(
                R.layout.header_contact_detail, listView, false);
        listView.addHeaderView(headerView);

        nameView = (TextView) headerView.findViewById(R.id.tv_name);
        if (!contactId.equals("-1") || !contactId.equals("-2"))
            contactName = ContactsWrapper.getInstance().getContactInfoById(this, contactId).getName();
        updateContactName(contactName, phoneNumber, phoneInfos);

        avatarView = (ImageView) headerView.findViewById(R.id.iv_touxiang);
        activityPhoneBook = ActivityPhoneBook.getInstance();
        // A cached photo is used only while the phone-book screen exists. Otherwise the ids -1 and
        // -2 get the drawn default avatar, and any other id loads its photo in the background.
        Bitmap cached = activityPhoneBook != null ? ActivityPhoneBook.getCachedAvatar(contactId) : null;
        if (cached != null) {
            Bitmap avatar = UiStyleUtils.scaleBitmapToWidth(cached, cached.getWidth());
            avatarView.setImageBitmap(avatar);
        } else if (contactId.equals("-1") || contactId.equals("-2")) {
            drawDefaultAvatar(defaultAvatar, avatarView, themeColor);
        } else
            new PhotoLoadTask().execute(contactId);

        nameView.setTextSize(isSmallScreen ? 15 : 18);

        // Each action icon is its drawable tinted with the theme color at alpha 204 of 255. These
        // bitmaps are shared by every row and menu item, so onDestroy clears them from the views
        // before dropping the references.
        if (dialIcon == null) {
            int iconColor = UiStyleUtils.withAlpha(themeColor, 204);
            dialIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_dial_system, iconColor);
            moreIcon = UiStyleUtils.tintResourceBitmap(this, R.drawable.contactdetail_gengduo,
                    iconColor);
            dial1Icon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_dial_system, iconColor);
            dial2Icon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_wangluozhibo, iconColor);

            dial3Icon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_wangluohuibo, iconColor);
            smsActionIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_duanxin, iconColor);
            shareIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_fenxiang, iconColor);

            copyIcon = UiStyleUtils.tintResourceBitmap(this, R.drawable.contactdetail_kaobei,
                    iconColor);


            smsIcon = UiStyleUtils.tintResourceBitmap(this, R.drawable.contactdetail_duanxin,
                    iconColor);
            systemCallIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_dial_system, iconColor);
            freeCallIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_wangluozhibo, iconColor);
            netCallBackIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_wangluohuibo, iconColor);
            addContactIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_xinzenglianxiren, iconColor);
            addToContactIcon = UiStyleUtils.tintResourceBitmap(this,
                    R.drawable.contactdetail_add2lianxiren, iconColor);
        }

        // Numbers are always loaded. Call logs are loaded only when related numbers were passed;
        // without them this screen never fills the header's call-log section.
        new ContactLoadThread().start();
        if (relatedNumbers != null && relatedNumbers.size() > 0)
            new CallLogLoadThread().start();
    }

    /**
     * Set in onCreate. It selects the smaller text and icon sizes used in the header and in both
     * adapters.
     */
    private boolean isSmallScreen = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (inCallReceiver != null) {
            unregisterReceiver(inCallReceiver);
            inCallReceiver = null;
        }
        sInstance = null;
        if (phoneStateReceiver != null)
            unregisterReceiver(phoneStateReceiver);
        phoneStateReceiver = null;
        if (avatarView != null)
            avatarView.setImageBitmap(null);
        if (callLogHolders != null) {
            for (int i = 0; i < callLogHolders.size(); i++) {
                callLogHolders.get(i).typeIcon.setImageBitmap(null);
            }
            callLogHolders.clear();
        }
        if (callLogs != null)
            callLogs.clear();

        dialIcon = null;
        moreIcon = null;
        dial1Icon = null;
        dial2Icon = null;
        dial3Icon = null;
        smsActionIcon = null;
        shareIcon = null;
        copyIcon = null;
        if (phoneHolders != null) {
            for (int i = 0; i < phoneHolders.size(); i++) {
                PhoneInfoHolder holder = phoneHolders.get(i);
                holder.dialIcon.setImageBitmap(null);
                holder.moreIcon.setImageBitmap(null);
                holder.dial1Icon.setImageBitmap(null);
                holder.dial2Icon.setImageBitmap(null);
                holder.dial3Icon.setImageBitmap(null);
                holder.smsIcon.setImageBitmap(null);
                holder.shareIcon.setImageBitmap(null);
                holder.copyIcon.setImageBitmap(null);
            }
            phoneHolders.clear();
        }
        smsIcon = null;
        systemCallIcon = null;
        freeCallIcon = null;
        netCallBackIcon = null;
        addContactIcon = null;
        addToContactIcon = null;
        if (menuHolders != null) {
            for (int i = 0; i < menuHolders.size(); i++) {
                MenuHolder holder = menuHolders.get(i);
                holder.icon.setImageBitmap(null);
            }
            menuHolders.clear();
        }
        if (phoneInfos != null)
            phoneInfos.clear();
        System.gc();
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
     * Receives the system phone-state broadcast registered in onCreate.
     */
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // On idle, any pending balance reload is removed and a new one is posted 500 ms later,
            // so several idle broadcasts in a row lead to one reload; the callback reminder is
            // posted at once. The obtained messages only carry the what codes.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {// 空闲状态
                Message msg = contactHandler.obtainMessage();
                msg.what = ContactHandler.MSG_RELOAD_BALANCE;
                contactHandler.removeMessages(msg.what);
                contactHandler.sendEmptyMessageDelayed(msg.what, 500L);
                msg = contactHandler.obtainMessage();
                msg.what = ContactHandler.MSG_CALL_ENDED;
                contactHandler.sendEmptyMessage(msg.what);
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {// 摘机状态
                // 接起电话会进此分支
                synchronized ("From_Callback") {
                    // With vibration on and From_Callback set, going off hook plays one pattern:
                    // 200 ms off, 200 ms on, 300 ms off, 300 ms on, 1000 ms off, where -1 means no
                    // repeat. The flag is reset only while vibration is on. The lock is a string
                    // literal, which Java interns, so any other code that locks the same literal
                    // shares this lock.
                    if (AppPreferences.getInstance().shouldVibrate()) {
                        if (AppPreferences.getInstance().getBoolean("From_Callback")) {
                            long[] pattern = {200, 200, 300, 300, 1000};
                            vibrator.vibrate(pattern, -1);
                        }
                        AppPreferences.getInstance().put("From_Callback", false);
                    }
                }
            }
        }
    }

    /**
     * Decodes the photo off the main thread. On completion it shows the photo, or draws the
     * default avatar when there is none.
     */
    private class PhotoLoadTask extends
            AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            return loadContactPhoto(ActivityContactDetail.this, params[0]);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            setAvatarOrDefault(result, defaultAvatar, avatarView, contactId, themeColor);
        }
    }

    ;

    /**
     * Maps the rows shown when there are no numbers to menu actions. PhoneInfoAdapter's
     * constructor sets it and leaves out action 2 when FeatureFlags.isRestricted is true;
     * onItemClick indexes it with the same row position.
     */
    private int[] menuTypes = {0, 1, 2, 3, 4};

    /**
     * Binds one row per phone number or, when phoneInfos is empty, one row per menuTypes entry.
     * Each number row has a dial button, a more button and a hidden strip of six actions that the
     * more button or a long press opens.
     */
    class PhoneInfoAdapter extends BaseAdapter {

        private final static int VIEW_TYPE_PHONE = 0;
        private final static int VIEW_TYPE_STRANGER = 1;
        private final static int MENU_SMS = 0;
        private final static int MENU_SYSTEM_CALL = 1;
        private final static int MENU_FREE_CALL = 2;
        private final static int MENU_ADD_CONTACT = 3;
        private final static int MENU_ADD_TO_CONTACT = 4;

        @Override
        public int getCount() {
            int count = phoneInfos != null ? phoneInfos.size() : 0;
            if (count == 0) {
                return menuTypes.length;
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            int size = phoneInfos != null ? phoneInfos.size() : 0;
            if (size == 0) {
                return VIEW_TYPE_STRANGER;
            }
            return VIEW_TYPE_PHONE;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        public PhoneInfoAdapter() {
            if (FeatureFlags.isRestricted())
                menuTypes = new int[]{0, 1, 3, 4};
            else
                menuTypes = new int[]{0, 1, 2, 3, 4};
        }

        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            // A recycled view is reused only when its tag holder matches the type needed, since
            // the list can switch between menu rows and number rows once numbers load.
            int viewType = getItemViewType(position);
            PhoneInfoHolder phoneInfoHolder = new PhoneInfoHolder();
            MenuHolder menuHolder = null;
            View view = convertView;
            switch (viewType) {
                case VIEW_TYPE_PHONE:
                    if (phoneInfos == null)
                        phoneInfos = new ArrayList<PhoneInfo>();
                    if (convertView != null && !(convertView.getTag() instanceof PhoneInfoHolder)) {
                        convertView = null;
                    }
                    if (convertView == null) {
                        view = View.inflate(ActivityContactDetail.this,
                                R.layout.listview_contactdetail_phoneinfo, null);

                        phoneInfoHolder.numberText = (TextView) view.findViewById(R.id.contact_number);
                        phoneInfoHolder.localText = (TextView) view
                                .findViewById(R.id.number_local);

                        phoneInfoHolder.dialIcon = (ImageView) view
                                .findViewById(R.id.iv_dial);
                        phoneInfoHolder.dialLayout = (RelativeLayout) view
                                .findViewById(R.id.rl_dial);
                        phoneInfoHolder.moreIcon = (ImageView) view
                                .findViewById(R.id.iv_more);
                        phoneInfoHolder.moreLayout = (RelativeLayout) view
                                .findViewById(R.id.rl_more);
                        phoneInfoHolder.moreScroll = (HorizontalScrollView) view
                                .findViewById(R.id.hsv_more);

                        // 下方的各按钮——安卓拨号/网络直播/网络回播/短信
                        phoneInfoHolder.dial1Layout = (LinearLayout) view
                                .findViewById(R.id.ll_dial1);
                        phoneInfoHolder.dial1Icon = (ImageView) view
                                .findViewById(R.id.iv_dial1);
                        phoneInfoHolder.dial1Text = (TextView) view
                                .findViewById(R.id.tv_dial1);

                        phoneInfoHolder.dial2Layout = (LinearLayout) view
                                .findViewById(R.id.ll_dial2);
                        phoneInfoHolder.dial2Icon = (ImageView) view
                                .findViewById(R.id.iv_dial2);
                        phoneInfoHolder.dial2Text = (TextView) view
                                .findViewById(R.id.tv_dial2);

                        phoneInfoHolder.dial3Layout = (LinearLayout) view
                                .findViewById(R.id.ll_dial3);
                        phoneInfoHolder.dial3Icon = (ImageView) view
                                .findViewById(R.id.iv_dial3);
                        phoneInfoHolder.dial3Text = (TextView) view
                                .findViewById(R.id.tv_dial3);

                        phoneInfoHolder.smsLayout = (LinearLayout) view
                                .findViewById(R.id.ll_sms);
                        phoneInfoHolder.smsIcon = (ImageView) view
                                .findViewById(R.id.iv_sms);
                        phoneInfoHolder.smsText = (TextView) view
                                .findViewById(R.id.tv_sms);

                        phoneInfoHolder.shareLayout = (LinearLayout) view
                                .findViewById(R.id.ll_share);
                        phoneInfoHolder.shareIcon = (ImageView) view
                                .findViewById(R.id.iv_share);
                        phoneInfoHolder.shareText = (TextView) view
                                .findViewById(R.id.tv_share);

                        phoneInfoHolder.copyLayout = (LinearLayout) view
                                .findViewById(R.id.ll_copy);
                        phoneInfoHolder.copyIcon = (ImageView) view
                                .findViewById(R.id.iv_copy);
                        phoneInfoHolder.copyText = (TextView) view.findViewById(R.id.tv_copy);

                        view.setTag(phoneInfoHolder);
                        // Each newly inflated holder is remembered so onDestroy can release its
                        // bitmaps.
                        phoneHolders.add(phoneInfoHolder);


                        // Rows are white with a faint pressed shade at alpha 8. dial1 and copy get
                        // 5 dp corner-radius arrays that mirror each other; the other four actions
                        // get no rounding.
                        ApiUtil.setBackground(view, UiStyleUtils.pressedDrawable(
                                (int) (0xffffffff), Color.argb(8, 0, 0, 0), 0));
                        int right = UiStyleUtils.dp2px(ActivityContactDetail.this, 5);
                        StateListDrawable shape = UiStyleUtils.createRoundStateDrawable(
                                0x00ffffff, Color.argb(8, 0, 0, 0),
                                new float[]{right, right, 0, 0, 0, 0, right,
                                        right}, android.R.attr.state_pressed);
                        ApiUtil.setBackground(phoneInfoHolder.dial1Layout, shape);

                        shape = UiStyleUtils.pressedDrawable(0x00ffffff,
                                Color.argb(8, 0, 0, 0), 0);
                        ApiUtil.setBackground(phoneInfoHolder.dial2Layout, shape);
                        shape = UiStyleUtils.pressedDrawable(0x00ffffff,
                                Color.argb(8, 0, 0, 0), 0);
                        ApiUtil.setBackground(phoneInfoHolder.dial3Layout, shape);
                        shape = UiStyleUtils.pressedDrawable(0x00ffffff,
                                Color.argb(8, 0, 0, 0), 0);
                        ApiUtil.setBackground(phoneInfoHolder.smsLayout, shape);
                        shape = UiStyleUtils.pressedDrawable(0x00ffffff,
                                Color.argb(8, 0, 0, 0), 0);
                        ApiUtil.setBackground(phoneInfoHolder.shareLayout, shape);

                        shape = UiStyleUtils.createRoundStateDrawable(0x00ffffff,
                                Color.argb(8, 0, 0, 0),
                                new float[]{0, 0, right, right, right, right,
                                        0, 0}, android.R.attr.state_pressed);
                        ApiUtil.setBackground(phoneInfoHolder.copyLayout,
                                shape);


                        // Each action gets a minimum width that splits the screen width minus 40
                        // dp into four slots when restricted, or five otherwise. On a 1080 px
                        // screen at density 3, 40 dp is 120 px, giving 960 / 5 = 192 px, or 960 /
                        // 4 = 240 px.
                        int screenWidth = UiStyleUtils.getScreenWidth(ActivityContactDetail.this);
                        int maxChildWidth = FeatureFlags.isRestricted() ? (int) ((screenWidth - UiStyleUtils.dp2px(ActivityContactDetail.this, 40)) / 4.0f) :
                                (int) ((screenWidth - UiStyleUtils.dp2px(ActivityContactDetail.this, 40)) / 5.0f);
                        phoneInfoHolder.dial1Layout
                                .setMinimumWidth(maxChildWidth);
                        phoneInfoHolder.dial2Layout
                                .setMinimumWidth(maxChildWidth);
                        phoneInfoHolder.dial3Layout
                                .setMinimumWidth(maxChildWidth);
                        phoneInfoHolder.shareLayout
                                .setMinimumWidth(maxChildWidth);
                        phoneInfoHolder.smsLayout.setMinimumWidth(maxChildWidth);
                        phoneInfoHolder.copyLayout.setMinimumWidth(maxChildWidth);

                        phoneInfoHolder.localText
                                .setTextSize(isSmallScreen ? 12 : 15);
                        phoneInfoHolder.numberText
                                .setTextSize(isSmallScreen ? 15 : 18);
                        phoneInfoHolder.dial1Text.setTextSize(isSmallScreen ? 9 : 11);
                        phoneInfoHolder.dial2Text.setTextSize(isSmallScreen ? 9 : 11);
                        phoneInfoHolder.dial3Text.setTextSize(isSmallScreen ? 9 : 11);
                        phoneInfoHolder.smsText.setTextSize(isSmallScreen ? 9 : 11);
                        phoneInfoHolder.shareText.setTextSize(isSmallScreen ? 9 : 11);
                        phoneInfoHolder.copyText.setTextSize(isSmallScreen ? 9 : 11);

                        // On small screens the two row buttons shrink to 25 dp and the six action
                        // icons to 22 dp.
                        if (isSmallScreen) {
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) phoneInfoHolder.dialIcon.getLayoutParams();
                            params.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 25);
                            params.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 25);
                            phoneInfoHolder.dialIcon.setLayoutParams(params);

                            params = (RelativeLayout.LayoutParams) phoneInfoHolder.moreIcon.getLayoutParams();
                            params.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 25);
                            params.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 25);
                            phoneInfoHolder.moreIcon.setLayoutParams(params);

                            LinearLayout.LayoutParams iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.dial1Icon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.dial1Icon.setLayoutParams(iconParams);

                            iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.dial2Icon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.dial2Icon.setLayoutParams(iconParams);

                            iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.dial3Icon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.dial3Icon.setLayoutParams(iconParams);

                            iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.smsIcon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.smsIcon.setLayoutParams(iconParams);

                            iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.shareIcon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.shareIcon.setLayoutParams(iconParams);

                            iconParams = (LinearLayout.LayoutParams) phoneInfoHolder.copyIcon.getLayoutParams();
                            iconParams.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            iconParams.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 22);
                            phoneInfoHolder.copyIcon.setLayoutParams(iconParams);
                        }
                    } else {
                        // A recycled number row keeps its styling, so only its holder is fetched
                        // and the per-number state below is bound again.
                        phoneInfoHolder = (PhoneInfoHolder) view.getTag();
                    }


                    // Every action of this row uses the digits taken from the stored number. The
                    // second action is shown for mobile numbers, and for any number when not
                    // restricted.
                    final String number = StringMatcher.extractPhoneDigits(phoneInfos.get(position).getNumber());
                    if (StringMatcher.isMobileNumber(number) || !FeatureFlags.isRestricted()) {
                        phoneInfoHolder.dial2Layout.setVisibility(View.VISIBLE);
                    } else {
                        phoneInfoHolder.dial2Layout.setVisibility(View.GONE);
                    }

                    // Each bind starts a lookup that later fills the location text in brackets and
                    // replaces the number text with the formatted number; binding the same row
                    // again starts another lookup.
                    new LocalInfoTask(phoneInfoHolder.localText, phoneInfoHolder.numberText,
                            number, true).execute();

                    phoneInfoHolder.dialLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // A user who has never completed first launch is sent to
                                    // EntryActivity instead of dialing.
                                    if (!AppPreferences.getInstance().getBoolean("first_launch_suceeded_once_key")) {
                                        // 如果用户注册/登录时，一次都没有成功过，则弹出注册/登录页面
                                        startActivity(new Intent(ActivityContactDetail.this, EntryActivity.class));
                                        overridePendingTransition(R.anim.welcome_gradually_appear, R.anim.welcome_fade_away);
                                        return;
                                    }
                                    // Under restriction, a non-mobile number goes to the system
                                    // dialer, after a confirmation dialog when the policy is not
                                    // yet accepted and shouldConfirmCall is true. Any other number
                                    // opens the dial-method popup, which is built once with the
                                    // first number tapped and then shown with the current number
                                    // each time.
                                    if (!StringMatcher.isMobileNumber(number) && FeatureFlags.isRestricted()) {
                                        boolean hasAcceptedCallOutsideMainlandPolicy = (Boolean) SharedPrefsHelper.get(ActivityContactDetail.this, PrefKeys.Call.POLICY_ACCEPTED, Boolean.FALSE);
                                        if (!hasAcceptedCallOutsideMainlandPolicy && FeatureFlags.shouldConfirmCall()) {
                                            new CallNationalDialog(ActivityContactDetail.this, new CallNationalDialog.OnOkListener() {
                                                @Override
                                                public void onOk() {
                                                    ActivityDialer.callBySystem(ActivityContactDetail.this,
                                                            number);
                                                }
                                            }).show();
                                        } else {
                                            ActivityDialer.callBySystem(ActivityContactDetail.this,
                                                    number);
                                        }
                                    } else {
                                        int color = UiStyleUtils.getThemeColor(ActivityContactDetail.this);
                                        if (dialPopup == null) {
                                            dialPopup = new DialMethodPopup(
                                                    ActivityContactDetail.this, number, color);
                                        }
                                        dialPopup.show(arg0, number);
                                    }


                                }
                            });

                    phoneInfoHolder.moreLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // Toggles this row's strip. The visible child of a row is
                                    // found at the row position minus the first visible position
                                    // plus the header count: with one header, row 3 and first
                                    // visible position 2 give child 2. getChildAt returns null for
                                    // a row off screen; that row is set from expandedPosition when
                                    // getView binds it.
                                    int firstVisiblePosition = listView
                                            .getFirstVisiblePosition();
                                    if (expandedPosition >= 0) {
                                        View oldExpandedView = listView
                                                .getChildAt(expandedPosition
                                                        - firstVisiblePosition + listView.getHeaderViewsCount());
                                        if (oldExpandedView != null) {
                                            PhoneInfoHolder holder = (PhoneInfoHolder) oldExpandedView
                                                    .getTag();
                                            if (holder != null)
                                                holder.moreScroll
                                                        .setVisibility(View.GONE);
                                        }
                                    }
                                    // A tap on another row expands that row and records it; a tap
                                    // on the already expanded row leaves it collapsed and stores
                                    // -1.
                                    if (expandedPosition != position) {
                                        expandedPosition = position;
                                        int headerViewCount = listView.getHeaderViewsCount();
                                        View currentExpandedView = listView
                                                .getChildAt(position - firstVisiblePosition + listView.getHeaderViewsCount());
                                        if (currentExpandedView != null) {
                                            PhoneInfoHolder holder = (PhoneInfoHolder) currentExpandedView
                                                    .getTag();
                                            if (holder != null) {
                                                holder.moreScroll
                                                        .setVisibility(View.VISIBLE);
                                                holder.moreScroll
                                                        .startAnimation(overshootAnim);
                                                // For the last row, the list scrolls to it so the
                                                // opened strip can be seen.
                                                if (position == phoneInfos.size() - 1)
                                                    listView.setSelection(position + listView
                                                            .getHeaderViewsCount());
                                            }
                                        }

                                    } else {
                                        expandedPosition = -1;
                                    }
                                }
                            });
                    // Binding restores the open or closed state from expandedPosition, since a
                    // recycled view may carry another row's state; closing also clears any running
                    // animation.
                    if ((position == expandedPosition)) {
                        phoneInfoHolder.moreScroll
                                .setVisibility(View.VISIBLE);
                        phoneInfoHolder.moreScroll
                                .startAnimation(overshootAnim);

                    } else {
                        phoneInfoHolder.moreScroll.clearAnimation();
                        phoneInfoHolder.moreScroll
                                .setVisibility(View.GONE);
                    }

                    phoneInfoHolder.dial1Layout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The normalized number is only checked for validity; the
                                    // system call itself gets the digits as extracted.
                                    String dialNumber = PhoneCallTask.normalizeDialNumber(number, true);
                                    if (!DialMethodPopup.checkNumberValid(ActivityContactDetail.this, dialNumber, themeColor))
                                        return;
                                    ActivityDialer.callBySystem(ActivityContactDetail.this,
                                            number);
                                }
                            });

                    phoneInfoHolder.dial2Layout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // The normalization flag is true only when
                                    // pref_choose_dial_key equals the string "3" and the account
                                    // type is 0. After the validity and canDial checks, the
                                    // channel check in FileStore chooses startCallback, and
                                    // dialWithPermission otherwise.
                                    String zhibo = "3";
                                    boolean isAlreadyVerifiedVoucher = AppPreferences.getInstance().getString("pref_choose_dial_key").equals(zhibo) && AppPreferences.getInstance().getAccountType() == 0;
                                    String dialNumber = PhoneCallTask.normalizeDialNumber(number, isAlreadyVerifiedVoucher);
                                    if (!DialMethodPopup.checkNumberValid(ActivityContactDetail.this, dialNumber, themeColor))
                                        return;
                                    if (!DialMethodPopup.canDial(ActivityContactDetail.this, dialNumber, themeColor,
                                            0))
                                        return;
                                    if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")) {
                                        ActivityDialer.startCallback(dialNumber, ActivityContactDetail.this);
                                    } else ActivityDialer.dialWithPermission(dialNumber, ActivityContactDetail.this);
                                }
                            });

                    phoneInfoHolder.dial3Layout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    // As the dial-method popup's call-back button does it.
                                    String dialNumber = PhoneCallTask.normalizeDialNumber(number, false);
                                    if (!DialMethodPopup.checkNumberValid(ActivityContactDetail.this, dialNumber, themeColor))
                                        return;
                                    if (!DialMethodPopup.canDial(ActivityContactDetail.this, dialNumber, themeColor,
                                            DialMethodPopup.TYPE_CALLBACK))
                                        return;
                                    ActivityDialer.startCallback(dialNumber, ActivityContactDetail.this);
                                }
                            });


                    // The SMS screen opens with this number and an empty body.
                    phoneInfoHolder.smsLayout
                            .setOnClickListener(new OnClickListener() {

                                @Override
                                public void onClick(View arg0) {
                                    if (ContactsWrapper.getInstance() != null)
                                        ContactsWrapper.getInstance().startSmsActivity(ActivityContactDetail.this, number, "");

                                }
                            });
                    final View rowView = view;
                    // Shares the contact name with the normalized number. A country code that is
                    // empty or 86 selects popup mode 2; any other code selects mode 4.
                    phoneInfoHolder.shareLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String countryCode = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE");
                            ShareContent sharedContent = new ShareContent();
                            sharedContent.setText(contactName + " " + StringMatcher.normalizePhone(number));
                            if (TextUtils.isEmpty(countryCode) || countryCode.equals("86")) {
                                new SharePopup(ActivityContactDetail.this, 2, sharedContent).showAt(rowView);
                            } else {
                                new SharePopup(ActivityContactDetail.this, 4, sharedContent).showAt(rowView);
                            }
                        }
                    });
                    phoneInfoHolder.copyLayout.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String clipboardStr = StringMatcher.normalizePhone(number);
                            ApiUtil.copyToClipboard(ActivityContactDetail.this, clipboardStr);
                            WarningDialog.showToast(ActivityContactDetail.this, getString(R.string.number_already_copied_to_clipboard), R.style.ToastAnim, Toast.LENGTH_LONG);
                        }
                    });

                    // The same shared bitmaps are set on every number row each time it binds.
                    phoneInfoHolder.dialIcon
                            .setImageBitmap(dialIcon);
                    phoneInfoHolder.moreIcon
                            .setImageBitmap(moreIcon);
                    phoneInfoHolder.dial1Icon
                            .setImageBitmap(dial1Icon);
                    phoneInfoHolder.dial2Icon
                            .setImageBitmap(dial2Icon);
                    phoneInfoHolder.dial3Icon
                            .setImageBitmap(dial3Icon);
                    phoneInfoHolder.smsIcon
                            .setImageBitmap(smsActionIcon);
                    phoneInfoHolder.shareIcon
                            .setImageBitmap(shareIcon);
                    phoneInfoHolder.copyIcon
                            .setImageBitmap(copyIcon);
                    break;
                case VIEW_TYPE_STRANGER:
                    if (convertView != null && !(convertView.getTag() instanceof MenuHolder)) {
                        convertView = null;
                    }
                    // Menu rows are inflated against the parent without being attached.
                    if (convertView == null) {
                        view = getLayoutInflater().inflate(R.layout.listview_contactdetail_stranger_menu,
                                parent, false);

                        menuHolder = new MenuHolder();
                        menuHolder.layout = (LinearLayout) view.findViewById(R.id.ll_menu);
                        menuHolder.icon = (ImageView) view.findViewById(R.id.iv_menu);
                        menuHolder.text = (TextView) view.findViewById(R.id.tv_menu);
                        menuHolder.text.setTextSize(isSmallScreen ? 15 : 18);
                        if (isSmallScreen) {
                            ViewGroup.LayoutParams params = menuHolder.icon.getLayoutParams();
                            params.width = UiStyleUtils.dp2px(ActivityContactDetail.this, 20);
                            params.height = UiStyleUtils.dp2px(ActivityContactDetail.this, 20);
                            menuHolder.icon.setLayoutParams(params);
                        }

                        menuHolders.add(menuHolder);
                        view.setTag(menuHolder);
                    } else {
                        menuHolder = (MenuHolder) view.getTag();
                    }

                    // A menu row's action comes from menuTypes at its position. Only the SMS row,
                    // first in both arrays, gets 10 dp of top padding; the other rows reset
                    // padding to zero, since recycled views may carry it.
                    switch (menuTypes[position]) {
                        case MENU_SMS:
                            menuHolder.icon.setImageBitmap(smsIcon);
                            menuHolder.text.setText(R.string.short_message);
                            menuHolder.layout.setPadding(0, UiStyleUtils.dp2px(ActivityContactDetail.this, 10), 0, 0);
                            break;
                        case MENU_SYSTEM_CALL:
                            menuHolder.icon.setImageBitmap(systemCallIcon);
                            menuHolder.text.setText(R.string.system_call);
                            menuHolder.layout.setPadding(0, 0, 0, 0);
                            break;
                        case MENU_FREE_CALL:
                            menuHolder.icon.setImageBitmap(freeCallIcon);
                            menuHolder.text.setText(R.string.set_dial_way_freecall);
                            menuHolder.layout.setPadding(0, 0, 0, 0);
                            break;
                        case MENU_ADD_CONTACT:
                            menuHolder.icon.setImageBitmap(addContactIcon);
                            menuHolder.text.setText(R.string.xinzenglianxiren);
                            menuHolder.layout.setPadding(0, 0, 0, 0);
                            break;
                        case MENU_ADD_TO_CONTACT:
                            menuHolder.icon.setImageBitmap(addToContactIcon);
                            menuHolder.text.setText(R.string.add2lianxiren);
                            menuHolder.layout.setPadding(0, 0, 0, 0);
                            break;
                        default:
                            break;
                    }
                    // Menu text always takes the theme color, whatever action the row shows.
                    menuHolder.text.setTextColor(themeColor);
                    break;
            }
            return view;
        }
    }

    ;
    private int expandedPosition = 0;
    private Bitmap smsIcon;
    private Bitmap systemCallIcon;
    private Bitmap freeCallIcon;
    private Bitmap netCallBackIcon;
    private Bitmap addContactIcon;
    private Bitmap addToContactIcon;
    private PortraitMenuPopup titleMenu;

    /**
     * Back finishes the screen. The right title button shows a menu, built once, with edit, delete
     * and cancel; its items are identified by their string resource ids.
     */
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()) {
            case R.id.ll_back:
                this.finish();
                break;
            case R.id.ll_title_right:
                if (titleMenu == null) {
                    List<Integer> titles = new ArrayList<Integer>();
                    titles.add(R.string.edit_contact);
                    titles.add(R.string.delete_contact);
                    titles.add(R.string.cancel);

                    titleMenu = new PortraitMenuPopup(this, titles);
                    titleMenu.setOnItemSelectedListener(new PortraitMenuPopup.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(int which) {
                            switch (which) {
                                case R.string.edit_contact:
                                    // 显示编辑联系人界面
                                    Intent intent;
                                    // Edit opens the system contact editor for this id; when no
                                    // editor exists, a toast reports the failure.
                                    try {
                                        intent = new Intent(Intent.ACTION_EDIT);
                                        intent.setData(ContentUris.withAppendedId(
                                                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId)));
                                        startActivityForResult(intent, REQUEST_EDIT_CONTACT);
                                    } catch (ActivityNotFoundException e) {
                                        e.printStackTrace();
                                        WarningDialog.toast(getString(R.string.contactdetail_fail_to_calledit));
                                    }
                                    break;
                                case R.string.delete_contact:
                                    // 删除联系人
                                    String warningTitle = getString(R.string.hint);
                                    // Delete asks for confirmation, then removes every raw contact
                                    // linked to the id. Success returns RESULT_OK and closes this
                                    // screen. If no row is deleted, including after an exception,
                                    // a second dialog offers the permission screen.
                                    String warningMessage = getString(R.string.sure_to_delete_this_contact);
                                    String warningPositive = getString(R.string.ok);
                                    String warningNegative = getString(R.string.cancel);

                                    WarningDialog warning2 = new WarningDialog(ActivityContactDetail.this, warningTitle,
                                            warningMessage, warningPositive, warningNegative, true, true, true,
                                            260, themeColor, true, true);
                                    warning2.setOkListener(new WarningDialog.OnClickOkBtnListener() {

                                        @Override
                                        public void onClickOkBtn() {
                                            int rowNum = 0;
                                            try {
                                                rowNum = getContentResolver().delete(
                                                        ContactsContract.RawContacts.CONTENT_URI,
                                                        ContactsContract.RawContacts.CONTACT_ID + " =?",
                                                        new String[]{contactId});

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if (rowNum > 0) {
                                                setResult(RESULT_OK);
                                                finish();
                                            } else {
                                                String title = getString(R.string.hint);
                                                String message = getString(R.string.operation_failure_may_be_unauthorized);
                                                String positive = getString(R.string.click_to_solve);
                                                String negative = getString(R.string.cancel);
                                                WarningDialog warning = new WarningDialog(ActivityContactDetail.this, title,
                                                        message, positive, negative, true, true, true, 260, themeColor, true, true);
                                                warning.setOkListener(new WarningDialog.OnClickOkBtnListener() {
                                                    @Override
                                                    public void onClickOkBtn() {
                                                        // The permission screen returns as
                                                        // REQUEST_AUTHORITY, which leads to the
                                                        // contact-changed broadcast.
                                                        Intent intent = new Intent(ActivityContactDetail.this, AuthoritySettersActivity.class);
                                                        intent.putExtra("type", 0);
                                                        startActivityForResult(intent, REQUEST_AUTHORITY);
                                                    }
                                                });
                                                warning.show();
                                            }
                                        }
                                    });
                                    warning2.show();
                                    break;
                                case R.string.cancel:
                                    break;
                            }
                        }
                    });
                }
                titleMenu.show(arg0);
                break;
        }
    }

    DialMethodPopup dialPopup;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_EDIT_CONTACT:
            case REQUEST_INSERT_CONTACT:
            case REQUEST_AUTHORITY:
            case REQUEST_ADD_CONTACT:
                Intent myIntent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
                myIntent.setComponent(new ComponentName(getPackageName(), ContactInfoChangeReceiver.class.getName()));
                sendBroadcast(myIntent);
                break;
            case REQUEST_CODE_PERMISSION:
                PermissionCallbacks.onActivityResult(this, requestCode, resultCode, intent);
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_PERMISSION) {
            PermissionCallbacks.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
        // List indexes count the header, so they are shifted back by the header count; the header
        // itself comes out as -1.
        int position = index - listView.getHeaderViewsCount();
        // The header view itself has no menu entry
        if (position < 0)
            return;
        // Only menu rows act here, since number rows handle taps through their own buttons. The
        // menu actions use phoneNumber, which MSG_PHONE_NUMBERS normalizes only when a number list
        // is present.
        switch (phoneAdapter.getItemViewType(position)) {
            case PhoneInfoAdapter.VIEW_TYPE_STRANGER:
                // 陌生联系人项
                switch (menuTypes[position]) {
                    case PhoneInfoAdapter.MENU_SMS:
                        // 短信
                        if (ContactsWrapper.getInstance() != null)
                            ContactsWrapper.getInstance().startSmsActivity(this, phoneNumber, "");
                        break;
                    case PhoneInfoAdapter.MENU_SYSTEM_CALL:
                        // 系统呼叫
                        ActivityDialer.callBySystem(this, phoneNumber);
                        break;
                    case PhoneInfoAdapter.MENU_FREE_CALL:
                        // 网络呼叫
                        String order = "3";
                        // Same flow as a number row's second action, applied to the passed-in
                        // number.
                        boolean isAlreadyVerifiedVoucher = AppPreferences.getInstance().getString("pref_choose_dial_key").equals(order) && AppPreferences.getInstance().getAccountType() == 0;
                        String dialNumber = PhoneCallTask.normalizeDialNumber(phoneNumber, isAlreadyVerifiedVoucher);
                        if (!DialMethodPopup.checkNumberValid(this, dialNumber, themeColor))
                            return;
                        if (!DialMethodPopup.canDial(this, dialNumber, themeColor, 0))
                            return;
                        if (FileStore.isChannelAvailable("CHANNEL_ONLY_YOU_ZHI")) {
                            ActivityDialer.startCallback(dialNumber, this);
                        } else ActivityDialer.dialWithPermission(dialNumber, this);
                        break;
                    case PhoneInfoAdapter.MENU_ADD_CONTACT:
                        // 新增联系人
                        try {
                            // Opens the system new-contact screen with the number filled in; its
                            // result returns as REQUEST_INSERT_CONTACT.
                            Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                            this.startActivityForResult(intent, REQUEST_INSERT_CONTACT);
                        } catch (ActivityNotFoundException e) {
                            WarningDialog.showToast(this,
                                    getString(R.string.phonebook_fail_to_calladd), R.style.ToastAnim,
                                    Toast.LENGTH_SHORT);
                        }
                        break;
                    case PhoneInfoAdapter.MENU_ADD_TO_CONTACT:
                        // 添加到联系人
                        try {
                            // Each setType call replaces the type set before it, so the intent
                            // carries the raw contact item type. The number is filled in as a work
                            // phone, and any failure shows a not-supported toast.
                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                            intent.setType("vnd.android.cursor.item/person");
                            intent.setType("vnd.android.cursor.item/contact");
                            intent.setType("vnd.android.cursor.item/raw_contact");
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
                            startActivityForResult(intent, REQUEST_ADD_CONTACT);
                        } catch (Exception e) {
                            e.printStackTrace();
                            WarningDialog.toast(getString(R.string.dialer_not_support_function));
                        }
                        break;
                }
                break;
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int index, long id) {
        int position = index - listView.getHeaderViewsCount();
        switch (phoneAdapter.getItemViewType(position)) {
            case PhoneInfoAdapter.VIEW_TYPE_PHONE:
                int firstVisiblePosition = listView
                        .getFirstVisiblePosition();
                if (expandedPosition >= 0) {
                    View oldExpandedView = listView
                            .getChildAt(expandedPosition
                                    - firstVisiblePosition + listView.getHeaderViewsCount());
                    if (oldExpandedView != null) {
                        PhoneInfoHolder holder = (PhoneInfoHolder) oldExpandedView
                                .getTag();
                        if (holder != null)
                            holder.moreScroll
                                    .setVisibility(View.GONE);
                    }
                }
                if (expandedPosition != position) {
                    expandedPosition = position;
                    PhoneInfoHolder holder = (PhoneInfoHolder) view.getTag();
                    if (holder != null) {
                        holder.moreScroll
                                .setVisibility(View.VISIBLE);
                        holder.moreScroll
                                .startAnimation(overshootAnim);
                        if (position == phoneInfos.size() - 1)
                            listView.setSelection(position + listView.getHeaderViewsCount());
                    }

                } else {
                    expandedPosition = -1;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Set in onCreate and cleared in onDestroy. Other screens read it through getInstance, and
     * CallLogLoadThread builds its CallDatabase from it.
     */
    private static ActivityContactDetail sInstance;

    /**
     * Receives the in-call result broadcast registered in onCreate.
     */
    private class InCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Aborting keeps lower-priority receivers from getting the same ordered broadcast.
            abortBroadcast();

            String action = intent.getAction();
            if (action
                    .equals("com.obvetro.mythcall.ui.ActivityDialer.ReceiverFromInCallActivity")) {
                // The call's duration, a hint message and the recording flag go to
                // ActivityDialer.finishCallWithWarning.
                String duration = intent.getStringExtra("duration");
                String hintMsg = intent.getStringExtra("hint");
                boolean withRecord = intent.getBooleanExtra("key_is_record", false);

                ActivityDialer.finishCallWithWarning(ActivityContactDetail.this, duration, hintMsg, withRecord);
            }

            // The dialer and call-log search screens refresh their lists if they are alive, then
            // the balance is reloaded on a new thread.
            ActivityDialer activityDialer = ActivityDialer.getInstance();
            if (activityDialer != null) {
                activityDialer.refreshCallLogs();
            }
            SearchCalllogActivity searchCallLogActivity = SearchCalllogActivity.getInstance();
            if (searchCallLogActivity != null) {
                searchCallLogActivity.refresh();
            }
            new Thread() {
                @Override
                public void run() {
                    AppPreferences.getInstance().put("should_reload_balance",
                            true);
                    ActivityLauncher.reloadBalance(
                            ActivityContactDetail.this);
                }
            }.start();
        }
    }

    /**
     * Returns the live instance, or null when there is none.
     */
    public static ActivityContactDetail getInstance() {
        return sInstance;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactId() {
        return contactId;
    }

    /**
     * Chooses the header title in this order: the contact name; else the passed-in number; else
     * the first stored number's digits; else the stranger string. In the two number cases, a
     * lookup later replaces the text with the formatted number.
     */
    private void updateContactName(String name, String phoneNum,
                                   ArrayList<PhoneInfo> phoneInfos) {
        if (!TextUtils.isEmpty(name)) {
            nameView.setText(name);
        } else if (!TextUtils.isEmpty(phoneNum)) {
            nameView.setText(phoneNum);
            new LocalInfoTask(nameView, phoneNum).execute();
        } else if (phoneInfos != null && phoneInfos.size() > 0) {
            // 有联系人ID，但ID取不到真名
            String number = StringMatcher.extractPhoneDigits(phoneInfos.get(0).getNumber());
            nameView.setText(number);
            new LocalInfoTask(nameView, number).execute();
        } else {
            nameView.setText(R.string.stranger);
        }
    }

    /**
     * Reloads everything for another contact id; -1 and -2 keep the current id. The name refresh
     * runs on the main thread and reads contactId when it runs. The photo, numbers and call logs
     * reload in the background, and the photo is skipped for -1 and -2.
     */
    public void loadContact(String id) {
        if (!id.equals("-1") && !id.equals("-2"))
            contactId = id;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!contactId.equals("-1") && !contactId.equals("-2")) {
                    ContactInfo contactInfo = ContactsWrapper.getInstance().
                            getContactInfoById(ActivityContactDetail.this, contactId);
                    contactName = contactInfo.getName();
                }
                updateContactName(contactName, phoneNumber, phoneInfos);
            }
        });
        if (!contactId.equals("-1") && !contactId.equals("-2"))
            new PhotoLoadTask().execute(contactId);
        new ContactLoadThread().start();
        if (relatedNumbers != null && relatedNumbers.size() > 0)
            new CallLogLoadThread().start();
    }

    /**
     * Puts the original photo into the shared cache and shows a scaled bitmap of the same width. A
     * null photo only removes the cache entry and leaves the view as it is. It locks the same
     * string literal as setAvatarOrDefault and needs ActivityPhoneBook.avatarCache to exist, as
     * onCreate ensures.
     */
    public static void setCachedAvatar(Bitmap avatar, ImageView imgView, String contactId,
                                       int themeColor) {
        synchronized ("mMemoryCache") {
            if (avatar != null) {
                // 将原始大小的照片置入缓存中
                ActivityPhoneBook.putAvatarInCache(contactId, avatar);
                Bitmap displayed = UiStyleUtils.scaleBitmapToWidth(
                        avatar,
                        avatar.getWidth());
                imgView.setImageBitmap(null);
                imgView.setImageBitmap(displayed);
            } else {
                if (ActivityPhoneBook.avatarCache.get(contactId) != null)
                    ActivityPhoneBook.avatarCache.remove(contactId);
            }
        }
    }

    /**
     * Binds the prepared call-log maps into the nested list inside the header.
     */
    private class CallLogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return callLogs.size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each newly inflated holder joins callLogHolders so onDestroy can clear its icon.
            CallLogHolder callLogHolder = new CallLogHolder();
            if (convertView == null) {
                convertView = View.inflate(ActivityContactDetail.this,
                        R.layout.listview_contactdetail_calllog, null);
                callLogHolder.typeIcon = (ImageView) convertView
                        .findViewById(R.id.iv_type);
                callLogHolder.dateText = (TextView) convertView.findViewById(R.id.tv_date);
                callLogHolder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
                callLogHolder.durationText = (TextView) convertView
                        .findViewById(R.id.tv_duration);
                convertView.setTag(callLogHolder);
                callLogHolders.add(callLogHolder);
            } else {
                callLogHolder = (CallLogHolder) convertView.getTag();
            }
            Map<String, Object> map = callLogs.get(position);
            // The raw call-log type string is parsed to choose the icon, label and duration.
            // Values not listed set nothing, so a recycled row keeps its earlier icon and labels.
            int type = Integer.parseInt((String) map.get("type"));
            switch (type) {
                case CallLog.Calls.OUTGOING_TYPE:
                    Bitmap icon;
                    // For outgoing calls, freeType from CallDatabase picks the label: 1 shows
                    // net_call_back with no duration; 0 shows net_direct_call; 2 shows
                    // set_dial_way_freecall, with the duration hidden when it equals 0.00 plus the
                    // second unit; any other value shows dialout.
                    int freeType = (Integer) map.get("freeType");
                    if (freeType == 1) {
                        // Each bind tints a new bitmap for the type icon.
                        icon = UiStyleUtils.tintResourceBitmap(
                                ActivityContactDetail.this,
                                R.drawable.dialer_dialout,
                                0xffe6e6e6);
                        callLogHolder.typeIcon.setImageBitmap(icon);
                        callLogHolder.typeText
                                .setText(getString(R.string.net_call_back));
                        callLogHolder.durationText.setVisibility(View.GONE);
                    } else {
                        if (freeType == 0) {
                            callLogHolder.typeText
                                    .setText(getString(R.string.net_direct_call));
                            String duration = (String) map.get("duration");
                            callLogHolder.durationText.setText((duration));
                            callLogHolder.durationText.setVisibility(View.VISIBLE);
                        } else if (freeType == 2) {
                            callLogHolder.typeText
                                    .setText(getString(R.string.set_dial_way_freecall));
                            String duration = (String) map.get("duration");
                            callLogHolder.durationText.setText((duration));
                            if (duration.equals("0.00" + getString(R.string.unit_second)))
                                callLogHolder.durationText.setVisibility(View.GONE);
                            else callLogHolder.durationText.setVisibility(View.VISIBLE);
                        } else {
                            callLogHolder.typeText.setText(getString(R.string.dialout));
                            String duration = (String) map.get("duration");
                            callLogHolder.durationText.setText((duration));
                            callLogHolder.durationText.setVisibility(View.VISIBLE);
                        }
                        icon = UiStyleUtils.tintResourceBitmap(
                                ActivityContactDetail.this,
                                R.drawable.dialer_dialout,
                                0xffe6e6e6);
                        callLogHolder.typeIcon.setImageBitmap(icon);
                    }
                    break;
                case CallLog.Calls.INCOMING_TYPE:
                case 7:
                    icon = UiStyleUtils.tintResourceBitmap(
                            ActivityContactDetail.this, R.drawable.dialer_dialin,
                            0xffe6e6e6);
                    callLogHolder.typeIcon.setImageBitmap(icon);
                    callLogHolder.typeText.setText(getString(R.string.dialin));
                    String duration = (String) map.get("duration");
                    callLogHolder.durationText.setText((duration));
                    callLogHolder.durationText.setVisibility(View.VISIBLE);
                    break;
                case CallLog.Calls.MISSED_TYPE:
                    icon = UiStyleUtils.tintResourceBitmap(
                            ActivityContactDetail.this,
                            R.drawable.dialer_missed,
                            0xff999999);
                    callLogHolder.typeIcon.setImageBitmap(icon);
                    callLogHolder.typeText.setText(getString(R.string.missed));
                    duration = (String) map.get("duration");
                    callLogHolder.durationText.setText((duration));
                    callLogHolder.durationText.setVisibility(View.VISIBLE);
                    break;
                // Rejected and blocked calls reuse the incoming icon with the missed label.
                case CallLog.Calls.REJECTED_TYPE:
                case CallLog.Calls.BLOCKED_TYPE:
                    icon = UiStyleUtils.tintResourceBitmap(
                            ActivityContactDetail.this, R.drawable.dialer_dialin,
                            0xffe6e6e6);
                    callLogHolder.typeIcon.setImageBitmap(icon);
                    callLogHolder.typeText.setText(getString(R.string.missed));
                    duration = (String) map.get("duration");
                    callLogHolder.durationText.setText((duration));
                    callLogHolder.durationText.setVisibility(View.VISIBLE);
                    break;
                case CallLog.Calls.VOICEMAIL_TYPE:
                    icon = UiStyleUtils.tintResourceBitmap(
                            ActivityContactDetail.this, R.drawable.dialer_dialin,
                            0xffe6e6e6);
                    callLogHolder.typeIcon.setImageBitmap(icon);
                    callLogHolder.typeText.setText(getString(R.string.voice_mail));
                    String duration2 = (String) map.get("duration");
                    callLogHolder.durationText.setText((duration2));
                    if (duration2.equals("0.00" + getString(R.string.unit_second)))
                        callLogHolder.durationText.setVisibility(View.GONE);
                    else
                        callLogHolder.durationText.setVisibility(View.VISIBLE);
                    break;
            }
            String date = (String) map.get("date");
            // The stored date is in epoch milliseconds and is shown through the MM月dd日 HH:mm
            // pattern, so March 5 at 14:07 local time reads 03月05日 14:07.
            DateFormat df = StringMatcher.getDateFormat("MM月dd日 HH:mm");
            long msTime = Long.parseLong(date);
            date = df.format(new Date(msTime));
            callLogHolder.dateText.setText(date);

            // Row text is 10 on small screens and 12 otherwise.
            callLogHolder.dateText.setTextSize(isSmallScreen ? 10 : 12);
            callLogHolder.typeText.setTextSize(isSmallScreen ? 10 : 12);
            callLogHolder.durationText.setTextSize(isSmallScreen ? 10 : 12);
            return convertView;
        }
    }

    ;

    private String formatHmsDuration(String timeStr) {
        String duration = "";
        float count = 0;
        String[] time = timeStr.split(":");// hh:mm:ss
        if (time[0].equals("00") && time[1].equals("00")) {
            count = (Integer.parseInt(time[2]));
            duration = getString(R.string.unit_second);
        } else if (time[0].equals("00") && !time[1].equals("00")) {
            count = (Integer.parseInt(time[1]) + 1.0f * Integer.parseInt(time[2]) / 60);
            duration = getString(R.string.unit_minute);
        } else if (!time[0].equals("00")) {
            count = ((1.0f * Integer.parseInt(time[1])) + (1.0f * Integer.parseInt(time[2]) / 60)) / 60;
            duration = getString(R.string.unit_hour);
        }
        timeStr = Math.ceil(100 * count) / 100d + duration;
        return timeStr;
    }

    private String formatMsDuration(String timeStr) {
        String duration = "";
        float count = 0;
        String[] time = timeStr.split(":");// mm:ss
        if (time[0].equals("00")) {
            count = (Integer.parseInt(time[1]));
            duration = getString(R.string.unit_second);
        } else {
            count = (Integer.parseInt(time[0]) + 1.0f * Integer.parseInt(time[1]) / 60);
            duration = getString(R.string.unit_minute);
        }
        timeStr = Math.ceil(100 * count) / 100d + duration;
        return timeStr;
    }

    private String formatSecondsDuration(String seconds) {
        float dur = Integer.parseInt(seconds);
        String unit = "";
        if (dur < 60)
            unit = getString(R.string.unit_second);
        if (dur >= 60) {
            dur /= 60;
            unit = getString(R.string.unit_minute);
            if (dur >= 60) {
                dur /= 60;
                unit = getString(R.string.unit_hour);
                if (dur >= 24) {
                    dur /= 24;
                    unit = getString(R.string.unit_day);
                }
            }
        }
        seconds = Math.ceil(100 * dur) / 100d + unit;
        return seconds;
    }

    /**
     * Splits a non-negative count of seconds into hours, minutes and seconds, leaving out leading
     * units that are zero and not padding digits. 3725 gives 1小时2分5秒, 3600 gives 1小时0分0秒, 125
     * gives 2分5秒 and 59 gives 59秒.
     */
    private String formatSecondsText(int secondsTotal) {
        if (secondsTotal >= 3600) {
            int hours = secondsTotal / 3600;
            int remainder = secondsTotal % 3600;
            int minutes = remainder / 60;
            int seconds = remainder % 60;
            return hours + "小时" + minutes + "分" + seconds + "秒";
        } else if (secondsTotal >= 60) {
            int minutes = secondsTotal / 60;
            int seconds = secondsTotal % 60;
            return minutes + "分" + seconds + "秒";
        } else return secondsTotal + "秒";
    }

    /**
     * Views of one menu row, kept as the row's tag.
     */
    private class MenuHolder {
        private ImageView icon;
        private TextView text;
        private LinearLayout layout;
    }

    /**
     * Views of one call-log row, kept as the row's tag and listed in callLogHolders.
     */
    private class CallLogHolder {
        private ImageView typeIcon;
        private TextView dateText;
        private TextView typeText;
        private TextView durationText;
    }

    /**
     * Views of one number row: the always-visible dial and more buttons, the number and location
     * texts, and the six actions inside moreScroll.
     */
    private class PhoneInfoHolder {
        private RelativeLayout dialLayout;
        private RelativeLayout moreLayout;
        private ImageView dialIcon;
        private ImageView moreIcon;
        TextView numberText;
        TextView localText;

        private HorizontalScrollView moreScroll;
        private LinearLayout dial1Layout;
        private ImageView dial1Icon;
        private TextView dial1Text;

        private LinearLayout dial2Layout;
        private ImageView dial2Icon;
        private TextView dial2Text;

        private LinearLayout dial3Layout;
        private ImageView dial3Icon;
        private TextView dial3Text;

        private LinearLayout smsLayout;
        private ImageView smsIcon;
        private TextView smsText;

        private LinearLayout shareLayout;
        private ImageView shareIcon;
        private TextView shareText;

        private LinearLayout copyLayout;
        private ImageView copyIcon;
        private TextView copyText;
    }

    /**
     * Shared tinted icons created in onCreate and set on every number row; onDestroy sets them to
     * null.
     */
    private Bitmap dialIcon;
    private Bitmap moreIcon;
    private Bitmap dial1Icon;
    private Bitmap dial2Icon;
    private Bitmap dial3Icon;
    private Bitmap smsActionIcon;
    private Bitmap shareIcon;
    private Bitmap copyIcon;


    /**
     * Paints the base icon's alpha mask in themeColor onto result and shows it. result must be
     * mutable and at least the base icon's size, as defaultAvatar is; it is drawn on in place
     * without clearing first. The extracted mask is recycled once drawn.
     */
    public void drawDefaultAvatar(Bitmap result, ImageView imageView, int themeColor) {
        Canvas canvas = new Canvas(result);
        Paint mPaint = new Paint();
        mPaint.setColor(themeColor);

        // 去锯齿
        mPaint.setAntiAlias(true);
        mPaint.setFilterBitmap(true);
        mPaint.setDither(true);

        Matrix matrix = new Matrix();

        Bitmap temp = dialIconBase.extractAlpha();
        // The draw filter turns on anti-aliasing and bitmap filtering for everything drawn on this
        // canvas.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0,
                Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        canvas.drawBitmap(temp, matrix, mPaint);

        imageView.setImageBitmap(null);
        imageView.setImageBitmap(result);
        temp.recycle();

    }

    /**
     * Caches and shows a photo the same way setCachedAvatar does, but a null photo also draws the
     * default avatar. PhotoLoadTask calls it on the main thread.
     */
    public void setAvatarOrDefault(Bitmap avatar, Bitmap defaultContactAvatar, ImageView imgView, String contactId, int themeColor) {
        synchronized ("mMemoryCache") {
            if (avatar != null) {
                // 将原始大小的照片置入缓存中
                ActivityPhoneBook.putAvatarInCache(contactId, avatar);
                Bitmap displayed = UiStyleUtils.scaleBitmapToWidth(
                        avatar,
                        avatar.getWidth());
                imgView.setImageBitmap(null);
                imgView.setImageBitmap(displayed);
            } else {
                if (ActivityPhoneBook.avatarCache.get(contactId) != null)
                    ActivityPhoneBook.avatarCache.remove(contactId);
                drawDefaultAvatar(defaultContactAvatar, imgView, themeColor);
            }
        }
    }

    /**
     * Gives the list a fixed pixel height from its row count instead of letting it wrap its
     * content. MSG_CALL_LOGS calls it after the adapter holds the new rows.
     */
    public void setListHeight(ListView listView) {
        if (phoneInfos == null)
            phoneInfos = new ArrayList<PhoneInfo>();
        // Each row is counted as 71 dp.
        int itemHeight = UiStyleUtils.dp2px(this, 71);

        // Height is the row count times 71 dp plus 75 dp, or 0 when there are no rows. Three
        // rows on a density of 3 give (3 * 71 + 75) * 3 = 864 px.
        int listHeight = listView.getCount() * (itemHeight) + (listView.getCount() == 0 ? 0 : UiStyleUtils.dp2px(this, 75));

        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = listHeight;
        listView.setLayoutParams(lp);
    }

    /**
     * Looks up a number's location and formatted form off the main thread. With only a number
     * view, as for the header title, the result replaces that view's text with the formatted
     * number. With a location view too, as for number rows, it also fills the location.
     */
    private class LocalInfoTask extends
            AsyncTask<Void, Void, Map<String, String>> {
        private TextView localView;
        private TextView numberView;
        private String number;
        private boolean bracketLocal = true;

        public LocalInfoTask(TextView textView, String number) {
            this.numberView = textView;
            this.number = number;
        }

        public LocalInfoTask(TextView localView, TextView numberView, String number,
                             boolean bracketLocal) {
            this.localView = localView;
            this.numberView = numberView;
            this.number = number;
            this.bracketLocal = bracketLocal;
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            // Runs the lookup through ApiClient; onPostExecute reads local and formattedNumber
            // from the returned map.
            return ApiClient.getInstance().queryNumberInfo(number);
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            if (localView != null) {
                // An empty location falls back to unknown_local, and with bracketLocal a location
                // X is shown as [X].
                String local = result.get("local");
                if (TextUtils.isEmpty(local))
                    local = getString(R.string.unknown_local);
                if (bracketLocal)
                    local = '[' + local + ']';
                localView.setText(local);
                String formattedNumber = result.get("formattedNumber");
                numberView.setText((formattedNumber));
            } else {
                String formattedNumber = result.get("formattedNumber");
                numberView.setText((formattedNumber));
            }
        }
    }

}
