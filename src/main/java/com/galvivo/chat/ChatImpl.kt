/*
 * Coordinates two kinds of chat traffic. Requests are built as protocol.chat Protocol objects,
 * each given the current game index, and all go through the private send helper. That helper signs
 * them as the player and posts the result to the main thread. For the live connection, connect
 * first fetches a socket token, records the game index that comes back and opens ChatSocket. The
 * socket then calls back into onEvent and disconnected, which fan out to listener maps keyed by
 * strings the callers choose. Joined channels and their history come from the requests; live
 * frames only add to them.
 */
package com.galvivo.chat

import android.os.Handler
import android.os.Looper
import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveChat
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.asSignedInPlayer
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.chat.ChatResponse
import com.galvivo.protocol.chat.ReportMessage
import com.galvivo.protocol.chat.Translate
import com.galvivo.protocol.chat.channel.AddLike
import com.galvivo.protocol.chat.channel.CreateChannel
import com.galvivo.protocol.chat.channel.CreateOneOnOneChannel
import com.galvivo.protocol.chat.channel.DeleteChannel
import com.galvivo.protocol.chat.channel.EnterChannel
import com.galvivo.protocol.chat.channel.ExitChannel
import com.galvivo.protocol.chat.channel.GetChannelInfo
import com.galvivo.protocol.chat.channel.GetChannelMembers
import com.galvivo.protocol.chat.channel.GetChannels
import com.galvivo.protocol.chat.channel.MessageList
import com.galvivo.protocol.chat.channel.RemoveLike
import com.galvivo.protocol.chat.channel.TranslationSetting
import com.galvivo.protocol.chat.user.BlockMember
import com.galvivo.protocol.chat.user.GetBlockMembers
import com.galvivo.protocol.chat.user.GetChannelsByUser
import com.galvivo.protocol.chat.user.GetSocketToken
import com.galvivo.protocol.chat.user.UnblockMember
import com.galvivo.standalone.HiveLifecycle
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * The chat module behind [com.galvivo.Chat]. Channels, members, history, reactions, translation,
 * reports and blocks go as the requests of protocol.chat for the signed-in player; messages and
 * the events of joined channels travel over the live connection ([ChatSocket]), opened with the
 * socket token. Every listener is answered on the main thread.
 */
internal object ChatImpl : HiveChat {

    /**
     * Every listener callback is posted here, so callers are answered on the main thread whatever
     * thread the socket or the protocol uses.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Each map is keyed by the caller's unique key: adding again under the same key replaces the
     * listener, and removing an absent key does nothing. Concurrent maps let adds and removes from
     * other threads happen while the main thread iterates the values.
     */
    private val connectionListeners = ConcurrentHashMap<String, Chat.ConnectionListener>()
    private val channelListeners = ConcurrentHashMap<String, Chat.ChannelListener>()
    private val directMessageListeners = ConcurrentHashMap<String, Chat.DirectMessageListener>()
    private val customDataListeners = ConcurrentHashMap<String, Chat.CustomDataListener>()
    private val userListeners = ConcurrentHashMap<String, Chat.UserListener>()

    /** Callers of connect waiting for the connect under way; null while none is under way. */
    private var connecting: MutableList<Chat.ConnectListener>? = null

    /** The game index the socket token answered; before the first connect, the app's metadata one. */
    private var socketGameIndex: Int? = null
    /**
     * Falls back to -1 when neither the socket token nor the configured game index gives a number.
     */
    private val gameIndex get() = socketGameIndex ?: Configuration.gameIndex.toIntOrNull() ?: -1

    /**
     * Read on every use, so requests follow the account signed in at that moment. Without a vid
     * the id is empty, and toLongOrNull turns it into null wherever a number is sent.
     */
    private val playerId get() = HiveLifecycle.getAccount().vid ?: ""

    override val isConnected: Boolean get() = ChatSocket.isConnected

