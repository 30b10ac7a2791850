/*
 * Builds a rounded, translucent bubble of the given colour from a vertical LinearLayout holding a
 * title TextView and, when content is not empty, a smaller detail TextView, then wraps it in a
 * PopupWindow dropped below the anchor. The popup and its content view are shared by two closers:
 * a click on the bubble, and, for a positive duration, a delayed runnable posted on that same
 * view.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * A small bubble under a tapped view with a bold title and a detail text, in the given colour.
 * A touch anywhere closes it.
 */
public class TipPopup {

	/** duration: milliseconds until it closes by itself, or -1 to stay until touched. */
	public static void show(Context context, int color, View anchor, String title, String content, int duration) {
		int pad = UiStyleUtils.dpToPixel(context, 10);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		// Alpha 230 of 255 leaves the bubble slightly see-through.
		bg.setColor(UiStyleUtils.withAlpha(color, 230));
		bg.setCornerRadius(UiStyleUtils.dpToPixel(context, 6));
		layout.setBackground(bg);
		TextView titleView = new TextView(context);
		int maxWidth = UiStyleUtils.dpToPixel(context, 240);
		titleView.setText(title);
		titleView.setMaxWidth(maxWidth);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(15);
		titleView.getPaint().setFakeBoldText(true);
		layout.addView(titleView);
		// On null or empty content the detail view is skipped, so the bubble holds the title
		// alone, without the extra top padding.
		if (!TextUtils.isEmpty(content)) {
			TextView contentView = new TextView(context);
			contentView.setText(content);
			contentView.setMaxWidth(maxWidth);
			contentView.setTextColor(Color.WHITE);
			contentView.setTextSize(13);
			contentView.setPadding(0, pad / 2, 0, 0);
			layout.addView(contentView);
		}
		final PopupWindow popup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, false);
		popup.setOutsideTouchable(true);
		// Together with setOutsideTouchable, a background drawable lets the window dismiss itself
		// on a touch outside it.
		popup.setBackgroundDrawable(new GradientDrawable());
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.showAsDropDown(anchor);
		// A duration of 0 behaves like -1: the bubble stays until touched.
		if (duration > 0) {
			layout.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The check skips a second dismiss when a touch has already closed the bubble.
					if (popup.isShowing()) {
						popup.dismiss();
					}
				}
			}, duration);
		}
	}
}
