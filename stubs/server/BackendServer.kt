package server

import com.galvivo.protocol.UrlManager
import java.io.BufferedInputStream
import java.io.File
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

    /**
     * An endpoint: its body scheme and the answer it computes from the plain request, or with
     * [call], from the whole call (headers too; it may set answer headers or an HTTP status).
     */
    private class Endpoint(val scheme: BodyScheme, answer: ((JSONObject) -> JSONObject)? = null, call: ((RestCall) -> JSONObject)? = null) {
        val reply: (RestCall) -> JSONObject = call ?: { answer!!(it.body) }
    }

    /** Setup, sign-in and purchase: the host may add terms, notices, products ([AuthV4Endpoints], [IapV4Endpoints]). */
    val authV4 = AuthV4Endpoints()
    val iapV4 = IapV4Endpoints(authV4)

    /** Promotion and engagement, push, analytics: the host may add contents, coupons, push projects, and read what came in. */
    val promotion = PromotionEndpoints(authV4)
    val push = PushEndpoints(authV4)
    val analytics = AnalyticsEndpoints()

    /** Identity, device and real-name verification: the host may mark real-name apps, register devices, read the phones' texts. */
    val verification = VerificationEndpoints(authV4)

    private val endpoints = mapOf(
        "/provision/metadata-init-interaction" to Endpoint(BodyScheme.SHA256, ::metadata),
        "/provision/integration" to Endpoint(BodyScheme.SHA256, call = authV4::integration),
        "/provision/get-agreement" to Endpoint(BodyScheme.SHA256, call = authV4::agreement),
        "/provision/agreement-determine-base-player" to Endpoint(BodyScheme.SHA256, call = authV4::agreement),
        "/provision/addset-info" to Endpoint(BodyScheme.SHA256, call = authV4::addSetInfo),
        "/provision/add-download" to Endpoint(BodyScheme.SHA256, call = authV4::addDownload),
        "/provision/get-maintenance" to Endpoint(BodyScheme.SHA256, call = authV4::maintenance),
        "/provision/notice-popup-settle-bill" to Endpoint(BodyScheme.SHA256, call = authV4::noticeShown),
        "/idp" to Endpoint(BodyScheme.SHA256, call = authV4::idpList),
        "/auth/signin" to Endpoint(BodyScheme.SHA256, call = authV4::signIn),
        "/auth/signinidp" to Endpoint(BodyScheme.SHA256, call = authV4::signInIdp),
        "/customauth/signinidp" to Endpoint(BodyScheme.SHA256, call = authV4::customSignIn),
        "/auth/idp-token" to Endpoint(BodyScheme.SHA256, call = authV4::idpToken),
        "/auth/signinplayer" to Endpoint(BodyScheme.SHA256, call = authV4::signInPlayer),
        "/oauth/token" to Endpoint(BodyScheme.SHA256, call = authV4::oauthToken),
        "/auth/connect" to Endpoint(BodyScheme.SHA256, call = authV4::connect),
        "/customauth/connect" to Endpoint(BodyScheme.SHA256, call = authV4::connect),
        "/auth/disconnect" to Endpoint(BodyScheme.SHA256, call = authV4::disconnect),
        "/auth/selectidp" to Endpoint(BodyScheme.SHA256, call = authV4::selectIdp),
        "/auth/signout" to Endpoint(BodyScheme.SHA256, call = authV4::signOut),
        "/player/delete" to Endpoint(BodyScheme.SHA256, call = authV4::playerDelete),
        "/player/is-gamerid" to Endpoint(BodyScheme.SHA256, call = authV4::isGamerId),
        "/player/get-idpuid" to Endpoint(BodyScheme.SHA256, call = authV4::idpUid),
        "/blacklist" to Endpoint(BodyScheme.SHA256, call = authV4::blacklist),
        "/v4/profile/get-player" to Endpoint(BodyScheme.SHA256, call = authV4::profiles),
        "/v4/profile/upload" to Endpoint(BodyScheme.SHA256, call = authV4::profileUpload),
        "/api/cpi" to Endpoint(BodyScheme.PLAIN, call = authV4::cpi),
        "/api/call" to Endpoint(BodyScheme.PLAIN, call = authV4::adultCheck),
        "/auth/identity/mobile_request" to Endpoint(BodyScheme.PLAIN, call = verification::identityMobile),
        "/api/auth/di_hash" to Endpoint(BodyScheme.PLAIN, call = verification::diHash),
        "/devices/actions" to Endpoint(BodyScheme.PLAIN, call = verification::devicesActions),
        "/device/get" to Endpoint(BodyScheme.SHA256, call = verification::deviceGet),
        "/device/get-seq" to Endpoint(BodyScheme.SHA256, call = verification::deviceGetSeq),
        "/device/add" to Endpoint(BodyScheme.SHA256, call = verification::deviceAdd),
        "/device/delete" to Endpoint(BodyScheme.SHA256, call = verification::deviceDelete),
        "/v4/china_verify_realname" to Endpoint(BodyScheme.SHA256, call = verification::realName),
        "/v4/china_verify_phone_send_code" to Endpoint(BodyScheme.SHA256, call = verification::sendCode),
        "/v4/china_verify_phone_confirm" to Endpoint(BodyScheme.SHA256, call = verification::confirmPhone),
        "/v4/china_verify_phone" to Endpoint(BodyScheme.SHA256, call = verification::verifyPhone),
        "/api/login" to Endpoint(BodyScheme.PLAIN, call = authV4::promotionLogin),
        "/api_v4/call" to Endpoint(BodyScheme.PLAIN, call = iapV4::call),
        "/api_v4/refund/info" to Endpoint(BodyScheme.PLAIN, call = iapV4::refundInfo),
        "/api_v4/verify_repayment" to Endpoint(BodyScheme.PLAIN, call = iapV4::verifyRepayment),
        "/users/get" to Endpoint(BodyScheme.PLAIN, ::dataGet),
        "/users/get/datakey" to Endpoint(BodyScheme.PLAIN, ::dataOfUsers),
        "/users/get/userkey" to Endpoint(BodyScheme.PLAIN, ::dataOfPlayer),
        "/users/insert" to Endpoint(BodyScheme.PLAIN, ::dataInsert),
        "/api/init" to Endpoint(BodyScheme.PLAIN, call = promotion::init),
        "/api/banner" to Endpoint(BodyScheme.PLAIN, call = promotion::banner),
        "/api/banner/list" to Endpoint(BodyScheme.PLAIN, call = promotion::bannerList),
        "/api/dashboard/nav" to Endpoint(BodyScheme.PLAIN, call = promotion::navigation),
        "/api/getbadge" to Endpoint(BodyScheme.PLAIN, call = promotion::badge),
        "/news/log_open/banner_image" to Endpoint(BodyScheme.PLAIN, call = promotion::logOpen),
        "/news/log_click/banner_image" to Endpoint(BodyScheme.PLAIN, call = promotion::logClick),
        "/api/moregames" to Endpoint(BodyScheme.PLAIN, call = promotion::moreGames),
        "/api/moregames/click" to Endpoint(BodyScheme.PLAIN, call = promotion::exitClick),
        "/api/review" to Endpoint(BodyScheme.PLAIN, call = promotion::review),
        "/api/review/click" to Endpoint(BodyScheme.PLAIN, call = promotion::reviewClick),
        "/api/invoice/increase_count" to Endpoint(BodyScheme.PLAIN, call = promotion::increaseCount),
        "/ua/user" to Endpoint(BodyScheme.PLAIN, call = promotion::uaUser),
        "/ua/getSenderVid" to Endpoint(BodyScheme.PLAIN, call = promotion::uaSenderInfo),
        "/api/deferredMatch" to Endpoint(BodyScheme.PLAIN, call = promotion::deferredMatch),
        "/ci/coupon/coupon_use/submit" to Endpoint(BodyScheme.PLAIN, call = promotion::consumeCoupon),
        "/api/sender.php" to Endpoint(BodyScheme.PLAIN, call = push::sender),
        "/api/token_reg.php" to Endpoint(BodyScheme.PLAIN, call = push::tokenReg),
        "/api/token_unreg.php" to Endpoint(BodyScheme.PLAIN, call = push::tokenUnreg),
        "/api/agree/v1/get.php" to Endpoint(BodyScheme.PLAIN, call = push::agreeGet),
        "/api/agree/v1/set.php" to Endpoint(BodyScheme.PLAIN, call = push::agreeSet),
        "/api/confirm.php" to Endpoint(BodyScheme.PLAIN, call = push::confirm),
        "/v1/recv" to Endpoint(BodyScheme.GZIP, call = analytics::receive),
        "/ccu3" to Endpoint(BodyScheme.CCU, call = analytics::beat),
        "/configuration/verifyRemoteLogging" to Endpoint(BodyScheme.SHA256, call = analytics::verifyRemoteLogging),
    )

    /** A REST endpoint (plain JSON both ways): method, path (its groups go to the call) and answer with its HTTP status. */
    private class Route(val method: String, path: String, val answer: (RestCall) -> Pair<Int, JSONObject>) {
        val path = Regex(path)
    }

    private val matchMakings = MatchMakings()
    private val chats = Chats()

    private val routes = listOf(
        Route("POST", "/push/apps/fcm/info", push::fcmInfo),
        Route("POST", "/push/apps/google/senderId", push::senderIds),
        Route("POST", "/push/2/tokens", push::tokens),
        Route("POST", "/push/agreement/info", push::agreementInfo),
        Route("POST", "/push/opens", push::open),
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
        Route("POST", "/client/v1/users/([^/]+)/hive-token", chats::socketToken),
        Route("POST", "/client/v1/games/(-?\\d+)/channel", chats::createChannel),
        Route("POST", "/client/v1/games/(-?\\d+)/channel/(1on1)", chats::createChannel),
        Route("GET", "/client/v1/games/(-?\\d+)/channels", chats::channels),
        Route("GET", "/client/v1/games/(-?\\d+)/channels/([^/]+)", chats::channelInfo),
        Route("DELETE", "/client/v1/games/(-?\\d+)/channels/([^/]+)", chats::deleteChannel),
        Route("GET", "/client/v1/games/(-?\\d+)/channels/([^/]+)/members", chats::channelMembers),
        Route("POST", "/client/v1/games/(-?\\d+)/channels/([^/]+)/enter", chats::enter),
        Route("POST", "/client/v1/games/(-?\\d+)/channels/([^/]+)/exit", chats::exit),
        Route("GET", "/client/v2/games/(-?\\d+)/channels/([^/]+)/messages", chats::messages),
        Route("POST", "/client/v1/games/(-?\\d+)/translation", chats::translation),
        Route("POST", "/client/v1/games/(-?\\d+)/translate", chats::translate),
        Route("POST", "/client/v1/games/(-?\\d+)/reports/abuse", chats::report),
        Route("POST", "/plugin/client/like/v1/games/(-?\\d+)/channels/([^/]+)/messages/([^/]+)", chats::like),
        Route("DELETE", "/plugin/client/like/v1/games/(-?\\d+)/channels/([^/]+)/messages/([^/]+)/players/([^/]+)", chats::like),
        Route("GET", "/client/v1/games/(-?\\d+)/users/([^/]+)/channels", chats::channelsOfUser),
        Route("GET", "/client/v1/games/(-?\\d+)/users/([^/]+)/blocks", chats::blocks),
        Route("POST", "/client/v1/games/(-?\\d+)/users/([^/]+)/block/([^/]+)", chats::block),
        Route("DELETE", "/client/v1/games/(-?\\d+)/users/([^/]+)/block/([^/]+)", chats::unblock),
    )

    private val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val workers = Executors.newCachedThreadPool { Thread(it, "backend-stand-in").apply { isDaemon = true } }

    /** Further keys of the app's metadata (what Configuration.getMetaData reads), set by the host. */
    val metaData = JSONObject()

    /**
     * Loads what a game's operator sets up on the console, from a JSON file, through the calls tests make:
     * {"appId", "products": [{"marketPid", "type", "price"}], "menus": [{"title", "campaign", "bannerType"}],
     * "contents": [{"type", "contentKey", "campaign", "bannerType", "image", "link", "style"}], "metaData": {...},
     * "adultCheck": the app asks its players for adult confirmation, "providers": [idp], "terms": {type: url}, "reviewUrl",
     * "maintenance": [notice], "blockedCountries": [country], "refunds": [{"vid", "marketPid", "quantity"}],
     * "review": {"url", "label"}, "coupons": [{"code", "quantity"}], "invitations": [{"sender", "receiver"}],
     * "remoteLogging": [{"token", "minutes"}]}.
     */
    fun loadConsole(file: File) = apply {
        val console = JSONObject(file.readText())
        val app = console.getString("appId")
        console.optJSONObject("metaData")?.let { data -> data.keys().forEach { metaData.put(it, data.get(it)) } }
        if (console.optBoolean("adultCheck")) authV4.adultCheckApps += app
        fun JSONObject.each(name: String, load: (JSONObject) -> Unit) = optJSONArray(name)?.let { list -> (0 until list.length()).forEach { load(list.getJSONObject(it)) } }
        console.each("products") { iapV4.addProduct(app, it.getString("marketPid"), it.optString("type", "consumable"), it.optDouble("price", 0.0)) }
        console.each("menus") { promotion.addMenu(app, it.getString("title"), it.optString("campaign", "event"), it.optString("bannerType", "great")) }
        console.each("contents") {
            promotion.addContent(app, it.getString("type"), it.optString("contentKey"), it.optString("campaign", "event"),
                it.optString("bannerType", "great"), it.optString("image"), it.optString("link"), it.optString("style", "fullscreen"))
        }
        console.optJSONArray("providers")?.let { list -> authV4.providers[app] = (0 until list.length()).map { list.getString(it) } }
        console.optJSONObject("terms")?.let { terms -> terms.keys().forEach { authV4.addTerms(app, it, terms.getString(it)) } }
        if (console.has("reviewUrl")) authV4.reviewUrls[app] = console.getString("reviewUrl")
        console.each("maintenance") { authV4.addMaintenance(app, it) }
        console.optJSONArray("blockedCountries")?.let { list -> (0 until list.length()).forEach { authV4.blockCountry(app, list.getString(it)) } }
        console.each("refunds") { iapV4.addRefund(app, it.getString("vid"), it.getString("marketPid"), it.optInt("quantity", 1)) }
        console.optJSONObject("review")?.let { promotion.setReview(app, it.getString("url"), it.getJSONObject("label")) }
        console.each("coupons") { promotion.addCoupon(app, it.getString("code"), it.optInt("quantity", 1)) }
        console.each("invitations") { promotion.invite(app, it.getString("sender"), it.getString("receiver")) }
        console.each("remoteLogging") { analytics.issueRemoteLoggingToken(app, it.getInt("minutes"), it.getString("token")) }
    }

    /** The base URL the host tables point at. */
    val url get() = "http://127.0.0.1:${socket.localPort}"

    fun start() = apply {
        workers.execute {
            while (!socket.isClosed) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                // a call that comes in while the server stops is closed unanswered
                runCatching { workers.execute { serve(client) } }.onFailure { client.close() }
            }
        }
    }

    fun stop() {
        socket.close()
        chats.close()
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
            if (headers["Upgrade"].equals("websocket", ignoreCase = true)) return@runCatching chats.socket(client, input, headers)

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
                    val call = RestCall(emptyList(), query(target), headers, runCatching { JSONObject(String(plain)) }.getOrElse { JSONObject() })
                    val answer = endpoint.reply(call)
                    val (sealedHeaders, sealedBody) = endpoint.scheme.seal(answer.toString().toByteArray())
                    if (call.status != 200) Triple(call.status, emptyMap(), "refused".toByteArray())
                    else Triple(200, sealedHeaders + call.answerHeaders, sealedBody)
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
     * The app's metadata: the country and timezone the request names, the app's OAuth client, and
     * an exit notice where the app blocks that country, and device management only where the host
     * turns it on (device_mgt_flag). An app id is required.
     */
    private fun metadata(request: JSONObject): JSONObject {
        if (request.text("appid").isBlank()) return result(1, "appid is required")
        val country = request.text("country").ifBlank { request.text("device_country") }.uppercase(Locale.US)
        return result(0, "success").put(
            "data", JSONObject(metaData, metaData.keys().asSequence().toList().toTypedArray())
                .put("hive_country", country)
                .put("timezone", JSONObject().put("offset", request.optLong("timezone_offset")))
                .put("maintenance", authV4.blockedNotice(request.text("appid"), country, JSONArray(metaData.optJSONArray("maintenance")?.toString() ?: "[]")))
                .put("oauth_clients_info", authV4.clientsInfo(request.text("appid")))
                .put("white_list", JSONArray())
                .apply { if (!has("device_mgt_flag")) put("device_mgt_flag", "0") }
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
class RestCall(val path: List<String>, val query: Map<String, String>, val headers: Map<String, String>, val body: JSONObject) {
    /** Headers an endpoint adds to its answer, and the HTTP status it answers with. */
    val answerHeaders = LinkedHashMap<String, String>()
    var status = 200
}
