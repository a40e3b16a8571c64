package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.caltavo.weather.forecast.radar.pro.R;

/**
 * Whether the app may post notifications, and the status-bar icons of the ongoing temperature
 * notification.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }


    /**
     * The icon for a Celsius index as NotificationService encodes it: 0..60 are 0..60 °C, 61..120
     * are -1..-60 °C. One icon for above and one for below zero.
     */
    public static int getCelsiusIcon(int index) {
        return index > 60 || index < 0 ? R.drawable.ic_temp_c_minus : R.drawable.ic_temp_c_plus;
    }

    /** The same for Fahrenheit: 0..140 are 0..140 °F, 141..270 are -1..-130 °F. */
    public static int getFahrenheitIcon(int index) {
        return index > 140 || index < 0 ? R.drawable.ic_temp_f_minus : R.drawable.ic_temp_f_plus;
    }
}
