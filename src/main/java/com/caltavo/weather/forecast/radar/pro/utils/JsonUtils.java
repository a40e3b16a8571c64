package com.caltavo.weather.forecast.radar.pro.utils;

import com.google.gson.Gson;

/**
 * JSON parsing with Gson.
 */
public class JsonUtils {

    /** The JSON parsed to the class; null when it cannot be parsed. */
    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }
}
