/*
 * Contract that RadarActivity implements so RadarPresenter can push the address and unit settings,
 * including the radar-type selection callback.
 */
package com.caltavo.weather.forecast.radar.pro.activities.radar;

import com.caltavo.weather.forecast.radar.pro.base.MvpView;
import com.caltavo.weather.forecast.radar.pro.models.AppSettings;

public interface RadarView extends MvpView, RadarTypeListener {
    void showAddress(String address);
    void onSettingsLoaded(AppSettings settings);
}
