/*
 * Empty interface extending BaseView; BaseCustomView implements it.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public interface ActivityBoundView extends BaseView{
}
