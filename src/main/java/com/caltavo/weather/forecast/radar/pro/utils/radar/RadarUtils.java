package com.caltavo.weather.forecast.radar.pro.utils.radar;

import android.content.Context;
import android.net.Uri;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;

/**
 * Labels, overlay ids and unit metrics of the radar types listed by RadarTypeRepository. The
 * metrics follow the unit settings the weather pages use.
 */
public class RadarUtils {

    public static final String DEFAULT_TYPE = "radar";

    public static String getTitle(Context context, String type) {
        for (RadarType radarType : RadarTypeRepository.getRadarTypes(context)) {
            if (radarType.type.equalsIgnoreCase(type)) {
                return radarType.title;
            }
        }
        return "";
    }

    /**
     * The overlay id of the radar page; an unknown or empty type gives "".
     */
    public static String getOverlay(String type) {
        return type == null ? "" : type.toLowerCase();
    }

    /**
     * "&metric=<unit>" for the types that have a metric, else "".
     */
    public static String getUrlParams(Context context, String type) {
        String metric = getMetric(context, type);
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }

    /**
     * The unit the overlay shows its values in, "" when the page's own unit stays.
     */
    public static String getMetric(Context context, String type) {
        switch (getOverlay(type)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                // 0 km/h, 1 mph, anything else m/s, as on the weather page.
                int speedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                return speedType == 0 ? "km/h" : speedType == 1 ? "mph" : "m/s";
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case "pressure":
                // 0 mmHg, 1 hPa (the default), 2 atm, 3 mbar, as on the weather page.
                int pressureType = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
                return pressureType == 0 ? "mmHg" : pressureType == 2 ? "atm" : pressureType == 3 ? "mbar" : "hPa";
            default:
                return "";
        }
    }
}
