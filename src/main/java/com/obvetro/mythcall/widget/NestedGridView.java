/*
 * Grid view that lays out at the full height of its rows instead of scrolling within a bounded
 * height; the width spec passes through unchanged.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class NestedGridView extends GridView {
	public NestedGridView(Context context){
		this(context, null);
	}
	
	public NestedGridView(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	  @Override
	    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // Integer.MAX_VALUE >> 2 is a very large size that still fits in the measure spec's
	        // size bits, and AT_MOST lets GridView size itself to all its rows.
	        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
	                MeasureSpec.AT_MOST);
	        super.onMeasure(widthMeasureSpec, expandSpec);
	    }
	
}
