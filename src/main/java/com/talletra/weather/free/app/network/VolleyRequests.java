/*
 * Builds Volley GET requests and hands the results to callers in one of two callback styles.
 * ResultCallback gets a success flag plus a payload, while WeatherListener gets the RequestType
 * echoed back plus either the body or a numeric error code. Each method creates a StringRequest
 * with its own success listener, error listener and parseNetworkResponse override. It then turns
 * caching off and queues the request on the application-wide request queue under cancelTag. When
 * cancelPreviousTag is true, pending requests that share that tag are cancelled first, so a
 * superseded request with that tag does not deliver its result.
 */
package com.talletra.weather.free.app.network;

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
import com.talletra.weather.free.app.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class VolleyRequests {

    /**
     * Success calls onResult with true and the body; failure with false and the VolleyError
     * itself.
     */
    public void requestGetWithCallback(String url, String cancelTag, final boolean cancelPreviousTag, final ResultCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = WeatherUtils.formatResponse(response);
                        DebugLog.logd("response: " + response);

                        // response
                        if (callback != null) {
                            // The body passes through WeatherUtils.formatResponse before logging
                            // and delivery, and a null result from it is replaced by an empty
                            // string, so a caller that receives true gets a non-null String
                            // payload.
                            if (!(response == null)) callback.onResult(true, response);
                            else callback.onResult(true, "");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        if (callback != null) {
                            // The payload is the VolleyError object, not a message string.
                            callback.onResult(false, error);
                        }
                    }
                }

        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Decodes the raw bytes as UTF-8 whatever charset the Content-Type header names,
                // and keeps the cache headers from the response; if decoding throws, the empty
                // catch leaves parsed as null and that null is returned.
                Response<String> parsed = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    parsed = Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return parsed;
            }
        };

        // Sets a 5000 ms timeout with zero retries and a zero backoff multiplier, so the request
        // is attempted once and ends with a TimeoutError if no response comes within about five
        // seconds.
        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(policy);
        // Turns off Volley's response cache, so every call goes to the network instead of reusing
        // a stored body.
        stringRequest.setShouldCache(false);

        try {
            // Cancelling must come before adding: the new request carries the same tag, so
            // reversing the order would cancel the new request as well.
            if (cancelPreviousTag) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(cancelTag);
            }
            // Any exception from the application singleton or the queue is swallowed, in which
            // case nothing is sent and the callback is never called.
            BaseApplication.getInstance().addToRequestQueue(stringRequest, cancelTag);
        } catch (Exception e) {
        }
        // Records when the request was queued, not when it completes; the listeners run later,
        // when Volley delivers the response.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    public void requestGetWithListener(String url, String cancelTag, final boolean cancelPreviousTag, final WeatherListener callback, final RequestType requestType) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        String formatResponse = WeatherUtils.formatResponse(response);
                        DebugLog.logd("response: " + formatResponse);

                        // response
                        if (callback != null) {
                            // Unlike requestGetWithCallback, the formatted body is passed on as it
                            // is, without replacing null, and the follow tag is always an empty
                            // string.
                            callback.onSuccess(requestType, formatResponse, "");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());

                        // error
                        if (callback != null) {

                            // The order of checks matters because in Volley NoConnectionError is a
                            // subclass of NetworkError; testing NetworkError first would report
                            // 102 instead of 201 for a missing connection. Every branch sends the
                            // same message and only the code differs, and an error of a type not
                            // listed here, such as a plain VolleyError, reaches no callback.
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
                            }

                        }
                    }
                }

        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    parsed = Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return parsed;
            }
        };

        DefaultRetryPolicy policy = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(policy);
        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousTag) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(cancelTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, cancelTag);
        } catch (Exception e) {
        }

    }

    public void requestGetWithListenerTag(String url, String cancelTag, final boolean cancelPreviousTag, final WeatherListener callback, final RequestType requestType, final String tag) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("response: " + WeatherUtils.formatResponse(response));

                        // response
                        if (callback != null) {
                            // formatResponse is called separately for the log line and for the
                            // delivered body. The caller's tag is handed back as followTag, so one
                            // WeatherListener can tell apart several requests of the same
                            // RequestType.
                            callback.onSuccess(requestType, WeatherUtils.formatResponse(response), tag);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        // error
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        if (callback != null) {

                            // Uses the same error-to-code mapping and check order as
                            // requestGetWithListener, including NoConnectionError being tested
                            // before its superclass NetworkError.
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
                            }

                        }
                    }
                }

        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    parsed = Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return parsed;
            }
        };

        DefaultRetryPolicy rp = new DefaultRetryPolicy(5000, 0, 0.0f);
        stringRequest.setRetryPolicy(rp);
        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousTag) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(cancelTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, cancelTag);
            // This log sits inside the try, so it is skipped when queueing throws.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception e) {
        }
    }

    public void requestGetWithContext(Context context, String url, String cancelTag, final boolean cancelPreviousTag, final ResultCallback callback) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // response
                        if (callback != null) {
                            // There is no formatResponse step here, so the raw decoded body, even
                            // a null one, goes straight to the callback.
                            callback.onResult(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // error
                        if (callback != null) {
                            // Passes the error's string form rather than the VolleyError object,
                            // so the ResultCallback payload is a String on both success and
                            // failure.
                            callback.onResult(false, String.valueOf(error));
                        }
                    }
                }

        ) {
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                Response<String> parsed = null;
                try {
                    String utf8String = new String(response.data, "UTF-8");
                    parsed = Response.success(utf8String, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                }
                return parsed;
            }
        };

        // No retry policy is set here, so this request keeps Volley's default timeout and retry
        // settings instead of the single 5000 ms attempt used by the other methods.
        stringRequest.setShouldCache(false);

        try {
            if (cancelPreviousTag) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(cancelTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, cancelTag);
        } catch (Exception e) {
        }

    }
}
