package server

import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The setup and sign-in part of the backend stand-in ([BackendServer]), held in memory per app id:
 * provision (the app's OAuth client, device ids, terms, maintenance notices, blocked countries),
 * authv4 (players, the providers bound to them, player tokens, authorization codes, access and
 * refresh tokens), profiles, and the promotion download and login records.
 *
 * Answers are {result_code, result_msg, data}. Codes follow what the client maps: 0 success,
 * 1001 provider already linked to the player with another user, 1002 conflict with another
 * player, 2401..2405 invalid parameter, 4002 unknown client, 7001/7002 invalid session or grant,
 * 9001 "not a gamer id" (this server holds no gamer-id accounts). A player session is the player
 * token (Authorization) that a sign-in answered for the request's player_id; an access token sent
 * (X-Access-Token) must be a live one of that player, or the answer is HTTP 401 so the client
 * refreshes. Access tokens are unsigned JWTs whose exp is [accessTokenSeconds] after issue.
 * Provider tokens of outside providers cannot be checked here: they must only be present.
 * A custom auth key is its own provider user: [customIdp] with the key's hash as user id.
 */
class AuthV4Endpoints {

    /** Lifetime of an issued access token, in seconds. */
    var accessTokenSeconds = 3600L

    /** The providers an app offers, by app id; apps not named offer [defaultProviders]. */
    val providers = HashMap<String, List<String>>()
    var defaultProviders = listOf("GUEST", "GOOGLE", "FACEBOOK", "SIGNIN_APPLE", "VK", "WEVERSE", "FUNTAP", "STEAM", "X", "TELEGRAM", "XIAOMI")

    /** Apps whose players are under the under-13 age gate (the policy the provider list and sign-ins answer). */
    val ageGateU13Apps = HashSet<String>()

    /** The app's own provider behind custom auth keys; a name of its own, apart from the built-in provider names. */
    val customIdp = "CUSTOM_AUTHKEY"

    /** The page where an app's terms can be read again (the client's showTerms), by app id. */
    val reviewUrls = HashMap<String, String>()

    /** Apps whose players confirm they are adults on the confirmation page (web/infoAuth) before they play. */
    val adultCheckApps = HashSet<String>()

    /** Whether a player owes the repayment of refunded purchases: a sign-in then answers 2300 (refund user). Set by [IapV4Endpoints]. */
    @Volatile var owesRepayment: (Player) -> Boolean = { false }

    /** Whether a player is still to verify their real name: a sign-in then answers 2100. Set by [VerificationEndpoints]. */
    @Volatile var needsRealName: (Player) -> Boolean = { false }

    class Player(val appId: String, val id: Long) {
        /** idp_id -> idp_user_id, in link order. */
        val idps = LinkedHashMap<String, String>()
        var guestDid: String? = null
        var name = ""
        var image = ""
        var agreement: JSONArray? = null
    }

    private class Grant(val player: Player, val clientId: String, val did: String, val challenge: String = "")

    private val clients = LinkedHashMap<String, String>()
    private val dids = HashMap<String, String>()
    private val players = HashMap<Long, Player>()
    private val guests = HashMap<Pair<String, String>, Long>()
    private val bindings = HashMap<Triple<String, String, String>, Long>()
    private val playerTokens = HashMap<String, Long>()
    private val codes = HashMap<String, Grant>()
    private val refreshTokens = HashMap<String, Grant>()
    private val accessTokens = HashMap<String, Long>()
    private val terms = HashMap<String, LinkedHashMap<String, String>>()
    private val notices = HashMap<String, JSONArray>()
    private val blocked = HashMap<String, MutableSet<String>>()
    private val downloads = HashSet<String>()
    private val blocks = HashMap<Long, JSONObject>()
    private var nextPlayer = 10_000_001L
    private var nextDid = 500_000_001L

    /** The app shows a terms document of this type (for "terms": per country, as the client keeps them). */
    @Synchronized fun addTerms(appId: String, type: String, url: String) {
        terms.getOrPut(appId) { LinkedHashMap() }[type] = url
    }

    /** The app announces a maintenance notice (the client's maintenance item fields) from now on. */
    @Synchronized fun addMaintenance(appId: String, notice: JSONObject) {
        notices.getOrPut(appId) { JSONArray() }.put(notice)
    }

    /** The app is not served in this country: metadata answers an EXIT notice there. */
    @Synchronized fun blockCountry(appId: String, country: String) {
        blocked.getOrPut(appId) { HashSet() }.add(country.uppercase(Locale.US))
    }

    /** The player is blocked from now on: the blacklist check answers this block (block_category_title, block_msg, block_category_action, ...). */
    @Synchronized fun blockPlayer(playerId: Long, block: JSONObject) {
        blocks[playerId] = block
    }

    /** The app's OAuth clients as metadata lists them; the primary one (issue_order 0) is made on first ask. */
    @Synchronized fun clientsInfo(appId: String): JSONArray {
        val clientId = clients.getOrPut(appId) { "client-" + hash(appId).take(12) }
        return JSONArray().put(JSONObject().put("client_id", clientId).put("issue_order", "0").put("game_index", "${clients.keys.indexOf(appId) + 1}"))
    }

    /** Metadata's maintenance list: [notices], and an EXIT notice when the country is blocked for the app. */
    @Synchronized fun blockedNotice(appId: String, country: String, notices: JSONArray = JSONArray()): JSONArray =
        if (country.uppercase(Locale.US) in blocked[appId].orEmpty())
            notices.put(JSONObject().put("type", 1).put("title", "Not available").put("message", "This game is not served in $country.").put("button", "Exit").put("action", 2))
        else notices

    /** The player a player token names in an app, for the other service areas. */
    @Synchronized fun playerOf(appId: String, playerId: String?, token: String?): Player? =
        playerTokens[token]?.let { players[it] }?.takeIf { it.appId == appId && "${it.id}" == playerId }

    /**
     * True (and HTTP 401 set) when the call carries an access token that is not a live one of
     * this server, or belongs to another player than [playerId].
     */
    @Synchronized fun rejectsToken(call: RestCall, playerId: String?): Boolean {
        val token = call.headers["X-Access-Token"]?.takeIf { it.isNotBlank() } ?: return false
        val owner = accessTokens[token]
        val exp = runCatching { JSONObject(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).getLong("exp") }.getOrDefault(0L)
        val rejected = owner == null || exp * 1000 < System.currentTimeMillis() || (playerId != null && "$owner" != playerId)
        if (rejected) call.status = 401
        return rejected
    }

    // ---------------------------------------------------------------- provision

    /** Issues a device id unless the request's one is known for the app; records the device's agreement. */
    @Synchronized fun integration(call: RestCall): JSONObject {
        val app = call.body.textOf("appid").ifBlank { return fail(2401, "appid is required") }
        val did = call.body.textOf("did").takeIf { dids[it] == app } ?: "${nextDid++}".also { dids[it] = app }
        return ok(JSONObject().put("did", did).put("maintenance", notices[app] ?: JSONArray()))
    }

    /** The app's terms, each shown unless the request's agreed data holds its type (terms: and country). */
    @Synchronized fun agreement(call: RestCall): JSONObject {
        val app = call.body.textOf("appid").ifBlank { return fail(2401, "appid is required") }
        val player = if (call.headers.containsKey("Authorization")) session(call) ?: return fail(7001, "invalid session") else null
        val country = call.body.textOf("hive_country").ifBlank { call.body.textOf("device_country") }.uppercase(Locale.US)
        val agreed = (call.body.optJSONArray("agreement") ?: player?.agreement ?: JSONArray()).let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
        val list = JSONArray()
        terms[app].orEmpty().forEach { (type, url) ->
            val done = agreed.any { it.optString("type") == type && (type != "terms" || it.optString("country").equals(country, true)) }
            list.put(JSONObject().put("type", type).put("url", url).put("show", !done).put("view_mode", "OPTION").put("version", 1))
        }
        return ok(JSONObject().put("agreement", list).put("hive_country", country).put("review_url", reviewUrls[app] ?: ""))
    }

    /** Records the device's agreement for a player of the app. */
    @Synchronized fun addSetInfo(call: RestCall): JSONObject {
        val player = players[call.body.optLong("player_id")]?.takeIf { it.appId == call.body.textOf("appid") }
            ?: return fail(2402, "unknown player")
        call.body.optJSONArray("agreement")?.let { player.agreement = it }
        return ok(null)
    }

    /** Records a download (install); it may come before the device has its id. */
    @Synchronized fun addDownload(call: RestCall): JSONObject {
        if (call.body.textOf("appid").isBlank()) return fail(2401, "appid is required")
        downloads.add(call.body.textOf("appid") + "/" + call.body.textOf("did"))
        return ok(null)
    }

    @Synchronized fun maintenance(call: RestCall): JSONObject =
        ok(JSONObject().put("maintenance", notices[call.body.textOf("appid")] ?: JSONArray()))

    /** A notice popup was shown (notice_type 1..4) on a device. */
    @Synchronized fun noticeShown(call: RestCall): JSONObject =
        if (call.body.optInt("notice_type") in 1..4) ok(null) else fail(2401, "notice_type must be 1..4")

    // ---------------------------------------------------------------- authv4

    @Synchronized fun idpList(call: RestCall): JSONObject {
        val app = call.body.textOf("appid").ifBlank { return fail(2401, "appid is required") }
        val list = JSONArray((providers[app] ?: defaultProviders).map { JSONObject().put("idp_id", it) })
        return ok(list).put("policy", JSONObject().put("age_gate_u13", app in ageGateU13Apps))
    }

    /** Guest sign-in: the guest player of the request's device, made on its first sign-in. */
    @Synchronized fun signIn(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val did = call.body.textOf("did")
        if (app.isBlank() || dids[did] != app) return fail(2403, "unknown did")
        val existing = guests[app to did]?.let { players[it] }
        val player = existing ?: newPlayer(app).also { it.guestDid = did; guests[app to did] = it.id }
        return signedIn(call, player, JSONObject().put("player_id", player.id).put("is_new_user", existing == null))
    }

    /** Provider sign-in: the player the provider user is bound to, else the gamer-link player, else a new one. */
    @Synchronized fun signInIdp(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val (idp, user) = call.body.textOf("idp_id") to call.body.textOf("idp_user_id")
        if (app.isBlank() || idp.isBlank() || user.isBlank() || call.body.textOf("idp_token").isBlank()) return fail(2401, "appid, idp_id, idp_user_id and idp_token are required")
        if (idp !in (providers[app] ?: defaultProviders)) return fail(2402, "$idp is not offered by $app")
        return signInAs(call, app, idp, user)
    }

    /**
     * A provider's server auth code exchanged for its user and a token (the Play Games sign-in): the
     * provider cannot be asked here, so a code stands for one provider user, the code's hash.
     */
    @Synchronized fun idpToken(call: RestCall): JSONObject {
        val (idp, code) = call.body.textOf("idp_id") to call.body.textOf("idp_code")
        if (call.body.textOf("appid").isBlank() || idp.isBlank() || code.isBlank() || call.body.textOf("redirect_uri").isBlank()) return fail(2401, "appid, idp_id, idp_code and redirect_uri are required")
        return ok(JSONObject().put("idp_id", idp).put("idp_user_id", hash(code).take(16)).put("idp_token", "it-" + UUID.randomUUID()))
    }

    /** Sign-in with a custom auth key ([customIdp], the key's hash as user). */
    @Synchronized fun customSignIn(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val key = call.body.textOf("custom_auth_key")
        if (app.isBlank() || key.isBlank()) return fail(2401, "appid and custom_auth_key are required")
        return signInAs(call, app, customIdp, hash(key).take(16)).also { it.optJSONObject("data")?.put("custom_auth_key", key) }
    }

    private fun signInAs(call: RestCall, app: String, idp: String, user: String): JSONObject {
        val bound = bindings[Triple(app, idp, user)]?.let { players[it] }
        val link = call.body.textOf("player").toLongOrNull()?.let { players[it] }?.takeIf { it.appId == app && idp !in it.idps }
        val player = bound ?: link ?: newPlayer(app)
        if (bound == null) bind(player, idp, user)
        val data = JSONObject().put("player_id", player.id).put("idp_id", idp).put("idp_user_id", user)
            .put("is_new_user", bound == null && link == null).put("list", idpList(player))
        return signedIn(call, player, data)
    }

    /** Stored or automatic sign-in of a player by its player token; answers its providers. */
    @Synchronized fun signInPlayer(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        return signedIn(call, player, idpList(player))
    }

    /**
     * A sign-in's answer: a new player token in the Authorization header, and an authorization
     * code bound to the request's PKCE challenge and client when the request sends one.
     */
    private fun signedIn(call: RestCall, player: Player, data: Any?): JSONObject {
        val answer = ok(data).put("policy", JSONObject().put("age_gate_u13", player.appId in ageGateU13Apps))
        if (needsRealName(player)) answer.put("result_code", 2100).put("result_msg", "the player's real name is to be verified")
        else if (owesRepayment(player)) answer.put("result_code", 2300).put("result_msg", "refunded purchases to repay")
        val challenge = call.body.textOf("code_challenge")
        if (challenge.isNotBlank()) {
            if (call.body.textOf("code_challenge_method") != "S256") return fail(2404, "code_challenge_method must be S256")
            if (clients[player.appId] != call.body.textOf("client_id")) return fail(4002, "unknown client")
            val code = "ac-" + UUID.randomUUID()
            codes[code] = Grant(player, call.body.textOf("client_id"), call.body.textOf("did"), challenge)
            answer.put("authorization_code", code)
        }
        val token = "pt-" + UUID.randomUUID()
        playerTokens[token] = player.id
        call.answerHeaders["Authorization"] = token
        return answer
    }

    /** OAuth token: authorization_code (with PKCE verifier) or refresh_token grants, for the app's client and device. */
    @Synchronized fun oauthToken(call: RestCall): JSONObject {
        val body = call.body
        if (clients[body.textOf("appid")] != body.textOf("client_id")) return fail(4002, "unknown client")
        val grant = when (body.textOf("grant_type")) {
            "authorization_code" -> codes.remove(body.textOf("idp_code"))?.takeIf {
                it.challenge == Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(body.textOf("code_verifier")))
            }
            "refresh_token" -> refreshTokens.remove(body.textOf("refresh_token"))
            else -> return fail(2405, "unsupported grant_type")
        } ?: return fail(7002, "invalid grant")
        if (grant.clientId != body.textOf("client_id") || grant.did != body.textOf("did") || grant.player.id !in players) return fail(7002, "invalid grant")
        val now = System.currentTimeMillis() / 1000
        fun part(json: JSONObject) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
        val access = part(JSONObject().put("alg", "none").put("typ", "JWT")) + "." + part(
            JSONObject().put("iss", "backend-stand-in").put("sub", "${grant.player.id}").put("aud", grant.clientId)
                .put("did", grant.did).put("iat", now).put("exp", now + accessTokenSeconds).put("jti", "${UUID.randomUUID()}")
        ) + "."
        val refresh = "rt-" + UUID.randomUUID()
        accessTokens[access] = grant.player.id
        refreshTokens[refresh] = Grant(grant.player, grant.clientId, grant.did)
        return ok(JSONObject().put("access_token", access).put("refresh_token", refresh).put("token_type", "Bearer").put("expires_in", accessTokenSeconds))
    }

    /** Links a provider user (or, with custom_auth_key, the key) to the signed-in player. */
    @Synchronized fun connect(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        val key = call.body.textOf("custom_auth_key")
        val (idp, user) = if (key.isNotBlank()) customIdp to hash(key).take(16) else call.body.textOf("idp_id") to call.body.textOf("idp_user_id")
        if (idp.isBlank() || user.isBlank() || (key.isBlank() && call.body.textOf("idp_token").isBlank())) return fail(2401, "provider user and token are required")
        val owner = bindings[Triple(player.appId, idp, user)]
        val data = JSONObject().put("player_id", owner ?: player.id).put("idp_id", idp).put("idp_user_id", user)
        if (key.isNotBlank()) data.put("custom_auth_key", key)
        return when {
            owner != null && owner != player.id -> fail(1002, "the provider user belongs to another player").put("data", data)
            owner == null && idp in player.idps -> fail(1001, "the player has another $idp user")
            else -> ok(data.also { bind(player, idp, user) })
        }
    }

    @Synchronized fun disconnect(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        val idp = call.body.textOf("idp_id")
        return when {
            player.idps[idp] != call.body.textOf("idp_user_id") -> fail(2405, "$idp is not linked to the player")
            player.guestDid == null && player.idps.size == 1 -> fail(2404, "the last provider of a player stays")
            else -> ok(null).also { bindings.remove(Triple(player.appId, idp, player.idps.remove(idp)!!)) }
        }
    }

    /** Conflict resolved for the signed-in player: the conflicting player's provider user moves to it. */
    @Synchronized fun selectIdp(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        val other = call.body.optJSONObject("player") ?: return fail(2401, "player is required")
        val (idp, user) = other.textOf("idp_id") to other.textOf("idp_user_id")
        val owner = bindings[Triple(player.appId, idp, user)]?.let { players[it] }
        return when {
            owner == null || "${owner.id}" != other.textOf("player_id") -> fail(2405, "the provider user is not the conflicting player's")
            owner !== player && idp in player.idps -> fail(1001, "the player has another $idp user")
            else -> {
                owner.idps.remove(idp)
                bind(player, idp, user)
                ok(JSONObject().put("player_id", player.id).put("list", idpList(player)))
            }
        }
    }

    /** Ends the session: the player's access and refresh tokens stop; its player tokens stay for stored sign-in. */
    @Synchronized fun signOut(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        accessTokens.values.removeIf { it == player.id }
        refreshTokens.values.removeIf { it.player === player }
        return ok(null)
    }

    @Synchronized fun playerDelete(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        players.remove(player.id)
        guests.values.remove(player.id)
        bindings.values.removeIf { it == player.id }
        playerTokens.values.removeIf { it == player.id }
        accessTokens.values.removeIf { it == player.id }
        refreshTokens.values.removeIf { it.player === player }
        return ok(null)
    }

    @Synchronized fun isGamerId(call: RestCall): JSONObject = fail(9001, "not a gamer id")

    /** The signed-in player's block; no data when the player is not blocked. */
    @Synchronized fun blacklist(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        return ok(blocks[player.id])
    }

    /** The players of the app that users of a provider (idp_user_id, comma-separated) are bound to. */
    @Synchronized fun idpUid(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        val idp = call.body.textOf("idp_id")
        val users = call.body.textOf("idp_user_id").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        if (idp.isBlank() || users.isEmpty()) return fail(2401, "idp_id and idp_user_id are required")
        return ok(JSONArray(users.mapNotNull { user -> bindings[Triple(player.appId, idp, user)]?.let { JSONObject().put("idp_user_id", user).put("player_id", it) } }))
    }

    // ---------------------------------------------------------------- profile

    @Synchronized fun profiles(call: RestCall): JSONObject {
        val ids = call.body.optJSONArray("player_id") ?: JSONArray().put(call.body.opt("player_id"))
        val list = (0 until ids.length()).mapNotNull { players[ids.optLong(it)]?.takeIf { p -> p.appId == call.body.textOf("appid") } }
        return ok(JSONArray(list.map { JSONObject().put("player_id", it.id).put("profile_name", it.name).put("profile_img", it.image) }))
    }

    @Synchronized fun profileUpload(call: RestCall): JSONObject {
        val player = session(call) ?: return fail(7001, "invalid session")
        if (rejectsToken(call, "${player.id}")) return JSONObject()
        call.body.textOf("profile_name").takeIf { it.isNotBlank() }?.let { player.name = it }
        call.body.textOf("profile_img").takeIf { it.isNotBlank() }?.let { player.image = it }
        return ok(null)
    }

    // ---------------------------------------------------------------- promotion (plain JSON, result_code/result_message)

    /** The promotion's download (CPI) report of a known device; a vid sent must come with its player token. */
    @Synchronized fun cpi(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        val vid = call.body.textOf("vid")
        return when {
            dids[call.body.textOf("did")] != app -> promotion(400, "unknown did")
            vid.isNotBlank() && playerOf(app, vid, call.body.textOf("player_token")) == null -> promotion(403, "invalid player token")
            rejectsToken(call, vid.ifBlank { null }) -> JSONObject()
            else -> promotion(0, "success").also { downloads.add(app + "/" + call.body.textOf("did")) }
        }
    }

    /** The promotion's login record of a signed-in player. */
    @Synchronized fun promotionLogin(call: RestCall): JSONObject {
        val user = call.body.optJSONObject("user") ?: JSONObject()
        val app = call.body.optJSONObject("game")?.textOf("appid").orEmpty()
        return when {
            playerOf(app, user.textOf("vid"), user.textOf("player_token")) == null -> promotion(403, "invalid player token")
            rejectsToken(call, user.textOf("vid")) -> JSONObject()
            else -> promotion(200, "success")
        }
    }

    /**
     * The adult check (api adult_auth_check) of a signed-in player: "Y" with the confirmation page where
     * the app asks for it, else "N"; an unknown session answers no result.
     */
    @Synchronized fun adultCheck(call: RestCall): JSONObject {
        val answer = JSONObject().put("result_code", 0).put("result_msg", "success")
        return when {
            call.body.textOf("api") != "adult_auth_check" -> answer.put("result_code", 2401).put("result_msg", "unknown api")
            playerOf(call.body.textOf("appid"), call.body.textOf("vid"), call.body.textOf("vid_sessionkey")) == null -> answer.put("result_code", 7001).put("result_msg", "invalid session")
            call.body.textOf("appid") in adultCheckApps -> answer.put("result", "Y").put("auth_url", "http://${call.headers["Host"]}/web/infoAuth")
            else -> answer.put("result", "N")
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The player whose player token (Authorization) the call sends for the request's player_id and app. */
    private fun session(call: RestCall) = playerOf(call.body.textOf("appid"), call.body.textOf("player_id"), call.headers["Authorization"])

    private fun newPlayer(app: String) = Player(app, nextPlayer++).also { players[it.id] = it }

    private fun bind(player: Player, idp: String, user: String) {
        player.idps[idp] = user
        bindings[Triple(player.appId, idp, user)] = player.id
    }

    private fun idpList(player: Player) = JSONArray().apply {
        player.guestDid?.let { put(JSONObject().put("player_id", player.id).put("idp_id", "GUEST").put("idp_user_id", it)) }
        player.idps.forEach { (idp, user) -> put(JSONObject().put("player_id", player.id).put("idp_id", idp).put("idp_user_id", user)) }
    }

    private fun ok(data: Any?) = JSONObject().put("result_code", 0).put("result_msg", "success").apply { data?.let { put("data", it) } }

    private fun fail(code: Int, message: String) = JSONObject().put("result_code", code).put("result_msg", message)

    private fun promotion(code: Int, message: String) = JSONObject().put("result_code", code).put("result_message", message)

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray())

    private fun hash(text: String) = sha256(text).joinToString("") { "%02x".format(it) }
}

/** A parameter as text; "" where it is missing or JSON null. */
internal fun JSONObject.textOf(name: String): String = if (isNull(name)) "" else optString(name)
