/*
 * Lists recent call logs with a checkbox-style selection per row and deletes the checked ones in a
 * single batch. Two background threads run in onCreate, one tinting the row icons and one loading
 * the call logs. Each posts a message to BulkDeleteHandler, which creates or refreshes the adapter
 * on the main thread. Row clicks toggle a CallLog's selected flag and keep selectedIds in step
 * with it. The delete button then hands those ids to CallLogHelper and either broadcasts a change
 * and finishes, or offers a permission screen when nothing was deleted.
 */
package com.obvetro.mythcall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.CallLog;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.utils.ApiClient;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.CallLogHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.widget.WarningDialog;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for picking several call log entries and deleting them after a confirmation dialog; it
 * also listens for its own back and delete buttons.
 */
public class BulkDeleteActivity extends BaseActivity implements View.OnClickListener {
    protected static final int MODE_SINGLE = 0;
    protected static final int MODE_MULTI = 1;
    /**
     * Request code used both when starting AuthoritySettersActivity and when matching its result
     * in onActivityResult.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;

    private int themeColor;
    private TextView titleView;
    private RelativeLayout titleBar;
    private TextView deleteButton;
    private LinearLayout backLayout;
    private ListView listView;

    private CallLogAdapter adapter;
    private BulkDeleteHandler handler;
    /**
     * Starts empty and is replaced wholesale by the list posted from LoadCallLogsThread. The
     * adapter reads this field on every call, so it picks up the replacement without being
     * rebuilt.
     */
    private List<CallLog> callLogs = new ArrayList<CallLog>();
    private Bitmap missedIcon;
    private Bitmap dialOutIcon;
    private Bitmap dialInIcon;
    private Bitmap unselectedIcon;
    private Bitmap selectedIcon;
    private boolean smallScreen;

    /**
     * Call log ids currently checked. Row clicks keep it free of duplicates, and its size drives
     * both the title text and the count in the confirmation dialog.
     */
    private ArrayList<String> selectedIds = new ArrayList<String>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case DEFAULT_REQUEST_CODE:
                //发送联系人信息变化的广播
                Intent intent = new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED");
                intent.setComponent(new ComponentName(getPackageName(), ContactInfoChangeReceiver.class.getName()));
                sendBroadcast(intent);
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_back:
                onBackPressed();
                break;

            case R.id.tv_delete:
                // With nothing selected, a tap on delete does nothing: no dialog and no feedback.
                if (selectedIds.size() > 0) {
                    final String hint = getString(R.string.hint);
                    final String content = getString(R.string.sure_to_bulk_delete,
                        selectedIds.size());
                    final String ok = getString(R.string.ok);
                    final String cancel = getString(R.string.cancel);
                    final WarningDialog dialog = new WarningDialog(this, hint, content, ok, cancel,
                        true, true, true, 260, themeColor, true, true);
                    dialog.v();
                    dialog.r(new WarningDialog.OnClickOkBtnListener() {

                        @Override
                        public void onClickOkBtn() {
                            // A return value of 0 is treated as failure: no rows were deleted, for
                            // example because the call log permission was refused. Any other count
                            // is treated as success.
                            if (CallLogHelper.deleteCallLogsById(BulkDeleteActivity.this, selectedIds) == 0) {
                                final String hint = getString(R.string.hint);
                                final String content = getString(R.string.operation_failure_may_be_unauthorized);
                                final String ok = getString(R.string.click_to_solve);
                                final String cancel = getString(R.string.cancel);
                                final WarningDialog dialog = new WarningDialog(
                                    BulkDeleteActivity.this, hint, content, ok, cancel, true, true,
                                    true, 260, themeColor, true, true);
                                dialog.r(new WarningDialog.OnClickOkBtnListener() {

                                    @Override
                                    public void onClickOkBtn() {
                                        Intent intent = new Intent(BulkDeleteActivity.this,
                                            AuthoritySettersActivity.class);
                                        // Extra "type" 0 is passed to the settings screen. Because
                                        // the screen is started for a result, closing it triggers
                                        // the contact-change broadcast in onActivityResult.
                                        intent.putExtra("type", 0);
                                        startActivityForResult(intent, DEFAULT_REQUEST_CODE);
                                    }
                                });
                                dialog.v();
                            }
                            else {
                                //删除号码后，通知拨号盘更新通话记录
                                Intent intent = new Intent(
                                    "com.obvetro.mythcall.ui.ActivityDialer.CALL_LOG_CHANGED");
                                BulkDeleteActivity.this.sendBroadcast(intent);
                                // On success the screen closes straight away. The dialer learns of
                                // the change only through the broadcast sent just before.
                                finish();
                            }
                        }
                    });
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bulk_delete);
        themeColor = UiStyleUtils.getCurrentBaseColor(this);
        smallScreen = UiStyleUtils.isHighDensity(this);

