/*
 * Runs the service's get and post against a loopback server that echoes the request path as JSON,
 * turning each Handler message into a (what, obj) pair. It then checks the method, form body and
 * content type the server recorded, and that a 404 and an empty URL both answer (-1, null).
 */
package com.talralin

import android.os.Handler
import android.os.Looper
import com.galvivo.TestHost
import com.talralin.ads.mediation.network.apiclient.NetworkServiceRetrofit
import loopback.Loopback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The mediation SDK's HTTP service: GET and POST answer (200, body) to the caller's Handler, anything else (-1, null). */
@RunWith(RobolectricTestRunner::class)
class NetworkServiceRetrofitTest {

    /**
     * The Handler runs on the main looper and hands the what and obj of the message the service
     * sends to done; returning true marks the message handled.
     */
    private fun answer(call: (Handler) -> Unit): Pair<Int, Any?> = TestHost.await { done ->
        call(Handler(Looper.getMainLooper()) { done(it.what to it.obj); true })
    }

    @Test
    fun getAndPostAnswerTheBodyAndAFailedCallAnswersMinusOne() {
        Loopback { if (it.path == "/missing") 404 to "" else 200 to "{\"path\":\"${it.path}\"}" }.use { server ->
            val service = NetworkServiceRetrofit()

            assertEquals(200 to "{\"path\":\"/ads\"}", answer { service.get(server.url("/ads"), it) })
            assertEquals("GET", server.next().method)

            assertEquals(200 to "{\"path\":\"/log\"}", answer { service.post(server.url("/log"), "slot=3&event=show", it) })
            val post = server.next()
            assertEquals("slot=3&event=show", String(post.body))
            assertEquals("application/x-www-form-urlencoded; charset=utf-8", post.headers["content-type"])

            assertEquals(-1 to null, answer { service.get(server.url("/missing"), it) })
            // An empty URL with no body never reaches the server, yet it gives the same answer as
            // the 404 above.
            assertEquals(-1 to null, answer { service.post("", null, it) })
        }
    }
}