    /**
     * Callers share one attempt: the first caller starts it, and every listener added before it
     * finishes gets the same result.
     */
    override fun connect(listener: Chat.ConnectListener) {
        // The account is read once, before locking, and this attempt uses that snapshot
        // throughout.
        val account = HiveLifecycle.getAccount()
        synchronized(this) {
            // If a connect is already under way, this listener waits for its result and no second
            // token request is made.
            connecting?.let { it.add(listener); return }
            connecting = mutableListOf(listener)
        }
        when {
            // When already connected, this answers success at once, still through connected, so
            // waiters and connection listeners hear onConnectCompleted and onConnected again.
            ChatSocket.isConnected -> mainHandler.post { connected(ResultAPI()) }
            // With no signed-in player, the attempt fails with a sign-in-first result without any
            // request being sent.
            account.vid.isNullOrEmpty() -> mainHandler.post { connected(ResultAPI(ResultAPI.Code.AuthV4SigninFirst, "sign in first")) }
            else -> {
                // Connection listeners hear that connecting began only when a token is actually
                // requested.
                mainHandler.post { connectionListeners.values.forEach { it.onConnectStarted() } }
                send(Protocol { GetSocketToken().also { it.playerId = playerId } }
                    .setParam(HiveKeys.KEY_appId, Configuration.appId)
                    .setParam(HiveKeys.KEY_did, account.did ?: "")
                    .setParam(HiveKeys.KEY_hiveSdkToken, account.vidSession ?: ""), { it.response }) { result, request ->
                    if (result.isFailure) return@send connected(result)
                    // Stored before the socket opens, so requests built after this use the game
                    // index the server answered instead of the configured one.
                    socketGameIndex = request.response.gameIndex
                    // The socket's open result is posted, so connected runs on the main thread on
                    // this path as on the others.
                    ChatSocket.open(request.response.socketAddress, request.response.token) { mainHandler.post { connected(it) } }
                }
            }
        }
    }

    /** Answers every caller of the finished connect and the connection listeners. */
    @Suppress("DEPRECATION")
    private fun connected(result: ResultAPI) {
        // Takes the waiting list and clears it in one locked step. A connect called from inside
        // one of these listeners therefore starts a new attempt instead of joining the finished
        // one.
        val listeners = synchronized(this) { connecting.orEmpty().also { connecting = null } }
        LoggerImpl.i("[Chat] connect: $result")
        listeners.forEach { it.onResult(result) }
        // onConnected follows onConnectCompleted only on success; both go to every registered
        // connection listener.
        connectionListeners.values.forEach {
            it.onConnectCompleted(result)
            if (result.isSuccess) it.onConnected()
        }
    }

    /** Called by the socket when an open connection ends. */
    internal fun disconnected() = mainHandler.post { connectionListeners.values.forEach { it.onDisconnected() } }

    /** Connects, then answers with the channels the player is in (all of them joined again). */
    @Deprecated("Use connect() instead. Will be removed in the next version")
    override fun reconnect(listener: Chat.ReconnectListener) = connect { result ->
        if (result.isFailure) listener.onResult(result, ArrayList(), ArrayList())
        else getChannelsByUser { channelsResult, channels ->
            listener.onResult(channelsResult, ArrayList(channels.map { it.channelId }), ArrayList())
        }
    }

    /**
     * Listeners hear onDisconnected only when ChatSocket.close returns true; the caller is
     * answered with success either way.
     */
    override fun disconnect(listener: Chat.DisconnectListener) {
        if (ChatSocket.close()) disconnected()
        mainHandler.post { listener.onResult(ResultAPI()) }
    }

    /**
     * Registration is by key only, and each listener kind has its own map, so one key can be used
     * for several kinds without conflict.
     */
    override fun addConnectionListener(uniqueKey: String, listener: Chat.ConnectionListener) { connectionListeners[uniqueKey] = listener }
    override fun removeConnectionListener(uniqueKey: String) { connectionListeners.remove(uniqueKey) }
    override fun addDirectMessageListener(uniqueKey: String, listener: Chat.DirectMessageListener) { directMessageListeners[uniqueKey] = listener }
    override fun removeDirectMessageListener(uniqueKey: String) { directMessageListeners.remove(uniqueKey) }
    override fun addChannelListener(uniqueKey: String, listener: Chat.ChannelListener) { channelListeners[uniqueKey] = listener }
    override fun removeChannelListener(uniqueKey: String) { channelListeners.remove(uniqueKey) }
    override fun addCustomDataListener(uniqueKey: String, listener: Chat.CustomDataListener) { customDataListeners[uniqueKey] = listener }
    override fun removeCustomDataListener(uniqueKey: String) { customDataListeners.remove(uniqueKey) }
    override fun addUserListener(uniqueKey: String, listener: Chat.UserListener) { userListeners[uniqueKey] = listener }
    override fun removeUserListener(uniqueKey: String) { userListeners.remove(uniqueKey) }

