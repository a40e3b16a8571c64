package com.caltavo.weather.forecast.radar.pro.weather.listeners.screen;

/**
 * The screen went on or off. Empty by default; implementers override what they react to.
 */
public interface ScreenLifecycleListener {

    default void onScreenOn() {
    }

    default void onScreenOff() {
    }
}
