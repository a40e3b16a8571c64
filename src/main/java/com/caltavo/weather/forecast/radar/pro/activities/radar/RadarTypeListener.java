/*
 * Callback for the radar type picked from the overlay menu.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
