// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.utils.ColorTemplate),
// which no registry serves: the library's holo blue.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    public static int getHoloBlue() {
        return Color.rgb(51, 181, 229);
    }
}
