package com.caltavo.weather.forecast.radar.pro.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The address list the pages show, and the weather caches: the forecast per place, keyed
 * "lat,lng", and the hours of one day, keyed by the day's time in seconds. Each cache is a
 * SharedPreferences file of Gson JSON.
 */
public class ApplicationModules {

    /** Need-update marks for PreferenceHelper.saveKeyWeatherDataCurAllChange; 3 marks both. */
    public static final int IS_NEED_UPDATE_CURRENT = 1;
    public static final int IS_NEED_UPDATE_ALL = 2;

    private static final String WEATHER_CACHE = "weather_cache";
    private static final String HOURLY_WEATHER_CACHE = "weather_hourly_cache";
    private static final long DAY_SECONDS = 24 * 60 * 60;

    private static ApplicationModules instance;

    private final Gson gson = new Gson();

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /** The current-location address (KEY_OBJECT_ADDRESS), or null when none is stored. */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS",
                new TypeToken<Address>() {}.getType(), context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * The addresses in page order: the current location first while KEY_CURRENT_LOCATION is on,
     * then the saved addresses. Never null. While none is stored, the current location is an entry
     * without name or geometry, which starts its lookup where it is shown.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> list = new ArrayList<>();
        if (PreferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                current = new Address();
                current.isCurrentAddress = true;
            }
            list.add(current);
        }
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            list.addAll(saved);
        }
        return list;
    }

    /** The cache key of an address, the same "lat,lng" as WeatherUtils.buildLocationKey. */
    public static String getAddressId(Address address) {
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return "";
        }
        return WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
    }

    private static SharedPreferences cache(Context context, String name) {
        return context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private WeatherEntity read(SharedPreferences prefs, String key) {
        String json = prefs.getString(key, null);
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cached forecast for "lat,lng", or null. An entry saved before a need-update mark that
     * covers it comes back with updated time 0, so every freshness check fetches it again.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        WeatherEntity entity = read(cache(context, WEATHER_CACHE), key);
        if (entity != null) {
            SharedPreferences prefs = PreferenceHelper.prefs(context);
            long markAll = prefs.getLong(PreferenceHelper.KEY_WEATHER_DATA_CHANGE_ALL, 0L);
            long markCurrent = prefs.getLong(PreferenceHelper.KEY_WEATHER_DATA_CHANGE_CURRENT, 0L);
            boolean isCurrent = markCurrent > 0 && key != null && key.equals(getAddressId(getCurrentAddress(context)));
            if (entity.getUpdatedTime() < markAll || (isCurrent && entity.getUpdatedTime() < markCurrent)) {
                entity.setUpdatedTime(0);
            }
        }
        return entity;
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        if (weatherEntity == null) {
            return;
        }
        cache(context, WEATHER_CACHE).edit().putString(key, gson.toJson(weatherEntity)).commit();
    }

    /** The hours of the day starting at time (seconds), or null when that day is not cached. */
    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        return read(cache(context, HOURLY_WEATHER_CACHE), String.valueOf(time));
    }

    /** The key is the day's time in seconds, as text (the key WeatherRequester hands back). */
    public void saveHourlyWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        if (weatherEntity == null) {
            return;
        }
        cache(context, HOURLY_WEATHER_CACHE).edit().putString(key, gson.toJson(weatherEntity)).commit();
    }

    /** Drops the cached days that have ended. */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = cache(context, HOURLY_WEATHER_CACHE);
        long now = System.currentTimeMillis() / 1000L;
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            long dayTime;
            try {
                dayTime = Long.parseLong(entry.getKey());
            } catch (NumberFormatException e) {
                dayTime = 0;
            }
            if (dayTime + DAY_SECONDS < now) {
                editor.remove(entry.getKey());
            }
        }
        editor.apply();
    }
}
