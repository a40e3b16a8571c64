/*
 * Carries a progress value with its min and max bounds; progressMax stays 0 unless someone assigns
 * it directly.
 */
package com.caltavo.weather.forecast.radar.pro.models;

public class BarChartItem {
    public int progress = 0;
    public int progressMax = 0;
    public int min = 0;
    public int max = 0;

    public BarChartItem(int progress, int min, int max) {
        this.progress = progress;
        this.min = min;
        this.max = max;
    }
}
