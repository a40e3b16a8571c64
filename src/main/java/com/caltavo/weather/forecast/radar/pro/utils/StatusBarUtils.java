package com.caltavo.weather.forecast.radar.pro.utils;

import android.content.Context;

/**
 * Sizes of the system bars.
 */
public class StatusBarUtils {

    /**
     * The status bar height in px, from the platform's status_bar_height dimension; 0 when the
     * platform has none.
     */
    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelSize(resourceId);
        }
        return 0;
    }
}
