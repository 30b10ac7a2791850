/*
 * Measures a ScrollView at its content's full height rather than at the parent's limit.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class SVUsedInPullToRefresh extends ScrollView {

	@Override  
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {  
	  // The value is shifted by 2 so the size fits in the 30 bits that MeasureSpec leaves beside
	  // the mode.
	  super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,  
     View.MeasureSpec.AT_MOST));
	}
	
	public SVUsedInPullToRefresh(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
