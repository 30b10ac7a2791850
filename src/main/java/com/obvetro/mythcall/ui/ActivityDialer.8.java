package com.obvetro.mythcall.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obvetro.mythcall.R;
import com.obvetro.mythcall.service.InitService;
import com.obvetro.mythcall.ui.home.HomeActivity;
import com.obvetro.mythcall.ui.home.HomeTabType;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.CrashHandler;
import com.obvetro.mythcall.utils.DobberUtil;
import com.obvetro.mythcall.utils.IntentExtras;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.contacts.ContactsHelper;
import com.obvetro.mythcall.widget.AddressText;
import com.obvetro.mythcall.widget.DialMethodPopup;
import com.obvetro.mythcall.widget.HangupDialog;
import com.obvetro.mythcall.widget.WarningDialog;
import com.obvetro.mythcall.widget.WindowToast;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ActivityDialer extends BaseFragment implements OnClickListener, AddressText.AddressTextListener {

    public static final String LOCK_ADDRESS_TEXT_KEY = "lock_addresstext";
    private static HangupDialog sHangupDialog;
    private static boolean isHangupShown = false;
    private static ActivityDialer sInstance;

    private List<Map<String, Object>> callLogItems = new ArrayList<Map<String, Object>>();

    private Bitmap dialInIcon;
    private Bitmap dialOutIcon;
    private Bitmap avatarBitmap;
    private Bitmap avatarBitmap2;
    private Bitmap defaultBitmap;
    private Drawable defaultAvatarDrawable;

    private List<CallLogViewHolder> items = new ArrayList<CallLogViewHolder>();
    private List<ContactItemHolder> itemHolders = new ArrayList<ContactItemHolder>();

    private View contentView;

    private EditText numberInput;
    private RelativeLayout searchLayout;
    private ListView contactList;
    private TextView addressHint;
    private TextView hintText;

    private RelativeLayout bottomBar;
    private ListView recentList;
    private View headerView;

    private DialerHandler uiHandler;

    private WindowToast dialerKeyboard;

    public Activity hostActivity;

    private int themeColor;

    private TextView titleView;
    private TextView bottomText;

    private ScaleAnimation scaleAnimation;
    private RotateAnimation rotateAnimation;

    private boolean compactLayout = false;
    private ViewPager bannerPager;
    private int animationCounter = 0;
    private Drawable pressedDrawable;
    private Drawable selectedBackground;
    private Drawable answerDrawable;
    private static int forceCallCount = 0;
    private DialMethodPopup contactMenu;
    private AddressText addressText;

    private CallLogAdapter callLogAdapter;

    private DialPagerAdapter pagerAdapter;

    private static class DialerHandler extends Handler {
        WeakReference<ActivityDialer> dialerRef;

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ActivityDialer dialer = dialerRef.get();
            // The handler holds the fragment only weakly and drops every message once it is gone
            // or unusable, so a delayed or self-repeating message cannot act on a dead fragment.
            if (ApiUtil.isFragmentUnusable(dialer)) {
                return;
            }
            switch (msg.what) {
                case 1:
                    Intent t9Intent1 = new Intent("com.obvetro.mythcall.services.FloatingBoxService.ACTION_CLOSE_SERVICE");
                    dialer.hostActivity.sendBroadcast(t9Intent1);
                    showCallbackReminder(dialer.hostActivity, dialer.themeColor);
                    break;
                case 2:
                    int position = dialer.bannerPager.getCurrentItem();
                    dialer.bannerPager.setCurrentItem(position + 1);
                    // Message 2 posts itself again, so once started the banner advances one page
                    // every 8000 ms until the fragment becomes unusable.
                    dialer.uiHandler.sendEmptyMessageDelayed(2, 8000);
                    break;
                case 3:
                    // The list arrives in msg.obj and replaces the adapter's data before any
                    // refresh, so getCount and getView read the new list.
                    dialer.callLogItems = (List<Map<String, Object>>) msg.obj;
                    // The string literal is interned, so this block shares one lock with every
                    // other block in the process that synchronizes on the same literal text.
                    synchronized ("oninputnumberchanged") {
                        // The adapter is created on the first list only; later lists only refresh
                        // it. The progress toast appears only when InitService is running and no
                        // toast was shown before.
                        if (dialer.callLogAdapter == null) {
                            if (PermissionUtils.isServiceRunning(dialer.hostActivity, InitService.class.getName())
                                    && dialer.dialerKeyboard == null) {
                                String msgStr = dialer.getString(R.string.loading_local);
                                dialer.dialerKeyboard = new WindowToast(dialer.hostActivity, msgStr);
                                dialer.dialerKeyboard.showWithProgress();
                            }
                            dialer.callLogAdapter = dialer.new CallLogAdapter(dialer.hostActivity);
                            dialer.recentList.setAdapter(dialer.callLogAdapter);
                        } else {
                            dialer.callLogAdapter.notifyDataSetChanged();
                        }
                        dialer.updateCallLogView();
                        dialer.recentList.postDelayed(new Runnable() {
                            public void run() {
                                int padding = UiStyleUtils.dpToPixel(dialer.hostActivity, 52.0F);
                                // A negative offset scrolls the first row up by 52 dp, hiding that
                                // much of the top of the list. The 500 ms delay lets the list lay
                                // out its new adapter first.
                                dialer.recentList.setSelectionFromTop(0, -padding);
                                dialer.scheduleBannerPulse(0L);
                            }
                        }, 500);
                    }
                    break;
                case 4:
                    ((ImageView) dialer.headerView.findViewById(R.id.iv_note)).setImageBitmap(dialer.avatarBitmap2);
                    if (dialer.callLogAdapter != null) {
                        dialer.callLogAdapter.notifyDataSetChanged();
                    }
                    break;
                case 5:
                    String code = AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE");
                    // The floating widget loads only when the stored country code is 86.
                    if (code.equals("86")) {
                        DobberUtil.loadDobber(dialer.hostActivity, "", dialer.searchLayout);
                    }
                    break;
                case 6:
                    dialer.scheduleBannerPulse(0L);
                    // Clearing pending 6 messages before posting keeps at most one pulse queued,
                    // so repeated 6 messages do not stack up; the pulse repeats every 2500 ms.
                    dialer.uiHandler.removeMessages(6);
                    dialer.uiHandler.sendEmptyMessageDelayed(6, 2500);
                    break;
                case 7:
                    // Runs off the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            dialer.autoBackupContacts("");
                        }
                    }.start();
                    break;
                case 0:
                    // Sets the reload flag before reloading the balance, then loads call logs, all
                    // off the main thread.
                    new Thread() {
                        @Override
                        public void run() {
                            AppPreferences.getInstance().setBooleanObject("should_reload_balance", Boolean.TRUE);
                            ActivityLauncher.reloadBalance(dialer.hostActivity);
                            dialer.loadCallLogs();
                        }
                    }.start();
                    break;
            }
        }

        private DialerHandler(ActivityDialer fragment) {
            dialerRef = new WeakReference<ActivityDialer>(fragment);
        }
    }

    public static void setHangupDialog(HangupDialog dialog) {
        sHangupDialog = dialog;
    }

    public static void showCallbackReminder(final Activity activity, final int color) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shares one lock with every block that synchronizes on this literal text; only
                // one thread at a time checks and resets the reminder flag.
                synchronized ("lock_callback_ad") {
                    AppPreferences prefs = AppPreferences.getInstance();
                    if (prefs.getInt("KEY_REMIND_TO_SET_AREACODE") == 2) {
                        // Resetting the flag to 0 before showing the dialog means the area-code
                        // reminder appears once for each time the flag is set to 2.
                        prefs.setInt("KEY_REMIND_TO_SET_AREACODE", 0);
                        String cancelText = activity.getString(R.string.cancel);
                        String setCodeText = activity.getString(R.string.set_areacode);
                        String meText = activity.getString(R.string.tab_me);
                        String settingText = activity.getString(R.string.setting_set);
                        String callSetupText = activity.getString(R.string.call_setup);
                        String strictNumText = activity.getString(R.string.strict_num_set);
                        String content = activity.getString(R.string.set_areacode_hint, meText, settingText,
                                callSetupText, strictNumText);
                        String title = activity.getString(R.string.hint);
                        WarningDialog dialog = new WarningDialog(activity, title, content, setCodeText, cancelText,
                                true, true, true, 260, color, true, true);
                        dialog.showDialog();
                        dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {
                            @Override
                            public void onClickOkBtn() {
                                Intent intent = new Intent(activity, ActivitySetCode.class);
                                activity.startActivity(intent);
                            }
                        });
                        // Once the area-code dialog has been shown, this flag keeps the check
                        // below from dismissing the hangup dialog.
                        isHangupShown = true;
                    }
                    if (!isHangupShown) {
                        try {
                            if (sHangupDialog != null && !sHangupDialog.isClosed()) {
                                // Marks the hangup as handled, sets result 0, dismisses, then
                                // clears the static reference so a later call cannot dismiss the
                                // same dialog twice.
                                setHangupHandled(true);
                                sHangupDialog.setResult(0, "");
                                sHangupDialog.dismissDialog();
                                sHangupDialog = null;
                            }
                        } catch (Exception e) {
                            // Any failure while closing the hangup dialog is logged and not
                            // rethrown, so refreshDialer below still runs.
                            CrashHandler.saveLog(CrashHandler.getErrorMessage(activity, e), activity);
                        }
                    }
                }
                if (ActivityDialer.getInstance() != null) {
                    ActivityDialer.getInstance().refreshDialer();
                }
            }
        });
    }

    private void updateViewVisibility() {
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String input = StringMatcher.trimNumber(addressText.getText().toString());
                String title = titleView.getText().toString();
                // Requires the host activity to be a HomeActivity; any other host throws
                // ClassCastException here.
                int currentTab = ((HomeActivity) getActivity()).getCurrentTab();
                // The hint shows only when both the title and the trimmed input are empty.
                if (TextUtils.isEmpty(title) && TextUtils.isEmpty(input)) {
                    hintText.setVisibility(View.VISIBLE);
                } else {
                    hintText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(input) && currentTab == HomeTabType.DIALER.index) {
                    addressText.setVisibility(View.VISIBLE);
                    addressHint.setVisibility(View.VISIBLE);
                } else {
                    addressText.setVisibility(View.GONE);
                    addressHint.setVisibility(View.GONE);
                }
                // The title shows when it is non-empty and either the dialer tab has no input or
                // the phonebook tab is current.
                if (!TextUtils.isEmpty(title) && (currentTab == HomeTabType.DIALER.index && TextUtils.isEmpty(input)
                        || currentTab == HomeTabType.PHONEBOOK.index)) {
                    titleView.setVisibility(View.VISIBLE);
                } else {
                    titleView.setVisibility(View.GONE);
                }
                if (currentTab == HomeTabType.DIALER.index && TextUtils.isEmpty(input)) {
                    // On the dialer tab with no input, the search bar shows only for country code
                    // 86; for code 86 on the excluded channel its visibility is left as it was.
                    if (AppPreferences.getInstance().getStringWithDefault("KEY_STR_COUNTRY_CODE").equals("86")) {
                        // not shown on Xiaomi builds
                        if (!MyApplication.getInstance().getChannel().equals("\u5c0f\u7c73")) {
                            searchLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        searchLayout.setVisibility(View.GONE);
                    }
                } else {
                    hideSearchLayout();
                }
            }
        });
    }

    public static ActivityDialer getInstance() {
        return sInstance;
    }

    private String getItemName(int index) {
        // The index must be valid for the current callLogItems; a position kept from before the
        // list was replaced can point at another entry or go out of range.
        return (String) callLogItems.get(index).get("item_name");
    }

    private String getItemNumber(int index) {
        return (String) callLogItems.get(index).get("item_number");
    }

    public class InitThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                updateSearch();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class CallLogViewHolder {
        private TextView nameText;
        private TextView numberText;
        private TextView dateText;
        private TextView localView;
        private TextView durationView;  //show 07/05
        private TextView actionText;    // used edit
        private TextView callText;
        private TextView messageView;
        private TextView detailText;
        private TextView deleteView;
        private TextView badgeText;

        private ImageView avatarView;
        private ImageView avatar;

        private HorizontalScrollView friendPanel;
    }

    private class ContactItemHolder {
        private TextView titleText;
        private TextView subtitleText;
        private TextView detailText;
        private ImageView avatarView;
    }

    public class CopyNumberClickListener implements OnClickListener {
        private int position;

        public CopyNumberClickListener(int pos) {
            this.position = pos;
        }

        public void onClick(View v) {
            String number = getItemNumber(position);
            try {
                hideSuggestions();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                ObjectOutputStream oout = new ObjectOutputStream(bout);
                oout.writeObject(number);

                ApiUtil.copyToClipboard(hostActivity, number);
                oout.close();
                // On any exception the toast is skipped and nothing is reported.
                WarningDialog.showToastWithAnim(hostActivity, getString(R.string.number_already_copied_to_clipboard), R.style.ToastAnim, 1);
            } catch (Exception e) {
            }
        }
    }

    public class SendSmsClickListener implements OnClickListener {
        private int position;

        public SendSmsClickListener(int pos) {
            this.position = pos;
        }

        public void onClick(View v) {
            hideSuggestions();
            try {
                // The smsto URI opens a message composer for the number; when no app handles it, a
                // not-supported toast is shown.
                Uri uri = Uri.parse("smsto:" + getItemNumber(position));
                Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                (ActivityDialer.this).startActivity(it);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                WarningDialog.showToastFromApp(getString(R.string.dialer_not_support_send_sms));
            }
        }

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the stored view; nothing is inflated here, so every call returns the same
        // instance.
        return contentView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public AddressText getAddressText() {
        return addressText;
    }

    public DialMethodPopup getContactMenu() {
        return contactMenu;
    }


    private class CallLogAdapter extends BaseAdapter {
        public CallLogAdapter(Context context) {
        }

        public int getCount() {
            return callLogItems.size();
        }

        public Object getItem(int position) {
            return callLogItems.get(position);
        }

        public long getItemId(int pos) {
            return pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            CallLogViewHolder holder;
            if (convertView == null) {
                view = View.inflate(hostActivity, R.layout.listview_dialer_call_log, null);
                holder = new CallLogViewHolder();
                holder.avatarView = (ImageView) view.findViewById(R.id.call_log_type_icon);
                holder.nameText = (TextView) view.findViewById(R.id.call_log_name);
                holder.numberText = (TextView) view.findViewById(R.id.call_log_number);
                holder.localView = (TextView) view.findViewById(R.id.tv_local);
                holder.durationView = (TextView) view.findViewById(R.id.call_log_duration);
                holder.dateText = (TextView) view.findViewById(R.id.call_log_date);
                holder.avatar = (ImageView) view.findViewById(R.id.v_call);
                holder.friendPanel = (HorizontalScrollView) view.findViewById(R.id.in_friend);
                holder.actionText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_edit);
                holder.callText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_duplicate);
                holder.messageView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_message);
                holder.detailText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_protect);
                holder.deleteView = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_delete);
                holder.badgeText = (TextView) holder.friendPanel.findViewById(R.id.tv_friend_shortcut);
                view.setTag(holder);
                // Every newly inflated holder is added to items; recycled views reuse their tagged
                // holder and add nothing.
                items.add(holder);

                holder.nameText.getPaint().setFakeBoldText(true);
            } else {
                view = convertView;
                holder = (CallLogViewHolder) view.getTag();
            }

            {
                // The background is replaced on every bind, whether or not the view is recycled.
                ApiUtil.setViewBackground(view, UiStyleUtils.createPressedRoundSelector(-1, 0x11000000, 0));
            }

            Map<String, Object> callLogItem = callLogItems.get(position);
            int typeRes = (Integer) callLogItem.get("item_type");
            // item_type holds a drawable resource id; it only selects a bitmap. Any value other
            // than dial-in or dial-out gets avatarBitmap.
            if (typeRes == R.drawable.dialer_dialin) {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(dialInIcon);
            } else if (typeRes == R.drawable.dialer_dialout) {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(dialOutIcon);
            } else {
                holder.avatarView.setImageBitmap(null);
                holder.avatarView.setImageBitmap(avatarBitmap);
            }

            final String name = (String) callLogItem.get("item_name");
            int count = (Integer) callLogItem.get("item_count");
            // A single call shows no count; a group of 3 calls shows " (3)" after the name.
            String countText = (count == 1) ? "" : "(" + String.valueOf(count) + ")";
            final String number = (String) callLogItem.get("item_number");
            // Every string contains the empty string, so an empty number takes this branch only
            // through the isEmpty check.
            if (!name.contains(number) || TextUtils.isEmpty(number)) {
                holder.nameText.setText(name + " " + countText);
            }
            // This is true for an empty number too, so rows with no number hide the number line.
            if (name.contains(number)) {
                holder.numberText.setVisibility(View.GONE);
            } else {
                holder.numberText.setVisibility(View.VISIBLE);
            }
            // item_date_max must be at least 16 characters, with characters 0 to 9 in yyyy/MM/dd
            // form so they compare with the formatted today. Otherwise substring throws.
            String dateText = ((String) callLogItem.get("item_date_max")).substring(0, 10);
            DateFormat format = StringMatcher.newDateFormat("yyyy/MM/dd");
            Calendar calendar = Calendar.getInstance();

            String todayText = format.format(calendar.getTime());
            // On day 1 this sets day 0, which a lenient Calendar rolls back to the last day of the
            // previous month, so yesterday stays correct across month boundaries.
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            String yestodyText = format.format(calendar.getTime());
            if (dateText.equals(todayText)) {
                dateText = getString(R.string.today);
            } else if (dateText.equals(yestodyText)) {
                dateText = getString(R.string.yestoday);
            } else {
                // Drops the year: the first five characters "yyyy/" go, leaving "MM/dd".
                dateText = dateText.substring(5);
            }
            holder.durationView.setText(dateText);
            // Characters 11 to 15 are taken as the time "HH:mm"; index 10 is assumed to be a
            // separator.
            dateText = ((String) callLogItem.get("item_date_max")).substring(11, 16);
            holder.dateText.setText(dateText);

            final ArrayList<String> ids = (ArrayList<String>) callLogItem.get("item_ids");

            holder.friendPanel.setBackgroundColor(themeColor);
            // Listeners are rebuilt on every bind with the current position, because recycled rows
            // would otherwise act on the row they were first built for.
            holder.actionText.setOnClickListener(new EditClickListener(position));
            holder.callText.setOnClickListener(new CopyNumberClickListener(position));
            holder.messageView.setOnClickListener(new SendSmsClickListener(position));
            holder.detailText.setOnClickListener(new BlockNumberClickListener(position));
            holder.deleteView.setOnClickListener(new CallLogOptionsClickListener(position));
            holder.badgeText.setOnClickListener(new ShortcutClickListener(position));

            holder.actionText.setText(R.string.edit);
            holder.callText.setText(R.string.duplicate);
            holder.messageView.setText(R.string.message);
            holder.detailText.setText(R.string.protect);
            holder.deleteView.setText(R.string.delete);
            holder.badgeText.setText(R.string.shortcut);

            holder.avatar.setImageBitmap(null);
            holder.avatar.setImageBitmap(defaultBitmap);
            holder.avatar.setOnClickListener(new OnClickListener() {
                public void onClick(View arg0) {
                    synchronized ("t9ContactsLoaded") {
                        // The click does nothing until the T9 contacts have loaded, and this lock
                        // is shared with every block that synchronizes on the same literal text.
                        if (ContactsHelper.getInstance().isT9ContactsLoaded()) {
                            Intent detailIntent = new Intent(hostActivity, ActivityContactDetail.class);
                            int color = themeColor;
                            String contactId = String.valueOf(ContactsHelper.getInstance().getContactId(name, number));
                            Bundle bundle = new Bundle();
                            bundle.putString(IntentExtras.CONTACT_ID, contactId);
                            bundle.putInt(IntentExtras.THEME_COLOR, color);
                            bundle.putString(IntentExtras.NUMBER, number);
                            bundle.putStringArrayList(IntentExtras.CALL_LOG_IDS, ids);
                            detailIntent.putExtras(bundle);
                            startActivityForResult(detailIntent, 0);
                        }
                    }
                }
            });

            // When the name already holds the number, the lookup task gets the name view and count
            // text; otherwise it gets the number view and no count text.
            if (name.contains(number) && !TextUtils.isEmpty(number)) {
                AddressLookupTask task = new AddressLookupTask(holder.localView, holder.nameText, number, countText);
                task.execute();
            } else {
                AddressLookupTask task = new AddressLookupTask(holder.localView, holder.numberText, number, null);
                task.execute();
            }

            //for dynamic font size
            holder.nameText.setTextSize(compactLayout ? 14 : 15);
            // Every size is set on every bind, so a recycled row follows the current compactLayout
            // value.
            holder.numberText.setTextSize(compactLayout ? 10 : 12);
            holder.localView.setTextSize(compactLayout ? 10 : 12);
            holder.durationView.setTextSize(compactLayout ? 10 : 12);
            holder.dateText.setTextSize(compactLayout ? 10 : 12);

            holder.actionText.setTextSize(compactLayout ? 11 : 14);
            holder.callText.setTextSize(compactLayout ? 11 : 14);
            holder.messageView.setTextSize(compactLayout ? 11 : 14);
            holder.detailText.setTextSize(compactLayout ? 11 : 14);
            holder.deleteView.setTextSize(compactLayout ? 11 : 14);
            holder.badgeText.setTextSize(compactLayout ? 11 : 14);

            return view;
        }
    }

}
