/*
 * Redraws the app's weather views each time this receiver gets a broadcast, after logging the
 * delivery; it reads nothing from the intent and keeps no state.
 */
package com.caltavo.weather.forecast.radar.pro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.refreshWeatherViews(context);
    }

}
