/*
 * Builds its whole layout in code: three cyclic WheelViews side by side, weighted 3:2:2, above a
 * row of two equal buttons. The year wheel's index is the year minus minYear, and the month
 * wheel's index is Calendar's 0-based month, so Calendar values map straight to indexes. A shared
 * listener on the year and month wheels rebuilds the day wheel's adapter after each change. The OK
 * handler reads the three current indexes.
 */
package com.obvetro.mythcall.widget.wheel;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;

/**
 * A dialog with year, month and day wheels, opened on today's date. The day wheel always holds
 * the days of the chosen month (February 29 only in Gregorian leap years). OK hands the date to
 * the listener (month and day counted from 1); both buttons close the dialog.
 */
public class WheelDatePicker extends Dialog {

	public interface OnDateSelectedListener {
		void onDateSelected(int year, int month, int day);
	}

	private final int minYear;
	private final WheelView yearWheel;
	private final WheelView monthWheel;
	private final WheelView dayWheel;

	/** color: the colour of the buttons. */
	public WheelDatePicker(Context context, int minYear, int maxYear,
			final OnDateSelectedListener listener, int color) {
		super(context);
		this.minYear = minYear;
		Calendar today = Calendar.getInstance();
		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(0xFFFFFFFF);
		int pad = dp(12);
		root.setPadding(pad, pad, pad, pad);

		LinearLayout wheels = new LinearLayout(context);
		yearWheel = addWheel(wheels, new NumericWheelAdapter(minYear, maxYear), "年",
				today.get(Calendar.YEAR) - minYear, 3);
		monthWheel = addWheel(wheels, new NumericWheelAdapter(1, 12), "月", today.get(Calendar.MONTH), 2);
		// The day wheel starts with 31 items at index 0. updateDays trims it to the real month
		// length before today's day is set, so that day is within range.
		dayWheel = addWheel(wheels, new NumericWheelAdapter(1, 31), "日", 0, 2);
		updateDays();
		dayWheel.setCurrentItem(today.get(Calendar.DAY_OF_MONTH) - 1);
		// The listener is attached only after the starting values are set, so construction fires
		// no listener; WheelView calls it only when an index actually changes.
		OnWheelChangedListener dayFollower = new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				updateDays();
			}
		};
		yearWheel.addChangeListener(dayFollower);
		monthWheel.addChangeListener(dayFollower);
		root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(200)));

		LinearLayout buttons = new LinearLayout(context);
		Button cancel = addButton(buttons, android.R.string.cancel, color);
		Button ok = addButton(buttons, android.R.string.ok, color);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog closes before the listener runs; month and day indexes get 1 added,
				// and the year gets minYear.
				dismiss();
				if (listener != null) {
					listener.onDateSelected(getYear(), monthWheel.getCurrentItem() + 1, dayWheel.getCurrentItem() + 1);
				}
			}
		});
		root.addView(buttons);
		setContentView(root);
	}

	private int getYear() {
		return yearWheel.getCurrentItem() + minYear;
	}

	private void updateDays() {
		Calendar c = Calendar.getInstance();
		// clear() resets every field, and day 1 keeps set from rolling into another month, so
		// getActualMaximum reads the chosen month. Example: moving from January 31 to February in
		// a non-leap year gives 28 days, and the day wheel's setAdapter clamps index 30 to 27.
		c.clear();
		c.set(getYear(), monthWheel.getCurrentItem(), 1);
		dayWheel.setAdapter(new NumericWheelAdapter(1, c.getActualMaximum(Calendar.DAY_OF_MONTH)));
	}

	private WheelView addWheel(LinearLayout parent, WheelAdapter adapter, String label, int current, int weight) {
		WheelView wheel = new WheelView(getContext());
		wheel.setAdapter(adapter);
		wheel.setCyclic(true);
		wheel.setLabel(label);
		wheel.setCurrentItem(current);
		// Width 0 with a weight splits the row by weight alone.
		parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight));
		return wheel;
	}

	private Button addButton(LinearLayout parent, int textId, int color) {
		Button button = new Button(getContext());
		button.setText(textId);
		button.setTextColor(0xFFFFFFFF);
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(color);
		bg.setCornerRadius(dp(5));
		button.setBackground(bg);
		button.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(40), 1);
		lp.setMargins(dp(6), dp(8), dp(6), 0);
		parent.addView(button, lp);
		return button;
	}

	private int dp(float dp) {
		// applyDimension returns a float, which the cast truncates to whole pixels.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
}
