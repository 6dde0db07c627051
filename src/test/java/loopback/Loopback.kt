/*
 * Binds the JDK's HttpServer to the loopback address on a free port, with one root context so
 * every path reaches the same handler. Each request is queued before answer runs, and then its
 * status and body are sent. Tests read the queue in arrival order through next().
 */
package loopback

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A plain HTTP server on 127.0.0.1 for the tests of the pieces that call out over HTTP: [answer] gives
 * each request's status and body; every request is recorded in [received].
 */
class Loopback(private val answer: (Received) -> Pair<Int, String>) : AutoCloseable {

    class Received(val method: String, val path: String, val headers: Map<String, String>, val body: ByteArray)

    val received = LinkedBlockingQueue<Received>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        /**
         * Header names are lowercased and only each header's first value is kept, so tests look up
         * "content-type" whatever case the client sent.
         */
        createContext("/") { exchange ->
            val request = Received(exchange.requestMethod, exchange.requestURI.path,
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }, exchange.requestBody.readBytes())
            received.add(request)
            val (status, body) = answer(request)
            val bytes = body.toByteArray()
            // -1 means no body; passing 0 would make HttpServer send a chunked response instead.
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** The next request that came in, waiting up to five seconds for it. */
    fun next(): Received = received.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no request within 5 s")

    override fun close() = server.stop(0)
}
