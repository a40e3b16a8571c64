package com.caltavo.weather.forecast.radar.pro.weather.lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Registry of the weather pages and the lock-screen pager that follow unlock and screen events:
 * each registers itself when it is created and unregisters when it is destroyed.
 * AdRegistry.UnlockListenerRegistry is the same registry.
 */
public class WeatherLifecycleRegistry {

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
