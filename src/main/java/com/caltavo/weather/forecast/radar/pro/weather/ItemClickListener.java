package com.caltavo.weather.forecast.radar.pro.weather;

import android.view.View;

/**
 * A tap on an item of a list (a day, a saved or a found address); position is the item's index.
 */
public interface ItemClickListener {

    void onDayClick(View view, int position, boolean isShow);
}
