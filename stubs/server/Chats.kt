package server

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat part of the backend stand-in ([BackendServer]): channels with their members, messages,
 * likes and reports, and each player's blocks, held in memory per game (each app id gets a game
 * index, which the socket token answers and the paths carry). The caller is the player of the
 * playerId header with a player token in Authorization. Answers are plain JSON {code, message,
 * data}, code 0 on success. The live connection is a WebSocket on /socket, opened with a socket
 * token: messages go over it, and the events of a channel reach its connected members. There is
 * no translator here: a translation is the text as sent.
 */
class Chats {

    private class Message(
        val id: String, val from: Long, val channelId: String, val text: String, val extraData: String,
        val time: Long, val reply: Message?, val mentioned: JSONArray?
    ) {
        val likes = LinkedHashSet<Long>()
    }

    private class Channel(
        val id: String, val type: String, val owner: Long, val name: String, val password: String,
        val maxMembers: Int, val history: Boolean, val time: Long
    ) {
        val members = LinkedHashSet<Long>()
        val messages = ArrayList<Message>()
        val translating = HashSet<Long>()
        val reports = ArrayList<JSONObject>()
    }

    private class Game {
        val channels = LinkedHashMap<String, Channel>()
        val blocks = HashMap<Long, LinkedHashMap<Long, Long>>()
        fun blocked(by: Long, player: Long) = blocks[by]?.containsKey(player) == true
    }

    /** An open connection of a player. */
    private class Session(val gameIndex: Int, val playerId: Long, val out: OutputStream) {
        val since = System.currentTimeMillis()
    }

    private val gameIndexes = HashMap<String, Int>()
    private val games = HashMap<Int, Game>()
    private val tokens = HashMap<String, Pair<Int, Long>>()
    private val sessions = ArrayList<Session>()
    private var messageCount = 0

    private fun ok(data: JSONObject = JSONObject()) = 200 to JSONObject().put("code", 0).put("message", "success").put("data", data)

    private fun fail(status: Int, message: String) = status to JSONObject().put("code", status).put("message", message)

    private fun time(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(millis))

    /** Runs [answer] for the calling player in the game of the path's first group, under one lock. */
    private fun asPlayer(call: RestCall, answer: (Long, Game) -> Pair<Int, JSONObject>): Pair<Int, JSONObject> = synchronized(this) {
        val playerId = call.headers["playerId"]?.toLongOrNull()
        if (playerId == null || call.headers["Authorization"].isNullOrBlank()) return fail(403, "sign in first")
        val gameIndex = call.path.firstOrNull()?.toIntOrNull()
        if (gameIndex == null || gameIndexes[call.headers["appId"].orEmpty()] != gameIndex) return fail(403, "unknown game index $gameIndex")
        answer(playerId, games.getOrPut(gameIndex) { Game() })
    }

    /** As [asPlayer], with the channel of the path's second group. */
    private fun inChannel(call: RestCall, answer: (Long, Game, Channel) -> Pair<Int, JSONObject>) = asPlayer(call) { playerId, game ->
        game.channels[call.path[1]]?.let { answer(playerId, game, it) } ?: fail(404, "no such channel")
    }

    private fun Channel.json() = JSONObject().put("channelId", id).put("type", type).put("owner", "$owner").put("channelName", name)
        .put("memberCount", members.size).put("maxMemberCount", maxMembers).put("regTime", time(time)).put("regTimeMillis", time)
        .put("chatHistoryAllowed", history)

    private fun Message.json(translated: Boolean) = JSONObject().put("messageId", id).put("from", from).put("to", channelId)
        .put("message", text).put("translated", translated).put("translatedMessage", if (translated) text else "").put("extraData", extraData)
        .put("timestamp", time(time)).put("timestampMillis", time).put("mentionedPlayerIds", mentioned)
        .apply {
            reply?.let { put("replyMessageId", it.id).put("replyMessage", it.text).put("replyExtraData", it.extraData) }
            if (likes.isNotEmpty()) put("reactions", JSONObject().put("Like", JSONArray(likes)))
        }

    private fun Game.members(channel: Channel) = JSONArray(channel.members.map { member ->
        val since = sessions.filter { games[it.gameIndex] === this && it.playerId == member }.maxOfOrNull { it.since }
        JSONObject().put("playerId", member).put("connectedTime", since?.let { time(it) } ?: "").put("connectedTimeMillis", since ?: 0)
    })

