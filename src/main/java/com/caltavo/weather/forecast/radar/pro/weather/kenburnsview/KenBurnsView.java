/*
 * An ImageView that, while it is attached to a window, scales itself between normal size and 120
 * percent on both axes. Each attach builds and starts a new animation, and each detach cancels it.
 */
package com.caltavo.weather.forecast.radar.pro.weather.kenburnsview;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Background image of the lock screen that slowly zooms in and out (Ken Burns effect) while it is
 * on screen.
 */
public class KenBurnsView extends ImageView {
    private ObjectAnimator animator;

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat(SCALE_X, 1f, 1.2f),
                PropertyValuesHolder.ofFloat(SCALE_Y, 1f, 1.2f));
        // Each leg lasts 15000 ms. REVERSE with INFINITE repeats makes the view zoom in, then back
        // out, with no end.
        animator.setDuration(15000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The field is null if the view was never attached. Cancelling stops the endless loop once
        // the view leaves the window.
        if (animator != null) {
            animator.cancel();
        }
        super.onDetachedFromWindow();
    }
}
