/*
 * Reacts to a broadcast by opening the daily news activity over other apps. It logs the action and
 * the seAlarmClock extra, returns early when BaseApplication.isCacheEnabled() is true or the
 * feature is turned off, and otherwise calls showWeatherNewsOverlay.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.caltavo.weather.forecast.radar.pro.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

    public void showWeatherNewsOverlay(Context context) {
        // Without the overlay permission the feature is switched off, which also cancels its
        // alarm, instead of starting the activity.
        if (RuntimePermissions.checkOverlayPermission(context)) {
            Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
            // A receiver context has no task of its own, so the activity must start in a new task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            WeatherNewsSettings.setWeatherNewsEnabled(context, false);
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String actionName = intent.getAction();
        String alarmExtra = intent.getExtras().getString("seAlarmClock");
        DebugLog.loge("action: " + actionName);
        DebugLog.loge("alarmExtra: " + alarmExtra);

        PowerManager myPM = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        boolean isScreenOn;
        // isInteractive exists from API 20; older versions only have isScreenOn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            isScreenOn = myPM.isInteractive(); // check if screen on
        else
            isScreenOn = myPM.isScreenOn(); // check if screen on

        if (BaseApplication.isCacheEnabled()) {
            return;
        }

        // Returns early while the feature is off. It is on when the flag was never written.
        boolean isShow = WeatherNewsSettings.isWeatherNewsEnabled(context);
        if (!isShow) {
            return;
        }

        showWeatherNewsOverlay(context);
    }

}