    /** Sends an event to the connected players of [to] in this game. */
    private fun Game.push(to: Collection<Long>, event: (Long) -> JSONObject) =
        sessions.filter { games[it.gameIndex] === this && it.playerId in to }.forEach { write(it.out, 1, event(it.playerId).toString().toByteArray()) }

    private fun Channel.event(type: String, extra: JSONObject.() -> Unit = {}) = { _: Long ->
        val now = System.currentTimeMillis()
        JSONObject().put("type", type).put("channelId", id).put("timestamp", time(now)).put("timestampMillis", now).apply(extra)
    }

    /** POST /client/v1/users/{playerId}/hive-token {appId, did, hiveSdkToken}: a socket token and the app's game index. */
    fun socketToken(call: RestCall): Pair<Int, JSONObject> = synchronized(this) {
        val appId = call.body.optString("appId")
        val playerId = call.path[0].toLongOrNull()
        if (appId.isBlank() || call.body.optString("hiveSdkToken").isBlank() || playerId == null) return fail(400, "appId, hiveSdkToken and a player id are required")
        val gameIndex = gameIndexes.getOrPut(appId) { gameIndexes.size + 1 }
        val token = UUID.randomUUID().toString()
        tokens[token] = gameIndex to playerId
        ok(JSONObject().put("gameIndex", gameIndex).put("socketAddress", "ws://${call.headers["Host"]}/socket").put("token", token))
    }

    /** POST /{gameIndex}/channel and /channel/1on1: a new channel with the caller as owner and member. */
    fun createChannel(call: RestCall) = asPlayer(call) { playerId, game ->
        val body = call.body
        val oneOnOne = call.path.size > 1
        val type = if (oneOnOne) "ONE_ON_ONE" else body.optString("type")
        val other = body.optLong("otherPlayerId")
        when {
            body.optString("channelId").isBlank() -> fail(400, "channelId is required")
            body.optString("channelId") in game.channels -> fail(409, "the channel exists")
            !oneOnOne && type !in listOf("PRIVATE", "PUBLIC", "GROUP") -> fail(400, "unknown type $type")
            type in listOf("PRIVATE", "PUBLIC") && body.optInt("maxMemberCount") <= 0 -> fail(400, "maxMemberCount must be above 0")
            oneOnOne && (other <= 0 || other == playerId) -> fail(400, "otherPlayerId is required")
            else -> {
                val channel = Channel(body.optString("channelId"), type, playerId, body.optString("channelName"),
                    if (body.isNull("password")) "" else body.optString("password"),
                    if (oneOnOne) 2 else body.optInt("maxMemberCount"), body.optBoolean("chatHistoryAllowed", true), System.currentTimeMillis())
                channel.members += playerId
                if (oneOnOne) channel.members += other
                game.channels[channel.id] = channel
                ok()
            }
        }
    }

    /** GET /{gameIndex}/channels?type&channelId&channelName&sort&pageOrder&pageSize&pageNumber: public channels and the caller's. */
    fun channels(call: RestCall) = asPlayer(call) { playerId, game ->
        val q = call.query
        var found = game.channels.values.filter {
            (it.type == "PUBLIC" || playerId in it.members) && (q["type"].isNullOrEmpty() || it.type == q["type"]) &&
                it.id.contains(q["channelId"].orEmpty()) && it.name.contains(q["channelName"].orEmpty())
        }.sortedWith(compareBy<Channel> { when (q["sort"]) { "channelName" -> it.name; "regTime" -> it.time; else -> it.id } })
        if (q["pageOrder"] == "desc") found = found.reversed()
        val size = q["pageSize"]?.toIntOrNull()?.takeIf { it > 0 } ?: 10
        val number = q["pageNumber"]?.toIntOrNull()?.takeIf { it > 0 } ?: 1
        ok(JSONObject().put("content", JSONArray(found.drop((number - 1) * size).take(size).map { it.json() }))
            .put("page", JSONObject().put("size", size).put("currentPage", number).put("totalElements", found.size)
                .put("totalPages", (found.size + size - 1) / size)))
    }

    /** GET /{gameIndex}/channels/{channelId}. */
    fun channelInfo(call: RestCall) = inChannel(call) { _, game, channel ->
        ok(JSONObject().put("info", channel.json()).put("members", game.members(channel)))
    }

