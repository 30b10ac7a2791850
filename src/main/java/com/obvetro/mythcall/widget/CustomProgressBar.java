/*
 * Shows a looping loading animation built from twelve drawable frames, each held 100 ms, so one
 * full cycle lasts 1.2 s. The animation is set as the view's background rather than its image and
 * is started in the constructor, so it runs from creation with no further call. The frames play in
 * the order they are added.
 */
package com.obvetro.mythcall.widget;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obvetro.mythcall.R;
import com.obvetro.mythcall.utils.ApiUtil;

public class CustomProgressBar extends ImageView {
    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_01), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_02), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_03), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_04), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_05), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_06), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_07), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_08), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_09), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_10), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_11), 100);
        animationDrawable.addFrame(ApiUtil.getCompatDrawable(getContext(),R.drawable.loading_12), 100);
        // With one-shot off the drawable returns to the first frame after the last instead of
        // stopping there.
        animationDrawable.setOneShot(false);
        ApiUtil.setViewBackground(this, animationDrawable);
        if (!animationDrawable.isRunning())
            animationDrawable.start();
    }

}
