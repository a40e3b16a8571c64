/*
 * Detects the current location through a network lookup in two stages. If no key is saved and this
 * detector has not fetched one yet, requestApiKey fetches and saves one, then re-enters
 * detectLocation, which runs the lookup. Each stage posts a 10-second timeout on a shared Handler.
 * Replies and timeouts report to the RequestCallback: onSuccess with the raw text, or onError with
 * -101.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import android.content.Context;
import android.os.Handler;

import com.caltavo.weather.forecast.radar.pro.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * Set on the first key fetch and never cleared, so a detector fetches the key at most once;
     * later calls go straight to the lookup with whatever key is saved.
     */
    private boolean apiKeyRequested = false;

    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

    /**
     * new Handler() binds to the constructing thread's Looper, so the detector must be built on a
     * thread that has one.
     */
    private Handler handler;

    private volatile boolean requesting = false;

    /**
     * Starts true so the key timeout is a no-op before any fetch; false from requestApiKey until
     * its reply arrives.
     */
    private volatile boolean apiKeyDone = true;

    /**
     * The same rule for the lookup stage: detectLocation sets it false and its reply sets it true.
     */
    private volatile boolean networkDone = true;

    private static int TIMEOUT_MS = 10000;

    private RequestCallback listener;

    public LocationDetector(RequestCallback listener) {
        this.listener = listener;

        handler = new Handler();
    }

    /**
     * Fetches the key as text under tag REQUEST_TAG_GET_KEY. On success it saves the key and calls
     * detectLocation, which now finds a non-empty key and starts the lookup.
     */
    private void requestApiKey(final Context context) {
        apiKeyRequested = true;
        apiKeyDone = false;
        requesting = true;
        NetworkRequester requester = new NetworkRequester();
        requester.requestText(WeatherApiUrls.getCurrentIpUrl(), "REQUEST_TAG_GET_KEY"
                , true , new ResponseCallback() {
                    @Override
                    public void onResponse(boolean success, Object result) {
                        apiKeyDone = true;
                        handler.removeCallbacks(networkTimeoutRunnable);
                        handler.removeCallbacks(apiKeyTimeoutRunnable);
                        if (success) {
                            String apiKey = String.valueOf(result);
                            DebugLog.logd("apiKey: " + apiKey);
                            // For example, a reply containing "java.net.UnknownHostException" is
                            // reported as -101 instead of being saved.
                            if (apiKey.isEmpty() || apiKey.contains("com.android.volley")
                                    || apiKey.contains("Exception") ) {
                                if (listener != null) {
                                    requesting = false;
                                    listener.onError(requestType, -101, "Detect current location failed.");
                                }
                            } else {
                                if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                                    PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
                                }
                                detectLocation(context);
                            }
                        } else {
                            requesting = false;
                            if (listener != null) {
                                listener.onError(requestType, -101, "Detect current location failed.");
                            }
                        }
                    }
                });
        // Clearing both runnables first leaves only this stage's timer pending; any Handler
        // exception is swallowed.
        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            handler.postDelayed(apiKeyTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {}
    }

    public boolean isRequesting() {
        return requesting;
    }

    /**
     * Returns quietly on a null context. The lookup counts as a success only if the reply is
     * non-null, non-empty and contains "country_code"; for example, "{}" is reported as -101.
     */
    public void detectLocation(final Context context) {
        if (context == null) return;

        String apiKey = PreferenceHelper.getApiKeyFindLocation(context);
        if (apiKey.isEmpty() && !apiKeyRequested) {
            requestApiKey(context);
            return;
        }
        DebugLog.logd("getAddressFromNetwork");
        networkDone = false;
        requesting = true;
        NetworkRequester requester = new NetworkRequester();
        requester.requestWithContext(context, WeatherApiUrls.getIpLookupUrl(apiKey),
                "GET_ADDRESS_FROM_NETWORK"
                , true , new ResponseCallback() {
            @Override
            public void onResponse(boolean success, Object result) {
                // Cleared before the listener runs, so isRequesting already reads false inside its
                // callbacks.
                requesting = false;
                networkDone = true;
                handler.removeCallbacks(networkTimeoutRunnable);
                handler.removeCallbacks(apiKeyTimeoutRunnable);
                if (success) {
                    DebugLog.logd("response: " + result);
                    if (result == null || String.valueOf(result).isEmpty() || !String.valueOf(result).contains("country_code")) {
                        if (listener != null) {
                            listener.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    listener.onSuccess(requestType, String.valueOf(result), "");
                } else {
                    if (listener != null) {
                        listener.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });
        try {
            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);
            handler.postDelayed(networkTimeoutRunnable, TIMEOUT_MS);
        } catch (Exception e) {}
    }

    /**
     * Runs 10 seconds after the lookup starts. If no reply has arrived, it cancels requests tagged
     * GET_ADDRESS_FROM_NETWORK, ends the detection and reports failure.
     */
    Runnable networkTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (!networkDone) {
                DebugLog.loge("Cancel get location from network");
                // Cancelling by tag drops every request with this tag in the shared queue, not
                // only this detector's.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                requesting = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    /**
     * Runs 10 seconds after the key fetch starts. If no reply has arrived, it cancels requests
     * tagged REQUEST_TAG_GET_KEY, ends the detection and reports failure.
     */
    Runnable apiKeyTimeoutRunnable = new Runnable() {

        @Override
        public void run() {
            if (!apiKeyDone) {
                DebugLog.loge("Cancel get API key");
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                requesting = false;
                if (listener != null) {
                    listener.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

}
