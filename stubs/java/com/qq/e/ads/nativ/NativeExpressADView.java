/*
 * Stand-in for the GDT ad SDK (com.qq.e): loads no ad.
 * The view of one native express ad: an empty FrameLayout (none is ever loaded).
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {

    public NativeExpressADView(Context context) {
        super(context);
    }

    /** Nothing to draw. */
    public void render() {
    }

    public void destroy() {
        removeAllViews();
    }
}
