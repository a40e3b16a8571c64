/*
 * Holds a temperature unit string, defaulting to "C", and a wind speed unit string, defaulting to
 * the Kmh enum value.
 */
package com.caltavo.weather.forecast.radar.pro.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = WindSpeed.Kmh.getValue();

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
