package com.caltavo.weather.forecast.radar.pro.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.caltavo.weather.forecast.radar.pro.utils.radar.RadarUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings and small stored values, in one SharedPreferences file. Objects are stored as
 * Gson JSON. Every member is static, so calls through an instance work as well.
 */
public class PreferenceHelper {

    public static final String PREF_NAME = "weather_preferences";

    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";
    private static final String KEY_TIME_SHOW_ADS_OPA = "KEY_TIME_SHOW_ADS_OPA";
    private static final String KEY_TIME_SHOW_ADS_GIFT = "KEY_TIME_SHOW_ADS_GIFT";
    static final String KEY_WEATHER_DATA_CHANGE_CURRENT = "KEY_WEATHER_DATA_CHANGE_CURRENT";
    static final String KEY_WEATHER_DATA_CHANGE_ALL = "KEY_WEATHER_DATA_CHANGE_ALL";

    /** The open-app ad shows at most once in 10 minutes, the gift ad once in 2 minutes. */
    private static final long ADS_OPA_INTERVAL = 10 * 60 * 1000L;
    private static final long ADS_GIFT_INTERVAL = 2 * 60 * 1000L;

    public PreferenceHelper() {
    }

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /** False when unset, but for KEY_CURRENT_LOCATION, which is on until My locations turns it off. */
    public static boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, "KEY_CURRENT_LOCATION".equals(key));
    }

    public static boolean getBooleanSPR(String key, Context context, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void saveBooleanSPR(String key, boolean value, Context context) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    public static int getIntSPR(String key, Context context, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return getIntSPR(key, context, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        saveIntSPR(key, value, context);
    }

    /** Null when nothing is stored under the key. */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, null);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** The stored JSON parsed to the type; null when nothing (or nothing readable) is stored. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            return null;
        }
    }

    /** A null object removes the key. */
    public static void saveObjectSPR(Object object, String key, Context context) {
        if (object == null) {
            prefs(context).edit().remove(key).apply();
        } else {
            saveStringSPR(key, new Gson().toJson(object), context);
        }
    }

    /**
     * Marks cached weather as needing an update: with ApplicationModules.IS_NEED_UPDATE_CURRENT
     * the current location's, with IS_NEED_UPDATE_ALL every place's (3 marks both). Entries saved
     * before the mark then count as never updated (see ApplicationModules.getWeatherData).
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int change) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs(context).edit();
        if ((change & ApplicationModules.IS_NEED_UPDATE_CURRENT) != 0) {
            editor.putLong(KEY_WEATHER_DATA_CHANGE_CURRENT, now);
        }
        if ((change & ApplicationModules.IS_NEED_UPDATE_ALL) != 0) {
            editor.putLong(KEY_WEATHER_DATA_CHANGE_ALL, now);
        }
        editor.apply();
    }

    /** The key for the IP lookup; "" when none is stored yet. */
    public static String getApiKeyFindLocation(Context context) {
        return prefs(context).getString(KEY_API_KEY_FIND_LOCATION, "");
    }

    public static void saveApiKeyFindLocation(Context context, String key) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, key, context);
    }

    /** The radar overlay type picked on the radar screen; the default type when none was picked. */
    public static String getRadarType(Context context) {
        return prefs(context).getString(KEY_RADAR_TYPE, RadarUtils.DEFAULT_TYPE);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR(KEY_RADAR_TYPE, type, context);
    }

    /** The home page's radar preview shows the same overlay type; never null. */
    public static String getRadarHomeScreenType(Context context) {
        return getRadarType(context);
    }

    /** Each widget's address id and position, as JSON keyed by widget id; "" when unset. */
    public static String getWidgetAddressesJson(Context context) {
        return prefs(context).getString(KEY_WIDGET_ID_UPDATE_DATE, "");
    }

    public static void saveWidgetAddressesJson(Context context, String value) {
        saveStringSPR(KEY_WIDGET_ID_UPDATE_DATE, value, context);
    }

    public static boolean canShowAdsOPA(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(KEY_TIME_SHOW_ADS_OPA, 0L) >= ADS_OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long time) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_OPA, time).apply();
    }

    public static boolean canShowAdsGift(Context context) {
        return System.currentTimeMillis() - prefs(context).getLong(KEY_TIME_SHOW_ADS_GIFT, 0L) >= ADS_GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long time) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_GIFT, time).apply();
    }
}
