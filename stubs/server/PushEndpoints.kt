/*
 * Push handlers keep everything in memory. The devices map is keyed by app id paired with a device
 * key: tokens uses the identifier's did, or the token when did is blank, while the legacy handlers
 * always use did. The push v4 methods return an HTTP status paired with a body, and their failures
 * come from refuse. The legacy methods go through legacy, which requires appid, and did unless
 * needsDid is false, and answers with errno bodies. project returns the host's settings, or builds
 * them once from a SHA-256 digest of the app id and caches them, so repeat calls give the same
 * sender id. Opens from both APIs append to the single opens list.
 */
package server

import java.security.MessageDigest
import java.util.Base64
import org.json.JSONObject

/**
 * The push part of the backend stand-in ([BackendServer]), held in memory per app id: each app's
 * FCM project (the host sets it with [setFcmProject]; otherwise one made from the app id), and per
 * device (its did, else its token) the push token it registered, the player it was registered
 * for and the player's consent (notice, night), plus every push open reported ([opens]).
 *
 * Push v4 (/push/...) is plain JSON: the data on HTTP 200, {code, reason} on a failure; an access
 * token sent must be a live one of the identifier's player (else 401). The legacy push API
 * (/api/..., .php paths) is plain JSON answered {errno (0 success), error, ...}.
 */
class PushEndpoints(private val auth: AuthV4Endpoints) {

    private class Device(val key: String) {
        var token = ""
        var market = ""
        var senderId = ""
        var playerId = ""
        var notice = false
        var night = false
        var model = ""
        var serverId = ""
        var gameLanguage = ""
    }

    private val projects = HashMap<String, JSONObject>()
    private val devices = HashMap<Pair<String, String>, Device>()

    /** Every push open reported, as sent. */
    val opens = ArrayList<JSONObject>()

    /** The app's Firebase project. */
    @Synchronized fun setFcmProject(appId: String, apiKey: String, projectId: String, applicationId: String, senderId: String) {
        projects[appId] = JSONObject().put("api_key", apiKey).put("project_id", projectId).put("application_id", applicationId).put("sender_id", senderId)
    }

    /** The devices registered for the app: {device, token, market, sender_id, player_id, notice, night, model, server_id, game_language}. */
    @Synchronized fun devices(appId: String) = devices.filterKeys { it.first == appId }.values.map {
        JSONObject().put("device", it.key).put("token", it.token).put("market", it.market).put("sender_id", it.senderId)
            .put("player_id", it.playerId).put("notice", it.notice).put("night", it.night).put("model", it.model)
            .put("server_id", it.serverId).put("game_language", it.gameLanguage)
    }

    // ---------------------------------------------------------------- push v4

    /** POST /push/apps/fcm/info {appid}. */
    @Synchronized fun fcmInfo(call: RestCall): Pair<Int, JSONObject> {
        val app = call.body.textOf("appid")
        return if (app.isBlank()) refuse(400, "appid is required") else 200 to project(app)
    }

    /** POST /push/apps/google/senderId {appid}. */
    @Synchronized fun senderIds(call: RestCall): Pair<Int, JSONObject> {
        val app = call.body.textOf("appid")
        return if (app.isBlank()) refuse(400, "appid is required")
        else 200 to JSONObject().put("sender_ids", listOf(project(app).getString("sender_id")))
    }

    /** POST /push/2/tokens: registers the device's token for the identified player with their consent. */
    @Synchronized fun tokens(call: RestCall): Pair<Int, JSONObject> {
        val body = call.body
        val app = body.optJSONObject("app")?.textOf("appid").orEmpty()
        val identifier = body.optJSONObject("identifier") ?: JSONObject()
        val playerId = identifier.textOf("playerId").ifBlank { identifier.textOf("vid") }
        val key = identifier.textOf("did").ifBlank { body.textOf("token") }
        return when {
            app.isBlank() || body.textOf("token").isBlank() || body.textOf("market").isBlank() -> refuse(400, "app.appid, market and token are required")
            identifier.length() == 0 -> refuse(400, "identifier is empty")
            auth.rejectsToken(call, playerId.ifBlank { null }) -> refuse(401, "invalid access token")
            else -> {
                val device = devices.getOrPut(app to key) { Device(key) }
                val agreement = body.optJSONObject("agreement") ?: JSONObject()
                device.token = body.textOf("token")
                device.market = body.textOf("market")
                device.senderId = body.textOf("senderId")
                device.playerId = playerId
                device.notice = agreement.optInt("notice") == 1
                device.night = agreement.optInt("night") == 1
                device.model = body.optJSONObject("device")?.textOf("model").orEmpty()
                device.serverId = body.optJSONObject("app")?.textOf("server_id").orEmpty()
                device.gameLanguage = body.optJSONObject("app")?.textOf("game_language").orEmpty()
                200 to device.agreement()
            }
        }
    }