    /** GET /{gameIndex}/channels/{channelId}/members. */
    fun channelMembers(call: RestCall) = inChannel(call) { _, game, channel -> ok(JSONObject().put("members", game.members(channel))) }

    /** DELETE /{gameIndex}/channels/{channelId}: the owner only. */
    fun deleteChannel(call: RestCall) = inChannel(call) { playerId, game, channel ->
        if (channel.owner != playerId) return@inChannel fail(403, "only the owner deletes the channel")
        game.channels.remove(channel.id)
        game.push(channel.members, channel.event("DeletedChannel"))
        ok()
    }

    /** POST /{gameIndex}/channels/{channelId}/enter {playerId, password}. */
    fun enter(call: RestCall) = inChannel(call) { playerId, game, channel ->
        when {
            playerId in channel.members -> ok()
            channel.type == "ONE_ON_ONE" -> fail(403, "a one-on-one channel takes no one else")
            channel.password.isNotEmpty() && channel.password != call.body.optString("password") -> fail(403, "wrong password")
            channel.maxMembers > 0 && channel.members.size >= channel.maxMembers -> fail(409, "the channel is full")
            else -> {
                channel.members += playerId
                game.push(channel.members, channel.event("EnteredMember") { put("playerId", playerId) })
                ok()
            }
        }
    }

    /** POST /{gameIndex}/channels/{channelId}/exit {playerId}. */
    fun exit(call: RestCall) = inChannel(call) { playerId, game, channel ->
        if (playerId !in channel.members) return@inChannel fail(404, "not a member")
        game.push(channel.members, channel.event("ExitedMember") { put("playerId", playerId) })
        channel.members -= playerId
        channel.translating -= playerId
        ok()
    }

    /** GET /client/v2/games/{gameIndex}/channels/{channelId}/messages?prevSize&nextSize&messageId&order: a member's page of history. */
    fun messages(call: RestCall) = inChannel(call) { playerId, _, channel ->
        if (playerId !in channel.members) return@inChannel fail(403, "not a member")
        val all = channel.messages
        val q = call.query
        // Up to prevSize messages before the given one (before the end without one) and nextSize after it.
        val base = q["messageId"]?.takeIf { it.isNotEmpty() }?.let { id -> all.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: return@inChannel fail(404, "no such message") } ?: all.size
        val start = maxOf(0, base - maxOf(0, q["prevSize"]?.toIntOrNull() ?: 20))
        val after = minOf(all.size, base + 1)
        val end = minOf(all.size, after + maxOf(0, q["nextSize"]?.toIntOrNull() ?: 0))
        val page = all.subList(start, base) + all.subList(after, end)
        val content = (if (q["order"] == "reg_time_desc") page.reversed() else page).map { it.json(playerId in channel.translating) }
        ok(JSONObject().put("content", JSONArray(content)).put("hasPrev", start > 0).put("prevMessageId", page.firstOrNull()?.id ?: "")
            .put("hasNext", end < all.size).put("nextMessageId", page.lastOrNull()?.id ?: ""))
    }

    /** POST /{gameIndex}/translation {playerId, channelId, enabled}: a member's setting. */
    fun translation(call: RestCall) = asPlayer(call) { playerId, game ->
        val channel = game.channels[call.body.optString("channelId")] ?: return@asPlayer fail(404, "no such channel")
        when {
            playerId !in channel.members -> fail(403, "not a member")
            call.body.optBoolean("enabled") -> { channel.translating += playerId; ok() }
            else -> { channel.translating -= playerId; ok() }
        }
    }

    /** POST /{gameIndex}/translate {text, from, to: [language]}. */
    fun translate(call: RestCall) = asPlayer(call) { _, _ ->
        val text = call.body.optString("text")
        val to = call.body.optJSONArray("to") ?: JSONArray().apply { call.body.optString("to").takeIf { it.isNotBlank() }?.let { put(it) } }
        if (text.isBlank() || to.length() == 0) return@asPlayer fail(400, "text and a target language are required")
        val translations = JSONObject()
        for (i in 0 until to.length()) translations.put(to.optString(i), text)
        ok(JSONObject().put("translations", translations))
    }

