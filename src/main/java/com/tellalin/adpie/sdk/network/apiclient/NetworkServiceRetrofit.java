/*
 * Sends GET and form-encoded POST requests through the shared Retrofit service and reports every
 * outcome to the caller's Handler as a Message. Each public method checks the URL, enqueues the
 * call and returns at once. The Retrofit callback later reads the body and calls notifySuccess or
 * notifyFailure. Success carries what 200 with the body string as obj. An empty URL, any non-200
 * status, a network failure or an exception all end in a what -1 message. POST builds its body
 * through reflective helpers, so it works with either argument order of the OkHttp factory
 * methods.
 */
package com.tellalin.adpie.sdk.network.apiclient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.tellalin.adpie.sdk.AdPieSDK;
import com.tellalin.adpie.sdk.util.AdPieLog;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NetworkServiceRetrofit {

    public static final String TAG = "NetworkServiceRetrofit";

    /**
     * Returns before the request completes, and the result arrives only through the handler. An
     * empty or null URL sends the failure message at once, on the calling thread, before any
     * network work.
     */
    public void get(final String url, final Handler handler) {
        try {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.d(TAG, "[GET]<<start>>" + url);
            }

            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            // The call is enqueued, so onResponse and onFailure run later on Retrofit's callback
            // thread, not here. The two empty maps fill the service method's map parameters with
            // no entries.
            RetrofitClient.api().get(url, Collections.<String, String>emptyMap(), Collections.<String, String>emptyMap())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Only exactly 200 counts as success, so a 204 or any other code
                                // that reaches here goes to the failure path.
                                if (response.code() == 200) {
                                    // A 200 with a null body is still reported as success, with an
                                    // empty string.
                                    String responseString = "";
                                    if (response.body() != null) {
                                        // string() reads the whole body into memory. If reading
                                        // fails, the catch below turns it into a failure message.
                                        responseString = response.body().string();
                                    }
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[GET]<<finish>>" + url + "<<response>>" + response);
                                    }
                                    notifySuccess(handler, responseString);
                                } else {
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[GET]<<finish>>" + url + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception ex) {
                                if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                    AdPieLog.e(TAG, ex);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                AdPieLog.e(TAG, "[GET]<<finish>>" + url + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });

        } catch (Exception e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[GET]" + url + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error er) {
            // Catching Error as well covers an ExceptionInInitializerError or NoClassDefFoundError
            // if RetrofitClient's static setup fails, so the handler still hears of the failure.
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[GET]" + url + " -> Error", er);
            }
            notifyFailure(handler);
        }
    }

    /**
     * Like get, this returns at once and reports through the handler. params is sent as its UTF-8
     * bytes unchanged, so the caller must already have form-encoded it.
     */
    public void post(final String url, String params, final Handler handler) {
        try {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.d(TAG, "[POST]<<start>>" + url);
            }

            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            // A null params becomes a zero-byte body rather than a failure.
            if (params == null) {
                params = "";
            }
            // params is reassigned above, so it is not effectively final. This final copy is what
            // the anonymous callback can capture for its log lines.
            final String encodedString = params;
            // If neither reflective factory works, the IllegalStateException thrown here lands in
            // the catch below and ends in a failure message.
            RequestBody body = requestBody(
                    encodedString.getBytes(Charset.forName("UTF-8")),
                    mediaType("application/x-www-form-urlencoded; charset=utf-8")
            );

            RetrofitClient.api().postBody(url, Collections.<String, String>emptyMap(), body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.code() == 200) {
                                    String responseString = "";
                                    if (response.body() != null) {
                                        responseString = response.body().string();
                                    }
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedString + "<<response>>" + responseString);
                                    }
                                    notifySuccess(handler, responseString);
                                } else {
                                    if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                        AdPieLog.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedString + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception ex) {
                                if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                    AdPieLog.e(TAG, ex);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                                AdPieLog.e(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedString + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });

        } catch (Exception e) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error er) {
            if (AdPieSDK.getInstance().getConfiguration().isAdpieSdkLog()) {
                AdPieLog.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Error", er);
            }
            notifyFailure(handler);
        }
    }

    /**
     * Message.obtain sets what to 200 and obj to the response string, so the receiving Handler
     * must read obj as a String. A null handler silently drops the result.
     */
    private void notifySuccess(Handler handler, String data) {
        if (handler == null) return;
        handler.sendMessage(android.os.Message.obtain(handler, 200, data));
    }

    /**
     * Failure carries what -1 and no obj, so a receiver cannot tell an empty URL from a network
     * error or a bad status.
     */
    private void notifyFailure(Handler handler) {
        if (handler == null) return;
        handler.sendMessage(android.os.Message.obtain(handler, -1));
    }

    /**
     * Looks up the static create(MediaType, byte[]) first, and tries the create(byte[], MediaType)
     * overload only when the first is absent. If the first lookup succeeds but invoking it throws,
     * the second is not tried and an IllegalStateException is raised.
     */
    private RequestBody requestBody(byte[] bytes, MediaType mt) {
        try {
            Method m = RequestBody.class.getMethod("create", MediaType.class, byte[].class);
            return (RequestBody) m.invoke(null, mt, bytes);
        } catch (NoSuchMethodException ignore) {
            // fall back to the (byte[], MediaType) overload
        } catch (Exception e) {
            throw new IllegalStateException("Failed to invoke RequestBody.create reflectively", e);
        }
        try {
            Method m = RequestBody.class.getMethod("create", byte[].class, MediaType.class);
            return (RequestBody) m.invoke(null, bytes, mt);
        } catch (Exception e) {
            throw new IllegalStateException("No compatible RequestBody.create(...) found", e);
        }
    }

    /**
     * Tries the public static method "get" first and "parse" only if "get" does not exist. Any
     * other failure from "get" is not retried with "parse".
     */
    private MediaType mediaType(String mime) {
        try {
            Method m = MediaType.class.getMethod("get", String.class);
            return (MediaType) m.invoke(null, mime);

        } catch (NoSuchMethodException ignore) {
            try {
                Method m = MediaType.class.getMethod("parse", String.class);
                return (MediaType) m.invoke(null, mime);
            } catch (Exception ex) {
                // Missing both methods, or a failing parse, raises IllegalStateException, which
                // post turns into a failure message.
                throw new IllegalStateException("No MediaType.get/parse available in this OkHttp", ex);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to create MediaType reflectively", e);
        }
    }
}
