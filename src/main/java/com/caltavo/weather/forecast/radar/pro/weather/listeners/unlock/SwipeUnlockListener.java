package com.caltavo.weather.forecast.radar.pro.weather.listeners.unlock;

/**
 * The steps of an unlock swipe. Empty by default; implementers override what they react to.
 */
public interface SwipeUnlockListener {

    default void onUnlockStart() {
    }

    default void onUnlockSwiped() {
    }

    default void onUnlockEnd() {
    }
}