    /** An event frame of the connection, handed to the listeners of its kind. */
    @Suppress("DEPRECATION")
    internal fun onEvent(event: JSONObject) = mainHandler.post {
        // Fields shared by most event kinds are read once. optString and optLong give an empty
        // string or 0 for a missing key, so a partial frame still builds its object.
        val channelId = event.optString("channelId")
        val time = event.optString("timestamp")
        val millis = event.optLong("timestampMillis")
        // Dispatches on the frame's type; an unrecognized type is only logged.
        when (event.optString("type")) {
            "ChannelMessage" -> event.toChannelMessage().let { m -> channelListeners.values.forEach { it.onChannelMessage(m) } }
            "ChannelNoticeMessage" -> Chat.ChannelNoticeMessage(channelId, event.optString("from"), event.optString("message"), time, millis)
                .let { m -> channelListeners.values.forEach { it.onNoticeMessage(m) } }
            "EnteredMember" -> Chat.EnteredMember(channelId, event.optLong("playerId"), time, millis)
                .let { m -> channelListeners.values.forEach { it.onEnteredMember(m) } }
            "ExitedMember" -> Chat.ExitedMember(channelId, event.optLong("playerId"), time, millis)
                .let { m -> channelListeners.values.forEach { it.onExitedMember(m) } }
            "DeletedChannel" -> Chat.DeletedChannel(channelId, time, millis).let { c -> channelListeners.values.forEach { it.onDeletedChannel(c) } }
            "AddReaction", "RemoveReaction" -> Chat.ReactionType.getValue(event.optString("reactionType"))?.let { type ->
                val reaction = Chat.Reaction(channelId, event.optString("messageId"), event.optLong("playerId"), type)
                // An unknown reactionType makes getValue give null and the event is dropped;
                // otherwise the single reaction object goes to onAddReaction or onRemoveReaction
                // according to the frame's type.
                channelListeners.values.forEach { if (event.optString("type") == "AddReaction") it.onAddReaction(reaction) else it.onRemoveReaction(reaction) }
            }
            "DirectMessage" -> Chat.DirectMessage(event.optString("messageId"), event.optLong("from"), event.optLong("to"),
                event.optString("message"), event.optString("extraData"), time, millis).let { m ->
                userListeners.values.forEach { it.onDirectMessage(m) }
                // A direct message reaches both the user listeners and the direct-message
                // listeners.
                directMessageListeners.values.forEach { it.onDirectMessage(m) }
            }
            "NoticeMessage" -> Chat.NoticeMessage(event.optString("from"), event.optString("message"), time, millis)
                .let { m -> userListeners.values.forEach { it.onNoticeMessage(m) } }
            "CustomData" -> event.optString("data").let { d -> customDataListeners.values.forEach { it.onCustomData(d) } }
            else -> LoggerImpl.w("[Chat] unknown event: $event")
        }
    }

    /**
     * Without a listener the send result is dropped.
     */
    override fun sendMessage(params: Chat.ChannelSendMessageParams) = sendChannelMessage(params, null)

    override fun sendMessage(params: Chat.ChannelSendMessageParams, listener: Chat.ChannelSendMessageListener) =
        sendChannelMessage(params, listener)

    /**
     * Optional fields are added with putOpt, which skips null values, so an absent extraData,
     * reply id or mention list never appears in the frame.
     */
    private fun sendChannelMessage(params: Chat.ChannelSendMessageParams, listener: Chat.ChannelSendMessageListener?) =
        ChatSocket.send(JSONObject().put("type", "ChannelMessage").put("channelId", params.channelId).put("message", params.message)
            .putOpt("extraData", params.extraData).putOpt("replyMessageId", params.replyMessageId)
            .putOpt("mentionedPlayerIds", params.mentionedPlayerIds?.let { JSONArray(it) })) { result ->
            mainHandler.post { listener?.onResult(result, params) }
        }

    /**
     * As with the channel overload, nothing is reported when no listener is given.
     */
    override fun sendMessage(params: Chat.DirectSendMessageParams) = sendDirectMessage(params, null)

    override fun sendMessage(params: Chat.DirectSendMessageParams, listener: Chat.DirectSendMessageListener) =
        sendDirectMessage(params, listener)