    /** POST /{gameIndex}/reports/abuse {channelId, messageId, reporteePlayerId, reporterPlayerId, reasonType, reasonDetail}. */
    fun report(call: RestCall) = asPlayer(call) { playerId, game ->
        val body = call.body
        val channel = game.channels[body.optString("channelId")] ?: return@asPlayer fail(404, "no such channel")
        val message = channel.messages.firstOrNull { it.id == body.optString("messageId") } ?: return@asPlayer fail(404, "no such message")
        when {
            message.from != body.optLong("reporteePlayerId") -> fail(400, "the message is not the reportee's")
            body.optString("reasonType") !in listOf("INSULT", "FRAUD", "SPAM", "ETC") -> fail(400, "unknown reasonType")
            else -> { channel.reports += JSONObject(body.toString()).put("reporterPlayerId", playerId); ok() }
        }
    }

    /** POST and DELETE /plugin/client/like/v1/games/{gameIndex}/channels/{channelId}/messages/{messageId}[/players/{playerId}]. */
    fun like(call: RestCall) = inChannel(call) { playerId, game, channel ->
        val message = channel.messages.firstOrNull { it.id == call.path[2] } ?: return@inChannel fail(404, "no such message")
        val adding = call.path.size == 3
        if (playerId !in channel.members) return@inChannel fail(403, "not a member")
        if (!adding && call.path[3] != "$playerId") return@inChannel fail(403, "a player removes only their own like")
        if (adding && !message.likes.add(playerId)) return@inChannel fail(409, "already liked")
        if (!adding && !message.likes.remove(playerId)) return@inChannel fail(409, "not liked")
        game.push(channel.members, channel.event(if (adding) "AddReaction" else "RemoveReaction") {
            put("messageId", message.id).put("playerId", playerId).put("reactionType", "Like")
        })
        ok()
    }

    /** As [asPlayer], for the caller's own user path /client/v1/games/{gameIndex}/users/{playerId}/... */
    private fun asUser(call: RestCall, answer: (Long, Game) -> Pair<Int, JSONObject>) = asPlayer(call) { playerId, game ->
        if (call.path[1] != "$playerId") fail(403, "another player's data") else answer(playerId, game)
    }

    /** GET .../users/{playerId}/channels: the channels the player is in. */
    fun channelsOfUser(call: RestCall) = asUser(call) { playerId, game ->
        ok(JSONObject().put("channels", JSONArray(game.channels.values.filter { playerId in it.members }.map { it.json() })))
    }

    /** GET .../users/{playerId}/blocks. */
    fun blocks(call: RestCall) = asUser(call) { playerId, game ->
        ok(JSONObject().put("blockedUsers", JSONArray(game.blocks[playerId].orEmpty().map { (blocked, at) ->
            JSONObject().put("playerId", blocked).put("blockedTime", time(at)).put("blockedTimeMillis", at)
        })))
    }

    /** POST .../users/{playerId}/block/{blockPlayerId}. */
    fun block(call: RestCall) = asUser(call) { playerId, game ->
        val target = call.path[2].toLongOrNull()
        val blocks = game.blocks.getOrPut(playerId) { LinkedHashMap() }
        when {
            target == null || target == playerId -> fail(400, "no such player to block")
            target in blocks -> fail(409, "already blocked")
            else -> { blocks[target] = System.currentTimeMillis(); ok() }
        }
    }

    /** DELETE .../users/{playerId}/block/{blockedPlayerId}. */
    fun unblock(call: RestCall) = asUser(call) { playerId, game ->
        if (game.blocks[playerId]?.remove(call.path[2].toLongOrNull()) == null) fail(404, "not blocked") else ok()
    }

