package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.models.GeoPlace;
import com.google.gson.reflect.TypeToken;

/**
 * Remembers where the user is: the places already named, keyed by their rounded "lat,lng" text,
 * and the country of the last IP lookup.
 */
public class CountryTracker {

    private static final String KEY_PLACE = "KEY_GEO_PLACE_";
    private static final String KEY_COUNTRY = "KEY_USER_COUNTRY";

    /** The place saved for these coordinate texts, or null. */
    public static GeoPlace findPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR(KEY_PLACE + latitude + "," + longitude,
                new TypeToken<GeoPlace>() {}.getType(), context);
    }

    public static void savePlace(Context context, GeoPlace place) {
        PreferenceHelper.saveObjectSPR(place, KEY_PLACE + place.latitude + "," + place.longitude, context);
    }

    public static void track(Context context, String country) {
        PreferenceHelper.saveStringSPR(KEY_COUNTRY, country, context);
    }
}
