/*
 * Lists the pressure units, each carrying a short code string returned by getValue, and builds
 * localized display names for them.
 */
package com.caltavo.weather.forecast.radar.pro.models;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"), inHg("inHg"), hPa("hPa"), mbar("mbar");
    protected String value;

    Pressure(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Names follow the declaration order mmHg, inHg, hPa, mbar, so index 2 of the returned list is
     * hPa.
     */
    public static List<String> getList(Context context) {
        List<String> pressures = new ArrayList<>();
        for (Pressure p : Pressure.values()) {
            pressures.add(WeatherUtils.getPressureUnitName(context, p));
        }
        return pressures;
    }
}
