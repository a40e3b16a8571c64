/*
 * Enumerates event kinds; its single constant is WEATHER_NEWS_STATUS_CHANGED.
 */
package com.caltavo.weather.forecast.radar.pro.models;

public enum Event {
	WEATHER_NEWS_STATUS_CHANGED

}
