/*
 * Receives a success flag and an untyped result when a network request finishes.
 */
package com.caltavo.weather.forecast.radar.pro.network;

public interface ResponseCallback {
    void onResponse(boolean success, Object result);
}
