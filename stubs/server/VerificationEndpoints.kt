package server

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * The verification part of the backend stand-in ([BackendServer]), held in memory: identities that
 * a telecom checked ([Telecom]) and the player each is tied to, the devices each player registered,
 * and real-name verification of an app's players (the ID check of [IdRegistry], codes sent through
 * [Sms]).
 *
 * Identity (plain JSON, result_code 0 on success): a phone identity check answers the hashed DI (the
 * telecom's DI hashed for the app) and an identity signature; a signed-in player's exchange
 * (devices/actions, result 200) ties that identity to the player (the first one a player presents is
 * theirs, later ones must be the same person) and answers a signature of the player.
 * Devices (authv4 scheme and codes): a device is added as the player's first, or with the player's
 * signature (else 4002). Real name (china api scheme): each sign-in of a player of an app in
 * [realNameApps] answers 2100 until the player verified a real name and a phone.
 */
class VerificationEndpoints(private val authV4: AuthV4Endpoints) {

    /** Apps whose players verify their real name and phone before they play. */
    val realNameApps: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The texts the server sent to phones (the real-name phone codes). */
    val sms = Sms()

    private class Identity(val appId: String, val di: String, val hashedDi: String, val phoneCode: String, val phoneNumber: String)
    private class Device(val seq: Int, val key: String, val name: String, val model: String, val os: String)

    private val identities = HashMap<String, Identity>()
    private val playerIdentities = HashMap<Long, Identity>()
    private val playerSignatures = HashMap<String, Long>()
    private val devices = HashMap<Long, MutableList<Device>>()
    private var nextSeq = 1
    private val realNameTokens = HashMap<String, Pair<Long, String>>()
    private val idPhones = HashMap<String, String>()
    private val codes = HashMap<String, String>()
    private val confirmedPhones = HashSet<String>()
    private val verifiedPlayers: MutableSet<Long> = ConcurrentHashMap.newKeySet()

    init {
        authV4.needsRealName = { it.appId in realNameApps && it.id !in verifiedPlayers }
    }

    /** The player registered a device elsewhere (another phone of theirs). */
    @Synchronized fun registerDevice(playerId: Long, deviceKey: String, name: String) {
        devices.getOrPut(playerId) { ArrayList() }.add(Device(nextSeq++, deviceKey, name, name, "A"))
    }

    // ---------------------------------------------------------------- identity (plain JSON)

    /** A person's phone identity check by the telecom: the identity, hashed for the app, with its signature. */
    @Synchronized fun identityMobile(call: RestCall): JSONObject {
        val body = call.body
        val app = body.textOf("appid").ifBlank { return result(2401, "appid is required") }
        val (phoneCode, phoneNumber, birth) = Triple(body.textOf("phone_code"), body.textOf("phone_number"), body.textOf("birymd"))
        val di = runCatching { Telecom.identify(body.textOf("realname"), birth, phoneCode, phoneNumber) }
            .getOrElse { return result(1, "The telecom did not verify the phone's owner: ${it.message}") }
        val identity = Identity(app, di, sha256Hex("$app|$di"), phoneCode, phoneNumber)
        val signature = "is-" + UUID.randomUUID()
        identities[signature] = identity
        return result(0, "success").put("di_hash", identity.hashedDi).put("phone_code", phoneCode).put("phone_number", phoneNumber)
            .put("birymd", birth).put("date_of_birth", "${birth.take(4)}-${birth.substring(4, 6)}-${birth.takeLast(2)}")
            .put("identity_signature", signature)
    }

    /** The hashed DI of the identity the player is tied to. */
    @Synchronized fun diHash(call: RestCall): JSONObject {
        val vid = call.body.textOf("vid")
        val identity = playerIdentities[vid.toLongOrNull()]?.takeIf { it.appId == call.body.textOf("appid") }
            ?: return result(1, "The player has no verified identity.")
        return result(0, "success").put("vid", vid).put("di_hash", identity.hashedDi)
    }

    /** A verified identity (its signature and phone) tied to the signed-in player, for a signature of the player. */
    @Synchronized fun devicesActions(call: RestCall): JSONObject {
        val body = call.body
        val player = authV4.playerOf(body.textOf("appid"), body.textOf("vid"), body.textOf("vid_sessionkey"))
            ?: return JSONObject().put("result", 401).put("result_msg", "invalid session")
        val identity = identities[body.textOf("identity_signature")]
            ?.takeIf { it.appId == player.appId && it.phoneCode == body.textOf("phone_code") && it.phoneNumber == body.textOf("phone_number") }
            ?: return JSONObject().put("result", 400).put("result_msg", "no verified identity with this signature and phone")
        if (playerIdentities[player.id].let { it != null && it.di != identity.di }) {
            return JSONObject().put("result", 403).put("result_msg", "the identity is not the player's")
        }
        playerIdentities[player.id] = identity
        val signature = "ps-" + UUID.randomUUID()
        playerSignatures[signature] = player.id
        return JSONObject().put("result", 200).put("result_msg", "success").put("signature", signature)
    }

    // ---------------------------------------------------------------- devices (authv4 scheme)

    /** The player's phone (of the tied identity) and registered devices. */
    @Synchronized fun deviceGet(call: RestCall): JSONObject = asPlayer(call) { player ->
        val identity = playerIdentities[player.id]
        ok(JSONObject().put("player_id", player.id).put("phone_code", identity?.phoneCode ?: "").put("phone_number", identity?.phoneNumber ?: "")
            .put("device", JSONArray(devices[player.id].orEmpty().map { it.json() })))
    }

    /** The player's device with the request's device key; no data when it is not registered. */
    @Synchronized fun deviceGetSeq(call: RestCall): JSONObject = asPlayer(call) { player ->
        ok(devices[player.id]?.firstOrNull { it.key == call.body.textOf("device_key") }?.json())
    }

    /** Registers the device as the player's first, or with the player's signature. */
    @Synchronized fun deviceAdd(call: RestCall): JSONObject = asPlayer(call) { player ->
        val body = call.body
        val list = devices.getOrPut(player.id) { ArrayList() }
        val key = body.textOf("device_key").ifBlank { return@asPlayer fail(2401, "device_key is required") }
        val device = list.firstOrNull { it.key == key }
            ?: if (list.isNotEmpty() && playerSignatures[body.textOf("signature")] != player.id) return@asPlayer fail(4002, "A new device needs the signature of the player's verified identity.")
            else Device(nextSeq++, key, body.textOf("device_name"), body.textOf("device_model"), body.textOf("os")).also { list.add(it) }
        ok(JSONObject().put("seq", "${device.seq}").put("device_key", device.key))
    }

    @Synchronized fun deviceDelete(call: RestCall): JSONObject = asPlayer(call) { player ->
        if (devices[player.id]?.removeIf { "${it.seq}" == call.body.textOf("seq") } == true) ok(null) else fail(2405, "the player has no such device")
    }

    private fun Device.json() = JSONObject().put("seq", "$seq").put("device_key", key).put("device_name", name).put("device_model", model).put("os", os)

    /** The answer for the player whose player token (Authorization) the call sends, else 7001 (or HTTP 401 for a stale access token). */
    private fun asPlayer(call: RestCall, answer: (AuthV4Endpoints.Player) -> JSONObject): JSONObject {
        val player = authV4.playerOf(call.body.textOf("appid"), call.body.textOf("player_id"), call.headers["Authorization"])
            ?: return fail(7001, "invalid session")
        return if (authV4.rejectsToken(call, "${player.id}")) JSONObject() else answer(player)
    }

    // ---------------------------------------------------------------- real name (china api scheme)

    /** The player's real name and ID number, checked by the register: a token for the phone step, or done where the ID has a verified phone. */
    @Synchronized fun realName(call: RestCall): JSONObject = asPlayer(call) { player ->
        val idNo = call.body.textOf("id_no")
        runCatching { IdRegistry.check(call.body.textOf("realname"), idNo) }.onFailure { return@asPlayer fail(1, "The real name was not verified: ${it.message}") }
        val token = "rn-" + UUID.randomUUID()
        realNameTokens[token] = player.id to idNo
        val phoneVerified = idNo in idPhones
        if (phoneVerified) verifiedPlayers += player.id
        ok(JSONObject().put("token", token).put("is_phone_verified", phoneVerified))
    }

    /** Sends a code to the phone. */
    @Synchronized fun sendCode(call: RestCall): JSONObject {
        val phone = call.body.textOf("phone_number")
        val code = "%06d".format(Random.nextInt(1_000_000))
        runCatching { sms.send(phone, "Your verification code is $code.") }.onFailure { return fail(2, "${it.message}") }
        codes[phone] = code
        return ok(null)
    }

    /** The code the phone was sent, entered back: the phone is confirmed. */
    @Synchronized fun confirmPhone(call: RestCall): JSONObject {
        val phone = call.body.textOf("phone_number")
        if (codes[phone] == null || codes[phone] != call.body.textOf("auth_code")) return fail(3, "The code is not the one sent to the phone.")
        codes.remove(phone)
        confirmedPhones += phone
        return ok(null)
    }

    /** A confirmed phone given to the real-name token: the player is verified. */
    @Synchronized fun verifyPhone(call: RestCall): JSONObject {
        val phone = call.body.textOf("phone_number")
        val (player, idNo) = realNameTokens[call.body.textOf("token")] ?: return fail(4, "unknown token")
        if (!confirmedPhones.remove(phone)) return fail(5, "The phone is not confirmed.")
        idPhones[idNo] = phone
        verifiedPlayers += player
        return ok(null)
    }

    private fun result(code: Int, message: String) = JSONObject().put("result_code", code).put("result_msg", message)

    private fun ok(data: Any?) = result(0, "success").apply { data?.let { put("data", it) } }

    private fun fail(code: Int, message: String) = result(code, message)
}
