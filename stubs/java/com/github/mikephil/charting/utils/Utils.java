// Replacement for MPAndroidChart 3.0.x (com.github.mikephil.charting.utils.Utils): dp to px.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;

public abstract class Utils {
    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }
}
