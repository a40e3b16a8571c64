package com.caltavo.weather.forecast.radar.pro.custom;

import android.content.Context;
import android.os.Build;

import c.d.a.a.d.i;
import c.d.a.a.e.f_2;
import c.d.a.a.j.j;

/**
 * Formats chart values as rounded whole numbers, e.g. 23.6 gives "24ᵒ".
 */
public class RoundValueFormatter implements f_2 {
    public RoundValueFormatter(Context context) {
    }

    @Override
    public String a(float value, i entry, int dataSetIndex, j viewPortHandler) {
        StringBuilder sb = new StringBuilder();
        sb.append(Math.round(value));
        // Superscript "o" used as a degree mark
        if (Build.VERSION.SDK_INT >= 21) {
            sb.append("ᵒ");
        }
        return sb.toString().trim();
    }
}
