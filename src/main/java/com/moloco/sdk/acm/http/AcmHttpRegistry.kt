/*
 * Holds a single HTTP client and API URL for ACM calls and builds the service from them on first
 * access.
 */
package com.moloco.sdk.acm.http

import io.ktor.client.HttpClient

internal object AcmHttpRegistry {
    private lateinit var httpClient: HttpClient
    private lateinit var apiUrl: String

    fun register(httpClient: HttpClient, apiUrl: String) {
        if (!this::httpClient.isInitialized) { // Register only once.
            this.httpClient = httpClient
            this.apiUrl = apiUrl
        }
    }

    private object ServiceFactory : () -> f_2 {
        // Lazy initialization - the service is only created when first accessed
        override fun invoke(): f_2 {
            return f_2(httpClient, apiUrl)
        }
    }

    /**
     * register() must run before the first read, or the lateinit fields throw, and later
     * register() calls are ignored.
     */
    val service: e_2 by lazy(ServiceFactory)
}
