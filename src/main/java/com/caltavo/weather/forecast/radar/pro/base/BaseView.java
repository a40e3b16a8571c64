/*
 * Empty interface extending MvpView; BaseActivity implements it.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public interface BaseView extends MvpView{
}
