package com.caltavo.weather.forecast.radar.pro.models.weather;

/**
 * One entry of "hourly.data". The forecast sends the same keys for an hour as for the "currently"
 * block, so an hour holds the fields of Currently.
 */
public class DataHour extends Currently {
}
