package com.talralin.ads.mediation.network.apiclient;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.talralin.ads.mediation.MediationSDK;
import com.talralin.util.ADXLogUtil;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Wraps the Retrofit client behind Handler callbacks. Each call sends one message: what=200 with
 * the body text as obj on success, or what=-1 with no obj on any failure.
 */
public class NetworkServiceRetrofit {
    public void get(String url, Handler handler) {
        try {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.d(TAG, "[GET]<<start>>" + url);
            }

            // An empty or null url is reported as a failure without touching the network.
            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            RetrofitClient.api().get(url, Collections.emptyMap(), Collections.emptyMap())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                // Only exactly 200 counts as success. Other 2xx codes such as 204
                                // take the failure path.
                                if (response.code() == 200) {
                                    // A missing body yields an empty string, so success can carry
                                    // "". Reading the body can throw, and the catch below turns
                                    // that into a failure.
                                    String response_text = response.body() != null ? response.body().string() : "";

                                    if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                        ADXLogUtil.d(TAG, "[GET]<<finish>>" + url + "<<response>>" + response);
                                    }
                                    notifySuccess(handler, response_text);
                                } else {
                                    if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                        ADXLogUtil.d(TAG, "[GET]<<finish>>" + url + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception e) {
                                if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                    ADXLogUtil.e(TAG, e);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                ADXLogUtil.e(TAG, "[GET]<<finish>>" + url + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });
        } catch (Exception e) {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.e(TAG, "[GET]" + url + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error e) {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.e(TAG, "[GET]" + url + " -> Error", e);
            }
            notifyFailure(handler);
        }
    }

    public void post(String url, String params, Handler handler) {
        try {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.d(TAG, "[POST]<<start>>" + url);
            }

            if (TextUtils.isEmpty(url)) {
                notifyFailure(handler);
                return;
            }

            // A null params string is sent as an empty form body rather than rejected.
            if (params == null) {
                params = "";
            }
            // The callbacks need an effectively final variable, and params is reassigned above.
            final String encodedQuery = params;

            // urlencoded 바디 구성
            RequestBody body = requestBody(
                    encodedQuery.getBytes(StandardCharsets.UTF_8),
                    mediaType("application/x-www-form-urlencoded; charset=utf-8")
            );

            RetrofitClient.api().postBody(url, Collections.emptyMap(), body)
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            try {
                                if (response.code() == 200) {
                                    String responseText = (response.body() != null) ? response.body().string() : "";

                                    if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                        // With SDK logging on, the form parameters and the full
                                        // response text are written to the log.
                                        ADXLogUtil.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedQuery + "<<response>>" + responseText);
                                    }
                                    notifySuccess(handler, responseText);
                                } else {
                                    if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                        ADXLogUtil.d(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedQuery + "<<code>>" + response.code());
                                    }
                                    notifyFailure(handler);
                                }
                            } catch (Exception e) {
                                if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                    ADXLogUtil.e(TAG, e);
                                }
                                notifyFailure(handler);
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                                ADXLogUtil.e(TAG, "[POST]<<finish>>" + url + "<<param>>" + encodedQuery + " -> error", t);
                            }
                            notifyFailure(handler);
                        }
                    });

        } catch (Exception e) {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Exception", e);
            }
            notifyFailure(handler);
        } catch (Error e) {
            if (MediationSDK.getInstance().getConfiguration().isSdkLog()) {
                ADXLogUtil.e(TAG, "[POST]" + url + "<<param>>" + params + " -> Error", e);
            }
            notifyFailure(handler);
        }
    }

    public static final String TAG = "NetworkServiceRetrofit";

    /**
     * Looks up a static MediaType factory by name, trying get(String) first, then parse(String). Any
     * failure of the first, including an exception thrown inside it, falls through to the second.
     * If that fails too, the IllegalStateException escapes to post's outer catch and becomes a
     * failure message.
     */
    private MediaType mediaType(String contentType) {
        // get(...) → parse(...) 순으로 리플렉션 시도 (둘 다 invoke에 대해 예외를 각자 처리)
        try {
            Method m = MediaType.class.getMethod("get", String.class);
            return (MediaType) m.invoke(null, contentType);
        } catch (ReflectiveOperationException ignored) {}

        try {
            Method m = MediaType.class.getMethod("parse", String.class);
            return (MediaType) m.invoke(null, contentType);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No MediaType.get/parse available in this OkHttp", e);
        }
    }

    /**
     * Handles both argument orders of the static RequestBody.create. Only a missing first overload
     * moves on to the second. If the first exists but invoking it fails, the method throws at
     * once.
     */
    private RequestBody requestBody(byte[] content, MediaType type) {
        // RequestBody.create(MediaType, byte[]) 시도
        try {
            Method m = RequestBody.class.getMethod("create", MediaType.class, byte[].class);
            return (RequestBody) m.invoke(null, type, content);
        } catch (NoSuchMethodException ignored) {
            // 다음 패턴 시도
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Failed to invoke RequestBody.create reflectively", e);
        }

        // RequestBody.create(byte[], MediaType) 시도
        try {
            Method m = RequestBody.class.getMethod("create", byte[].class, MediaType.class);
            return (RequestBody) m.invoke(null, content, type);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No compatible RequestBody.create(...) found", e);
        }
    }

    /**
     * what=-1 signals failure. With a null handler the result is dropped silently.
     */
    private void notifyFailure(Handler handler) {
        if (handler == null) return;
        handler.sendMessage(Message.obtain(handler, -1));
    }
    /**
     * what=200 mirrors the HTTP status, and obj holds the body text, possibly empty.
     */
    private void notifySuccess(Handler handler, String body) {
        if (handler == null) return;
        handler.sendMessage(Message.obtain(handler, 200, body));
    }
}
