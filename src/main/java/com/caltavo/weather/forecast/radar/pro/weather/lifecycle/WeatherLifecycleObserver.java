package com.caltavo.weather.forecast.radar.pro.weather.lifecycle;

/**
 * Registry of the app's screens and pages that observe the weather lifecycle, kept in the one list
 * of WeatherLifecycleBinder. AdRegistry.WeatherLifecycleObserver is the same registry.
 */
public class WeatherLifecycleObserver extends WeatherLifecycleBinder {
}
