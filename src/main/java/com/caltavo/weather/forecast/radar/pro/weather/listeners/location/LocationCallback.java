package com.caltavo.weather.forecast.radar.pro.weather.listeners.location;

/**
 * The current location changed. Empty by default; implementers override it when they react.
 */
public interface LocationCallback {

    default void onLocationChanged() {
    }
}
