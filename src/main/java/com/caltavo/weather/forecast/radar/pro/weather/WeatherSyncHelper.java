package com.caltavo.weather.forecast.radar.pro.weather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the weather pages that are alive, so that a changed setting reaches every open page.
 * A page registers by building a helper for itself; pages that are gone drop out on their own.
 */
public class WeatherSyncHelper {

    private static final Set<WeatherListener> listeners =
            Collections.newSetFromMap(new WeakHashMap<WeatherListener, Boolean>());

    public WeatherSyncHelper(WeatherListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Redraws the time, temperature, wind and precipitation texts of every open page after a
     * setting changed.
     */
    public static void notifySettingsChanged() {
        ArrayList<WeatherListener> pages;
        synchronized (listeners) {
            pages = new ArrayList<>(listeners);
        }
        for (WeatherListener page : pages) {
            page.refreshSunTimes();
            page.refreshTemperatures();
            page.refreshWindAndPrecip();
        }
    }
}
