package server

import com.galvivo.protocol.UrlManager
import java.io.BufferedInputStream
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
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
        "/users/get" to Endpoint(BodyScheme.PLAIN, ::dataGet),
        "/users/get/datakey" to Endpoint(BodyScheme.PLAIN, ::dataOfUsers),
        "/users/get/userkey" to Endpoint(BodyScheme.PLAIN, ::dataOfPlayer),
        "/users/insert" to Endpoint(BodyScheme.PLAIN, ::dataInsert),
    )

    /** A REST endpoint (plain JSON both ways): method, path (its groups go to the call) and answer with its HTTP status. */
    private class Route(val method: String, path: String, val answer: (RestCall) -> Pair<Int, JSONObject>) {
        val path = Regex(path)
    }

    private val matchMakings = MatchMakings()

    private val routes = listOf(
        Route("POST", "/client/matchmakings/(\\d+)/request", matchMakings::request),
        Route("GET", "/client/matchmakings/(\\d+)/request", matchMakings::requestStatus),
        Route("DELETE", "/client/matchmakings/(\\d+)/request", matchMakings::deleteRequest),
        Route("POST", "/client/matchmakings/(\\d+)/group", matchMakings::createGroup),
        Route("GET", "/client/matchmakings/(\\d+)/group", matchMakings::groupOfUser),
        Route("DELETE", "/client/matchmakings/(\\d+)/group", matchMakings::leaveGroup),
        Route("POST", "/client/matchmakings/(\\d+)/groups/code/([^/]*)/member", matchMakings::joinGroup),
        Route("DELETE", "/client/matchmakings/(\\d+)/group/members/(\\d+)", matchMakings::kick),
        Route("POST", "/client/matchmakings/(\\d+)/group/memberinfo", matchMakings::updateMember),
        Route("POST", "/client/matchmakings/(\\d+)/group/request", matchMakings::requestGroup),
        Route("DELETE", "/client/matchmakings/(\\d+)/group/request", matchMakings::deleteGroupRequest),
        Route("GET", "/client/groups", matchMakings::groupByCode),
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
            val requestLine = readLine(input)?.split(" ").orEmpty()
            val target = requestLine.getOrNull(1) ?: return@runCatching
            val path = target.substringBefore('?')
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            while (true) {
                val line = readLine(input)
                if (line.isNullOrEmpty()) break
                headers[line.substringBefore(':').trim()] = line.substringAfter(':').trim()
            }
            val body = input.readNBytes(headers["Content-Length"]?.toIntOrNull() ?: 0)

            val route = routes.firstNotNullOfOrNull { route ->
                route.path.matchEntire(path)?.takeIf { route.method == requestLine[0] }?.let { route to it.groupValues.drop(1) }
            }
            val endpoint = endpoints[path]
            val plain = endpoint?.scheme?.open(headers, body)
            val (status, answerHeaders, answerBody) = when {
                route != null -> {
                    val call = RestCall(route.second, query(target), headers, runCatching { JSONObject(String(body)) }.getOrElse { JSONObject() })
                    val (status, answer) = route.first.answer(call)
                    Triple(status, mapOf("Content-Type" to "application/json"), answer.toString().toByteArray())
                }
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

    /** The query parameters of a request target, decoded. */
    private fun query(target: String) = target.substringAfter('?', "").split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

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

    /** Data store: the values each player of an app has set, by (app id, player id), then by key. */
    private val playerData = ConcurrentHashMap<Pair<String, String>, MutableMap<String, String>>()

    private fun dataAnswer(code: Int, msg: String, data: JSONObject? = null) =
        JSONObject().put("msg_code", code).put("msg", msg).apply { data?.let { put("data", it) } }

    /** Answers for the request's player, who must give an app id, a player id and a token. */
    private fun dataOf(request: JSONObject, answer: (app: String, player: String) -> JSONObject) =
        if (listOf("app_id", "player_id", "token").any { request.text(it).isBlank() }) dataAnswer(1, "app_id, player_id and token are required")
        else answer(request.text("app_id"), request.text("player_id"))

    /** {data_key: the player's value, or null when unset}. */
    private fun dataGet(request: JSONObject) = dataOf(request) { app, player ->
        val key = request.text("data_key")
        if (key.isBlank()) dataAnswer(2, "data_key is required")
        else dataAnswer(0, "success", JSONObject().put(key, playerData[app to player]?.get(key) ?: JSONObject.NULL))
    }

    /** Every key the player has set. */
    private fun dataOfPlayer(request: JSONObject) = dataOf(request) { app, player ->
        dataAnswer(0, "success", JSONObject(playerData[app to player].orEmpty().toMap()))
    }

    /** {player id: value} of each player of the app who has set data_key. */
    private fun dataOfUsers(request: JSONObject) = dataOf(request) { app, _ ->
        val key = request.text("data_key")
        val users = JSONObject()
        playerData.forEach { (owner, values) -> if (owner.first == app) values[key]?.let { users.put(owner.second, it) } }
        if (key.isBlank()) dataAnswer(2, "data_key is required") else dataAnswer(0, "success", users)
    }

    /** Sets each key of data (JSON null removes it) and answers the player's data after. */
    private fun dataInsert(request: JSONObject) = dataOf(request) { app, player ->
        val data = request.optJSONObject("data")
        if (data == null || data.length() == 0 || data.keys().asSequence().any { it.isBlank() }) dataAnswer(2, "data needs one key or more")
        else {
            val values = playerData.getOrPut(app to player) { ConcurrentHashMap() }
            data.keys().forEach { if (data.isNull(it)) values.remove(it) else values[it] = data.optString(it) }
            dataAnswer(0, "success", JSONObject(values.toMap()))
        }
    }
}

/** A call of a REST endpoint: the path's groups, the query parameters, the headers and the JSON body. */
class RestCall(val path: List<String>, val query: Map<String, String>, val headers: Map<String, String>, val body: JSONObject)
