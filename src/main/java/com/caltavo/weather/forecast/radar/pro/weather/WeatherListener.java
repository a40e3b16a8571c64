package com.caltavo.weather.forecast.radar.pro.weather;

/**
 * A weather page. The refresh calls redraw the parts that depend on a changed setting (12/24 h,
 * temperature unit, wind, pressure and precipitation units).
 */
public interface WeatherListener {

    void onWeatherChanged();

    void refreshSunTimes();

    void refreshTemperatures();

    void refreshWindAndPrecip();
}
