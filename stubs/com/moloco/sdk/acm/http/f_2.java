package com.moloco.sdk.acm.http;

import io.ktor.client.HttpClient;

/**
 * Stand-in for the Moloco SDK's ACM HTTP service (the SDK is served by no registry), which the
 * code names only in the SDK's minified form: the service on the registered client and API URL.
 */
public final class f_2 implements e_2 {

    private final HttpClient httpClient;
    private final String apiUrl;

    public f_2(HttpClient httpClient, String apiUrl) {
        this.httpClient = httpClient;
        this.apiUrl = apiUrl;
    }
}
