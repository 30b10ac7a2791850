/*
 * Builds a centered, cancelable dialog that holds an in-call keypad layout, sizes it from the
 * screen width, and applies asset fonts to the digit display and to every key label. Callers get
 * the Dialpad and the digits view through the getters, then call show. dismiss closes the dialog
 * and then calls the optional dismiss listener.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * 拨号盘
 */
public class DialpadDialog {
	/**
	 * Created once in the constructor; show, dismiss and getDialog all act on this same instance.
	 */
	private Dialog dialog;
	/**
	 * Kept for getAssets when the fonts are loaded.
	 */
	private Activity activity;
	private Dialpad dialpad;
	private TextView digitsView;
	public DialpadDialog(Activity context) {
		this.activity = context;
		dialog = new Dialog(context, R.style.DialpadDialog);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		// Width of the default display in pixels, through the deprecated Display.getWidth; both
		// window dimensions below are derived from it.
		int screenWidth = context.getWindowManager().getDefaultDisplay().getWidth();
		Window win = dialog.getWindow();
		win.setContentView(R.layout.in_call_dialpad);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.gravity = Gravity.CENTER;
		// Leaves 60dp of the screen width outside the dialog; on a 1080px screen at 3x density
		// this gives 1080 - 180 = 900px.
		lp.width = screenWidth - UiStyleUtils.dpToPixel(context, 60);
		// Height follows width at a fixed ratio, so a 900px width gives (int)963.0 = 963px.
		lp.height = (int)(1.07*lp.width);
		// The changed attributes must be written back to the window before the new gravity and
		// size take effect.
		win.setAttributes(lp);
		
		// Window lookups only find views after setContentView above; called earlier they would
		// return null.
		digitsView = (TextView) win.findViewById(R.id.digitsText);
		// Each label loads its font from assets again. "shuzi.ttf" is used for the digits and the
		// * and # keys, and "zimu.ttf" for the letter groups and +.
		digitsView.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		
		dialpad = (Dialpad) win.findViewById(R.id.dialPad);
		
		// Reused for each key label: each view is looked up, styled, and then replaced by the
		// next.
		TextView tv = null;

		// 数字1
		tv = (TextView) win.findViewById(R.id.tv_1);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 数字2
		tv = (TextView) win.findViewById(R.id.tv_2);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母ABC
		tv = (TextView) win.findViewById(R.id.tv_abc);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字3
		tv = (TextView) win.findViewById(R.id.tv_3);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母DEF
		tv = (TextView) win.findViewById(R.id.tv_def);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字4
		tv = (TextView) win.findViewById(R.id.tv_4);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母GHI
		tv = (TextView) win.findViewById(R.id.tv_ghi);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字5
		tv = (TextView) win.findViewById(R.id.tv_5);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母JKL
		tv = (TextView) win.findViewById(R.id.tv_jkl);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字6
		tv = (TextView) win.findViewById(R.id.tv_6);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母MNO
		tv = (TextView) win.findViewById(R.id.tv_mno);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字7
		tv = (TextView) win.findViewById(R.id.tv_7);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母PQRS
		tv = (TextView) win.findViewById(R.id.tv_pqrs);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字8
		tv = (TextView) win.findViewById(R.id.tv_8);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母TUV
		tv = (TextView) win.findViewById(R.id.tv_tuv);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字9
		tv = (TextView) win.findViewById(R.id.tv_9);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母WXYZ
		tv = (TextView) win.findViewById(R.id.tv_wxyz);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字*
		tv = (TextView) win.findViewById(R.id.tv_star);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 数字0
		tv = (TextView) win.findViewById(R.id.tv_0);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
		// 字母+
		tv = (TextView) win.findViewById(R.id.tv_plus);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "zimu.ttf"));
		// 数字#
		tv = (TextView) win.findViewById(R.id.tv_pound);
		tv.setTypeface(Typeface.createFromAsset(activity.getAssets(), "shuzi.ttf"));
	
	}
	
	/**
	 * Called after dismiss has closed the dialog.
	 */
	public interface DialpadDismissListener {
		public void onDismiss();
	}
	
	/**
	 * Stays null until setDismissListener is called; while it is null, dismiss skips the callback.
	 */
	private DialpadDismissListener dismissListener;
	public void setDismissListener(DialpadDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}
	
	public void show() {
		dialog.show();
	}
	
	/**
	 * Closes the dialog, then calls the listener if one is set. A cancel by touching outside or
	 * pressing back goes through the Dialog itself and never reaches this method, so the listener
	 * is not called in those cases.
	 */
	public void dismiss() {
		dialog.dismiss();
		if(dismissListener != null) {
			dismissListener.onDismiss();
		}
	}
	
	/**
	 * Same effect as dismiss, including the listener call.
	 */
	public void hideDialpad() {
		dismiss();
	}

	/**
	 * The keypad view found during construction.
	 */
	public Dialpad getDialpad() {
		return dialpad;
	}
	
	/**
	 * The display view found during construction, already set in the digit font.
	 */
	public TextView getDigitsView() {
		return digitsView;
	}
	
	public Dialog getDialog() {
		return dialog;
	}

}
