/*
 * A ViewPager whose height follows its tallest child: onMeasure measures every child with
 * unbounded height, keeps the largest result and then measures itself at exactly that height.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WrapContentHeightViewPager extends ViewPager {

    private Context mContext;
    private int maxChildHeight = 0;

    public WrapContentHeightViewPager(Context context) {
        super(context);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // The width spec is passed on unchanged; only the height is left unbounded.
            child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int h = child.getMeasuredHeight();
            if (h > maxChildHeight) {
                maxChildHeight = h;
            }
        }
        // maxChildHeight is never reset, so the pager can grow but never shrink; after children of
        // 200 and 350 px it stays at 350 px even if only a 200 px child remains.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxChildHeight, MeasureSpec.EXACTLY);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }
}