        titleView = (TextView) findViewById(R.id.tv_title);
        titleBar = (RelativeLayout) findViewById(R.id.rl_title);
        // The title bar is 35dp tall when setStatusBarColor reports success and 50dp otherwise.
        if (UiStyleUtils.setStatusBarColor(this, ApiUtil.getAppColor(R.color.status_bg))) {
            titleBar.getLayoutParams().height = UiStyleUtils.dpToPixel(this, 35.0F);
        }
        else {
            titleBar.getLayoutParams().height = UiStyleUtils.dpToPixel(this, 50.0F);
        }
        deleteButton = (TextView) findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(this);
        backLayout = (LinearLayout) findViewById(R.id.ll_back);
        backLayout.setOnClickListener(this);
        //应用主题样式
        ImageView back = (ImageView) findViewById(R.id.iv_back);
        UiStyleUtils.applyTitleBarStyle(this, titleBar, titleView, deleteButton, back);

        handler = new BulkDeleteHandler(this);
        // Tinted bitmaps are built off the main thread. Rows drawn before this finishes show no
        // type or selection icon until message 0 refreshes the list.
        new Thread() {

            @Override
            public void run() {
                missedIcon = UiStyleUtils.tintResourceBitmap(BulkDeleteActivity.this,
                    R.drawable.dialer_missed, themeColor);
                dialOutIcon = UiStyleUtils.tintResourceBitmap(BulkDeleteActivity.this,
                    R.drawable.dialer_dialout, 0xffe6e6e6);
                dialInIcon = UiStyleUtils.tintResourceBitmap(BulkDeleteActivity.this,
                    R.drawable.dialer_dialin, 0xffe6e6e6);
                unselectedIcon = UiStyleUtils.tintResourceBitmap(BulkDeleteActivity.this,
                    R.drawable.radiobutton_noselected, 0xffe6e6e6);
                selectedIcon = UiStyleUtils.tintResourceBitmap(BulkDeleteActivity.this,
                    R.drawable.radiobutton_selected, themeColor);
                // Message 0 means the icons are ready. If the call logs have not arrived yet, the
                // adapter is still null and the handler ignores it. The later message 1 then
                // builds the adapter with the icons already set.
                handler.sendEmptyMessage(0);
            };
        }.start();

