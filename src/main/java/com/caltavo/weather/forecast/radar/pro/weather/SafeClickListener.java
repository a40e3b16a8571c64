package com.caltavo.weather.forecast.radar.pro.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that ignores a click following the previous one within MIN_CLICK_INTERVAL ms,
 * so a double tap runs the action once.
 */
public abstract class SafeClickListener implements View.OnClickListener {

    private static final long MIN_CLICK_INTERVAL = 1000;

    private long lastClickTime = 0;

    public abstract void onSafeClick(View view);

    @Override
    public void onClick(View view) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSafeClick(view);
    }
}
