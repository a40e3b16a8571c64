/*
 * A TextView that adds nothing of its own: each of its three constructors passes its arguments
 * straight to TextView, so layouts can inflate it like a plain TextView.
 */
package com.caltavo.weather.forecast.radar.pro.weather.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Text view of the weather news screens (the large temperature).
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        super(context);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextViewIos(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