    /** The listener hears of a failed send only; a sent message reaches the other player. */
    private fun sendDirectMessage(params: Chat.DirectSendMessageParams, listener: Chat.DirectSendMessageListener?) =
        ChatSocket.send(JSONObject().put("type", "DirectMessage").put("toPlayerId", params.toPlayerId)
            .put("message", params.message).putOpt("extraData", params.extraData)) { result ->
            if (result.isFailure) mainHandler.post { listener?.onResult(result, params) }
        }

    /**
     * ONE_ON_ONE channels use their own request, which carries the other player's id. Every other
     * type goes to CreateChannel with the password, the member limit and the type's enum name.
     */
    override fun createChannel(params: Chat.CreateChannelParams, listener: Chat.CreateChannelListener) =
        if (params.type == Chat.ChannelType.ONE_ON_ONE) {
            send(Protocol { CreateOneOnOneChannel().also { it.gameIndex = gameIndex } }
                .setParam(HiveKeys.KEY_channelId, params.channelId).setParam(HiveKeys.KEY_channelName, params.channelName)
                .setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull()).setParam(HiveKeys.KEY_otherPlayerId, params.otherPlayerId)
                .setParam(HiveKeys.KEY_chatHistoryAllowed, params.chatHistoryAllowed), { it.response }) { result, _ -> listener.onResult(result) }
        } else {
            send(Protocol { CreateChannel().also { it.gameIndex = gameIndex } }
                .setParam(HiveKeys.KEY_channelId, params.channelId).setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull())
                .setParam(HiveKeys.KEY_password, params.password).setParam(HiveKeys.KEY_channelName, params.channelName)
                .setParam(HiveKeys.KEY_maxMemberCount, params.maxMemberCount).setParam(HiveKeys.KEY_type, params.type.name)
                .setParam(HiveKeys.KEY_chatHistoryAllowed, params.chatHistoryAllowed), { it.response }) { result, _ -> listener.onResult(result) }
        }

    override fun getChannels(params: Chat.GetChannelsParams?, listener: Chat.GetChannelsListener) =
        send(Protocol { GetChannels().also {
            it.gameIndex = gameIndex
            // Every filter goes into the query string and unset ones drop out, so null params give
            // an empty query. Example: type PUBLIC and pageSize 20 give type=PUBLIC&pageSize=20,
            // with each value URL-encoded.
            it.queryString = query("type" to params?.type?.name, "channelId" to params?.channelId, "channelName" to params?.channelName,
                "sort" to params?.sort?.value, "pageOrder" to params?.pageOrder, "pageSize" to params?.pageSize, "pageNumber" to params?.pageNumber)
        } }, { it.response }) { result, request ->
            val page = request.response.pageJsonObject?.let {
                // The page block is optional, and missing counters read as 0 through optInt.
                Chat.ChannelPage(it.optInt("size"), it.optInt("currentPage"), it.optInt("totalElements"), it.optInt("totalPages"))
            }
            // A response without content answers a null list, whereas getChannelsByUser answers an
            // empty one.
            listener.onResult(result, request.response.contentJsonArray?.objects { Chat.Channel(it) }, page)
        }

    /**
     * Channel info and its members come from one response; a missing member array gives an empty
     * list through toMembers.
     */
    override fun getChannelInfo(channelId: String, listener: Chat.GetChannelInfoListener) =
        send(Protocol { GetChannelInfo().also { it.gameIndex = gameIndex; it.channelId = channelId } }, { it.response }) { result, request ->
            listener.onResult(result, request.response.infoJsonObject?.let { Chat.Channel(it) }, request.response.membersJsonArray.toMembers())
        }

    /**
     * The player id and the optional password go as parameters, while the channel id is set on the
     * request object.
     */
    override fun enterChannel(params: Chat.EnterChannelParams, listener: Chat.EnterChannelListener) =
        send(Protocol { EnterChannel().also { it.gameIndex = gameIndex; it.channelId = params.channelId } }
            .setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull()).setParam(HiveKeys.KEY_password, params.password),
            { it.response }) { result, _ -> listener.onResult(result) }

    override fun exitChannel(channelId: String, listener: Chat.ExitChannelListener) =
        send(Protocol { ExitChannel().also { it.gameIndex = gameIndex; it.channelId = channelId } }
            .setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull()), { it.response }) { result, _ -> listener.onResult(result) }

    /**
     * Only the channel id and the game index identify the channel; no player id is sent here.
     */
    override fun deleteChannel(channelId: String, listener: Chat.DeleteChannelListener) =
        send(Protocol { DeleteChannel().also { it.gameIndex = gameIndex; it.channelId = channelId } }, { it.response }) { result, _ ->
            listener.onResult(result)
        }

    /**
     * A missing channel array gives an empty list, so reconnect always has a list to map.
     */
    override fun getChannelsByUser(listener: Chat.GetChannelsByUserListener) =
        send(Protocol { GetChannelsByUser().also { it.gameIndex = gameIndex; it.playerId = playerId } }, { it.response }) { result, request ->
            listener.onResult(result, request.response.channelsJsonArray?.objects { Chat.Channel(it) } ?: ArrayList())
        }

    override fun queryChannelMessageList(
        channel: Chat.Channel,
        params: Chat.ChannelMessageListQueryParams,
        listener: Chat.ChannelMessageListQueryListener
    ) = send(Protocol { MessageList().also {
        it.gameIndex = gameIndex
        it.channelId = channel.channelId
        it.queryString = query("prevSize" to params.prevSize, "nextSize" to params.nextSize, "messageId" to params.messageId, "order" to params.order)
    } }, { it.response }) { result, request ->
        val response = request.response
        // On failure the listener gets null rather than a partly filled response. Messages are
        // parsed by the same toChannelMessage used for live frames.
        listener.onResult(result, if (result.isFailure) null else Chat.ChannelMessageListQueryResponse(response.hasNext, response.nextMessageId,
            response.hasPrev, response.prevMessageId, response.contentJsonArray?.objects { it.toChannelMessage() } ?: ArrayList()))
    }

    override fun getChannelMembers(channelId: String, listener: Chat.GetChannelMembersListener) =
        send(Protocol { GetChannelMembers().also { it.gameIndex = gameIndex; it.channelId = channelId } }, { it.response }) { result, request ->
            listener.onResult(result, request.response.membersJsonArray.toMembers())
        }

    /**
     * Each blocked entry keeps the player id and the time of the block, both as text and in
     * milliseconds.
     */
    override fun getBlockMembers(listener: Chat.GetBlockMembersListener) =
        send(Protocol { GetBlockMembers().also { it.gameIndex = gameIndex; it.playerId = playerId } }, { it.response }) { result, request ->
            listener.onResult(result, request.response.blockedUsersJsonArray?.objects {
                Chat.BlockMember(it.optLong("playerId"), it.optString("blockedTime"), it.optLong("blockedTimeMillis"))
            } ?: ArrayList())
        }

    override fun blockMember(blockPlayerId: Long, listener: Chat.BlockMemberListener) =
        send(Protocol { BlockMember().also { it.gameIndex = gameIndex; it.playerId = playerId; it.blockPlayerId = "$blockPlayerId" } },
            { it.response }) { result, _ -> listener.onResult(result) }

    /**
     * As in blockMember, the id is set as its decimal string.
     */
    override fun unblockMember(blockPlayerId: Long, listener: Chat.UnblockMemberListener) =
        send(Protocol { UnblockMember().also { it.gameIndex = gameIndex; it.playerId = playerId; it.blockedPlayerId = "$blockPlayerId" } },
            { it.response }) { result, _ -> listener.onResult(result) }

    override fun setTranslationEnabled(channel: Chat.Channel, isEnabled: Boolean, listener: Chat.ChannelTranslationSettingListener) =
        send(Protocol { TranslationSetting().also { it.gameIndex = gameIndex } }.setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull())
            .setParam(HiveKeys.KEY_channelId, channel.channelId).setParam(HiveKeys.KEY_enabled, isEnabled), { it.response }) { result, _ ->
            listener.onResult(result)
        }

    /**
     * targetLanguage is sent as a JSON array; translations are handed over only on success, and
     * null otherwise.
     */
    override fun translate(params: Chat.TranslateParams, listener: Chat.TranslateListener) =
        send(Protocol { Translate().also { it.gameIndex = gameIndex } }.setParam(HiveKeys.KEY_text, params.message)
            .setParam(HiveKeys.KEY_from, params.sourceLanguage).setParam(HiveKeys.KEY_to, JSONArray(params.targetLanguage)),
            { it.response }) { result, request ->
            listener.onResult(result, if (result.isSuccess) Chat.TranslationData(request.response.translations) else null)
        }

    /**
     * The reaction type is only echoed back to the listener; neither AddLike nor RemoveLike is
     * given it here.
     */
    override fun addReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener) =
        send(Protocol { AddLike().also { it.gameIndex = gameIndex; it.channelId = channel.channelId; it.messageId = messageId } }
            .setParam(HiveKeys.KEY_playerId, playerId.toLongOrNull()), { it.response }) { result, _ -> listener.onResult(result, type) }

    /**
     * Unlike AddLike, the player id is set on the request object rather than sent as a parameter.
     */
    override fun removeReaction(channel: Chat.Channel, messageId: String, type: Chat.ReactionType, listener: Chat.ReactionListener) =
        send(Protocol { RemoveLike().also {
            it.gameIndex = gameIndex; it.channelId = channel.channelId; it.messageId = messageId; it.playerId = playerId
        } }, { it.response }) { result, _ -> listener.onResult(result, type) }

    /**
     * The reporter is always the signed-in player, and the reason type goes as its enum name.
     */
    override fun reportMessage(params: Chat.ReportMessageParams, listener: Chat.ReportMessageListener) =
        send(Protocol { ReportMessage().also { it.gameIndex = gameIndex } }
            .setParam(HiveKeys.KEY_channelId, params.channelId).setParam(HiveKeys.KEY_messageId, params.messageId)
            .setParam(HiveKeys.KEY_reporteePlayerId, params.reporteePlayerId).setParam(HiveKeys.KEY_reporterPlayerId, playerId.toLongOrNull())
            .setParam(HiveKeys.KEY_reasonType, params.reasonType.name).setParam(HiveKeys.KEY_reasonDetail, params.reasonDetail),
            { it.response }) { result, _ -> listener.onResult(result) }

    /**
     * Sends the request as the signed-in player (player token, player id and app id in the
     * headers, the access token when the account has one) on the protocol's thread, and calls back
     * on the main thread with the result and the answered request.
     */
    private fun <T : ProtocolRequest> send(protocol: Protocol<T>, response: (T) -> ChatResponse, callback: (ResultAPI, T) -> Unit) {
        // Failures are logged here so callers need not log them; the callback runs on the main
        // thread whether the request succeeded or failed.
        protocol.asSignedInPlayer().request {
            val res = response(it)
            val result = res.resultAPI(res.code, res.message)
            if (result.isFailure) LoggerImpl.w("[Chat] ${it.javaClass.simpleName} failed: $result")
            mainHandler.post { callback(result, it) }
        }
    }

    /** The query string of the given parameters, leaving out those unset or empty. */
    private fun query(vararg params: Pair<String, Any?>) = params.filter { "${it.second ?: ""}".isNotEmpty() }
        .joinToString("&") { "${it.first}=${URLEncoder.encode("${it.second}", "UTF-8")}" }

    /**
     * Entries that are not objects are skipped, so a malformed element shortens the list instead
     * of failing it.
     */
    private fun <R> JSONArray.objects(convert: (JSONObject) -> R) =
        ArrayList<R>().also { list -> for (i in 0 until length()) optJSONObject(i)?.let { list.add(convert(it)) } }

    /**
     * A missing member array gives an empty list, never null.
     */
    private fun JSONArray?.toMembers() =
        this?.objects { Chat.Member(it.optLong("playerId"), it.optString("connectedTime"), it.optLong("connectedTimeMillis")) } ?: ArrayList()

    /**
     * Non-numeric entries read as 0 through optLong rather than being skipped.
     */
    private fun JSONArray.longs() = ArrayList<Long>().also { for (i in 0 until length()) it.add(optLong(i)) }

    /** A message as the history and the connection give it (keys of [Chat.ChannelMessage.toJSON]). */
    private fun JSONObject.toChannelMessage() = Chat.ChannelMessage(
        optString("messageId"), optLong("from"), optString("to"), optString("message"),
        optBoolean("translated"), optString("translatedMessage"), optString("extraData"),
        optString("timestamp"), optLong("timestampMillis"),
        optStringOrNull("replyMessageId"), optStringOrNull("replyMessage"), optStringOrNull("replyExtraData"),
        optJSONArray("mentionedPlayerIds")?.longs(),
        optJSONObject("reactions")?.let { reactions ->
            HashMap<Chat.ReactionType, ArrayList<Long>>().also { map ->
                reactions.keys().forEach { key -> Chat.ReactionType.getValue(key)?.let { map[it] = reactions.optJSONArray(key)?.longs() ?: ArrayList() } }
            }
        }
    )
}
