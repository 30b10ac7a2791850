/*
 * Horizontal scroll view with no behaviour of its own; its three constructors pass their arguments
 * unchanged to the matching HorizontalScrollView constructors.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHScrollView extends HorizontalScrollView {

	public MyHScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyHScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyHScrollView(Context context) {
		super(context);
	}

	
	
}
