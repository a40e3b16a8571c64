/*
 * Sends HTTP GET requests through the app's shared Volley queue and hands each result to a
 * caller's callback. Every method builds a StringRequest that decodes the body bytes as UTF-8. It
 * optionally cancels queued requests that carry the same tag, then queues the new request under
 * that tag. requestText and requestWithContext report both outcomes through one
 * ResponseCallback.onResponse call with a success flag. The two typed variants report through
 * RequestCallback.onSuccess or onError, tagged with a RequestType and mapping Volley error classes
 * to integer codes. No state is kept between calls.
 */
package com.caltavo.weather.forecast.radar.pro.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.caltavo.weather.forecast.radar.pro.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Has no fields, so one instance can serve any number of calls; each call builds its own request
 * and listeners.
 */
public class NetworkRequester {

    /**
     * If isCancelPrevious is set, queued requests with the same tag are cancelled first, so only
     * the newest request of that tag delivers a callback.
     */
    public void requestText(String url, String tagRequest, final boolean isCancelPrevious, final ResponseCallback callback) {

        // The body passes through WeatherUtils.decodeResponse before the callback sees it, and a
        // null decode result is sent on as "" so callers always get a string on success.
        Request<String> request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        // The callback is optional; with null the request still runs and only the
                        // logging happens.
                        if (callback != null)
                            callback.onResponse(true, (res == null) ? "" : res);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        // The error path hands the VolleyError object itself to the callback, not
                        // a message string.
                        if (callback != null) callback.onResponse(false, error);
                    }
                }) {
            // Decodes the body as UTF-8 whatever charset the response headers name;
            // StringRequest's own parsing would follow the header and fall back to ISO-8859-1. The
            // parsed cache headers go with the result even though caching is switched off below.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // A 5000 ms timeout, zero retries and a zero backoff multiplier give exactly one attempt;
        // after 5 seconds without an answer Volley reports a TimeoutError to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        // Turns off Volley's response cache, so every call goes to the network and no stored body
        // is returned.
        request.setShouldCache(false);
        try {
            // Cancelling must come before adding: done afterwards, cancelAll(tagRequest) would
            // also cancel the request just queued under that tag.
            if (isCancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tagRequest);
            // Any exception while queueing is swallowed; in that case neither listener ever runs
            // and the caller gets no callback.
            BaseApplication.getInstance().addToRequestQueue(request, tagRequest);

        } catch (Exception ignored) {

        }

        // Logged when the request is queued, not when its answer arrives.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));

    }

    public void requestWithType(String url, String tagRequest, final boolean isCancelPrevious,
                                final RequestCallback callback, final RequestType requestType) {

        // Same request setup as requestText, but success and failure go to a RequestCallback
        // tagged with requestType. The message argument of onSuccess is always "".
        Request<String> request = new StringRequest(
                Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlike requestText, a null result from decodeResponse is passed to
                        // onSuccess unchanged.
                        String res = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + res);
                        if (callback != null)
                            callback.onSuccess(requestType, res, "");

                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Logs the error through android.util.Log under the tag VolleyError before
                        // any callback runs.
                        Log.e("VolleyError", error.toString());
                        if (callback != null) {
                            // Order matters here: in Volley, NoConnectionError is a subclass of
                            // NetworkError, so it must be tested first or it would be reported as
                            // 102. Error types not listed are reported as 102 too.
                            if (error instanceof TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            } else {
                                callback.onError(requestType, 102, "Network Error");
                            }
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }

        };

        // One 5-second attempt with no retries and no cache, as in requestText.
        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        request.setShouldCache(false);
        try {
            if (isCancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tagRequest);
            BaseApplication.getInstance().addToRequestQueue(request, tagRequest);

        } catch (Exception ignored) {

        }


    }

    public void requestWithTypeAndTag(String url, String tagRequest, final boolean isCancelPrevious,
                                      final RequestCallback callback, final RequestType requestType, final String extraTag) {

        // Same as requestWithType, except that extraTag comes back unchanged as onSuccess's
        // message, so callers can match an answer to one of several requests of the same type.
        // extraTag is not passed to onError.
        Request<String> request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (callback != null)
                            callback.onSuccess(requestType, WeatherUtils.decodeResponse(response),
                                    extraTag);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        if (callback != null) {
                            // The same class-to-code mapping and test order as requestWithType:
                            // timeout 408, no connection 201, auth 401, server 100, other network
                            // 102, parse 103, anything else 102.
                            if (error instanceof TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            } else {
                                callback.onError(requestType, 102, "Network Error");
                            }
                        }
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(5 * 1000, 0, 0));
        request.setShouldCache(false);
        try {
            if (isCancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tagRequest);
            BaseApplication.getInstance().addToRequestQueue(request, tagRequest);

            // This log line is inside the try, so it is written only when queueing succeeded.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));

        } catch (Exception ignored) {

        }


    }

    public void requestWithContext(final Context context, String url, String tagRequest,
                                   final boolean isCancelPrevious, final ResponseCallback callback) {

        // Passes the raw UTF-8 body to the callback without decodeResponse, and an error as its
        // String.valueOf text.
        Request<String> request = new StringRequest(
                Request.Method.GET,
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null)
                            callback.onResponse(true, response);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (callback != null) callback.onResponse(false, String.valueOf(error));
                    }
                }) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String utf8String = new String(response.data, "UTF-8");
                    return Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // No retry policy is set here, so this request keeps Volley's default one instead of the
        // single 5-second attempt used by the other methods.
        request.setShouldCache(false);
        try {
            if (isCancelPrevious)
                BaseApplication.getInstance().getRequestQueue().cancelAll(tagRequest);
            BaseApplication.getInstance().addToRequestQueue(request, tagRequest);

        } catch (Exception ignored) {

        }

    }
}
