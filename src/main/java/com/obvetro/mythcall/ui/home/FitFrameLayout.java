/*
 * A FrameLayout that only adds the XML-inflation constructor.
 */
package com.obvetro.mythcall.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FitFrameLayout extends FrameLayout {
	
	public FitFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
