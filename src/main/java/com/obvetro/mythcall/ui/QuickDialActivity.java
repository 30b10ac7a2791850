/*
 * Shows a nine-cell quick-dial grid over a blurred screenshot and lets the user bind a name and
 * number to each digit. On create, a background thread loads the saved list from a file and hands
 * it to a Handler on the main thread, which swaps in the list and creates or refreshes the grid
 * adapter. Tapping a cell records its index and opens a menu. The user can pick a contact (the
 * result returns in onActivityResult), type a name and number, or clear the cell. Each change
 * edits the shared list in place, refreshes the grid and rewrites the whole list to the same file.
 */
package com.obvetro.mythcall.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.models.QuickDialUnit;
import com.obvetro.mythcall.receiver.ContactInfoChangeReceiver;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.BitmapCache;
import com.obvetro.mythcall.utils.FileStore;
import com.obvetro.mythcall.utils.SafeBitmapDrawable;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.widget.NameNumberInputDialog;
import com.obvetro.mythcall.widget.PortraitMenuPopup;
import com.obvetro.mythcall.widget.WarningDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Closing through the background or the close button finishes with RESULT_OK.
 */
public class QuickDialActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Looks up a bitmap another screen put in BitmapCache; it becomes the root background and the
     * entry is removed in onDestroy.
     */
    protected static final String SCREEN_SHOOT_KEY = "WEAK_BM_SCREEN_SHOOT";
    private RelativeLayout rootLayout;
    private GridView gridView;
    private TextView hintView;

    /**
     * Resolved in onCreate before the loader thread starts; the thread reads it, and every edit
     * overwrites it with the whole list.
     */
    File dataFile;
    /** 当前点击的格子位置 */
    int selectedIndex;
    /**
     * Request code for the system contact picker; its result is handled in onActivityResult.
     */
    private static final int REQUEST_PICK_CONTACT = 1;
    /**
     * Request code for the permission settings screen; its return always triggers the
     * contact-change broadcast.
     */
    private static final int REQUEST_AUTHORITY = 2;

    /** 主题色 */
    int themeColor;
    /**
     * Passed with CACHE_DIR to FileStore.getFilesFile to locate the saved list.
     */
    public static final String CACHE_FILE = "quickdial";

    public static final String CACHE_DIR = "quickdial";
    private static final int DEFAULT_MODE = 0;

    /**
     * Chooses the larger digit and add-label sizes in the grid cells.
     */
    private boolean useLargeText = false;
    private MessageHandler uiHandler;

    /**
     * Empty until the loader delivers, so the grid shows no cells before then; the handler then
     * replaces the reference.
     */
    List<QuickDialUnit> quickDialUnits = new ArrayList<QuickDialUnit>();

    DialGridAdapter gridAdapter;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PICK_CONTACT:
                if (resultCode == RESULT_OK) {
                    // The picker's result is a contact URI; it is queried for the HAS_PHONE_NUMBER
                    // and _ID columns.
                    Uri contactData = data.getData();
                    Cursor cursor = getContentResolver().query(contactData, null, null, null, null);
                    // 没有取到联系人或出错时提示可能未授权
                    boolean showHint = true;
                    try {
                        if (cursor != null && cursor.getCount() > 0) {
                            // selectedIndex was set by the cell's click listener before the picker
                            // was launched, so this is the cell the user tapped.
                            QuickDialUnit unit = quickDialUnits.get(selectedIndex);
                            String phoneNumber;
                            String name;
                            cursor.moveToFirst();
                            // A contact with no phone number leaves the cell as it was and writes
                            // nothing, but still counts as success, so no hint appears.
                            if (cursor.getInt(cursor.getColumnIndex(Phone.HAS_PHONE_NUMBER)) > 0) {
                                // The contact row's _ID is used as CONTACT_ID to fetch every phone
                                // row of that contact.
                                String id = cursor.getString(cursor.getColumnIndex(Phone._ID));
                                // 查询该联系人的号码
                                Cursor pCur = getContentResolver().query(
                                        Phone.CONTENT_URI,
                                        null,
                                        Phone.CONTACT_ID + "=" + id,
                                        null, null);
                                // All numbers are joined with commas: numbers A then B give "A,B".
                                // The name is taken from the last row that has a non-empty name.
                                String fullNumber = "";
                                if (pCur.moveToFirst()) {
                                    while (!pCur.isAfterLast()) {
                                        phoneNumber = pCur.getString(pCur.getColumnIndex(Phone.NUMBER));
                                        // 姓名
                                        name = pCur.getString(pCur.getColumnIndex(Phone.DISPLAY_NAME));
                                        if (!TextUtils.isEmpty(name))
                                            unit.setName(name);
                                        // Each number is normalized by
                                        // StringMatcher.digitsOnlyWithPlus before it is appended.
                                        phoneNumber = StringMatcher.digitsOnlyWithPlus(phoneNumber);
                                        fullNumber = TextUtils.isEmpty(fullNumber) ? phoneNumber
                                                : fullNumber + "," + phoneNumber;
                                        unit.setNumber(fullNumber);
                                        pCur.moveToNext();
                                    }
                                }
                                if (!pCur.isClosed())
                                    pCur.close();
                                // 写文件
                                FileStore.writeObjectToFile(quickDialUnits, dataFile);
                                // 刷新view
                                gridAdapter.notifyDataSetChanged();
                            }
                            // Reached only when the cursor had at least one row; a null or empty
                            // cursor, or any exception, leaves the permission hint enabled.
                            showHint = false;
                        }
                    } catch (Exception e) {
                        // 由 finally 中的提示处理
                    } finally {
                        if (cursor != null && !cursor.isClosed())
                            cursor.close();
                        // Offers the authorization screen, since an empty or failed query is
                        // treated as a possible missing permission.
                        if (showHint) {
                            WarningDialog dialog = new WarningDialog(QuickDialActivity.this, getString(R.string.hint),
                                    getString(R.string.operation_failure_may_be_unauthorized), getString(R.string.click_to_solve),
                                    getString(R.string.cancel), true, true, true, 260, themeColor, true, true);
                            dialog.setOnClickOkBtnListener(new WarningDialog.OnClickOkBtnListener() {

                                @Override
                                public void onClickOkBtn() {
                                    Intent intent = new Intent(QuickDialActivity.this, AuthoritySettersActivity.class);
                                    // The screen is opened for result, so returning from it lands
                                    // in the REQUEST_AUTHORITY case.
                                    intent.putExtra("type", 0);
                                    startActivityForResult(intent, REQUEST_AUTHORITY);
                                }
                            });
                            dialog.show();
                        }
                    }
                }
                break;
            case REQUEST_AUTHORITY:
                // Explicit broadcast aimed at ContactInfoChangeReceiver in this package, sent on
                // every return from the settings screen whatever the result code.
                sendBroadcast(new Intent("com.obvetro.mythcall.CONTACT_INFO_CHANGED").setComponent(new ComponentName(getPackageName(),
                        ContactInfoChangeReceiver.class.getName())));
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_parent:
            case R.id.rl_close_click:
                setResult(RESULT_OK);
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quickdial);
        useLargeText = UiStyleUtils.isHighDensity(this);
        themeColor = UiStyleUtils.getThemeColor(this);
        // 读文件
        dataFile = FileStore.getFilesFile(CACHE_DIR, CACHE_FILE);
        uiHandler = new MessageHandler(this);
        UiStyleUtils.setTransparentStatusBar(this, true);

        // Vertical gradient: theme color at alpha 50 at the top and bottom edges, fully
        // transparent in the three middle stops.
        ApiUtil.setBackground(
                findViewById(R.id.view_parentBg),
                new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[] {
                                UiStyleUtils.withAlpha(themeColor, 50),
                                0x00FFFFFF,
                                0x00FFFFFF,
                                0x00FFFFFF,
                                UiStyleUtils.withAlpha(themeColor, 50) }
                        ));
        gridView = (GridView) findViewById(R.id.gv_quickDial);
        // Also assigns rootLayout, which onDestroy clears, and makes it a click target that closes
        // the screen.
        parseBitmap();
        // 关闭后退出的按钮
        RelativeLayout closeLayout = (RelativeLayout) findViewById(R.id.rl_close);
        // Oval in the theme color behind the close icon, with drawable alpha 179.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(themeColor);
        drawable.setAlpha(179);
        ApiUtil.setBackground(closeLayout, drawable);
        ((ImageView) findViewById(R.id.iv_close))
                .setImageDrawable(UiStyleUtils.createIconSelector(this, Color.WHITE,
                        UiStyleUtils.withAlpha(themeColor, 179), R.drawable.playrecord_close));
        ((RelativeLayout) findViewById(R.id.rl_close_click)).setOnClickListener(this);

        hintView = ((TextView) findViewById(R.id.tv_hint));
        // 后台线程先读文件
        new UnitLoadThread().start();
        // Base size 12 divided by the stored font-size factor, then truncated: factor 1.0 gives
        // 12, 1.5 gives 8.
        hintView.setTextSize((int) (12 / AppPreferences.getInstance().getFloat("KEY_FONT_SIZE")));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ApiUtil.setBackground(rootLayout, null);
        BitmapCache.getInstance().remove(SCREEN_SHOOT_KEY);
    }

    private void parseBitmap() {
        // Uses the cached screenshot only if it exists and is not recycled; otherwise the layout's
        // own background stays.
        Bitmap bitmap = (Bitmap) BitmapCache.getInstance().get(SCREEN_SHOOT_KEY);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_parent);
        if (bitmap != null && !bitmap.isRecycled()) {
            ApiUtil.setBackground(rootLayout, new SafeBitmapDrawable(getResources(), bitmap));
        }
        rootLayout.setOnClickListener(this);
    }

    /**
     * Holds the activity weakly, so a message that arrives after the activity is gone is dropped
     * instead of keeping the activity alive.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<QuickDialActivity> activityRef;

        private MessageHandler(QuickDialActivity activity) {
            activityRef = new WeakReference<QuickDialActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            QuickDialActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 0:
                    // what 0 carries the list loaded by UnitLoadThread; it replaces the current
                    // list reference.
                    activity.quickDialUnits = (List<QuickDialUnit>) msg.obj;
                    // The first delivery creates and attaches the adapter; later deliveries only
                    // refresh it.
                    if (activity.gridAdapter == null) {
                        activity.gridAdapter = activity.new DialGridAdapter();
                        activity.gridView.setAdapter(activity.gridAdapter);
                    } else {
                        activity.gridAdapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 后台线程读取数据
     */
    private class UnitLoadThread extends Thread {

        @Override
        public void run() {
            super.run();
            List<QuickDialUnit> result = null;
            // Any non-null object read from the file is cast to the unit list.
            Object data = FileStore.readObjectFile(dataFile);
            if (data != null) {
                result = (List<QuickDialUnit>) data;
            }
            // With no saved data, nine empty units with digits "1" to "9" are built, one per grid
            // cell.
            if (result == null) {
                // fall back
                result = new ArrayList<QuickDialUnit>();
                for (int i = 1; i < 10; i++) {
                    QuickDialUnit unit = new QuickDialUnit();
                    unit.setDigit(String.valueOf(i));
                    result.add(unit);
                }
            }
            // The list travels as msg.obj with what 0, the only case the handler acts on.
            Message message = uiHandler.obtainMessage();
            message.what = 0;
            message.obj = result;
            uiHandler.sendMessage(message);
        }
    }

    /**
     * Binds each QuickDialUnit to a cell and gives it a click listener; it reads the activity's
     * list directly, so a refresh after an in-place edit is enough.
     */
    class DialGridAdapter extends BaseAdapter {

        private DialGridAdapter() {
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled view reuses the ViewHolder stored in its tag instead of looking up the
            // children again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = View.inflate(QuickDialActivity.this, R.layout.gridview_quick_dial, null);
                holder.digitView = (TextView) convertView.findViewById(R.id.tv_digit);
                holder.nameView = (TextView) convertView.findViewById(R.id.tv_name);
                holder.addView = (TextView) convertView.findViewById(R.id.tv_add);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            int dp_10 = UiStyleUtils.dip2px(QuickDialActivity.this, 10.0F);
            // Rounded white background with a theme-colored pressed state and 10dp corners, set
            // again on every bind.
            ApiUtil.setBackground(
                    convertView,
                    UiStyleUtils.createPressedRoundSelector(Color.WHITE, UiStyleUtils.withAlpha(themeColor, 125), dp_10));
            QuickDialUnit unit = quickDialUnits.get(position);
            String digit = unit.getDigit();
            String personName = unit.getName();
            String personNumber = unit.getNumber();
            // Number "123" with name "Ann" gives "Ann\n123", without a name gives "123", and with
            // no number gives "", even if a name is set.
            String displayStr = "";
            if (!TextUtils.isEmpty(personNumber)) {
                displayStr = TextUtils.isEmpty(personName) ? personNumber : personName
                        + "\n" + personNumber;
            }
            // An empty cell shows the add label instead of the name text.
            if (TextUtils.isEmpty(displayStr)) {
                holder.addView.setVisibility(View.VISIBLE);
                holder.nameView.setVisibility(View.GONE);
            } else {
                holder.addView.setVisibility(View.GONE);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.nameView.setText(displayStr);
            }
            holder.digitView.setText(digit);
            // A new listener is made on each bind, holding the position and the values current at
            // bind time.
            convertView.setOnClickListener(new GridItemClickListener(position, displayStr, personName,
                    personNumber));
            holder.digitView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    useLargeText ? 27.0F : 21.0F
                    );
            holder.nameView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    11.0F
                    );
            holder.addView.setTextSize(
                    TypedValue.COMPLEX_UNIT_DIP,
                    useLargeText ? 28.0F : 25.0F
                    );
            return convertView;
        }

        private class ViewHolder {
            private TextView nameView;
            private TextView digitView;
            private TextView addView;
        }

        @Override
        public int getCount() {
            // Follows the current list; it stays 0 until the loader delivers.
            return quickDialUnits.size();
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        private class GridItemClickListener implements View.OnClickListener {

            private final int position;
            private final String displayText;
            private final String name;
            private final String number;

            private GridItemClickListener(int position, String displayText,
                    String name, String number) {
                this.position = position;
                this.displayText = displayText;
                this.name = name;
                this.number = number;
            }

            @Override
            public void onClick(View arg0) {
                // Stored on the activity because the contact picker's result arrives later in
                // onActivityResult without a cell index.
                selectedIndex = position;
                List<Integer> itemList = new ArrayList<Integer>();
                itemList.add(R.string.select_from_contacts);
                itemList.add(R.string.manual_input);
                // Clear is offered only when the cell shows something, which by the adapter means
                // a number is set.
                if (!TextUtils.isEmpty(displayText)) {
                    itemList.add(R.string.clear_settings);
                }
                itemList.add(R.string.cancel);
                PortraitMenuPopup popup = new PortraitMenuPopup(QuickDialActivity.this, itemList);
                popup.showAt(arg0);
                popup.setOnItemSelectedListener(new ActionSelectListener(this, popup));
            }

            private class ActionSelectListener implements PortraitMenuPopup.OnItemSelectedListener {

                private final GridItemClickListener itemListener;

                private final PortraitMenuPopup popup;

                private ActionSelectListener(GridItemClickListener itemListener,
                        PortraitMenuPopup popup) {
                    this.itemListener = itemListener;
                    this.popup = popup;
                }

                @Override
                public void onItemSelected(int resID) {
                    switch (resID) {
                        case R.string.select_from_contacts:
                            // 选择联系人
                            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                            startActivityForResult(
                                    intent,
                                    REQUEST_PICK_CONTACT);
                            break;
                        case R.string.manual_input:
                            // 手动输入
                            NameNumberInputDialog nameDialog = new NameNumberInputDialog(QuickDialActivity.this,
                                    themeColor, itemListener.name, itemListener.number);
                            nameDialog.setConfirmListener(new ManualInputCallback(this));
                            nameDialog.show();
                            break;
                        case R.string.clear_settings:
                            // Clearing empties name and number but keeps the digit, so the cell
                            // shows the add label again.
                            QuickDialUnit unit = quickDialUnits.get(itemListener.position);
                            unit.setName("");
                            unit.setNumber("");
                            gridAdapter.notifyDataSetChanged();
                            // 写文件
                            FileStore.writeObjectToFile(quickDialUnits, dataFile);
                            break;
                        case R.string.cancel:
                            // 取消
                            popup.dismiss();
                            break;
                        default:
                            break;
                    }
                }

                private class ManualInputCallback implements NameNumberInputDialog.ConfirmListener {

                    private final ActionSelectListener selectListener;

                    private ManualInputCallback(ActionSelectListener selectListener) {
                        this.selectListener = selectListener;
                    }

                    @Override
                    public void onConfirm(String name, String number) {
                        // The position comes through the enclosing listeners from bind time, not
                        // from selectedIndex.
                        QuickDialUnit unit = quickDialUnits.get(selectListener.itemListener.position);
                        unit.setName(name);
                        unit.setNumber(number);
                        gridAdapter.notifyDataSetChanged();
                        // 写文件
                        FileStore.writeObjectToFile(quickDialUnits, dataFile);
                    }
                }

            }
        }

    }
}
