/*
 * Builds a two-button tab bar: button clicks go to a TabChangeListener, and the caller marks the
 * selection with setCurrentTab. Styling depends on the static UiStyleUtils.statusBarSkipped flag.
 * When it is set, the selected button gets a filled half-rounded background in the bar colour and
 * the widget gets a rounded background; otherwise backgrounds are cleared and selection shows only
 * as white versus semi-transparent white text. setColor builds the drawables and stores the colour
 * that setCurrentTab reuses, so setColor must run first for the flagged style to show a selected
 * background.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;
import com.obvetro.mythcall.utils.UiStyleUtils;

public class TopTabWidget extends LinearLayout implements View.OnClickListener{
	
	/**
	 * Tab indices used by setCurrentTab and setColor; other values change no styling.
	 */
	public static final int TAB_ONE = 0;
	public static final int TAB_TWO = 1;
	
	public static interface TabChangeListener {
		public void onTabSelected(View target);
	}
	
	private TabChangeListener tabChangeListener;
	private Button tabOneButton;
	private Button tabTwoButton;
	
	private int currentTab = TAB_ONE;
	
	/**
	 * -1 until setLastTab is called; this class only stores it.
	 */
	private int lastTab = -1;
	
	private GradientDrawable leftSelectedBg;
	private GradientDrawable rightSelectedBg;
	private GradientDrawable background;
	
	/**
	 * The colour last passed to setColor, reused by setCurrentTab for the unselected tab's text in
	 * the flagged style.
	 */
	private int selectedTextColor;

	private Context context;
	
	public TopTabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		// Inflated without a parent and then added as a child, so the root gets default layout
		// params from addView.
		View rootView = View.inflate(context, R.layout.widget_toptab, null);
		
		tabOneButton = (Button) rootView.findViewById(R.id.btn_one);
		tabTwoButton = (Button) rootView.findViewById(R.id.btn_two);
		
		tabOneButton.setOnClickListener(this);
		tabTwoButton.setOnClickListener(this);
		
		boolean isHighDensity = UiStyleUtils.isHighDensity(context);
		
		// The flagged style uses smaller text, and high-density screens use 2 sp less in either
		// style.
		if (UiStyleUtils.statusBarSkipped) {
			tabOneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 12f : 14f);
			tabTwoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 12f : 14f);
		} else {
			tabOneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 14.5f : 16.5f);
			tabTwoButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, isHighDensity ? 14.5f : 16.5f);
		}
		
		tabOneButton.getPaint().setFakeBoldText(true);
		tabTwoButton.getPaint().setFakeBoldText(true);
		
		addView(rootView);
	}
	
	public void setTabTitles(String tab1Title, String tab2Title) {
		tabOneButton.setText(tab1Title);
		tabTwoButton.setText(tab2Title);
	}
	
	@Override
	public void onClick(View v) {
		// Forwards the clicked button only; selection styling changes only when the caller calls
		// setCurrentTab.
		if (tabChangeListener != null) {
			tabChangeListener.onTabSelected(v);
		}
	}
	
	public void setColor(int titleBarBgColor) {
		selectedTextColor = titleBarBgColor;
		
		int strokeWidth = UiStyleUtils.dpToPixel(context, 1);
		int cornerRadius = UiStyleUtils.dpToPixel(context, 17);
		
		// Eight corner values; the left and right arrays are complementary (left rounds the first
		// two and last two values, right the middle four), so the two selected halves join into
		// one rounded shape.
		float[] conerValues = new float[]{cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, };
		leftSelectedBg = UiStyleUtils.createFilledRoundDrawable(titleBarBgColor, new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius, });
		rightSelectedBg = UiStyleUtils.createFilledRoundDrawable(titleBarBgColor, new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0, });
		
		// The outer background exists only in the flagged style; otherwise it is cleared.
		if (UiStyleUtils.statusBarSkipped) {
			background = UiStyleUtils.createRoundRectDrawable(titleBarBgColor, ApiUtil.getAppColor(R.color.titlebar_bg), strokeWidth, conerValues);
			ApiUtil.setViewBackground(this, background);
		} else {
			ApiUtil.setViewBackground(this, null);
		}
		
		// Reapplies the current selection with the new colours. It mirrors setCurrentTab, except
		// that the unselected text takes the argument directly.
		switch (currentTab) {
			case TAB_ONE:
				if (UiStyleUtils.statusBarSkipped) {
					ApiUtil.setViewBackground(tabOneButton, leftSelectedBg);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(Color.WHITE);
					tabTwoButton.setTextColor(titleBarBgColor);
				} else {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(Color.WHITE);
					// Semi-transparent white marks the unselected tab when there is no filled
					// background.
					tabTwoButton.setTextColor(0x88FFFFFF);
				}
				break;
			case TAB_TWO:
				if (UiStyleUtils.statusBarSkipped) {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, rightSelectedBg);
					tabOneButton.setTextColor(titleBarBgColor);
					tabTwoButton.setTextColor(Color.WHITE);
				} else {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(0x88FFFFFF);
					tabTwoButton.setTextColor(Color.WHITE);
				}
				break;
			default:
				break;
		}
	}
	
	public void setCurrentTab(int tab) {
		// The value is stored even when it matches neither constant; in that case no styling
		// changes.
		currentTab = tab;
		
		switch (tab) {
			case TAB_ONE:
				if (UiStyleUtils.statusBarSkipped) {
					ApiUtil.setViewBackground(tabOneButton, leftSelectedBg);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(Color.WHITE);
					tabTwoButton.setTextColor(selectedTextColor);
				} else {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(Color.WHITE);
					tabTwoButton.setTextColor(0x88FFFFFF);
				}
				break;
			case TAB_TWO:
				if (UiStyleUtils.statusBarSkipped) {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, rightSelectedBg);
					tabOneButton.setTextColor(selectedTextColor);
					tabTwoButton.setTextColor(Color.WHITE);
				} else {
					ApiUtil.setViewBackground(tabOneButton, null);
					ApiUtil.setViewBackground(tabTwoButton, null);
					tabOneButton.setTextColor(0x88FFFFFF);
					tabTwoButton.setTextColor(Color.WHITE);
				}
				break;
			default:
				break;
		}
	}
	
	public int getCurrentTab() {
		return currentTab;
	}

	public int getLastTab() {
		return lastTab;
	}

	public void setLastTab(int lastTab) {
		this.lastTab = lastTab;
	}

	public void setOnTabChangeListener(TabChangeListener listener) {
		tabChangeListener = listener;
	}
}
