package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time and date texts. Times of a place are formatted as the instant plus the place's UTC offset
 * (milliseconds) in a UTC formatter, so they show the place's local time whatever the device's
 * zone. The texts without an offset use the device's zone.
 */
public class TimeFormatter {

    /** The pattern of the date labels, e.g. "Dec 16". */
    private static final String DATE_PATTERN = "MMM dd";

    /** The instant (epoch ms) at the UTC offset (ms), with the pattern. */
    public static String formatTime(long timeMillis, int offsetMillis, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(timeMillis + offsetMillis));
    }

    /** The current time at the UTC offset (ms), with the pattern. */
    public static String formatTime(int offsetMillis, String pattern) {
        return formatTime(System.currentTimeMillis(), offsetMillis, pattern);
    }

    public static String format(long timeMillis, int offsetMillis, String pattern) {
        return formatTime(timeMillis, offsetMillis, pattern);
    }

    public static String format(long timeMillis, int offsetMillis, String pattern, Context context) {
        return formatTime(timeMillis, offsetMillis, pattern);
    }

    public static String format(int offsetMillis, String pattern) {
        return formatTime(offsetMillis, pattern);
    }

    /** The date label of the instant at the UTC offset. */
    public static String format(long timeMillis, int offsetMillis, Context context) {
        return formatTime(timeMillis, offsetMillis, DATE_PATTERN);
    }

    public static String formatDate(long timeMillis, int offsetMillis, Context context) {
        return format(timeMillis, offsetMillis, context);
    }

    /** The hour of the instant at the UTC offset, in the 12 or 24 hour form the settings choose. */
    public static String formatHour(long timeMillis, int offsetMillis, Context context) {
        return formatTime(timeMillis, offsetMillis, WeatherUtils.is12HourFormat(context) ? "hh:mm a" : "HH:mm");
    }

    /** Today's date at the UTC offset. */
    public static String formatDate(Context context, int offsetMillis) {
        return formatTime(System.currentTimeMillis(), offsetMillis, DATE_PATTERN);
    }

    /** Now in the device's zone, with the pattern. */
    public static String formatDate(Context context, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** Today's date in the device's zone. */
    public static String formatDate(Context context) {
        return formatDate(context, DATE_PATTERN);
    }

    /** Written after the weekday like the other widgets' date, so the same date text. */
    public static String getTimeZoneName(Context context) {
        return formatDate(context);
    }
}
