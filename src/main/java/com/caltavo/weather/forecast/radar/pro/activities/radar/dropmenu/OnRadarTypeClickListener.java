/*
 * Callback by which a radar-type menu row reports the RadarType the user tapped.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar.dropmenu;

import com.caltavo.weather.forecast.radar.pro.models.radar.RadarType;

public interface OnRadarTypeClickListener {
    void onTypeSelected(RadarType type);
}
