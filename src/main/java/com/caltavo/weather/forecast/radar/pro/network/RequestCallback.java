/*
 * Result listener for typed requests: success with body and message, or failure with a numeric
 * code.
 */
package com.caltavo.weather.forecast.radar.pro.network;

public interface RequestCallback {

    void onSuccess(RequestType requestType, String response, String message);

    void onError(RequestType requestType, int code, String errorMessage);

}
