/*
 * Shows a message in a centered window added directly to the WindowManager as a non-focusable
 * toast-type window, inside a white rounded box, optionally with a spinner. The caller keeps the
 * object, shows it with show or showWithProgress, and must call dismiss to remove it, because
 * nothing here removes it on a timer. The showing flag follows those calls for isShowing.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 这是由系统的{@link WindowManager}提供支持的自定义吐丝。
 */
public class WindowToast {
	/**
	 * Built once in the constructor and reused for every addView.
	 */
	private WindowManager.LayoutParams layoutParams;
	private RelativeLayout toastView;
	private WindowManager windowManager;
	/**
	 * Set by the show methods and cleared by dismiss; it does not change if the window is removed
	 * any other way.
	 */
	private boolean showing;
	private String message;

	public WindowToast(Context context, String message) {
		this.message = message;
		layoutParams = new WindowManager.LayoutParams();
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		layoutParams.type = WindowManager.LayoutParams.TYPE_TOAST;
		layoutParams.format = PixelFormat.RGBA_8888;
		// FLAG_NOT_FOCUSABLE keeps key input going to the window beneath.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		layoutParams.gravity = Gravity.CENTER;
		layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		layoutParams.windowAnimations = R.style.ToastAnim;

		// Inflated without a parent; the WindowManager becomes its parent on addView.
		toastView = (RelativeLayout) View.inflate(context, R.layout.toast_warning, null);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(0xFFFFFFFF);
		gradientDrawable.setStroke(UiStyleUtils.dpToPixel(context, 1), 0xFFF5F0F0);
		gradientDrawable.setCornerRadius(UiStyleUtils.dpToPixel(context, 10));
		ApiUtil.setViewBackground((LinearLayout) toastView.findViewById(R.id.ll_bg), gradientDrawable);
		TextView messageText = (TextView) toastView.findViewById(R.id.tv_message);
		messageText.setText(message);
		// Sizes are in sp: 13 on high-density screens, 15 otherwise.
		float textSize = UiStyleUtils.isHighDensity(context) ? 13 : 15;
		messageText.setTextSize(textSize);
	}

	public void dismiss() {
		try {
			// removeView throws if the view is not attached, for example when dismiss comes before
			// any show; the exception is printed and showing keeps its previous value.
			windowManager.removeView(toastView);
			showing = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show the window toast with progress.
	 */
	public void showWithProgress() {
		try {
			// The flag is set before addView here, so it stays true if addView throws; in that
			// case the same message is shown instead through WarningDialog.showToastFromApp.
			showing = true;
			RoundProgress roundProgress = (RoundProgress) toastView.findViewById(R.id.roundProgress);
			roundProgress.setVisibility(View.VISIBLE);
			roundProgress.startSpin();
			windowManager.addView(toastView, layoutParams);
		} catch (Exception e) {
			e.printStackTrace();
			WarningDialog.showToastFromApp(message);
		}
	}

	/**
	 * Show the window toast without progress.
	 */
	public void show() {
		try {
			// Adding the same view a second time throws; the exception is printed and the flag
			// keeps its previous value.
			windowManager.addView(toastView, layoutParams);
			showing = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return Whether the window toast is showing or not.
	 */
	public boolean isShowing() {
		return showing;
	}

}
