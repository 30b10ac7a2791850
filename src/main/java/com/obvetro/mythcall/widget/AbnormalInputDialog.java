/*
 * Builds a captcha check dialog: the constructor inflates the layout, styles it, places it near
 * the top of the screen and shows a generated code image. Tapping the image draws a new one from
 * the shared CaptchaGenerator singleton. The continue button compares the typed text with that
 * generator's code. On a match the confirm listener runs and the dialog closes; otherwise a toast
 * reports the wrong input and the dialog stays open. The listener may be set any time before the
 * tap, because it is read only when continue is pressed.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.CaptchaGenerator;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class AbnormalInputDialog {
    /**
     * Created once in the constructor; show and dismiss only forward to it.
     */
    private Dialog dialog;
    /**
     * Optional; when null, a correct code just closes the dialog.
     */
    private OnConfirmListener listener;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public void dismiss() {
        // Exceptions from the dialog are printed and swallowed, so this never throws to the
        // caller; show follows the same pattern.
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void show() {
        try {
            if (dialog != null) {
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setOnConfirmListener(OnConfirmListener l) {
        this.listener = l;
    }

    public AbnormalInputDialog(Context context) {
        dialog = new Dialog(context, R.style.MyDialog);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setContentView(R.layout.dialog_abnormal);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);
        // With TOP gravity, lp.y below acts as a downward offset from the top edge, here 150 dp
        // converted to pixels.
        dialogWindow.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        LayoutParams lp = dialogWindow.getAttributes();
        lp.y = UiStyleUtils.dpToPixel(context, 150.0F);
        // Lets the dialog appear above the lock screen.
        dialogWindow.addFlags(LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        LinearLayout ll_parent = (LinearLayout) dialogWindow.findViewById(R.id.ll_parent);
        Drawable shape = UiStyleUtils.createFilledRoundDrawable(Color.WHITE,
                new float[] { UiStyleUtils.dpToPixel(context, 5.0F) });
        ApiUtil.setViewBackground(ll_parent, shape);

        TextView tv_title = (TextView) dialogWindow.findViewById(R.id.tv_title);
        final EditText et_input = (EditText) dialogWindow.findViewById(R.id.et_input);
        shape = UiStyleUtils.createFilledRoundDrawable(0xFFF4F4F4, new float[] { 0.0F });
        ApiUtil.setViewBackground(et_input, shape);

        final ImageView iv = (ImageView) dialogWindow.findViewById(R.id.iv);
        // Each tap replaces the image with a freshly generated one.
        iv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap bitmap = CaptchaGenerator.getInstance().createImage();
                iv.setImageBitmap(bitmap);
            }
        });
        // Generated up front so the dialog never opens without a code image.
        Bitmap bitmap = CaptchaGenerator.getInstance().createImage();
        iv.setImageBitmap(bitmap);

        TextView tv_cancel = (TextView) dialogWindow.findViewById(R.id.tv_cancel);
        int base_color = UiStyleUtils.getCurrentBaseColor(context);
        int dark_color = 0xFFC5C5C5;
        Drawable sld = UiStyleUtils.createRoundStateDrawable(dark_color,
                UiStyleUtils.withTranslucentAlpha(dark_color), new float[] { UiStyleUtils.dpToPixel(context, 15.0F) },
                android.R.attr.state_pressed);
        ApiUtil.setViewBackground(tv_cancel, sld);
        tv_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        TextView tv_continue = (TextView) dialogWindow.findViewById(R.id.tv_continue);
        sld = UiStyleUtils.createRoundStateDrawable(base_color, UiStyleUtils.withTranslucentAlpha(base_color),
                new float[] { UiStyleUtils.dpToPixel(context, 15.0F) }, android.R.attr.state_pressed);
        ApiUtil.setViewBackground(tv_continue, sld);
        tv_continue.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // String.equals makes the check exact: case, spacing and length must all match the
                // code the shared generator currently returns.
                if (CaptchaGenerator.getInstance().getCode().equals(et_input.getText().toString())) {
                    if (listener != null) {
                        // The listener runs before dismiss, so it is called while the dialog is
                        // still showing.
                        listener.onConfirm();
                    }
                    dismiss();
                } else {
                    // The dialog stays open, so the user can retry or tap the image for a new
                    // code.
                    WarningDialog.showToastFromApp(dialog.getContext().getString(R.string.abnormal_wrong_input));
                }
            }
        });

        // High-density screens get text one or two sp smaller; setTextSize(float) takes scaled
        // pixels.
        boolean is_high_dpi = UiStyleUtils.isHighDensity(context);
        tv_title.setTextSize(is_high_dpi ? 14 : 15);
        et_input.setTextSize(is_high_dpi ? 13 : 15);
        tv_continue.setTextSize(is_high_dpi ? 13 : 14);
        tv_cancel.setTextSize(14);
    }

}
