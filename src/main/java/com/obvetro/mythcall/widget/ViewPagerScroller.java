/*
 * Replaces a ViewPager's internal scroller with this Scroller, so page changes animate over one
 * fixed duration instead of the duration the pager requests. That duration defaults to 2000 ms and
 * is changed with setDuration.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class ViewPagerScroller extends Scroller {

    private int duration = 2000;

    public ViewPagerScroller(Context context) {
        super(context);
    }

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * If the private field cannot be found or set, the error is printed and the pager keeps its
     * own scroller.
     */
    public void attachToViewPager(ViewPager viewPager) {
        try {
            Class<?> viewPagerClass = ViewPager.class;
            Field scroller = viewPagerClass.getDeclaredField("mScroller");
            scroller.setAccessible(true);    //mScroller是私有成员变量，要使用反射调用，必须设成true
            scroller.set(viewPager, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both overloads ignore the requested duration, so a new value from setDuration applies from
     * the next scroll.
     */
    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
