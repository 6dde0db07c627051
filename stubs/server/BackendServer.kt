package server

import com.galvivo.protocol.UrlManager
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stand-in for the library's own backend, which cannot be reached here: a plain HTTP/1.1 server on
 * 127.0.0.1 (a free port) that answers the endpoints the library calls, each in the body scheme of
 * its protocol base class ([BodyScheme]), computed from the request and from what it holds. Tests
 * and the example start it and point the host tables at it ([pointHostTables]); the library itself
 * never starts it.
 */
class BackendServer {

    /** An endpoint: its body scheme and the answer it computes from the plain request. */
    private class Endpoint(val scheme: BodyScheme, val answer: (JSONObject) -> JSONObject)

    private val endpoints = mapOf(
        "/provision/metadata-init-interaction" to Endpoint(BodyScheme.SHA256, ::metadata),
    )

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val workers = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }

    /** The base URL the host tables point at. */
    val url get() = "http://127.0.0.1:${socket.localPort}"

    fun start() = apply {
        workers.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                workers.execute { serve(client) }
            }
        }
    }

    fun stop() {
        socket.close()
        workers.shutdownNow()
    }

    /**
     * Points every service's host table (com.galvivo.protocol.<Service>HexUrl, all four zones) at
     * this server, in the hex form the tables hold. The mirror table is no host and stays as it is.
     */
    fun pointHostTables() = apply {
        val hex = url.toByteArray().joinToString("") { "%02x".format(it) }
        UrlManager::class.java.declaredClasses
            .filter { UrlManager.Server::class.java.isAssignableFrom(it) && it != UrlManager.MirrorDomain::class.java }
            .forEach { service ->
                val table = runCatching { Class.forName("com.galvivo.protocol.${service.simpleName}HexUrl") }.getOrNull()
                    ?: return@forEach
                val instance = table.getField("INSTANCE").get(null)
                listOf("setReal", "setSandbox", "setTest", "setDev").forEach {
                    table.getMethod(it, String::class.java).invoke(instance, hex)
                }
            }
    }

    private fun serve(client: Socket) = client.use {
        runCatching {
            client.soTimeout = 10_000
            val input = BufferedInputStream(client.getInputStream())
            val path = readLine(input)?.split(" ")?.getOrNull(1)?.substringBefore('?') ?: return@runCatching
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            while (true) {
                val line = readLine(input)
                if (line.isNullOrEmpty()) break
                headers[line.substringBefore(':').trim()] = line.substringAfter(':').trim()
            }
            val body = input.readNBytes(headers["Content-Length"]?.toIntOrNull() ?: 0)

            val endpoint = endpoints[path]
            val plain = endpoint?.scheme?.open(headers, body)
            val (status, answerHeaders, answerBody) = when {
                endpoint == null -> Triple(404, emptyMap(), "no such endpoint: $path".toByteArray())
                plain == null -> Triple(400, emptyMap(), "body does not decrypt or its signature does not match".toByteArray())
                else -> {
                    val request = runCatching { JSONObject(String(plain)) }.getOrElse { JSONObject() }
                    val (sealedHeaders, sealedBody) = endpoint.scheme.seal(endpoint.answer(request).toString().toByteArray())
                    Triple(200, sealedHeaders, sealedBody)
                }
            }
            val head = StringBuilder("HTTP/1.1 $status ${if (status == 200) "OK" else "Error"}\r\n")
            (answerHeaders + mapOf("Date" to httpDate(), "Content-Length" to "${answerBody.size}", "Connection" to "close"))
                .forEach { (name, value) -> head.append("$name: $value\r\n") }
            client.getOutputStream().apply {
                write(head.append("\r\n").toString().toByteArray())
                write(answerBody)
                flush()
            }
        }
    }

    private fun readLine(input: InputStream): String? {
        val line = StringBuilder()
        while (true) {
            when (val c = input.read()) {
                -1 -> return if (line.isEmpty()) null else line.toString()
                '\n'.code -> return line.toString().trimEnd('\r')
                else -> line.append(c.toChar())
            }
        }
    }

    private fun httpDate() = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("GMT") }.format(Date())

    /** A parameter as text; "" where it is missing or JSON null. */
    private fun JSONObject.text(name: String) = if (isNull(name)) "" else optString(name)

    private fun result(code: Int, message: String) = JSONObject().put("result_code", code).put("result_msg", message)

    /**
     * The app's metadata: the country and timezone the request names, and no maintenance. An app
     * id is required.
     */
    private fun metadata(request: JSONObject): JSONObject {
        if (request.text("appid").isBlank()) return result(1, "appid is required")
        val country = request.text("country").ifBlank { request.text("device_country") }.uppercase(Locale.US)
        return result(0, "success").put(
            "data", JSONObject()
                .put("hive_country", country)
                .put("timezone", JSONObject().put("offset", request.optLong("timezone_offset")))
                .put("maintenance", JSONArray())
                .put("white_list", JSONArray())
        )
    }
}
