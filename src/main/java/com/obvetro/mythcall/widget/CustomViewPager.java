/*
 * Lets the pager change pages only on drags that begin at a side edge, leaving other horizontal
 * moves to its child views. dispatchTouchEvent records where a touch went down before any
 * intercept check runs, and onDraw refreshes the pager width. onInterceptTouchEvent then compares
 * each later position with that down point.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private int[] windowLocation=new int[2];
    private float edgeLeft=20;
    private float edgeRight=20;
    private int downX;
    private int upX;
    private int pagerWidth;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                downX= (int) ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                upX=(int)ev.getX();
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pagerWidth=getWidth();
        getLocationInWindow(windowLocation);

    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean leftEdge=false;
        boolean rightEdge=false;
        int moveX=(int)ev.getX();
        // A left-edge drag needs a start within 20 px of the left edge and over 100 px of
        // rightward travel; e.g. down at 10 and move at 130 gives 120. The right edge mirrors this
        // using pagerWidth, which stays 0 until the first draw.
        if(downX>=0&&downX<=edgeLeft){
            if(moveX-downX>100)
                leftEdge=true;
        }
        if(downX<=pagerWidth &&downX>=pagerWidth-edgeRight){
            if(downX-moveX>100)
                rightEdge=true;
        }
        // DOWN reaches ViewPager too, so it knows the pointer when an edge drag follows.
        if(leftEdge || rightEdge || ev.getAction()==MotionEvent.ACTION_DOWN)
            return super.onInterceptTouchEvent(ev);
        return false;
    }

}
