package com.caltavo.weather.forecast.radar.pro.weather;

import android.view.View;

/**
 * Touches on the horizontal lists of a page, and the minute tick that redraws the page's clock.
 */
public interface LockScreenEventListener {

    /**
     * A list item was touched; the handler keeps the pager from taking the gesture.
     */
    void onItemTouch(View view, int position);

    /**
     * Redraws the clock shown at the top of the page.
     */
    void updateTimeTop();
}
