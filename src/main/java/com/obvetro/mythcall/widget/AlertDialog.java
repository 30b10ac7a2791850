package com.obvetro.mythcall.widget;

import android.content.Context;

/**
 * The pay screens' message dialog: a WarningDialog (same arguments; setListener hears the OK
 * button), plus the toast helper those screens call through this name.
 */
public class AlertDialog extends WarningDialog {

	public AlertDialog(Context context, String title, String message, String okText, String cancelText,
			boolean showOkBtn, boolean showCancelBtn, boolean textCentered, int width, int color,
			boolean canceledOnTouchOutside, boolean cancelable) {
		super(context, title, message, okText, cancelText, showOkBtn, showCancelBtn, textCentered, width, color,
				canceledOnTouchOutside, cancelable);
	}

	/** A short toast through the application context. */
	public static void showTip(String message) {
		showToastFromApp(message);
	}
}
