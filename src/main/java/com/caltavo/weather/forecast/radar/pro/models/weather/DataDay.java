package com.caltavo.weather.forecast.radar.pro.models.weather;

import java.io.Serializable;

/**
 * One entry of "daily.data". Field names are the forecast JSON keys, so Gson fills them. Units as
 * the forecast sends them: temperatures in °F, wind in mph, precipitation in inches per hour,
 * pressure in hPa, fractions 0..1 and times in epoch seconds.
 */
public class DataDay implements Serializable {
    private long time;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    private double precipIntensity;
    private double precipProbability;
    private String precipType;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private int uvIndex;

    public DataDay() {
    }

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }
}
