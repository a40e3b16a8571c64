/*
 * Lists the wind speed units, each carrying a code string returned by getValue; AppSettings uses
 * Kmh's value as its default.
 */
package com.caltavo.weather.forecast.radar.pro.models;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"), Kmh("Kmh"), Ms("Ms"), Knot("Knot"), Fts("Fts");
    protected String value;

    WindSpeed(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Names follow the declaration order Mph, Kmh, Ms, Knot, Fts, so Kmh sits at index 1 of the
     * returned list.
     */
    public static List<String> getList(Context context) {
        List<String> windSpeeds = new ArrayList<>();
        for (WindSpeed w : WindSpeed.values()) {
            windSpeeds.add(WeatherUtils.getWindSpeedUnitName(context, w));
        }
        return windSpeeds;
    }
}
