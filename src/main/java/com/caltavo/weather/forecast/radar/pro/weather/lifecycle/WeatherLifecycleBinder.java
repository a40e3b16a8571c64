package com.caltavo.weather.forecast.radar.pro.weather.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the app's screens and pages (activities, weather pages, the lock-screen pager)
 * while they are alive: each registers itself when it is created and unregisters when it is
 * destroyed. AdRegistry.WeatherLifecycleBinder is the same registry.
 */
public class WeatherLifecycleBinder {

    private static final List<Object> listeners = new ArrayList<>();

    public static synchronized void register(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void unregister(Object listener) {
        listeners.remove(listener);
    }
}
