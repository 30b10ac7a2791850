/*
 * Shows a small modal text-entry dialog with a cancel button and a confirm button, and hands the
 * typed text to an OnInputConfirmListener. The hint, the starting text and both button labels come
 * from the constructor, while the listeners are set afterwards and read at click time. show()
 * opens the dialog and focuses the field with the keyboard, and dismiss() closes it and calls the
 * keyboard toggle. Both buttons call dismiss() before their listener.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.PermissionUtils;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class InputDialog {

	private Dialog dialog;
	private EditText inputView;
	private OnInputCancelListener cancelListener;
	private OnInputConfirmListener confirmListener;

	public interface OnInputCancelListener {
		public void onClickCancelBtn();
	}

	public interface OnInputConfirmListener {
		public void onConfirm(String name);
	}

	public InputDialog(final Context context, String hint, String content, String cancelText, String confirmText, boolean ignoreStatusBar) {
		dialog = new Dialog(context, R.style.MyDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// onClickCancelBtn runs when the dialog is cancelled by back press or touch outside.
		// The cancel button calls it directly.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (cancelListener != null)
					cancelListener.onClickCancelBtn();
			}
		});
		Window window = dialog.getWindow();
		window.setContentView(R.layout.dialog_input);
		window.setWindowAnimations(R.style.DialogWindowAnim);

		WindowManager.LayoutParams params = window.getAttributes();
		// Only the width is fixed, at 260 dp; the height keeps the window's existing value.
		params.width = UiStyleUtils.dpToPixel(context, 260);
		window.setAttributes(params);

		window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

		// FLAG_FULLSCREEN hides the status bar while this window has focus.
		if (ignoreStatusBar)
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		LinearLayout ll = (LinearLayout) window.findViewById(R.id.ll_parent);
		ApiUtil.setViewBackground(ll, UiStyleUtils.createFilledRoundDrawable(0xffffffff, new float[] { UiStyleUtils.dpToPixel(context, 10) }));

		inputView = (EditText) window.findViewById(R.id.et_input);
		inputView.setHint(hint);
		inputView.setText(content);

		TextView cancelBtn = (TextView) window.findViewById(R.id.tv_cancel);
		cancelBtn.setText(cancelText);
		// The radius is repeated eight times because the rounded drawable takes an x and a y
		// radius for each of the four corners.
		int radius = UiStyleUtils.dpToPixel(context, 10);
		int leftColor = 0xffafafaf;
		// The pressed state uses the same grey passed through colorWithAlpha with 125.
		ApiUtil.setViewBackground(cancelBtn, UiStyleUtils.createRoundStateDrawable(leftColor, UiStyleUtils.colorWithAlpha(leftColor, 125), new float[] { radius, radius, radius, radius, radius, radius, radius, radius },
				android.R.attr.state_pressed));
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Dialog.dismiss does not fire the cancel listener, so the button calls
				// onClickCancelBtn itself and it runs only once.
				dismiss();
				if (cancelListener != null)
					cancelListener.onClickCancelBtn();
			}
		});
		TextView ok_Btn = (TextView) window.findViewById(R.id.tv_ok);
		ok_Btn.setText(confirmText);
		int curBasecolor = UiStyleUtils.getCurrentBaseColor(context);
		ApiUtil.setViewBackground(ok_Btn, UiStyleUtils.createRoundStateDrawable(curBasecolor, UiStyleUtils.colorWithAlpha(curBasecolor, 125), new float[] { radius, radius, radius, radius, radius, radius, radius, radius },
				android.R.attr.state_pressed));
		ok_Btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The text is read after dismissing; the EditText still holds its content.
				dismiss();
				if (confirmListener != null)
					confirmListener.onConfirm(inputView.getText().toString());
			}
		});

		boolean isHdpi = UiStyleUtils.isHighDensity(context);

		inputView.setTextSize(isHdpi ? 13.5f : 15.5f);
		cancelBtn.setTextSize(isHdpi ? 14 : 16);
		ok_Btn.setTextSize(isHdpi ? 14 : 16);
	}

	/**
	 * Any exception is printed and swallowed, so callers need no guard; the keyboard toggle runs
	 * only when the dialog exists.
	 */
	public void dismiss() {
		try {
			if (dialog != null) {
				dialog.dismiss();
				PermissionUtils.toggleSoftInput2();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show() {
		try {
			if (dialog != null) {
				dialog.show();
				// The field is focused and the keyboard asked for right after the dialog is shown.
				PermissionUtils.focusAndShowKeyboard(inputView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setCancelListener(OnInputCancelListener cancelListener) {
		this.cancelListener = cancelListener;
	}

	public void setConfirmListener(OnInputConfirmListener confirmListener) {
		this.confirmListener = confirmListener;
	}
}
