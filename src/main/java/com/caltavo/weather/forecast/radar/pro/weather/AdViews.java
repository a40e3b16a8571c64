package com.caltavo.weather.forecast.radar.pro.weather;

import com.google.android.gms.ads.AdView;

/**
 * Shared ad view slots. The radar screen keeps its banner here between its fallback requests.
 */
public class AdViews {
    public static AdView bannerRadar;
}
