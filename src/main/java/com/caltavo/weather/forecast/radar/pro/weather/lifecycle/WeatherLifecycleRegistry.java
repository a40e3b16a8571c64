package com.caltavo.weather.forecast.radar.pro.weather.lifecycle;

/**
 * Registry of the weather pages and the lock-screen pager that follow unlock and screen events,
 * kept in the one list of WeatherLifecycleBinder. AdRegistry.UnlockListenerRegistry is the same
 * registry.
 */
public class WeatherLifecycleRegistry extends WeatherLifecycleBinder {
}
