package com.caltavo.weather.forecast.radar.pro.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "daily" block of a forecast: its "data" list, one entry a day.
 */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    public Daily() {
    }

    public ArrayList<DataDay> getData() {
        return data;
    }
}
