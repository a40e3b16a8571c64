package com.caltavo.weather.forecast.radar.pro.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page dots of the lock screen: the home screen's CirclePageIndicator under the name the lock
 * screen's layout and code use.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context) {
        super(context);
    }

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
