/*
 * Fetches forecast text for a coordinate and, separately, historical hourly data, and reports each
 * as onSuccess with the raw text or onError with -101. The age-check methods skip the network when
 * the last update is recent. Each kind has its own loading flag, lazily made Handler and 10-second
 * timeout that cancels by tag. A forecast is refused while an hourly request is pending, but not
 * the reverse. Requests must start on a thread with a Looper.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import android.os.Handler;
import android.util.Log;

import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;

public class WeatherRequester {

    /**
     * Replaceable through the second constructor. It is both the reported type and part of the
     * forecast tag, so requesters with different types cancel separately.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;

    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

    private Handler handler;

    private Handler hourlyHandler;

    /**
     * Set by requestWeather and cleared by its reply or by setLoading; cancelTimeoutRunnable reads
     * it to decide whether to cancel.
     */
    private boolean loading = false;

    /**
     * While true, both a new forecast and a new hourly request report -101 and return. It is
     * cleared by the hourly reply or its timeout.
     */
    private boolean hourlyLoading = false;

    /**
     * Echoed as the third onSuccess argument for forecast replies; it starts empty and only
     * setRequestKey changes it.
     */
    private String requestKey = "";

    private RequestCallback listener;

    public WeatherRequester(RequestCallback listener) {
        this.listener = listener;
    }

    public WeatherRequester(RequestType requestType,
                            RequestCallback listener) {
        this.listener = listener;
        this.requestType = requestType;
    }

    public void setRequestKey(String requestKey) {
        this.requestKey = requestKey;
    }

    /**
     * Example: an update 20 minutes ago gives 1,200,000 ms, under 1,800,000, so no request is made
     * and -101 with an empty message is reported. A lastUpdatedTime of 0 or less always fetches.
     */
    public void getWeatherIfOlderThan30Min(double latitude, double longitude, long lastUpdatedTime) {
        if (lastUpdatedTime > 0 && System.currentTimeMillis() - lastUpdatedTime < 1800000) {
            Log.e(WeatherRequester.class.getSimpleName()
                    , "\nRETURN WHEN request lower 30 minutes:: " +
                            "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTime, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(latitude, longitude);
    }

    /**
     * Uses a 900,000 ms window: an update 20 minutes ago (1,200,000 ms) fetches, while one 10
     * minutes ago (600,000 ms) reports -101.
     */
    public void getWeatherIfOlderThan15Min(double latitude, double longitude, long lastUpdatedTime) {
        DebugLog.loge("getWeatherData");
        if (lastUpdatedTime > 0 && System.currentTimeMillis() - lastUpdatedTime < 900000) {
            Log.d(WeatherRequester.class.getSimpleName()
                    , "\nRETURN WHEN request lower 15 minutes:: " +
                            "\nCurrent Time: " + WeatherUtils.formatTime(System.currentTimeMillis(), "HH:mm:ss") +
                            "\nUpdated Time: " + WeatherUtils.formatTime(lastUpdatedTime, "HH:mm:ss"));
            if (listener != null) {
                listener.onError(requestType, -101, "");
            }
            return;
        }

        requestWeather(latitude, longitude);
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Refuses without touching loading when an hourly request is pending. A reply counts only if
     * it is non-empty and contains both "timezone" and "hourly"; anything else, including a
     * failure, reports -101.
     */
    private void requestWeather(double latitude, double longitude) {
        if (hourlyLoading) {
            if(listener != null) {
                listener.onError(requestType, -101,"");
            }
            return;
        }
        loading = true;
        NetworkRequester requester = new NetworkRequester();
        requester.requestText(WeatherApiUrls.getForecastUrl(latitude,longitude),
                "GET_WEATHER_DATA" + requestType.toString(),
                true , new ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, Object result) {
                        loading = false;
                        if (success) {
                            String response = String.valueOf(result);
                            if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                                if (listener != null) {
                                    listener.onSuccess(requestType,response,requestKey);
                                }
                                return;
                            }
                        }
                        if(listener != null) {
                            listener.onError(requestType,-101,"");
                        }
                    }
                });

        // Made on the first call on the current thread's Looper. Removing the old runnable first
        // leaves only the latest request's timer pending.
        if (handler == null) {
            handler = new Handler();
        }
        handler.removeCallbacks(cancelTimeoutRunnable);
        handler.postDelayed(cancelTimeoutRunnable, 10000);
    }

    /**
     * Mirrors requestWeather for the historical URL built from lastDt, with the same reply checks.
     * Success echoes lastDt as text in place of requestKey: lastDt 1700000000 comes back as
     * "1700000000".
     */
    public void requestHourlyWeather(double latitude, double longitude, long lastDt) {
        if (hourlyLoading) {
            if(listener != null) {
                listener.onError(hourlyRequestType, -101,"");
            }
            return;
        }
        hourlyLoading = true;
        NetworkRequester requester = new NetworkRequester();
        requester.requestText(WeatherApiUrls.getHistoricalWeatherUrl(latitude,longitude,lastDt),
                "GET_WEATHER_DATA" + hourlyRequestType.toString(),
                true , new ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, Object result) {
                        hourlyLoading = false;
                        if (success) {
                            String response = String.valueOf(result);
                            if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                                if (listener != null) {
                                    listener.onSuccess(hourlyRequestType,response, String.valueOf(lastDt));
                                }
                                return;
                            }
                        }
                        if(listener != null) {
                            listener.onError(hourlyRequestType,-101,"");
                        }
                    }
                });

        // Kept apart from the forecast Handler, so removing one kind's timeout never cancels the
        // other's.
        if (hourlyHandler == null) {
            hourlyHandler = new Handler();
        }
        hourlyHandler.removeCallbacks(cancelHourlyTimeoutRunnable);
        hourlyHandler.postDelayed(cancelHourlyTimeoutRunnable, 10000);
    }

    /**
     * Runs 10 seconds after requestWeather. It acts only if loading is still true: it cancels
     * queued requests tagged GET_WEATHER_DATA plus the request type and reports -101.
     */
    Runnable cancelTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (loading) {
                DebugLog.loge("Cancel get weather data");
                // The shared queue cancels any request carrying this tag, including one sent by
                // another requester of the same type.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + requestType.toString());
                if (listener != null) {
                    listener.onError(requestType, -101, "");
                }
            }
        }
    };

    /**
     * Runs 10 seconds after requestHourlyWeather. It acts only if no hourly response has arrived:
     * it cancels requests tagged GET_WEATHER_DATA plus the hourly type, ends the request and
     * reports -101.
     */
    Runnable cancelHourlyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (hourlyLoading) {
                DebugLog.loge("Cancel get weather data hourly");
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                hourlyLoading = false;
                if (listener != null) {
                    listener.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

}
