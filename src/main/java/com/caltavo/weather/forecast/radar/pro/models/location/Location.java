/*
 * Holds one lat/lng pair that the two-argument constructor sets; after that it is only read, since
 * there are no setters.
 */
package com.caltavo.weather.forecast.radar.pro.models.location;

import java.io.Serializable;

/**
 * A point as geocoding replies give it ("lat", "lng").
 */
public class Location implements Serializable {
    private double lat;
    private double lng;

    /**
     * This constructor leaves both coordinates at 0.0.
     */
    public Location() {
    }

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
