/*
 * Holds one view reference: attachView replaces it, detachView clears it, and getView returns null
 * before attach or after detach.
 */
package com.caltavo.weather.forecast.radar.pro.base;

public abstract class BasePresenter<V extends MvpView> implements Presenter<V>{

    private V view;

    public void attachView(V view){

        this.view = view;
    }

    public V getView(){

        return this.view;
    }

    /**
     * Clears the reference to the attached view.
     */
    public void detachView(){

        this.view = null;
    }
}
