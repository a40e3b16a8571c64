/*
 * Pairs a minimum and a maximum temperature as integers, given at construction and publicly
 * writable.
 */
package com.caltavo.weather.forecast.radar.pro.models.radar;

public class RadarModel {
    public int minTemperature;
    public int maxTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
