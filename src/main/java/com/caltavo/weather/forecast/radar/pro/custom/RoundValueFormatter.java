/*
 * Formats chart values as whole numbers followed by a superscript mark, for use as MPAndroidChart
 * value labels.
 */
package com.caltavo.weather.forecast.radar.pro.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class RoundValueFormatter implements IValueFormatter {
    public RoundValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        StringBuilder sb = new StringBuilder();
        // Math.round on a float yields an int rounded half up: 23.5 gives 24, and -2.5 gives -2.
        sb.append(Math.round(value));
        // Superscript "o" used as a degree mark
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append("ᵒ");
        }
        return sb.toString().trim();
    }
}
