package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;

/** A grid that shows all its rows (no own scrolling), for use inside a scrolling parent. */
public class MyGridView extends NestedGridView {
	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
