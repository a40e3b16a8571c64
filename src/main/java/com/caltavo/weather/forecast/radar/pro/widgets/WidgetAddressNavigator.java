/*
 * Moves each home-screen widget through the saved address list and loads weather for the chosen
 * address. Each widget's position and the address id at that position are read from and written
 * back to WidgetStateStore, keyed by widget id. Next and previous wrap around the ends of the list
 * and then call WeatherUtils.updateWidgets. Selection clamps a position into range and returns the
 * address, or null when the list is empty.
 */
package com.caltavo.weather.forecast.radar.pro.widgets;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.database.ApplicationModules;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.location.Address;
import com.caltavo.weather.forecast.radar.pro.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.List;

public class WidgetAddressNavigator {

    /**
     * Runs on the caller's thread. WidgetProviderTrans calls it from the background half of an
     * AsyncTask.
     */
    public WeatherEntity fetchWeather(Context context, String entityId) {
        return ApplicationModules.getInstants().getWeatherData(context, entityId);
    }

    public void showPreviousAddress(Context context, int widgetID) {
        List<Address> addressEntities = ApplicationModules.getAddressList(context);
        int addressPos = WidgetStateStore.getAddressPosition(context, widgetID);
        Address addressEntity = null;
        DebugLog.logd("[" + widgetID + "]: " + addressPos);
        if (!addressEntities.isEmpty()) {
            // Steps back one place when the stored position lies in 1..size-1. Otherwise it wraps
            // to the last address; that covers -1 for no stored entry, 0, and a position beyond a
            // list that has shrunk. With three addresses, 2 becomes 1, 0 becomes 2 and 5 becomes
            // 2.
            if (addressPos > 0 && addressPos <= addressEntities.size() - 1) {
                addressEntity = addressEntities.get(--addressPos);
                WidgetStateStore.saveWidgetAddress(context, widgetID, ApplicationModules.getAddressId(addressEntity), addressPos);
            } else {
                addressEntity = addressEntities.get(addressEntities.size() - 1);
                WidgetStateStore.saveWidgetAddress(context, widgetID, ApplicationModules.getAddressId(addressEntity), addressEntities.size() - 1);
            }
        }
        // The redraw runs even when the list is empty and nothing was stored.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetID + "]: " + WidgetStateStore.getAddressPosition(context, widgetID));
    }

    public Address selectAddressForWidget(Context context, int position, int widgetID) {
        List<Address> addressEntities = ApplicationModules.getAddressList(context);
        int pos = position;
        if (!addressEntities.isEmpty()) {
            // Clamps into 0..size-1, so with three addresses -1 becomes 0 and 7 becomes 2. The
            // clamped index is the one stored.
            if (pos < 0)
                pos = 0;
            if (pos >= addressEntities.size())
                pos = addressEntities.size() - 1;
            Address addressEntity = addressEntities.get(pos);
            WidgetStateStore.saveWidgetAddress(context, widgetID, ApplicationModules.getAddressId(addressEntity), pos);
            return addressEntity;
        } else {
            // An empty list still overwrites the widget's entry, with an empty id and position 0.
            WidgetStateStore.saveWidgetAddress(context, widgetID, "", 0);
            return null;
        }
    }

    public void showNextAddress(Context context, int widgetID) {
        List<Address> addressEntities = ApplicationModules.getAddressList(context);
        int addressPos = WidgetStateStore.getAddressPosition(context, widgetID);
        Address addressEntity = null;
        DebugLog.logd("[" + widgetID + "]: " + addressPos);
        // Wraps to the first address when the position is at or past the last; otherwise it
        // advances one. With three addresses, 2 or 5 becomes 0, -1 becomes 0 and 1 becomes 2.
        if (!addressEntities.isEmpty())
            if (addressPos >= addressEntities.size() - 1) {
                addressEntity = addressEntities.get(0);
                WidgetStateStore.saveWidgetAddress(context, widgetID, ApplicationModules.getAddressId(addressEntity), 0);
            } else {
                addressEntity = addressEntities.get(++addressPos);
                WidgetStateStore.saveWidgetAddress(context, widgetID, ApplicationModules.getAddressId(addressEntity), addressPos);
            }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + widgetID + "]: " + WidgetStateStore.getAddressPosition(context, widgetID));
    }
}