    /** POST /push/agreement/info {identifier, app}: the consent last registered for the player, else for the device. */
    @Synchronized fun agreementInfo(call: RestCall): Pair<Int, JSONObject> {
        val app = call.body.optJSONObject("app")?.textOf("appid").orEmpty()
        val identifier = call.body.optJSONObject("identifier") ?: JSONObject()
        val playerId = identifier.textOf("playerId").ifBlank { identifier.textOf("vid") }
        if (auth.rejectsToken(call, playerId.ifBlank { null })) return refuse(401, "invalid access token")
        val device = devices.filterKeys { it.first == app }.values.let { all ->
            all.lastOrNull { playerId.isNotBlank() && it.playerId == playerId } ?: all.firstOrNull { it.key == identifier.textOf("did") }
        }
        return device?.let { 200 to it.agreement() } ?: refuse(404, "nothing registered for this player or device")
    }

    /** POST /push/opens: a push message opened, with the open data the message carried. */
    @Synchronized fun open(call: RestCall): Pair<Int, JSONObject> =
        if (call.body.length() == 0) refuse(400, "no open data")
        else 200 to JSONObject().put("opens", opens.apply { add(call.body) }.size)

    // ---------------------------------------------------------------- legacy push (errno)

    /** /api/sender.php {appid}. */
    @Synchronized fun sender(call: RestCall) = legacy(call, needsDid = false) { app, _ -> ok().put("sender", project(app).getString("sender_id")) }

    /** /api/token_reg.php: the device's token of each push service it names (gcm, amazon, jpush) for the player vid. */
    @Synchronized fun tokenReg(call: RestCall) = legacy(call) { app, did ->
        val (market, token) = listOf("google" to "gcm_token", "amazon" to "amazon_token", "jpush" to "jpush_token")
            .map { it.first to call.body.textOf(it.second) }.firstOrNull { it.second.isNotBlank() } ?: return@legacy fail(2, "no token")
        devices.getOrPut(app to did) { Device(did) }.apply {
            this.market = market
            this.token = token
            senderId = call.body.textOf("gcm_sender")
            playerId = call.body.textOf("vid")
            model = call.body.textOf("device")
        }
        ok()
    }

    /** /api/token_unreg.php {appid, did, os}. */
    @Synchronized fun tokenUnreg(call: RestCall) = legacy(call) { app, did ->
        if (devices.remove(app to did) == null) fail(3, "the device has no token") else ok()
    }

    /** /api/agree/v1/get.php {appid, did, vid}: agreement 1 once the device has a consent. */
    @Synchronized fun agreeGet(call: RestCall) = legacy(call) { app, did ->
        val device = devices[app to did]
        ok().put("agreement", if (device != null) 1 else 0).put("ad_push", if (device?.notice == true) 1 else 0).put("night_push", if (device?.night == true) 1 else 0)
    }

    /** /api/agree/v1/set.php {appid, did, vid, ad_push, night_push}. */
    @Synchronized fun agreeSet(call: RestCall) = legacy(call) { app, did ->
        devices.getOrPut(app to did) { Device(did) }.apply {
            notice = call.body.optInt("ad_push") == 1
            night = call.body.optInt("night_push") == 1
            call.body.textOf("vid").takeIf { it.isNotBlank() }?.let { playerId = it }
        }
        ok()
    }

    /** /api/confirm.php: a push message (bulk_id) opened on the device. */
    @Synchronized fun confirm(call: RestCall) = legacy(call) { _, _ ->
        if (call.body.textOf("bulk_id").isBlank()) fail(2, "bulk_id is required") else ok().put("opens", opens.apply { add(call.body) }.size)
    }

    // ---------------------------------------------------------------- helpers

    /** The host's project for the app, or one made from the app id. */
    private fun project(app: String) = projects.getOrPut(app) {
        val digest = MessageDigest.getInstance("SHA-256").digest(app.toByteArray())
        val sender = digest.take(5).fold(0L) { n, b -> n * 256 + (b.toInt() and 0xff) }.toString()
        JSONObject().put("api_key", Base64.getUrlEncoder().withoutPadding().encodeToString(digest))
            .put("project_id", "project-" + app.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-'))
            .put("application_id", "1:$sender:android:" + digest.takeLast(8).joinToString("") { "%02x".format(it) })
            .put("sender_id", sender)
    }

    private fun Device.agreement() = JSONObject().put("token", token).put("notice", if (notice) 1 else 0).put("night", if (night) 1 else 0)

    private fun refuse(status: Int, reason: String) = status to JSONObject().put("code", status).put("reason", reason)

    /** Runs [answer] for the app and device (did) the legacy request names. */
    private fun legacy(call: RestCall, needsDid: Boolean = true, answer: (app: String, did: String) -> JSONObject): JSONObject {
        val app = call.body.textOf("appid")
        val did = call.body.textOf("did")
        return if (app.isBlank() || (needsDid && did.isBlank())) fail(1, "appid and did are required") else answer(app, did)
    }

    private fun ok() = JSONObject().put("errno", 0).put("error", "")

    private fun fail(errno: Int, error: String) = JSONObject().put("errno", errno).put("error", error)
}
