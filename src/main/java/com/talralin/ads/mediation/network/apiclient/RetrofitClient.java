package com.talralin.ads.mediation.network.apiclient;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

/** 내부 전용 Retrofit 빌더(공개 API 아님) */
final class RetrofitClient {
    /**
     * Built once when the class is first used, so every request shares this OkHttpClient.
     */
    private static final retrofit2.Retrofit retrofit;
    static {
        OkHttpClient client = buildOkHttpClient();
        retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl("https://www.talralin.kr")
                .client(client)
                .build();
    }
    /**
     * Returns a new service proxy on each call, backed by the shared Retrofit instance.
     */
    static ApiService api() { return retrofit.create(ApiService.class); }

    private static OkHttpClient buildOkHttpClient() {
        // A connect stalled past 2 seconds, or a read or write idle past 4, fails the request.
        OkHttpClient.Builder b = new OkHttpClient.Builder()
                .connectTimeout(2, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
                .writeTimeout(4, java.util.concurrent.TimeUnit.SECONDS)
                .addInterceptor(chain -> chain.proceed(chain.request()));
        // 로깅은 있을 때만
        try {
            Class.forName("okhttp3.logging.HttpLoggingInterceptor");
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
            b.addInterceptor(logging);
        } catch (ClassNotFoundException ignored) { /* 없으면 생략 */ }
        return b.build();
    }
}
