/*
 * Empty root interface extended by BaseView and used to bound the view type of Presenter.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public interface MvpView {
}