        listView = (ListView) findViewById(R.id.lv_calllog);
        new LoadCallLogsThread().start();
    }

    /**
     * Runs on the main thread's looper, being constructed there in onCreate. It holds the activity
     * through a WeakReference so queued messages do not keep a finished activity alive.
     */
    private static class BulkDeleteHandler extends Handler {
        WeakReference<BulkDeleteActivity> activityRef;

        @Override
        public synchronized void handleMessage(Message msg) {
            super.handleMessage(msg);
            BulkDeleteActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 1:
                    activity.callLogs = (List<CallLog>) msg.obj;
                    // The first load creates the adapter and attaches it. Any later load only
                    // swaps callLogs and notifies, because the adapter reads the field directly.
                    if (activity.adapter == null) {
                        activity.adapter = activity.new CallLogAdapter();
                        activity.listView.setAdapter(activity.adapter);
                    }
                    else {
                        activity.adapter.notifyDataSetChanged();
                    }
                    break;

                case 0:
                    if (activity.adapter != null)
                        activity.adapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }

        private BulkDeleteHandler(BulkDeleteActivity activity) {
            activityRef = new WeakReference<BulkDeleteActivity>(activity);
        }
    }

    /**
     * Binds callLogs to rows. Each row shows the call type icon, the name or number, a number
     * location filled in later, a day label, a time, and the selection state.
     */
    private class CallLogAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return callLogs.size();
        }

        @Override
        public Object getItem(int position) {
            return callLogs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; rows are identified by index into callLogs.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            View itemView;
            if (convertView == null) {
                itemView = View.inflate(BulkDeleteActivity.this, R.layout.listview_bulk_delete,
                    null);
                viewHolder = new ViewHolder();
                viewHolder.typeIcon = (ImageView) itemView.findViewById(R.id.call_log_type_icon);
                viewHolder.nameView = (TextView) itemView.findViewById(R.id.call_log_name);
                viewHolder.numberView = (TextView) itemView.findViewById(R.id.call_log_number);
                viewHolder.localView = (TextView) itemView.findViewById(R.id.tv_local);
                viewHolder.durationView = (TextView) itemView.findViewById(R.id.call_log_duration);
                viewHolder.dateView = (TextView) itemView.findViewById(R.id.call_log_date);
                viewHolder.selectIcon = (ImageView) itemView.findViewById(R.id.iv_select);

                itemView.setTag(viewHolder);
            }
            else {
                itemView = convertView;
                viewHolder = (ViewHolder) itemView.getTag();
            }

            ApiUtil.setViewBackground(itemView,
                UiStyleUtils.createPressedRoundSelector(0xffffffff, 0x11000000, 0));
            CallLog callLog = callLogs.get(position);
            // Call type 1 shows the incoming icon and 2 the outgoing icon. Type 3 and every other
            // value fall to the missed-call icon.
            switch (Integer.valueOf(callLog.getCallType())) {
                case 1:
                    viewHolder.typeIcon.setImageBitmap(null);
                    viewHolder.typeIcon.setImageBitmap(dialInIcon);
                    break;

                case 2:
                    viewHolder.typeIcon.setImageBitmap(null);
                    viewHolder.typeIcon.setImageBitmap(dialOutIcon);
                    break;

                case 3:
                default:
                    viewHolder.typeIcon.setImageBitmap(null);
                    viewHolder.typeIcon.setImageBitmap(missedIcon);
                    break;
            }

            String name = callLog.getName();
            String number = callLog.getNumber();
            // The name is set only when it does not contain the number, or when the number is
            // empty. Otherwise nameView keeps its old text until NumberLocationTask writes the
            // formatted number into it.
            if (!name.contains(number) || TextUtils.isEmpty(number)) {
                viewHolder.nameView.setText(name);
            }

            // An empty number counts as contained in any name, so its number line is hidden as
            // well.
            if (name.contains(number)) {
                viewHolder.numberView.setVisibility(View.GONE);
            }
            else {
                viewHolder.numberView.setVisibility(View.VISIBLE);
            }

            long date = callLog.getTime();
            Date date2 = new Date(date);
            //日期格式化对象
            DateFormat format = StringMatcher.newDateFormat("yyyy/MM/dd");
            // Today and yesterday are formatted with the same pattern, so all three compare as
            // plain strings. Setting DAY_OF_MONTH to one less relies on Calendar's default lenient
            // mode. On the first of a month, day 0 rolls back to the previous month's last day.
            String dateString = format.format(date2);
            //获取今天和昨天的日期
            Calendar calendar = Calendar.getInstance();
            //今天日期
            String today = format.format(calendar.getTime());
            //昨天日期
            calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH) - 1);
            String yestd = format.format(calendar.getTime());
            //判断日期类型，设置显示文本
            if (dateString.equals(today)) {
                dateString = getString(R.string.today);
            }
            else if (dateString.equals(yestd)) {
                dateString = getString(R.string.yestoday);
            }
            else {
                // Older dates drop the first five characters of "yyyy/MM/dd", that is the year and
                // its slash, leaving "MM/dd". The result goes into durationView, while dateView
                // below gets the "HH:mm" time.
                dateString = dateString.substring(5);
            }
            viewHolder.durationView.setText(dateString);

            format = StringMatcher.newDateFormat("HH:mm");
            dateString = format.format(date2);
            viewHolder.dateView.setText(dateString);

            // Toggles the selection flag of the clicked entry and mirrors it in selectedIds, then
            // updates the title count. The position comes from the getView call that attached this
            // listener.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CallLog callLog = callLogs.get(position);
                    String callLogId = callLog.getCallLogId();
                    boolean isSelected = callLog.isSelected();
                    callLog.setSelected(!isSelected);
                    adapter.notifyDataSetChanged();
                    // On selecting, the id is added if absent. On deselecting, it is removed if
                    // present. The contains checks keep the list free of duplicates even if the
                    // flag and list ever disagree.
                    if (!isSelected && !selectedIds.contains(callLogId)) {
                        selectedIds.add(callLogId);
                    }
                    else if (selectedIds.contains(callLogId)) {
                        selectedIds.remove(callLogId);
                    }

                    titleView.setText(getString(R.string.selected_calllog_count,
                        selectedIds.size()));
                }
            });

            viewHolder.selectIcon.setImageBitmap(null);
            boolean selected = callLog.isSelected();
            // Clearing the bitmap first and then setting the chosen one makes the icon depend only
            // on the current entry, not on the recycled view.
            viewHolder.selectIcon.setImageBitmap(selected ? selectedIcon : unselectedIcon);
            viewHolder.selectIcon.setSelected(selected);

            // When the name is just the number, the formatted number replaces the name text.
            // Otherwise it goes into the separate number line.
            if (name.contains(number) && !TextUtils.isEmpty(number)) {
                new NumberLocationTask(viewHolder.localView, viewHolder.nameView, number).execute();
            }
            else {
                new NumberLocationTask(viewHolder.localView, viewHolder.numberView, number).execute();
            }

            // smallScreen comes from UiStyleUtils.isHighDensity. It selects 14sp for the name and
            // 10sp for the other lines, against 16sp and 12sp otherwise.
            viewHolder.nameView.setTextSize(smallScreen ? 14 : 16);
            viewHolder.numberView.setTextSize(smallScreen ? 10 : 12);
            viewHolder.localView.setTextSize(smallScreen ? 10 : 12);
            viewHolder.durationView.setTextSize(smallScreen ? 10 : 12);
            viewHolder.dateView.setTextSize(smallScreen ? 10 : 12);

            return itemView;
        }

    }

    private static class ViewHolder {
        private ImageView typeIcon;
        private TextView nameView;
        private TextView numberView;
        private TextView localView;
        private TextView durationView;
        private TextView dateView;
        private ImageView selectIcon;
    }

    /**
     * Loads off the main thread. It queries the raw call log maps, builds CallLog objects with a
     * third argument of 100, and posts them as message 1.
     */
    private class LoadCallLogsThread extends Thread {

        @Override
        public void run() {
            List<Map<String, String>> contacts = CallLogHelper.queryCallLogs(BulkDeleteActivity.this);
            ArrayList<CallLog> recentLogs = CallLogHelper.buildCallLogs(BulkDeleteActivity.this, contacts, 100);
            Message message = handler.obtainMessage();
            message.what = 1;
            message.obj = recentLogs;
            handler.sendMessage(message);
        }
    }

    /**
     * Looks up the number in the background. It then writes the "local" value to localView and the
     * "formattedNumber" value to the given number view.
     */
    private class NumberLocationTask extends AsyncTask<Void, Void, Map<String, String>> {
        private TextView localView;
        private String number;
        private TextView numberView;
        /**
         * Always true here, so the location is always shown wrapped in square brackets.
         */
        private boolean bracketed = true;

        public NumberLocationTask(TextView localView, TextView numberView, String number) {
            this.localView = localView;
            this.number = number;
            this.numberView = numberView;
            // Tagging localView with this task marks it as the latest one for that view. A
            // recycled row starts a new task, which overwrites the tag and makes the older task's
            // result be ignored.
            localView.setTag(this);
        }

        @Override
        protected Map<String, String> doInBackground(Void... params) {
            Map<String, String> map = new HashMap<String, String>();
            map = ApiClient.getErrorHelper().parseHeaders(number);
            return map;
        }

        @Override
        protected void onPostExecute(Map<String, String> result) {
            super.onPostExecute(result);
            // A stale task, replaced on a recycled row, drops its result so it cannot overwrite
            // the row's current content.
            if (localView.getTag() != this) {
                return;
            }
            if (localView != null) {
                String location = null;
                // 获取号码归属地后显示
                if (result.containsKey("local")) {
                    location = result.get("local");
                    // A present but empty "local" value is shown as the unknown-location text, the
                    // same as a missing key.
                    if (location.equals("")) {
                        location = getString(R.string.unknown_local);
                    }
                }
                else {
                    location = getString(R.string.unknown_local);
                }
                if (bracketed) {
                    localView.setText("[" + location + "]");
                }
                else {
                    localView.setText(location);
                }
            }

            // No containsKey check is made here. A missing "formattedNumber" key sets the view's
            // text to null.
            String formattedNumber = result.get("formattedNumber");
            numberView.setText(formattedNumber);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

}
