package com.caltavo.weather.forecast.radar.pro.weather;

import android.view.View;

/**
 * A tap on a view of a page or of a row (hour row, "more" link, lock-screen button); the handler
 * tells the views apart by id.
 */
public interface HeaderClickListener {

    void onViewClick(View view, boolean isShow);
}
