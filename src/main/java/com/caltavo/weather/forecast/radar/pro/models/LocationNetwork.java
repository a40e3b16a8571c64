/*
 * Holds the city, country and coordinates of one network location; it has no setters and no
 * constructor that takes values, so callers can only read the fields.
 */
package com.caltavo.weather.forecast.radar.pro.models;

import java.io.Serializable;

/**
 * The IP-lookup reply: the place the device's address is in.
 */
public class LocationNetwork implements Serializable {
    private String city;
    private String country;
    /**
     * A coordinate that was never set reads as 0.0.
     */
    private double latitude;
    private double longitude;

    public LocationNetwork() {
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
