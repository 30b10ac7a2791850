/*
 * Wraps one Dialog styled as a spinning circle so a screen can show and hide a loading indicator;
 * showLoading and hideLoading are aliases for show and dismiss.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.WindowManager;

import com.obvetro.mythcall.R;

public class LoadingDialog {

	private Dialog dialog;
	private boolean showing = false;

	/**
	 * resId is not read here; isOutside sets whether taps outside cancel the dialog, and
	 * isCancelable sets whether the back key does.
	 */
	public LoadingDialog(Activity context, int resId, boolean isOutside, boolean isCancelable) {
		dialog = new Dialog(context, R.style.SpinningCircle);
		dialog.setContentView(R.layout.dialog_spinning_circle);

		if (!isOutside) {
			dialog.setCanceledOnTouchOutside(false);
		} else {
			dialog.setCanceledOnTouchOutside(true);
		}
		if (!isCancelable) {
			dialog.setCancelable(false);
		} else {
			dialog.setCancelable(true);
		}
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.gravity = Gravity.CENTER;
	}

	/**
	 * Queries the dialog on each call and returns false when there is none.
	 */
	public boolean isShowing() {
		showing = false;
		if (dialog != null) {
			showing = dialog.isShowing();
		}
		return showing;
	}

	public void setDimAmount(float amount) {
		if (dialog != null) {
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.dimAmount = amount;
			dialog.getWindow().setAttributes(params);
		}
	}

	/**
	 * Exceptions from dismiss and show are caught and ignored, so these calls never throw.
	 */
	public void dismiss() {
		try {
			dialog.dismiss();
		} catch (Exception e) {
		}
	}

	public void show() {
		try {
			dialog.show();
		} catch (Exception e) {
		}
	}

	public void showLoading() {
		show();
	}

	public void hideLoading() {
		dismiss();
	}

}
