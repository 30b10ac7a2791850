/*
 * Shows a confirmation dialog with cancel, OK and a "do not remind" toggle. The constructor must
 * call setupWindow before setupViews. The title feature has to be requested before setContentView,
 * and the views looked up in setupViews exist only once that layout is set. Each tap on the toggle
 * flips notRemind, swaps the checkbox image and saves the flag under
 * PrefKeys.CallNational.NOT_REMIND at once, so the choice is kept even if the user then cancels.
 * OK closes the dialog and then calls onOk.
 */
package com.obvetro.mythcall.widget;

import android.support.annotation.NonNull;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.SharedPrefsHelper;
import com.obvetro.mythcall.utils.UiStyleUtils;
import com.obvetro.mythcall.utils.PrefKeys;

public class CallNationalDialog extends Dialog implements View.OnClickListener {
    private OnOkListener listener;//定义回调事件，用于Dialog的点击事件传递给使用者
    private ImageView checkBox;
    private Bitmap checkedBitmap, uncheckedBitmap;

    public Context context;
    /**
     * Starts false for every new dialog; the saved preference is not read back here, so the
     * checkbox always opens unchecked.
     */
    private boolean notRemind = false;

    public CallNationalDialog(@NonNull Context context, OnOkListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;

        setupWindow();
        setupViews();
    }

    /**
     * 点击事件回调
     */
    public interface OnOkListener {
        void onOk();
    }

    /**
     * 设置参数
     */
    private void setupWindow() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        setContentView(R.layout.dialog_call_national);
        // 设置参数
        Window window = getWindow();
        window.setGravity(Gravity.CENTER);
        // 0xFFFFFF has a zero alpha byte, so this background colour is fully transparent.
        window.setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Width is 85% of the screen width, for example 918 px on a 1080 px screen; dimAmount 0.2
        // only lightly darkens what lies behind.
        params.width = (int) (UiStyleUtils.getScreenWidth(context) * 0.85);
        params.dimAmount = 0.2f;
        getWindow().setAttributes(params);
        // Outside taps do not close it; only the buttons or Back do, since cancelable is left at
        // its default.
        setCanceledOnTouchOutside(false);
    }

    /**
     * 初始化控件
     */
    private void setupViews() {
        TextView tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) findViewById(R.id.tv_ok);

        int radius = UiStyleUtils.dpToPixel(context, 5.0F);
        int base_color = UiStyleUtils.getCurrentBaseColor(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(base_color);
        shape.setCornerRadius(radius);
        // Alpha 179 of 255, about 70%, makes cancel a faded version of the OK colour.
        shape.setAlpha(179);
        ApiUtil.setViewBackground(tv_cancel, shape);

        shape = new GradientDrawable();
        shape.setColor(base_color);
        shape.setCornerRadius(radius);
        ApiUtil.setViewBackground(tv_ok, shape);

        LinearLayout ll_not_remind = (LinearLayout) findViewById(R.id.ll_not_remind);
        ll_not_remind.setOnClickListener(this);
        checkBox = (ImageView) findViewById(R.id.checkbox);
        int normal_left_color = 0xFF6D6B6B;
        checkedBitmap = UiStyleUtils.tintResourceBitmap(context, R.mipmap.check_box_checked, normal_left_color);
        uncheckedBitmap = UiStyleUtils.tintResourceBitmap(context, R.mipmap.check_box_normal, normal_left_color);
        checkBox.setImageBitmap(uncheckedBitmap);

        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs, but each view has its own id, so one tap triggers one
        // branch.
        if (v.getId() == R.id.ll_not_remind) {
            if (notRemind) {
                checkBox.setImageBitmap(uncheckedBitmap);
            } else {
                checkBox.setImageBitmap(checkedBitmap);
            }
            notRemind = !notRemind;
            SharedPrefsHelper.put(context, PrefKeys.CallNational.NOT_REMIND, notRemind);
        }
        if (v.getId() == R.id.tv_cancel) {
            dismiss();
        }
        if (v.getId() == R.id.tv_ok) {
            //回调点击事件
            dismiss();
            if (listener != null) {
                listener.onOk();
            }
        }
    }
}
