/*
 * Static helpers for the weather news preferences: the on/off flag, a counter of how often the
 * turn-off hint has been shown, and the date of the last show in a separate preferences file.
 * Turning the feature on or off also posts Event.WEATHER_NEWS_STATUS_CHANGED and schedules or
 * cancels the alarm that reaches ScreenStateReceiver.
 */
package com.caltavo.weather.forecast.radar.pro.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.caltavo.weather.forecast.radar.pro.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsSettings {
    /**
     * Preferences file used only for the show date; the other values go through PreferenceHelper.
     */
    private static String prefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";

    /**
     * True for counts 0 to 9 and false from 10 on.
     */
    public static boolean shouldShowTurnOffDescription(Context context) {
        int max_count = 10;
        return PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION",0) < max_count;
    }

    public static boolean isWeatherNewsEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
    }

    public static void increaseTurnOffDescriptionCount(Context context) {
        int cur = PreferenceHelper.getInt(context,"com.utilityCOUNT_TURN_OFF_DESCRIPTION",0);
        cur = cur + 1;
        PreferenceHelper.setInt(context,"com.utilityCOUNT_TURN_OFF_DESCRIPTION", cur);
    }

    public static void saveShowDate(Context context) {
        String dateTime = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", dateTime);
        // commit writes synchronously on the calling thread.
        editor.commit();
    }


    public static void setWeatherNewsEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", enabled, context);

        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);

        if (enabled) {
            WeatherUtils.scheduleWeatherNews(context);
        } else {
            // cancel only removes an alarm whose PendingIntent matches this one: a broadcast to
            // ScreenStateReceiver with request code 1.
            Intent intent = new Intent(context, ScreenStateReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pendingIntent);
        }
    }

}
