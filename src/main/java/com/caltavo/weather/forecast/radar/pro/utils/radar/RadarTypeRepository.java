/*
 * Builds a new list of the six radar overlay types on each call, in menu order. Each type has a
 * localized title, its lowercase overlay id and the same pair of normal and active icons.
 */
package com.caltavo.weather.forecast.radar.pro.utils.radar;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.R;
import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

/**
 * The overlay types the radar menu lists. A type is also the overlay id of the radar page.
 */
public class RadarTypeRepository {

    /**
     * Each call returns a new list, so a caller may change it freely. RadarUtils.getTitle walks
     * this list to map an overlay id back to its title.
     */
    public static List<RadarType> getRadarTypes(Context context) {
        List<RadarType> radarTypes = new ArrayList<>();
        radarTypes.add(create(context, R.string.radar_type_radar, "radar"));
        radarTypes.add(create(context, R.string.radar_type_rain, "rain"));
        radarTypes.add(create(context, R.string.radar_type_wind, "wind"));
        radarTypes.add(create(context, R.string.radar_type_temp, "temp"));
        radarTypes.add(create(context, R.string.radar_type_clouds, "clouds"));
        radarTypes.add(create(context, R.string.radar_type_pressure, "pressure"));
        return radarTypes;
    }

    /**
     * title is a string resource id resolved through context, so the titles follow the app's
     * current language.
     */
    private static RadarType create(Context context, int title, String type) {
        return new RadarType(context.getString(title), type, R.drawable.ic_radar_type, R.drawable.ic_radar_type_active);
    }
}
