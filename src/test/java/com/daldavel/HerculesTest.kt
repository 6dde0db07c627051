package com.daldavel

import com.daldavel.security.Hercules
import loopback.Loopback
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Java side that the security library's native part calls: its HTTP transport (GET without data,
 * an octet-stream POST with data; null on failure).
 */
@RunWith(RobolectricTestRunner::class)
class HerculesTest {

    @Test
    fun httpRequestPostsTheBytesAndAnswersTheReplyOrNull() {
        Loopback { if (it.path == "/gone") 410 to "" else 200 to "reply:" + String(it.body) }.use { server ->
            assertArrayEquals("reply:\u0001\u0002".toByteArray(), Hercules.HttpRequest(server.url("/report"), byteArrayOf(1, 2)))
            val post = server.next()
            assertEquals("POST", post.method)
            assertEquals("application/octet-stream", post.headers["content-type"])

            assertArrayEquals("reply:".toByteArray(), Hercules.HttpRequest(server.url("/policy"), null))
            assertEquals("GET", server.next().method)

            assertNull(Hercules.HttpRequest(server.url("/gone"), null))
        }
    }
}
