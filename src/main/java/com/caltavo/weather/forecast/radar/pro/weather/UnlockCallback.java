package com.caltavo.weather.forecast.radar.pro.weather;

/**
 * The lock screen's unlock bar: a finished slide dismisses the lock screen, a touch keeps the
 * pager from taking the slide.
 */
public interface UnlockCallback {

    void dismissLockScreen();

    void disallowPagerIntercept();
}
