/*
 * Collects a name and a phone number in a modal dialog and hands them to a confirm listener. The
 * constructor fills the window from a layout and prefills both fields. It tints the close, OK and
 * cancel backgrounds with the caller's colour and sizes text and margins by the result of
 * UiStyleUtils.isHighDensity. Finally it requests the keyboard for the name field. The OK button
 * reads both fields back from the window and reduces the number with
 * StringMatcher.extractPhoneDigits. Only when both values are non-empty does it dismiss and call
 * onConfirm; otherwise it shows a toast and stays open. The Done key on the number field also
 * dismisses and confirms, passing the number text as typed without that check.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.StringMatcher;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class NameNumberInputDialog {
    private Dialog dialog;
    /**
     * Set by show and cleared by this class's dismiss; isShowing returns this flag rather than
     * asking the Dialog.
     */
    private boolean showing = false;

    /**
     * Each of the three listeners may stay null; every call site checks before invoking it.
     */
    private CancelClickListener cancelListener;
    private ConfirmListener confirmListener;
    private DialogDismissListener dismissListener;

    /**
     * color tints the close circle, OK and cancel backgrounds. initName and initNumber may be null
     * or empty; TextUtils.isEmpty treats both alike, leaving the field blank and its clear button
     * hidden.
     */
    public NameNumberInputDialog(Context context,
                                 int color,
                                 String initName, String initNumber) {
        dialog = new Dialog(context, R.style.MyDialog);

        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        // Attached to the Dialog itself, so it runs for every way the dialog closes: close area,
        // OK, cancel, Done, outside touch or back.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                if (dismissListener != null) {
                    dismissListener.onDialogDismiss();
                }
            }
        });

        Window dialogWindow = dialog.getWindow();

        dialogWindow.setContentView(R.layout.dialog_input_number);
        dialogWindow.setWindowAnimations(R.style.DialogWindowAnim);

        TextView titleTxt = (TextView) dialogWindow.findViewById(R.id.tv_title);

        boolean isDens = UiStyleUtils.isHighDensity(context);

        RelativeLayout closeRelativeLayout =
                (RelativeLayout) dialogWindow.findViewById(R.id.rl_close);

        // Circle behind the close icon. Alpha 179 of 255 is about 70% opacity, the same value
        // given to withAlpha for the icon's selector colour.
        GradientDrawable closeDrawable = new GradientDrawable();
        closeDrawable.setShape(GradientDrawable.OVAL);
        closeDrawable.setColor(color);
        closeDrawable.setAlpha(179);
        ApiUtil.setViewBackground(closeRelativeLayout, closeDrawable);

        ImageView closeBtn = (ImageView) dialogWindow.findViewById(R.id.iv_close);
        Drawable closeSelector = UiStyleUtils.createIconSelector(context,
                Color.WHITE,
                UiStyleUtils.withAlpha(color, 179),
                R.drawable.playrecord_close);

        closeBtn.setImageDrawable(closeSelector);

        RelativeLayout closeClickRelativeLayout =
                (RelativeLayout) dialogWindow.findViewById(R.id.rl_close_click);
        // The larger click area closes the dialog without calling the cancel listener; only the
        // dismiss listener fires.
        closeClickRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NameNumberInputDialog.this.dismiss();
            }
        });

        final EditText nameEdit = (EditText) dialogWindow.findViewById(R.id.et_name);

        if (! TextUtils.isEmpty(initName)) {
            nameEdit.setText(initName);
            // Puts the cursor after the prefilled text, e.g. "Ann" leaves it at index 3.
            nameEdit.setSelection(initName.length());
        }

        nameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // On Next, with a prefilled number, the number field's cursor is moved to its end.
                // Returning false leaves the default Next handling, which moves focus, in place.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    if (! TextUtils.isEmpty(initNumber)) {
                        final EditText numberEdit = (EditText) dialog.getWindow().
                                findViewById(R.id.et_number);

                        numberEdit.setSelection(numberEdit.getText().length());
                    }
                }

                return false;
            }
        });

        // Declared final because the clear-button listener below captures it.
        final EditText numberEdit = (EditText) dialogWindow.findViewById(R.id.et_number);

        if (! TextUtils.isEmpty(initNumber)) {
            numberEdit.setText(initNumber);
        }

        numberEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Done closes the dialog first and then reads both fields from the window, which
                // still holds the views after dismissal.
                if (i == EditorInfo.IME_ACTION_DONE) {
                    dismiss();

                    Window window = dialog.getWindow();

                    EditText nameEdit = (EditText)(window.findViewById(R.id.et_name));
                    EditText numberEdit = (EditText)(window.findViewById(R.id.et_number));

                    if (confirmListener != null) {
                        String name = nameEdit.getText().toString();
                        String number = numberEdit.getText().toString();

                        confirmListener.onConfirm(name, number);
                    }
                }

                return false;
            }
        });

        nameEdit.addTextChangedListener(new NameNumberInputDialog.NameTextWatcher());
        numberEdit.addTextChangedListener(new NameNumberInputDialog.NumberTextWatcher());

        // OK and cancel backgrounds share the same 5 dp corner radius and colour; cancel is drawn
        // at alpha 179.
        RelativeLayout okRelativeLayout = (RelativeLayout) dialogWindow.findViewById(R.id.rl_ok);

        int radius = UiStyleUtils.dpToPixel(context, 5.0F);
        GradientDrawable okDrawable = new GradientDrawable();
        okDrawable.setColor(color);
        okDrawable.setCornerRadius(radius);

        ApiUtil.setViewBackground(okRelativeLayout, okDrawable);

        Button okBtn = (Button) dialogWindow.findViewById(R.id.btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    Window window = dialog.getWindow();

                    EditText nameEdit = (EditText)(window.findViewById(R.id.et_name));
                    EditText numberEdit = (EditText)(window.findViewById(R.id.et_number));

                    String name = nameEdit.getText().toString();
                    String number = numberEdit.getText().toString();

                    // Only the extracted digits are checked and passed on, so input whose
                    // extraction yields empty text counts as an empty number.
                    number = StringMatcher.extractPhoneDigits(number);

                    // A missing name or number keeps the dialog open and shows a long toast;
                    // nothing is reported.
                    if (TextUtils.isEmpty(name) ||
                            TextUtils.isEmpty(number))
                    {
                        String msg = context.getString(R.string.name_numbe_empty);

                        WarningDialog.showToastWithAnim(context,
                                msg,
                                R.style.ToastAnim,
                                Toast.LENGTH_LONG);
                    } else {
                        dismiss();
                        confirmListener.onConfirm(name, number);
                    }
                } else {
                    // With no confirm listener, OK just closes the dialog.
                    dismiss();
                }
            }
        });

        RelativeLayout cancelRelativeLayout = (RelativeLayout) dialogWindow.findViewById(R.id.rl_cancel);

        GradientDrawable cancelDrawable = new GradientDrawable();
        cancelDrawable.setColor(color);
        cancelDrawable.setCornerRadius(radius);
        cancelDrawable.setAlpha(179);

        ApiUtil.setViewBackground(cancelRelativeLayout, cancelDrawable);

        Button cancelBtn = (Button) dialogWindow.findViewById(R.id.btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes first, then notifies the cancel listener.
                dismiss();

                if (cancelListener != null) {
                    cancelListener.onClickCancelBtn();
                }
            }
        });

        final RelativeLayout clearRelativeLayout1 =
                (RelativeLayout) dialogWindow.findViewById(R.id.rl_clear1);

        final RelativeLayout clearRelativeLayout2 =
                (RelativeLayout) dialogWindow.findViewById(R.id.rl_clear2);

        // Initial clear-button visibility follows the prefill; from here on the text watchers keep
        // it in step with the field.
        if (! TextUtils.isEmpty(initName)) {
            clearRelativeLayout1.setVisibility(View.VISIBLE);
        } else {
            clearRelativeLayout1.setVisibility(View.GONE);
        }

        clearRelativeLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text fires NameTextWatcher, which hides this button again.
                nameEdit.setText("");
            }
        });

        if (! TextUtils.isEmpty(initNumber)) {
            clearRelativeLayout2.setVisibility(View.VISIBLE);
        } else {
            clearRelativeLayout2.setVisibility(View.GONE);
        }

        clearRelativeLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberEdit.setText("");
            }
        });

        // Sizes are in sp: smaller on the high-density branch for the title, fields and both
        // buttons.
        titleTxt.setTextSize(isDens ?
                14.0F :
                17.0F);

        nameEdit.setTextSize(isDens ?
                13.0F :
                15.0F);

        numberEdit.setTextSize(isDens ?
                13.0F :
                15.0F);

        okBtn.setTextSize(isDens ?
                14.0F :
                16.0F);

        cancelBtn.setTextSize(isDens ?
                14.0F :
                16.0F);

        LinearLayout ll = (LinearLayout) dialogWindow.findViewById(R.id.ll_parent);

        // The cast expects ll_parent to sit in a FrameLayout. Width is 71% of screen width on the
        // high-density branch and 81% otherwise, e.g. on a 1080 px screen 766 or 874 px after
        // truncation.
        android.widget.FrameLayout.LayoutParams llLp = (android.widget.FrameLayout.LayoutParams) ll.getLayoutParams();
        int screenWidth = UiStyleUtils.getScreenWidth(context);
        if (isDens) {
            llLp.width = (int)(screenWidth * 0.71);
        } else {
            llLp.width = (int)(screenWidth * 0.81);
        }

        // Close circle is 18 dp with 13 dp top and right margins on the high-density branch, 23 dp
        // with 10 dp margins otherwise.
        if (isDens) {
            RelativeLayout.LayoutParams closeRelativeLayoutLp =
                    (RelativeLayout.LayoutParams) closeRelativeLayout.getLayoutParams();

            closeRelativeLayoutLp.height = UiStyleUtils.dpToPixel(context, 18);
            closeRelativeLayoutLp.width = UiStyleUtils.dpToPixel(context, 18);
            closeRelativeLayoutLp.topMargin = UiStyleUtils.dpToPixel(context, 13);
            closeRelativeLayoutLp.rightMargin = UiStyleUtils.dpToPixel(context, 13);

            closeRelativeLayout.setLayoutParams(closeRelativeLayoutLp);
        } else {
            RelativeLayout.LayoutParams closeRelativeLayoutLp =
                    (RelativeLayout.LayoutParams) closeRelativeLayout.getLayoutParams();

            closeRelativeLayoutLp.height = UiStyleUtils.dpToPixel(context, 23);
            closeRelativeLayoutLp.width = UiStyleUtils.dpToPixel(context, 23);
            closeRelativeLayoutLp.topMargin = UiStyleUtils.dpToPixel(context, 10);
            closeRelativeLayoutLp.rightMargin = UiStyleUtils.dpToPixel(context, 10);

            closeRelativeLayout.setLayoutParams(closeRelativeLayoutLp);
        }

        {
            // Bottom gap under the button row: 10 dp on the high-density branch, 15 dp otherwise.
            LinearLayout linearLayout = (LinearLayout)
                    dialogWindow.findViewById(R.id.ll_buttons);
            if (isDens) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                        linearLayout.getLayoutParams();
                lp.bottomMargin = UiStyleUtils.dpToPixel(context, 10);
                linearLayout.setLayoutParams(lp);
            } else {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)
                        linearLayout.getLayoutParams();
                lp.bottomMargin = UiStyleUtils.dpToPixel(context, 15);
                linearLayout.setLayoutParams(lp);
            }
        }
        {
            // OK box gets a small left and large right margin; the cancel block below uses the
            // mirrored pair.
            if (isDens) {
                int leftMargin = UiStyleUtils.dpToPixel(context, 8);
                int rightMargin = UiStyleUtils.dpToPixel(context, 23);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (okRelativeLayout.getLayoutParams());
                lp.setMargins(leftMargin, 0, rightMargin, 0);
                okRelativeLayout.setLayoutParams(lp);
            } else {
                int leftMargin = UiStyleUtils.dpToPixel(context, 6);
                int rightMargin = UiStyleUtils.dpToPixel(context, 20);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (okRelativeLayout.getLayoutParams());
                lp.setMargins(leftMargin, 0, rightMargin, 0);
                okRelativeLayout.setLayoutParams(lp);
            }
        }
        {
            // Cancel box margins: 23 dp left and 8 dp right on the high-density branch, 20 and 6
            // otherwise.
            if (isDens) {
                int leftMargin = UiStyleUtils.dpToPixel(context, 23);
                int rightMargin = UiStyleUtils.dpToPixel(context, 8);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (cancelRelativeLayout.getLayoutParams());
                lp.setMargins(leftMargin, 0, rightMargin, 0);
            } else {
                int leftMargin = UiStyleUtils.dpToPixel(context, 20);
                int rightMargin = UiStyleUtils.dpToPixel(context, 6);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) (cancelRelativeLayout.getLayoutParams());
                lp.setMargins(leftMargin, 0, rightMargin, 0);
            }
        }

        // Requested last, after the name field is filled and wired.
        UiStyleUtils.showKeyboardDelayed(nameEdit);
    }

    /**
     * Clears showing only when a dialog exists; unlike show, any exception from Dialog.dismiss
     * reaches the caller.
     */
    public void dismiss()
    {
        if (null != dialog)
        {
            dialog.dismiss();

            showing = false;
        }
    }

    /**
     * showing becomes true only if dialog.show returns without throwing; an exception is printed
     * and leaves the flag unchanged.
     */
    public void show() {
        try
        {
            if (null != dialog)
            {
                dialog.show();
                showing = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public boolean isShowing() {
        return showing;
    }

    public void setCancelListener(CancelClickListener listener) {
        cancelListener = listener;
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * On each change it looks up rl_clear1 from the dialog window and shows it for one or more
     * characters, hiding it when the field is empty.
     */
    public class NameTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            RelativeLayout clearRelativeLayout1 =
                    (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_clear1);

            if (charSequence != null && charSequence.length() >= 1) {
                clearRelativeLayout1.setVisibility(View.VISIBLE);
            } else {
                clearRelativeLayout1.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }
    /**
     * Same rule as NameTextWatcher, applied to the number field and rl_clear2.
     */
    public class NumberTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            RelativeLayout clearRelativeLayout2 =
                    (RelativeLayout) dialog.getWindow().findViewById(R.id.rl_clear2);

            if (charSequence != null && charSequence.length() >= 1) {
                clearRelativeLayout2.setVisibility(View.VISIBLE);
            } else {
                clearRelativeLayout2.setVisibility(View.GONE);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    public interface CancelClickListener {
        public void onClickCancelBtn();
    }

    /**
     * Receives the name as typed, with the number as extracted digits from OK or as typed from the
     * Done key.
     */
    public interface ConfirmListener {
        public void onConfirm(String name, String number);
    }

    /**
     * Called from the Dialog's own dismiss listener, once for each close.
     */
    public interface DialogDismissListener {
        public void onDialogDismiss();
    }
}
