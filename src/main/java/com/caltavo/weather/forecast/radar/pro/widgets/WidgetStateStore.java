/*
 * Holds widget state in two places. Each widget's address id and list position are persisted as
 * one JSON object in preferences, keyed by widget id. Static collections for the whole process
 * record which widgets and address ids are being refreshed. Reads turn a missing or unparseable
 * entry into -1 or an empty string, and writes replace a widget's whole entry. It also registers
 * and unregisters a runtime receiver for clock ticks and locale changes.
 */
package com.caltavo.weather.forecast.radar.pro.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateStore {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    /**
     * Maps a widget id to the address id it is refreshing. An empty string, or no entry, means the
     * widget is not refreshing.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();
    /**
     * Address ids with a refresh pending. WidgetProviderTrans reads and edits this list directly.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();
    private static ClockReceiver clockReceiver;

    /**
     * True only for a non-empty id, so clearing an entry to "" ends the spinner without removing
     * the key.
     */
    public static boolean isWidgetRefreshing(int widgetId) {
        return widgetAddressIds.containsKey(widgetId) && !widgetAddressIds.get(widgetId).isEmpty();
    }

    public static int getAddressPosition(Context context, int widgetId) {
        try {
            String storedJson = PreferenceHelper.getWidgetAddressesJson(context);
            String json;
            if (storedJson.isEmpty()) {
                json = "{}";
            } else {
                json = storedJson;
            }

            // The stored shape is {"<widgetId>":{"address_id":...,"address_position":n}}. A
            // missing widget or field throws and yields -1, which the navigator treats as no
            // position.
            JSONObject widgets = new JSONObject(json);
            JSONObject widgetEntry = widgets.getJSONObject(String.valueOf(widgetId));
            return widgetEntry.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }

    }

    public static void unregisterClock(Context context) {
        try {
            if (clockReceiver != null) {
                // Setting the field to null after unregistering makes a second call do nothing.
                context.unregisterReceiver(clockReceiver);
                clockReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replacing an existing key's value does not change the map's structure, so it is allowed
     * mid-iteration. Every widget holding the id is cleared.
     */
    public static void clearWidgetForAddress(String addressId) {
        Iterator<Map.Entry<Integer, String>> iterator = widgetAddressIds.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, String> entry = iterator.next();
            Integer key = entry.getKey();
            String value = entry.getValue();
            if (value.equals(addressId)) {
                widgetAddressIds.put(key, "");
            }
        }

    }

    public static void registerClock(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            // ACTION_TIME_TICK is sent each minute and only to receivers registered at runtime.
            // Each call creates a new receiver and replaces the field, so only the latest receiver
            // can be unregistered.
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);

            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setWidgetAddressId(int widgetId, String addressId) {
        widgetAddressIds.put(widgetId, addressId);
    }

    public static void resetWidgetState(Context context) {
        try {
            // Sets the persisted JSON to the empty string, which every reader here treats as {}.
            PreferenceHelper.saveWidgetAddressesJson(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception e) {
        }
    }

    public static void saveWidgetAddress(Context context, int widgetId, String addressId, int position) {
        try {
            String storedJson = PreferenceHelper.getWidgetAddressesJson(context);
            // Read-modify-write of the whole JSON: this widget's old entry is replaced and the
            // others are kept. Any failure is swallowed and leaves the stored JSON unchanged.
            String json = (storedJson.isEmpty() ? "{}" : storedJson);
            JSONObject widgets = new JSONObject(json);
            JSONObject widgetEntry = new JSONObject();
            widgetEntry.put("address_id", addressId);
            widgetEntry.put("address_position", position);
            widgets.put(String.valueOf(widgetId), widgetEntry);
            PreferenceHelper.saveWidgetAddressesJson(context, widgets.toString());
        } catch (Exception e) {

        }
    }

    public static String getAddressId(Context context, int widgetId) {
        try {
            String storedJson = PreferenceHelper.getWidgetAddressesJson(context);
            String json = (storedJson.isEmpty() ? "{}" : storedJson);
            JSONObject widgets = new JSONObject(json);
            JSONObject widgetEntry = widgets.getJSONObject(String.valueOf(widgetId));
            // Returns "" after logging when the widget has no entry or the JSON cannot be parsed.
            return widgetEntry.getString("address_id");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return "";
    }
}
