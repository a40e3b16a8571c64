/*
 * Serializable address entry with a formatted address, geometry, id, country and city, plus two
 * flags, isCurrentAddress and isAdView. Country and city are public and start empty; the other
 * fields go through getters and setters.
 */
package com.caltavo.weather.forecast.radar.pro.models.location;

import java.io.Serializable;

public class Address implements Serializable {

    public boolean isCurrentAddress = false;
    private String formatted_address;
    private boolean isAdView = false;
    private Geometry geometry;
    private int id;

    public String country = "";
    public String city = "";

    public String getFormatted_address() {
        return formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public int getId() {
        return id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        isAdView = adView;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Sets only the address text and the ad flag; geometry stays null, id stays 0, and country and
     * city stay empty.
     */
    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    /**
     * Leaves formatted_address and geometry null and both flags false.
     */
    public Address() {
    }

}
