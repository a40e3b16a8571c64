/*
 * Lists the precipitation units, each carrying a short code string returned by getValue, and
 * builds localized display names for them.
 */
package com.caltavo.weather.forecast.radar.pro.models;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"), in("in");
    protected String value;

    Precipitation(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Adds one name per constant in declaration order, each looked up through WeatherUtils for the
     * given context, so index 0 is mm and index 1 is in.
     */
    public static List<String> getList(Context context) {
        List<String> precipitations = new ArrayList<>();
        for (Precipitation p : Precipitation.values()) {
            precipitations.add(WeatherUtils.getPrecipitationUnitName(context, p));
        }
        return precipitations;
    }
}
