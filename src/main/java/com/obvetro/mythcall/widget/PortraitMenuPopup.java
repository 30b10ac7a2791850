/*
 * Shows a full-screen menu with one white 40 dp row per string resource id in the given list and
 * reports the tapped id to a listener. The constructor builds all rows once, and show() slides the
 * menu in. Both dismiss() and the window's dismiss listener reset the showing flag, so any close
 * path clears it. Three setters store into the same listener field.
 */
package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

import java.util.List;

public class PortraitMenuPopup {

	private PopupWindow popupWindow;
	private boolean showing = false;

	private OnItemSelectedListener listener;

	/**
	 * items holds string resource ids; each Integer is unboxed into setText(int), so every entry
	 * must name a string resource.
	 */
	public PortraitMenuPopup(Activity activity, final List<Integer> items) {
		View view = View.inflate(activity, R.layout.popup_set_portrait, null);
		popupWindow = new PopupWindow(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		popupWindow.setBackgroundDrawable(new ColorDrawable(activity.getResources().getColor(R.color.trans)));
		// Focusable, so the window can close without dismiss(), e.g. by the back key; the dismiss
		// listener keeps showing accurate then.
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				showing = false;
			}
		});
		if (!UiStyleUtils.statusBarSkipped) {
			view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		RelativeLayout rl_parent = (RelativeLayout) view
				.findViewById(R.id.rl_parent);

		rl_parent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		LinearLayout ll_menu = (LinearLayout) view.findViewById(R.id.ll_menu);
		final boolean highDensity = UiStyleUtils.isHighDensity(activity);

		for (int i = 0; i < items.size(); ++i) {
			TextView tv_option = new TextView(activity);
			final int itemIndex = i;
			tv_option.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The menu closes before the callback, which receives the resource id itself,
					// not the index; with no listener a tap only closes the menu.
					dismiss();
					if(listener != null)
					listener.onItemSelected(items.get(itemIndex));
				}
			});
			tv_option.setBackgroundColor(Color.WHITE);
			tv_option.setText(items.get(i));
			tv_option.setTextColor(activity.getResources().getColor(R.color.Black));
			tv_option.setTextSize(highDensity ? 14 : 16);
			// Inserted at index i, so these rows come before any children ll_menu already has from
			// the layout.
			ll_menu.addView(tv_option, i);

			// addView supplied default LinearLayout params; editing them afterwards still takes
			// effect at the next layout pass. Rows after the first get a 2 dp top gap.
			LinearLayout.LayoutParams lp = (LayoutParams) tv_option
					.getLayoutParams();
			lp.width = LayoutParams.MATCH_PARENT;
			lp.height = UiStyleUtils.dpToPixel(activity, 40);
			tv_option.setGravity(Gravity.CENTER);

			if (i != 0) {
				lp.topMargin = UiStyleUtils.dpToPixel(activity, 2);
			}
		}
	}

	public void dismiss() {
		try {
			if (popupWindow != null) {
				showing = false;
				popupWindow.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void show(View atView) {
		try {
			if (popupWindow != null) {
				showing = true;

				View contentView = popupWindow.getContentView();
				TranslateAnimation ta = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
				ta.setDuration(100);
				ta.setRepeatCount(0);
				ta.setFillAfter(true);
				ta.setInterpolator(new DecelerateInterpolator());
				((LinearLayout) contentView.findViewById(R.id.ll_menu)).startAnimation(ta);
				popupWindow.showAtLocation(atView, Gravity.TOP | ApiUtil.getStartGravity(), 0, 0);
			}
		} catch (Exception e) {
			// A failed show clears the flag again, so isShowing stays false.
			showing = false;
			e.printStackTrace();
		}
	}

	/**
	 * Alias of show(atView).
	 */
	public void showAt(View atView) {
		show(atView);
	}

	/**
	 * This and setListener both delegate to setOnItemSelectedListener.
	 */
	public void setItemSelectedListener(OnItemSelectedListener listener) {
		setOnItemSelectedListener(listener);
	}

	public void setListener(OnItemSelectedListener listener) {
		setOnItemSelectedListener(listener);
	}

	public boolean isShowing() {
		return showing;
	}

	public interface OnItemSelectedListener {
		void onItemSelected(int resId);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

}
