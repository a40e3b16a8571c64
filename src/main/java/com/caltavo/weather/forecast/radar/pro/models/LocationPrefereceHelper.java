/*
 * Reads and writes one integer through PreferenceHelper under the key "POSITION", so
 * getLocationPosition returns whatever setLocationPosition last stored. It keeps no state of its
 * own, and every call passes the given Context through.
 */
package com.caltavo.weather.forecast.radar.pro.models;

import android.content.Context;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;

public class LocationPrefereceHelper {

    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR(
                "POSITION"
                , context);
    }

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION"
                , position
                , context);
    }

}
