/*
 * Plays a second player of the same app against the backend over plain HTTP and its own OkHttp
 * WebSocket. call sends REST requests with this player's id, app id and token headers. connectChat
 * first gets a socket token over REST, then opens the socket that the token names. Incoming frames
 * are split into two queues: send waits on the queue of Result frames, and next waits on the queue
 * of events. connectChat must run before send, and every wait gives up after 10 seconds.
 */
package com.galvivo.chat

import com.galvivo.core.Configuration
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import server.BackendServer

/** Another player of the same app, driving the backend stand-in directly (the other side of a chat or a match). */
class OtherPlayer(private val backend: BackendServer, val playerId: Long) {

    /** Calls a REST endpoint as this player; answers the HTTP status and the JSON body. */
    private fun call(method: String, path: String, body: JSONObject? = null): Pair<Int, JSONObject> {
        // A new connection is opened for each call, so nothing is shared between requests.
        val http = URL(backend.url + path).openConnection() as HttpURLConnection
        http.requestMethod = method
        http.setRequestProperty("playerId", "$playerId")
        http.setRequestProperty("appId", Configuration.appId)
        // The token is built from the player id, the same form socketToken sends as hiveSdkToken.
        http.setRequestProperty("Authorization", "token-$playerId")
        if (body != null) {
            http.doOutput = true
            http.setRequestProperty("Content-Type", "application/json")
            http.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        // For status 400 or higher the body is read from errorStream, because HttpURLConnection's
        // inputStream throws for those codes.
        val stream = if (http.responseCode < 400) http.inputStream else http.errorStream
        // Every answer, error answers included, must be a JSON object; otherwise JSONObject
        // throws.
        return http.responseCode to JSONObject(stream.bufferedReader().readText())
    }

    /** Frames this player's chat connection received: the events, and the Result frames that answer its sends. */
    private val frames = LinkedBlockingQueue<JSONObject>()
    /**
     * Result frames are queued apart from events, so waiting for an answer never consumes an
     * event, and skipping events never loses an answer.
     */
    private val results = LinkedBlockingQueue<JSONObject>()
    private var socket: WebSocket? = null

    /** A chat socket token of this player: {gameIndex (the app's), socketAddress, token}. */
    fun socketToken(): JSONObject = ok("POST", "/client/v1/users/$playerId/hive-token",
        JSONObject().put("appId", Configuration.appId).put("hiveSdkToken", "token-$playerId")).getJSONObject("data")

    /** Opens this player's chat connection (socket token, then the WebSocket it names). */
    fun connectChat() {
        val token = socketToken()
        // Released only by onOpen. onFailure is not overridden, so a failed connection shows up as
        // the 10-second timeout below.
        val opened = CountDownLatch(1)
        socket = OkHttpClient().newWebSocket(Request.Builder().url(token.getString("socketAddress")).header("Authorization", token.getString("token")).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) = opened.countDown()
                override fun onMessage(webSocket: WebSocket, text: String) {
                    // A frame whose type is "Result" answers a send; every other frame is an
                    // event.
                    JSONObject(text).let { if (it.optString("type") == "Result") results += it else frames += it }
                }
            })
        check(opened.await(10, TimeUnit.SECONDS)) { "the chat connection did not open" }
    }

    /** Sends a frame and waits until the server has handled it; answers its Result frame. */
    fun send(frame: JSONObject): JSONObject {
        check(socket!!.send(frame.toString()))
        // Takes the oldest Result frame. This assumes the server answers sends one at a time and
        // in order.
        return checkNotNull(results.poll(10, TimeUnit.SECONDS)) { "no answer to $frame" }
    }

    /** The next received event of the given type (dropping the ones of other types before it). */
    fun next(type: String): JSONObject {
        // Events of other types that come before the wanted one are discarded and cannot be read
        // later.
        while (true) {
            val frame = checkNotNull(frames.poll(10, TimeUnit.SECONDS)) { "no $type frame" }
            if (frame.optString("type") == type) return frame
        }
    }

    /**
     * Closes with code 1000, a normal closure. Does nothing if connectChat never ran.
     */
    fun disconnect() { socket?.close(1000, null) }

    /** As [call], failing unless the answer is 200. */
    fun ok(method: String, path: String, body: JSONObject? = null): JSONObject =
        call(method, path, body).also { check(it.first == 200) { "$method $path: ${it.second}" } }.second
}
