/*
 * Starts a loopback server that fails its first request with 503 and answers 200 after that. It
 * fetches one URL through the shared Ktor client and checks the body of the successful answer, the
 * number of requests that arrived, and that each request carried a user-agent.
 */
package com.moloco

import com.moloco.sdk.acm.http.HttpClientProvider
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.runBlocking
import loopback.Loopback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The ad SDK's shared HTTP client: one client for every caller, which names itself and retries a server error. */
@RunWith(RobolectricTestRunner::class)
class HttpClientProviderTest {

    @Test
    fun theSharedClientRetriesAServerErrorAndSendsItsUserAgent() {
        val calls = AtomicInteger()
        Loopback { if (calls.incrementAndGet() == 1) 503 to "" else 200 to "metrics accepted" }.use { server ->
            val client = HttpClientProvider.getSharedClient()
            assertSame(HttpClientProvider.getClient(), client)

            assertEquals("metrics accepted", runBlocking { client.get(server.url("/metrics")).bodyAsText() })
            // Exactly two requests: the 503 and one retry. The client neither gave up nor retried
            // again after the success.
            assertEquals(2, calls.get())
            // Loopback lowercases header names, hence "user-agent"; orEmpty turns a missing header
            // into a failed assertion rather than a null error.
            repeat(2) { assertTrue(server.next().headers["user-agent"].orEmpty().isNotBlank()) }
        }
    }
}
