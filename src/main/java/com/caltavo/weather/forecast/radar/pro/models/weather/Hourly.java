package com.caltavo.weather.forecast.radar.pro.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of a forecast: its "data" list, one entry an hour.
 */
public class Hourly implements Serializable {
    private ArrayList<DataHour> data;

    public Hourly() {
    }

    public ArrayList<DataHour> getData() {
        return data;
    }
}
