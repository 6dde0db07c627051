/*
 * Holds one Retrofit instance, built once in the static initializer with an OkHttpClient that has
 * a 2-second connect timeout and 4-second read and write timeouts, and hands out ApiService
 * proxies from it.
 */
package com.tellalin.adpie.sdk.network.apiclient;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

final class RetrofitClient {

    private static final Retrofit retrofit;

    static {
        retrofit = new Retrofit.Builder()
                .baseUrl("https://www.sample-host.example")
                .client(buildOkHttpClient())
                .build();
    }

    /**
     * Creates a new ApiService proxy on each call, and all of them share one client and its
     * timeouts.
     */
    static ApiService api() {
        return retrofit.create(ApiService.class);
    }

    private static OkHttpClient buildOkHttpClient() {
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(2, TimeUnit.SECONDS)
                .readTimeout(4, TimeUnit.SECONDS)
                .writeTimeout(4, TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request()));

        // 옵셔널 로깅 인터셉터 (okhttp3.logging.* 존재 시에만 사용)
        try {
            // Probing by name first means a missing logging library throws ClassNotFoundException
            // here and skips the logger.
            Class.forName("okhttp3.logging.HttpLoggingInterceptor");
            HttpLoggingInterceptor logger = new HttpLoggingInterceptor();
            logger.setLevel(HttpLoggingInterceptor.Level.BASIC);
            b.addInterceptor(logger);
        } catch (ClassNotFoundException ignored) {
            // logging 아티팩트 미포함 → 로깅 없이 진행
        }

        return b.build();
    }
}
