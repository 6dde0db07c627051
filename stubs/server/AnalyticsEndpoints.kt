package server

import java.util.UUID
import org.json.JSONObject

/**
 * The analytics part of the backend stand-in ([BackendServer]), held in memory: the logs each app
 * sent (/v1/recv, gzip JSON, answered {success, message}) and the concurrent-user beats
 * (/ccu3, the binary [BodyScheme.CCU] record; a beat resent to the standby host carries the
 * X-Ccu-Active-Status header). A session counts as concurrent while its last beat is younger than
 * [ccuWindowSeconds]. Remote logging is verified against the tokens the host issued.
 */
class AnalyticsEndpoints {

    private val logs = HashMap<String, MutableList<JSONObject>>()
    /** (product id, session id) -> the session's last beat, with received_at (ms) and standby. */
    private val beats = LinkedHashMap<Pair<Long, Long>, JSONObject>()

    /** The client beats every 2 minutes; a session missing a beat longer than this is gone. */
    var ccuWindowSeconds = 180L

    /** The logs the app sent, oldest first, each with the header fields of its batch under "header". */
    @Synchronized fun logs(appId: String): List<JSONObject> = logs[appId].orEmpty().toList()

    /** The last beat of each session of the app (product id = the app index) still counted as concurrent. */
    @Synchronized fun concurrentSessions(appIndex: Long): List<JSONObject> {
        val since = System.currentTimeMillis() - ccuWindowSeconds * 1000
        return beats.filter { (key, beat) -> key.first == appIndex && beat.getLong("received_at") >= since }.values.toList()
    }

    /** /v1/recv {appId, ..., logBody: [log]}: keeps each log that names its category. */
    @Synchronized fun receive(call: RestCall): JSONObject {
        val app = call.body.textOf("appId")
        val batch = call.body.optJSONArray("logBody")
        val entries = (0 until (batch?.length() ?: 0)).mapNotNull { batch?.optJSONObject(it) }
        val header = JSONObject(call.body.toString()).apply { remove("logBody") }
        return when {
            app.isBlank() -> answer(false, "appId is required")
            entries.isEmpty() -> answer(false, "logBody has no log")
            entries.any { it.textOf("category").isBlank() } -> answer(false, "a log has no category")
            else -> {
                val kept = logs.getOrPut(app) { ArrayList() }
                entries.forEach { kept += JSONObject(it.toString()).put("header", header) }
                answer(true, "${entries.size} logs received, ${kept.size} in all")
            }
        }
    }

    /** /ccu3: one beat of a session; answers how many sessions of the app are concurrent now. */
    @Synchronized fun beat(call: RestCall): JSONObject {
        val product = call.body.optLong("product_id")
        val session = call.body.optLong("session_id")
        if (product == 0L || session == 0L) return answer(false, "product_id and session_id are required")
        beats[product to session] = JSONObject(call.body.toString()).put("received_at", System.currentTimeMillis())
            .put("standby", call.headers["X-Ccu-Active-Status"] != null)
        return answer(true, "beat received").put("concurrent", concurrentSessions(product).size)
    }

    /** Remote-logging tokens the host issued: token -> (app id, minutes a session lasts). */
    private val remoteLoggingTokens = HashMap<String, Pair<String, Int>>()

    /** Issues [token] that lets the app send its logs for [minutes] (the debug link a developer hands a player carries it). */
    @Synchronized fun issueRemoteLoggingToken(appId: String, minutes: Int, token: String = UUID.randomUUID().toString()): String =
        token.also { remoteLoggingTokens[it] = appId to minutes }

    /** /configuration/verifyRemoteLogging {appid, token, did}: verify is true for a token issued for that app. */
    @Synchronized fun verifyRemoteLogging(call: RestCall): JSONObject {
        val app = call.body.textOf("appid")
        if (app.isBlank() || call.body.textOf("did").isBlank()) return JSONObject().put("result_code", 1).put("result_msg", "appid and did are required")
        val minutes = remoteLoggingTokens[call.body.textOf("token")]?.takeIf { it.first == app }?.second
        return JSONObject().put("result_code", 0).put("result_msg", "success")
            .put("data", JSONObject().put("verify", minutes != null).put("remain_minutes", minutes ?: 0))
    }

    private fun answer(success: Boolean, message: String) = JSONObject().put("success", success).put("message", message)
}
