/*
 * Serializable address component holding long and short names and a list of type strings, all
 * starting empty rather than null.
 */
package com.caltavo.weather.forecast.radar.pro.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class Components implements Serializable {
    public String long_name = "";
    public String short_name = "";
    public ArrayList<String> types = new ArrayList<>();

    public Components() {
    }
}
