package com.caltavo.weather.forecast.radar.pro.models.address;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One entry of a geocoding reply's "results": the formatted address and its parts.
 */
public class AddressLocation implements Serializable {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public AddressLocation() {
    }

    public String getFormatted_address() {
        return formatted_address;
    }
}
