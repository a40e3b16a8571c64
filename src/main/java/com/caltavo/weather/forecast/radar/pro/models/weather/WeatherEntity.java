/*
 * Serializable container for one location's weather: coordinates, timezone and offset as strings,
 * a formatted address, an update timestamp, and Currently, Daily, Hourly and Flags parts. It only
 * stores what its setters receive and returns it through getters; no field is derived from
 * another.
 */
package com.caltavo.weather.forecast.radar.pro.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {
    /**
     * Coordinates start as empty strings, while timezone, offset, addressFormatted and the nested
     * parts start null.
     */
    private String longitude = "";
    private String latitude = "";
    private String timezone;
    private String addressFormatted;
    /**
     * Starts at 0. The age checks in WeatherRequester treat a lastUpdatedTime of 0 or less as
     * having no prior update and always fetch.
     */
    private long updatedTime = 0;
    private Currently currently;
    private Daily daily;
    private Flags flags;
    private String offset;
    private Hourly hourly;

    public WeatherEntity() {
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Flags getFlags() {
        return flags;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Daily getDaily() {
        return daily;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

}
