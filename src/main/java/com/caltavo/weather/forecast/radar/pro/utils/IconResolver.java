package com.caltavo.weather.forecast.radar.pro.utils;

import com.caltavo.weather.forecast.radar.pro.R;

/**
 * Drawables for the forecast's icon names (clear-day, clear-night, rain, snow, sleet, wind, fog,
 * cloudy, partly-cloudy-day, partly-cloudy-night). Unknown or empty names get the partly-cloudy-day
 * drawable.
 */
public class IconResolver {

    private static final String[] ICON_NAMES = {"clear-day", "clear-night", "rain", "snow", "sleet",
            "wind", "fog", "cloudy", "partly-cloudy-day", "partly-cloudy-night"};

    private static final int[] ICONS = {R.drawable.ic_weather_clear_day, R.drawable.ic_weather_clear_night,
            R.drawable.ic_weather_rain, R.drawable.ic_weather_snow, R.drawable.ic_weather_sleet,
            R.drawable.ic_weather_wind, R.drawable.ic_weather_fog, R.drawable.ic_weather_cloudy,
            R.drawable.ic_weather_partly_cloudy_day, R.drawable.ic_weather_partly_cloudy_night};

    private static final int[] BACKGROUNDS = {R.drawable.bg_weather_clear_day, R.drawable.bg_weather_clear_night,
            R.drawable.bg_weather_rain, R.drawable.bg_weather_snow, R.drawable.bg_weather_sleet,
            R.drawable.bg_weather_wind, R.drawable.bg_weather_fog, R.drawable.bg_weather_cloudy,
            R.drawable.bg_weather_partly_cloudy_day, R.drawable.bg_weather_partly_cloudy_night};

    private static final int DEFAULT_INDEX = 8;

    private static int indexOf(String icon) {
        for (int i = 0; i < ICON_NAMES.length; i++) {
            if (ICON_NAMES[i].equalsIgnoreCase(icon)) {
                return i;
            }
        }
        return DEFAULT_INDEX;
    }

    /** The weather icon for the icon name. */
    public static int getIconResource(String icon) {
        return ICONS[indexOf(icon)];
    }

    /** The background picture for the icon name. */
    public static int getBackgroundResource(String icon) {
        return BACKGROUNDS[indexOf(icon)];
    }

    public static int getBackgroundImage(String icon) {
        return getBackgroundResource(icon);
    }
}
