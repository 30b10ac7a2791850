/*
 * Offers four exclusive block modes for one number as radio buttons with tinted icons: 0 none, 1
 * SMS, 2 calls, 3 both. init reads the number's saved mode from CallDatabase to preselect a
 * button. It then attaches the group listener, which closes the dialog and reports the new and
 * previous mode to the OnBlockTypeChangedListener. Tapping a text label checks its button and
 * recolours the icons through updateIcons. The dialog writes no mode itself; the listener receives
 * the group and both ids.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.db.CallDatabase;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class BlackWhiteListDialog {
    private Dialog dialog;
    private RadioButton noBlockButton;
    private RadioButton smsBlockButton;
    private RadioButton telBlockButton;
    private RadioButton bothBlockButton;
    private ImageView noBlockIcon;
    private ImageView smsBlockIcon;
    private ImageView telBlockIcon;
    private ImageView bothBlockIcon;
    // 0: no block; 1: block sms; 2: block tel; 3: block both;
    private String blockType = "0";

    /**
     * Created on the first init call and reused if init runs again.
     */
    private CallDatabase call_blocked_db;

    /**
     * Public, so it can be set directly or through setOnBlockTypeChangedListener; it is read only
     * when the selection changes.
     */
    public OnBlockTypeChangedListener listener;

    public BlackWhiteListDialog(Activity activity, String num) {
        init(activity, num);
    }

    public interface OnBlockTypeChangedListener {
        void onBlockTypeChanged(RadioGroup group, int checkedId, int oldId);
    }

    public void init(final Activity activity, String num) {
        final int base_color = UiStyleUtils.getCurrentBaseColor(activity);
        boolean is_high_dpi = UiStyleUtils.isHighDensity(activity);

        dialog = new Dialog(activity, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_black_white_list);

        LayoutParams lp = dialog.getWindow().getAttributes();
        lp.gravity = Gravity.CENTER;

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_black_white_list);

        TextView tv_title = (TextView) dialogWindow.findViewById(R.id.tv_title);
        tv_title.setTextColor(base_color);
        dialogWindow.findViewById(R.id.view_0).setBackgroundColor(base_color);

        final RadioGroup rg_block = (RadioGroup) dialogWindow.findViewById(R.id.rg_block);
        noBlockButton = (RadioButton) dialogWindow.findViewById(R.id.rbtn_noblock);
        smsBlockButton = (RadioButton) dialogWindow.findViewById(R.id.rbtn_smsblock);
        telBlockButton = (RadioButton) dialogWindow.findViewById(R.id.rbtn_telblock);
        bothBlockButton = (RadioButton) dialogWindow.findViewById(R.id.rbtn_bothblock);

        noBlockIcon = (ImageView) dialogWindow.findViewById(R.id.iv_noblock);
        smsBlockIcon = (ImageView) dialogWindow.findViewById(R.id.iv_smsblock);
        telBlockIcon = (ImageView) dialogWindow.findViewById(R.id.iv_telblock);
        bothBlockIcon = (ImageView) dialogWindow.findViewById(R.id.iv_bothblock);

        // init button state by blacklist
        if (call_blocked_db == null) {
            call_blocked_db = new CallDatabase(activity);
        }
        // If the stored mode is none of 1, 2 or 3, no button is checked and updateIcons is not
        // called, while blockType still holds that stored value.
        if (call_blocked_db.isBlacklisted(num)) {
            blockType = call_blocked_db.getBlacklistMode(num);
            if (blockType.equals("1")) {
                // These setChecked calls run before the change listener is attached below, so the
                // initial selection neither closes the dialog nor calls the listener.
                selectSmsBlock();
                updateIcons(activity, base_color, 1);
            } else if (blockType.equals("2")) {
                selectTelBlock();
                updateIcons(activity, base_color, 2);
            } else if (blockType.equals("3")) {
                selectBothBlock();
                updateIcons(activity, base_color, 3);
            }
        } else {
            selectNoBlock();
            updateIcons(activity, base_color, 0);
        }

        rg_block.setOnCheckedChangeListener(new OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than the first three maps to 3, so the mapping is only right while
                // the group holds exactly these four buttons.
                int id = 0;
                if (checkedId == R.id.rbtn_noblock) {
                    id = 0;
                } else if (checkedId == R.id.rbtn_smsblock) {
                    id = 1;
                } else if (checkedId == R.id.rbtn_telblock) {
                    id = 2;
                } else {
                    id = 3;
                }
                // Closing first means the listener runs after the dialog is gone; for example,
                // switching from SMS to call blocking reports checkedId 2 and oldId 1.
                dialog.dismiss();
                if (listener != null) {
                    listener.onBlockTypeChanged(group, id, Integer.parseInt(blockType));
                }
            }
        });

        TextView tv_noblock = (TextView) dialogWindow.findViewById(R.id.tv_noblock);
        TextView tv_smsblock = (TextView) dialogWindow.findViewById(R.id.tv_smsblock);
        TextView tv_telblock = (TextView) dialogWindow.findViewById(R.id.tv_telblock);
        TextView tv_bothblock = (TextView) dialogWindow.findViewById(R.id.tv_bothblock);
        // Labels forward to their radio button. If that button is already checked,
        // setChecked(true) changes nothing, so the group listener does not fire and the dialog
        // stays open with only the icons refreshed.
        tv_noblock.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                noBlockButton.setChecked(true);
                updateIcons(activity, base_color, 0);
            }
        });
        tv_smsblock.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                smsBlockButton.setChecked(true);
                updateIcons(activity, base_color, 1);
            }
        });
        tv_telblock.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                telBlockButton.setChecked(true);
                updateIcons(activity, base_color, 2);
            }
        });
        tv_bothblock.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                bothBlockButton.setChecked(true);
                updateIcons(activity, base_color, 3);
            }
        });

        // Text sizes are in sp, a few points smaller on high-density screens.
        tv_title.setTextSize(is_high_dpi ? 17 : 20);
        tv_noblock.setTextSize(is_high_dpi ? 15 : 18);
        tv_smsblock.setTextSize(is_high_dpi ? 15 : 18);
        tv_telblock.setTextSize(is_high_dpi ? 15 : 18);
        tv_bothblock.setTextSize(is_high_dpi ? 15 : 18);
    }

    /**
     * Both bitmaps are tinted again on every call. Each icon is reset to the grey unselected
     * image, then only the one for type gets the selected image in the base colour. A type outside
     * 0 to 3 leaves all four unselected.
     */
    public void updateIcons(Activity activity, int base_color, int type) {
        Bitmap bmp_selected = UiStyleUtils.tintResourceBitmap(activity, R.drawable.radiobutton_selected, base_color);
        Bitmap bmp_unselected = UiStyleUtils.tintResourceBitmap(activity, R.drawable.radiobutton_noselected, 0xFFACACAC);

        ApiUtil.setViewBackground(noBlockIcon, new BitmapDrawable(activity.getResources(), bmp_unselected));
        ApiUtil.setViewBackground(smsBlockIcon, new BitmapDrawable(activity.getResources(), bmp_unselected));
        ApiUtil.setViewBackground(telBlockIcon, new BitmapDrawable(activity.getResources(), bmp_unselected));
        ApiUtil.setViewBackground(bothBlockIcon, new BitmapDrawable(activity.getResources(), bmp_unselected));

        if (type == 0) {
            ApiUtil.setViewBackground(noBlockIcon, new BitmapDrawable(activity.getResources(), bmp_selected));
        } else if (type == 1) {
            ApiUtil.setViewBackground(smsBlockIcon, new BitmapDrawable(activity.getResources(), bmp_selected));
        } else if (type == 2) {
            ApiUtil.setViewBackground(telBlockIcon, new BitmapDrawable(activity.getResources(), bmp_selected));
        } else if (type == 3) {
            ApiUtil.setViewBackground(bothBlockIcon, new BitmapDrawable(activity.getResources(), bmp_selected));
        }
    }

    /**
     * dialog is assigned in init, which the constructor calls, so it is non-null here.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    public void selectBothBlock() {
        bothBlockButton.setChecked(true);
    }

    public void selectNoBlock() {
        noBlockButton.setChecked(true);
    }

    public void setOnBlockTypeChangedListener(OnBlockTypeChangedListener l) {
        this.listener = l;
    }

    public void selectSmsBlock() {
        smsBlockButton.setChecked(true);
    }

    public void selectTelBlock() {
        telBlockButton.setChecked(true);
    }

    public void show() {
        dialog.show();
    }
}
