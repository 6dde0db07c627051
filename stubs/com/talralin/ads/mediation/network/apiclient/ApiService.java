package com.talralin.ads.mediation.network.apiclient;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Stand-in for the mediation SDK's Retrofit service (the SDK is served by no registry): a GET and a
 * POST to a full URL, answered by Retrofit itself through RetrofitClient's OkHttp client.
 */
interface ApiService {

    @GET
    Call<ResponseBody> get(@Url String url, @HeaderMap Map<String, String> headers,
            @QueryMap Map<String, String> query);

    @POST
    Call<ResponseBody> postBody(@Url String url, @HeaderMap Map<String, String> headers,
            @Body RequestBody body);
}
