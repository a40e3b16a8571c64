/*
 * Empty generic interface whose view type must be an MvpView; BasePresenter implements it.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public interface Presenter<V extends MvpView> {
}
