/*
 * Empty interface with no members; BaseActivity implements it.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public interface ActivityListener{
}
