package com.obvetro.mythcall.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.ui.MyApplication;
import com.obvetro.mythcall.ui.TabHomeActivity;
import com.obvetro.mythcall.utils.AppPreferences;
import com.obvetro.mythcall.utils.UiStyleUtils;

/**
 * The bottom tab bar of TabHomeActivity: equal tab items (ids child1..child4), each an icon
 * (iv_tab) over a label (tv_tab) with a hidden red reminder dot (rl_remind). The activity fills
 * icons and labels and handles clicks; the bar only keeps the current and the last tab
 * (-1: none yet).
 */
public class CustomTabWidget extends LinearLayout {
	private static final int[] CHILD_IDS = { R.id.child1, R.id.child2, R.id.child3, R.id.child4 };

	private int currentTab = -1;
	private int lastTab = -1;

	public CustomTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}

	/**
	 * Adds the tab items unless the layout already holds them: four in China (country code 86)
	 * outside the school channel, where the find tab is shown, else three.
	 */
	public void init(Activity activity) {
		if (getChildCount() > 0) {
			return;
		}
		boolean withFind = AppPreferences.getInstance().getString("KEY_STR_COUNTRY_CODE").equals("86")
				&& !MyApplication.getInstance().getMetaData("BaiduMobAd_CHANNEL").equals(TabHomeActivity.SCHOOL_CHANNEL);
		int count = withFind ? 4 : 3;
		int iconSize = UiStyleUtils.dpToPixel(activity, 24);
		int dotSize = UiStyleUtils.dpToPixel(activity, 8);
		for (int i = 0; i < count; i++) {
			RelativeLayout item = new RelativeLayout(activity);
			item.setId(CHILD_IDS[i]);
			LinearLayout column = new LinearLayout(activity);
			column.setOrientation(VERTICAL);
			column.setGravity(Gravity.CENTER_HORIZONTAL);
			column.setId(View.generateViewId());
			ImageView icon = new ImageView(activity);
			icon.setId(R.id.iv_tab);
			column.addView(icon, new LayoutParams(iconSize, iconSize));
			TextView label = new TextView(activity);
			label.setId(R.id.tv_tab);
			label.setGravity(Gravity.CENTER);
			column.addView(label);
			RelativeLayout.LayoutParams columnParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			columnParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			item.addView(column, columnParams);
			RelativeLayout remind = new RelativeLayout(activity);
			remind.setId(R.id.rl_remind);
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(Color.RED);
			remind.setBackground(dot);
			remind.setVisibility(GONE);
			RelativeLayout.LayoutParams dotParams = new RelativeLayout.LayoutParams(dotSize, dotSize);
			dotParams.addRule(RelativeLayout.ALIGN_TOP, column.getId());
			dotParams.addRule(RelativeLayout.ALIGN_RIGHT, column.getId());
			item.addView(remind, dotParams);
			addView(item, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
	}

	public int getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(int tab) {
		currentTab = tab;
	}

	public void setLastTab(int tab) {
		lastTab = tab;
	}
}
