package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A SlidingMenu that reports whether a side panel is open and closes it. */
public class SlidingPanel extends SlidingMenu {
	public SlidingPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isShowing() {
		return getStatus() != Status.Close;
	}

	public void hide() {
		closeMenu();
	}
}
