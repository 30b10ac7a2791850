/*
 * Animates a number in a TextView, counting from 0 to a target over one second and rewriting
 * prefix, current value and suffix on every animator frame.
 */
package com.obvetro.mythcall.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DanceTextView extends TextView {

    public DanceTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }


    public void animateNumber(int targetNum, final String prefix, final String suffix){
        // A negative target counts down from 0, and a target of 0 shows prefix, 0 and suffix.
        ValueAnimator animator=ValueAnimator.ofInt(0,targetNum);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                String text=prefix+animation.getAnimatedValue().toString()+suffix;
                setText(text);
            }
        });
        animator.start();
    }
}
