/*
 * Wraps a dialog that shows a rotating dashed circle and a line of progress text. The constructor
 * sets the text color and the cancel behavior and starts the rotation. show displays the dialog
 * and starts a fresh rotation, and setProgressText updates the text at any time.
 */
package com.obvetro.mythcall.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.obvetro.mythcall.R;

public class SpinningDialog {
	
	private Dialog dialog;
	private Context context;
	private TextView progressText;
	
	public SpinningDialog(Context context,int textColor, boolean canceledOnTouchOutside, boolean cancelable) {
		this.context = context;
		dialog = new Dialog(context,R.style.SpinningCircle);
		dialog.setContentView(R.layout.dialog_download_progress);
		DashedCircleView dashedCircleView = (DashedCircleView) dialog.findViewById(R.id.dashedCircleView);
	    Animation animation = AnimationUtils.loadAnimation(context, R.anim.spinningcircledialog_rotate);
        LinearInterpolator lin = new LinearInterpolator();
        animation.setInterpolator(lin);
        // The linear interpolator keeps the rotation speed constant; fill-after holds the last
        // frame when the animation ends instead of snapping back.
        animation.setFillAfter(true);
        dashedCircleView.startAnimation(animation);
        progressText = (TextView) dialog.findViewById(R.id.tv_progress);
        progressText.setTextColor(textColor);
        
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
		dialog.setCancelable(cancelable);
		
		Window win = dialog.getWindow();
		WindowManager.LayoutParams wmlp = win.getAttributes();
		// Centers the dialog window.
		wmlp.gravity = Gravity.CENTER;
	}

	public void show() {
		
		// Any exception from showing, such as the window token no longer being valid, is printed
		// and swallowed, so the caller gets no sign that nothing appeared.
		try {
			
			dialog.show();
			
			// A new animation is loaded and started on every show.
			DashedCircleView dashedCircleView = (DashedCircleView) dialog.findViewById(R.id.dashedCircleView);
		    Animation animation = AnimationUtils.loadAnimation(context, R.anim.spinningcircledialog_rotate);
	        LinearInterpolator lin = new LinearInterpolator();
	        animation.setInterpolator(lin);
	        animation.setFillAfter(true);
	        dashedCircleView.startAnimation(animation);
			
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void dismiss() {
		dialog.dismiss();
	}
	
	/**
	 * The text view exists from construction on, so this can be called before show.
	 */
	public void setProgressText(String text) {
		progressText.setText(text);
	}
}