    /** A WebSocket upgrade on /socket with a socket token in Authorization: serves the connection until it closes. */
    fun socket(client: Socket, input: InputStream, headers: Map<String, String>) {
        val out = client.getOutputStream()
        val (gameIndex, playerId) = synchronized(this) { tokens[headers["Authorization"].orEmpty()] }
            ?: return out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
        val accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
            .digest((headers["Sec-WebSocket-Key"].orEmpty() + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))
        // The upgrade is answered without checking the Upgrade, Connection and
        // Sec-WebSocket-Version headers, or that Sec-WebSocket-Key is present. RFC 6455 has a
        // server answer such a request with an error such as 400, not 101.
        out.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: $accept\r\n\r\n".toByteArray())
        client.soTimeout = 0
        val session = Session(gameIndex, playerId, out)
        synchronized(this) { sessions += session }
        try {
            while (true) {
                val (opcode, data) = readFrame(input) ?: break
                // The FIN bit is never read, and only opcodes 1, 8 and 9 are acted on. A
                // continuation (0) or binary (2) frame is dropped, and the first piece of a
                // fragmented text message is parsed on its own. RFC 6455 instead joins the
                // fragments into one message before it is handled.
                when (opcode) {
                    1 -> synchronized(this) { write(out, 1, onFrame(session, runCatching { JSONObject(String(data)) }.getOrElse { JSONObject() }).toString().toByteArray()) }
                    8 -> { write(out, 8, data); break }
                    9 -> write(out, 10, data)
                }
            }
        } finally {
            synchronized(this) { sessions -= session }
        }
    }

    /** Ends every open connection (the server stops). */
    fun close() = synchronized(this) { sessions.forEach { runCatching { it.out.close() } } }

    /** A frame of the connection: a channel or direct message. Answers its Result frame. */
    private fun onFrame(session: Session, frame: JSONObject): JSONObject {
        val game = games.getOrPut(session.gameIndex) { Game() }
        val from = session.playerId
        val now = System.currentTimeMillis()
        fun result(code: Int, message: String) = JSONObject().put("type", "Result").put("requestId", frame.opt("requestId")).put("code", code).put("message", message)
        val extraData = if (frame.isNull("extraData")) "" else frame.optString("extraData")
        when (frame.optString("type")) {
            "ChannelMessage" -> {
                val channel = game.channels[frame.optString("channelId")] ?: return result(404, "no such channel")
                if (from !in channel.members) return result(403, "enter the channel first")
                val reply = channel.messages.firstOrNull { it.id == frame.optString("replyMessageId") }
                val message = Message("${++messageCount}", from, channel.id, frame.optString("message"), extraData, now, reply, frame.optJSONArray("mentionedPlayerIds"))
                if (channel.history) channel.messages += message
                game.push(channel.members.filter { !game.blocked(it, from) }) { to ->
                    message.json(to in channel.translating).put("type", "ChannelMessage")
                }
            }
            "DirectMessage" -> {
                val to = frame.optLong("toPlayerId")
                if (sessions.none { it.gameIndex == session.gameIndex && it.playerId == to }) return result(404, "the player is not connected")
                if (!game.blocked(to, from)) game.push(listOf(to)) {
                    JSONObject().put("type", "DirectMessage").put("messageId", "${++messageCount}").put("from", from).put("to", to)
                        .put("message", frame.optString("message")).put("extraData", extraData).put("timestamp", time(now)).put("timestampMillis", now)
                }
            }
            else -> return result(400, "unknown frame type")
        }
        return result(0, "success")
    }

    /** One frame (as a client sends it: masked, whole): its opcode and payload; null at the end. */
    private fun readFrame(input: InputStream): Pair<Int, ByteArray>? {
        val head = input.read()
        val second = input.read()
        if (head < 0 || second < 0) return null
        var length = (second and 0x7f).toLong()
        if (length >= 126) length = input.readNBytes(if (length == 126L) 2 else 8).fold(0L) { sum, b -> (sum shl 8) or (b.toLong() and 0xff) }
        // A frame without a mask is read as it stands and served like any other, while under RFC
        // 6455 a server closes the connection when a client frame has no mask.
        val mask = if (second and 0x80 != 0) input.readNBytes(4) else null
        val data = input.readNBytes(length.toInt())
        mask?.let { for (i in data.indices) data[i] = (data[i].toInt() xor it[i % 4].toInt()).toByte() }
        return (head and 0x0f) to data
    }

    /** Writes one whole unmasked frame. */
    private fun write(out: OutputStream, opcode: Int, data: ByteArray) = synchronized(out) {
        out.write(0x80 or opcode)
        when {
            data.size < 126 -> out.write(data.size)
            data.size < 65536 -> out.write(byteArrayOf(126, (data.size shr 8).toByte(), data.size.toByte()))
            else -> { out.write(127); out.write(ByteArray(4)); out.write(byteArrayOf((data.size shr 24).toByte(), (data.size shr 16).toByte(), (data.size shr 8).toByte(), data.size.toByte())) }
        }
        out.write(data)
        out.flush()
    }
}
