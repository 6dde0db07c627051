/*
 * Lazily creates one Ktor HttpClient with user-agent and retry plugins and hands the same instance
 * to every caller.
 */
package com.moloco.sdk.acm.http

import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.UserAgent

/**
 * Provides shared HttpClient instance for ACM HTTP operations
 */
internal object HttpClientProvider {

    // Lazy initialization - DefaultClientFactory.invoke() is called only when first accessed.
    private object DefaultClientFactory : () -> HttpClient {
        override fun invoke(): HttpClient {
            return HttpClient {
                install(UserAgent)
                install(HttpRequestRetry)
            }
        }
    }

    /**
     * Kotlin's default lazy mode is synchronized, so concurrent first calls still create a single
     * client.
     */
    private val clientLazy = lazy(DefaultClientFactory)

    /**
     * Get or create shared HttpClient instance
     */
    fun getClient(): HttpClient {
        return clientLazy.value
    }

    /**
     * Returns the same instance as getClient().
     */
    fun getSharedClient(): HttpClient {
        return getClient()
    }
}
