/*
 * Keeps one chat WebSocket and matches replies to requests. open builds the upgrade request and
 * starts the connection. Its listener sets socket and isConnected on open, sends Result frames to
 * the callback stored under their requestId, and sends all other frames to ChatImpl.onEvent. send
 * numbers each frame and parks its callback in waiting until the reply comes. Both close and a
 * dropped connection empty waiting with a failure, so every callback is answered once. A drop also
 * tells ChatImpl.disconnected, but close() does not, because lost() then sees a different socket.
 */
package com.galvivo.chat

import com.galvivo.ResultAPI
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * The live connection of the chat module: a WebSocket to the address that the socket token
 * answered, the token in the Authorization header of the upgrade. Each message is one JSON object
 * with a "type". A sent one carries a "requestId" that the server's "Result" frame
 * ({requestId, code, message}) answers; every other frame is an event for [ChatImpl.onEvent].
 */
internal object ChatSocket {

    /**
     * Built on first use; the 30-second ping lets OkHttp notice a dead connection and end it
     * through onFailure.
     */
    private val client by lazy { OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).build() }

    /**
     * Holds the current WebSocket from the moment newWebSocket returns; lost() compares against it
     * to tell the live connection from one already let go.
     */
    private var socket: WebSocket? = null

    @Volatile
    var isConnected = false
        private set

    /**
     * Starts at 0 and is incremented before use, so the first id is 1. A Result frame without
     * requestId reads as 0 and matches no waiting callback.
     */
    private val requestIds = AtomicInteger()
    private val waiting = ConcurrentHashMap<Int, (ResultAPI) -> Unit>()

    private fun notConnected(message: String) = ResultAPI(-5, ResultAPI.Code.CommonHTTPNetworkError, message)

    /** Opens the connection; [onOpened] hears whether it opened. */
    fun open(address: String, token: String, onOpened: (ResultAPI) -> Unit) {
        // An address OkHttp cannot parse, such as one without a ws, wss, http or https scheme,
        // throws here. That failure is reported through onOpened without starting a connection.
        val request = runCatching { Request.Builder().url(address).header(HiveKeys.KEY_Authorization.value, token).build() }
            .getOrElse { return onOpened(notConnected("bad socket address: $address")) }
        socket = client.newWebSocket(request, object : WebSocketListener() {
            private var opened = false

            override fun onOpen(webSocket: WebSocket, response: Response) {
                opened = true
                socket = webSocket
                isConnected = true
                onOpened(ResultAPI())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not JSON becomes an empty object whose type reads as the empty
                // string, so it goes to onEvent rather than to a waiting callback.
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: JSONObject()
                if (frame.optString("type") != "Result") {
                    ChatImpl.onEvent(frame)
                } else {
                    // A missing code counts as -1 and fails. For example, code 5 with message
                    // "busy" gives ResultAPI -8 with the text "[5] busy".
                    val code = frame.optInt("code", -1)
                    // remove() both fetches and drops the callback, so a repeated or unknown
                    // requestId invokes nothing.
                    waiting.remove(frame.optInt("requestId"))?.invoke(
                        if (code == 0) ResultAPI() else ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[$code] ${frame.optString("message")}")
                    )
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // Answers the server's close handshake with the same code so OkHttp can finish and
                // call onClosed.
                webSocket.close(code, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, "closed ($code) $reason")

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = lost(webSocket, "$t")

            private fun lost(webSocket: WebSocket, why: String) {
                LoggerImpl.i("[Chat] connection ended: $why")
                // A connection that never opened only answers the open() caller; waiting and
                // ChatImpl are left untouched.
                if (!opened) return onOpened(notConnected(why))
                // A connection that close() already let go of has been reported there.
                if (socket != webSocket) return
                socket = null
                isConnected = false
                failWaiting(why)
                ChatImpl.disconnected()
            }
        })
    }

    /** Closes the connection; true when one was open. */
    fun close(): Boolean {
        // Read before anything is cleared, so the return value tells whether a connected socket
        // existed.
        val open = socket?.takeIf { isConnected }
        socket?.close(1000, null)
        socket = null
        isConnected = false
        failWaiting("disconnected")
        return open != null
    }

    /**
     * Removing key by key means a callback already taken by a reply is skipped, so none is called
     * twice.
     */
    private fun failWaiting(why: String) = waiting.keys.forEach { id -> waiting.remove(id)?.invoke(notConnected(why)) }

    /** Sends a frame; [onResult] hears the server's answer, or at once that it could not go. */
    fun send(frame: JSONObject, onResult: (ResultAPI) -> Unit) {
        val id = requestIds.incrementAndGet()
        // Registered before sending, so a reply that arrives at once still finds its callback.
        waiting[id] = onResult
        // put writes requestId into the caller's own frame object. A false from send(), when the
        // socket is already closing or closed, is treated like having no connection.
        if (!isConnected || socket?.send(frame.put("requestId", id).toString()) != true) {
            waiting.remove(id)?.invoke(notConnected("not connected"))
        }
    }
}
