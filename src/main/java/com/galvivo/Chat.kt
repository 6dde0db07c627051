package com.galvivo

import com.galvivo.core.optStringOrNull
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveChat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Chat {

    @JvmStatic
    val TAG: String = this::class.java.simpleName

    /**
     * @see HiveChat
     */
    private val hiveChat: HiveChat? by lazy {
        // Resolved once, on the first access to hiveChat. Kotlin's lazy caches a null result as
        // well, so a module registered with HiveModuleManager after that first access is never
        // picked up here. The safe cast also yields null if the registered module does not
        // implement HiveChat.
        HiveModuleManager.getHiveModule(HiveChat::class.java.name) as? HiveChat
    }

    /**
     * 채널 이벤트 리스너를 추가합니다.
     *
     * <pre>
     * 채널 이벤트 리스너는 join된 채널에 대한 아래 이벤트를 수신합니다.
     * - 채널에 멤버가 입장했을 때
     * - 채널에 멤버가 퇴장했을 때
     * - 채널에서 메시지가 전송되었을 때
     * - 채널이 삭제되었을 때
     * </pre>
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     * @param listener 호출될 리스너
     *
     * @sample [addChannelListenerSample]
     * @see ChannelListener
     */
    @JvmStatic
    fun addChannelListener(uniqueKey: String, listener: ChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        // With no HiveChat module, the listener is silently not registered and nothing reports it.
        // Only the methods that take a result listener signal a missing module.
        hiveChat?.addChannelListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채팅 연결 이벤트 리스너를 추가합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     * @param listener 호출될 리스너
     *
     * @sample [addConnectionListenerSample]
     * @see ConnectionListener
     */
    @JvmStatic
    fun addConnectionListener(uniqueKey: String, listener: ConnectionListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        // Silently a no-op when the module is missing, as with the other listener registrations.
        hiveChat?.addConnectionListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * CustomData 이벤트 리스너를 추가합니다.
     *
     * <pre>
     * [auth(SignedData, SignListener)] 및 [updateCustomData(String, UpdateListener)] 시 다른 접속의 customData가 변경되면 수신됩니다.
     * </pre>
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     * @param listener 호출될 리스너
     *
     * @sample [addCustomDataListenerSample]
     * @see CustomDataListener
     */
    @JvmStatic
    fun addCustomDataListener(uniqueKey: String, listener: CustomDataListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.addCustomDataListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     * @param listener 호출될 리스너
     * @see DirectMessageListener
     */
    @Deprecated("This method is no longer used. Please use [UserListener] instead")
    @JvmStatic
    fun addDirectMessageListener(uniqueKey: String, listener: DirectMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.addDirectMessageListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 사용자 이벤트 리스너를 추가합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     * @param listener 호출될 리스너
     *
     * @sample [addUserListenerSample]
     * @see UserListener
     */
    @JvmStatic
    fun addUserListener(uniqueKey: String, listener: UserListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.addUserListener(uniqueKey, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 멤버를 차단합니다.
     *
     * @param blockPlayerId 차단할 플레이어 ID
     * @param listener 호출될 리스너
     *
     * @sample [blockMemberSample]
     * @see BlockMemberListener
     */
    @JvmStatic
    fun blockMember(
        blockPlayerId: Long,
        listener: BlockMemberListener
    ) {
        LoggerImpl.apiCalledLog(TAG, String.format("blockPlayerId = %s", blockPlayerId))

        // The fallback block runs when hiveChat is null. In that case the listener is called
        // synchronously, before this method returns, with the error from getLibraryMissingError.
        // The callback-style methods below all follow this pattern.
        hiveChat?.blockMember(blockPlayerId, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @param extraData
     * @param listener 호출될 리스너
     * @see ConnectListener
     */
    @Deprecated("This method is no longer used. Please use [connect(listener: ConnectListener)] instead")
    @JvmStatic
    fun connect(extraData: String?, listener: ConnectListener) {
        // extraData is only logged and never forwarded, so this overload behaves exactly like
        // connect(listener).
        LoggerImpl.apiCalledLog(TAG, String.format("extraData = %s", extraData))
        LoggerImpl.w("This method is no longer used. Please use [connect(listener: ConnectListener)] instead")

        hiveChat?.connect(listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널을 생성합니다.
     *
     * <pre>
     * 생성자는 해당 채널에 자동으로 입장하게 됩니다.
     * </pre>
     *
     * @param params
     * @param listener 호출될 리스너
     *
     * @sample [createChannelSample]
     * @see CreateChannelParams
     * @see CreateChannelListener
     */
    @JvmStatic
    fun createChannel(params: CreateChannelParams, listener: CreateChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params.toString()))

        hiveChat?.createChannel(params, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 생성한 채널을 삭제합니다.
     *
     * <pre>
     * 채널 ID와 생성자 ID를 확인하여 방장 권한을 확인합니다.
     * 방장만이 해당 채널을 삭제할 수 있습니다.
     * </pre>
     *
     * @param channelId 채널 ID
     * @param listener 호출될 리스너
     *
     * @sample [deleteChannelSample]
     * @see DeleteChannelListener
     */
    @JvmStatic
    fun deleteChannel(channelId: String, listener: DeleteChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))

        hiveChat?.deleteChannel(channelId, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채팅 서버 연결을 해제합니다.
     *
     * @param listener 호출될 리스너
     *
     * @sample [disconnectSample]
     * @see DisconnectListener
     */
    @JvmStatic
    fun disconnect(listener: DisconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.disconnect(listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널에 입장합니다.
     *
     * <pre>
     * 채널에 입장 후에 채팅 메시지를 주고 받을 수 있습니다.
     * </pre>
     *
     * @param params
     * @param listener 호출될 리스너
     *
     * @sample [enterChannelSample]
     * @see EnterChannelParams
     * @see EnterChannelListener
     */
    @JvmStatic
    fun enterChannel(params: EnterChannelParams, listener: EnterChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params.toString()))

        hiveChat?.enterChannel(params, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널에서 퇴장합니다.
     *
     * @param channelId 채널 ID
     * @param listener 호출될 리스너
     *
     * @sample [exitChannelSample]
     * @see ExitChannelListener
     */
    @JvmStatic
    fun exitChannel(channelId: String, listener: ExitChannelListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))

        hiveChat?.exitChannel(channelId, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 차단된 멤버 리스트를 가져옵니다.
     *
     * @param listener 호출될 리스너
     *
     * @sample [getBlockMembersSample]
     * @see GetBlockMembersListener
     */
    @JvmStatic
    fun getBlockMembers(listener: GetBlockMembersListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.getBlockMembers(listener) ?: run {
            // The fallback passes an empty list, not null, because the listener's blockMembers
            // parameter is non-null.
            listener.onResult(getLibraryMissingError(), ArrayList())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널 정보를 가져옵니다.
     *
     * @param channelId 채널 ID
     * @param listener 호출될 리스너
     *
     * @sample [getChannelInfoSample]
     * @see GetChannelInfoListener
     */
    @JvmStatic
    fun getChannelInfo(channelId: String, listener: GetChannelInfoListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))

        hiveChat?.getChannelInfo(channelId, listener) ?: run {
            // The fallback passes channel as null and members as an empty list, matching the
            // nullability in GetChannelInfoListener.
            listener.onResult(getLibraryMissingError(), null, ArrayList())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널 멤버 리스트를 가져옵니다.
     *
     * @param channelId 채널 ID
     * @param listener 호출될 리스너
     *
     * @sample [getChannelMembersSample]
     * @see GetChannelMembersListener
     */
    @JvmStatic
    fun getChannelMembers(channelId: String, listener: GetChannelMembersListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("channelId = %s", channelId))

        hiveChat?.getChannelMembers(channelId, listener) ?: run {
            listener.onResult(getLibraryMissingError(), ArrayList())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널 검색 조건에 따라 채널 목록을 가져옵니다.
     *
     * @param params
     * @param listener 호출될 리스너
     *
     * @sample [getChannelsSample]
     * @see GetChannelsParams
     * @see GetChannelsListener
     */
    @JvmStatic
    fun getChannels(params: GetChannelsParams?, listener: GetChannelsListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params))

        hiveChat?.getChannels(params, listener) ?: run {
            // The fallback passes an empty channel list and a null page. Both parameters of
            // GetChannelsListener are nullable, but a list is still provided.
            listener.onResult(getLibraryMissingError(), ArrayList(), null)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 사용자가 join된 채널의 리스트를 가져옵니다.
     *
     * @param listener 호출될 리스너
     *
     * @sample [getChannelsByUserSample]
     * @see GetChannelsByUserListener
     */
    @JvmStatic
    fun getChannelsByUser(listener: GetChannelsByUserListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.getChannelsByUser(listener) ?: run {
            listener.onResult(getLibraryMissingError(), ArrayList())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * A new ResultAPI is built on every call. The code -13 and CommonLibraryMissing are always
     * paired here, and "HiveChat" names the missing module.
     */
    @JvmStatic
    private fun getLibraryMissingError() = ResultAPI(
        -13, ResultAPI.Code.CommonLibraryMissing, "HiveChat"
    )

    /**
     * 채팅 서버 연결 상태를 확인합니다.
     *
     * @return 채팅 서버 연결 상태
     */
    @JvmStatic
    fun isConnected(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")

        // A missing module reads as "not connected".
        val result = hiveChat?.isConnected ?: false

        LoggerImpl.apiReturnLog(TAG, "result = $result")

        return result
    }

    /**
     * @param listener 호출될 리스너
     * @see ReconnectListener
     */
    @Deprecated("Use connect() instead. Will be removed in the next version")
    @JvmStatic
    fun reconnect(listener: ReconnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.reconnect(listener) ?: run {
            // Both channel lists are empty in the fallback because the ReconnectListener
            // parameters are non-null.
            listener.onResult(getLibraryMissingError(), ArrayList(), ArrayList())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 채널 이벤트 리스너를 삭제합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     */
    @JvmStatic
    fun removeChannelListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        // Silently a no-op when the module is missing, the same as the add methods.
        hiveChat?.removeChannelListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 채팅 연결 이벤트 리스너를 삭제합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     */
    @JvmStatic
    fun removeConnectionListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.removeConnectionListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 CustomData 이벤트 리스너를 삭제합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     */
    @JvmStatic
    fun removeCustomDataListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.removeCustomDataListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     */
    @Deprecated("This method is no longer used. Please use [UserListener] instead")
    @JvmStatic
    fun removeDirectMessageListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.removeDirectMessageListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 등록된 사용자 이벤트 리스너를 삭제합니다.
     *
     * @param uniqueKey 각 리스너를 구분하기 위한 키
     */
    @JvmStatic
    fun removeUserListener(uniqueKey: String) {
        LoggerImpl.apiCalledLog(TAG, String.format("uniqueKey = %s", uniqueKey))

        hiveChat?.removeUserListener(uniqueKey)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널 메시지를 신고합니다.
     *
     * @param params 신고 요청에 필요한 정보를 포함
     * @param listener 신고 결과를 처리하기 위한 리스너
     */
    @JvmStatic
    fun reportMessage(params: ReportMessageParams, listener: ReportMessageListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params))

        hiveChat?.reportMessage(params, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널에 메시지를 전송합니다.
     *
     * <pre>
     * 입장한 채널에 대한 메시지만 전송되며 입장하지 않은 채널로 메시지 전송 시 오류 발생합니다.
     * 채널 메시지 전송 결과에 대한 콜백을 할 수 없으므로 ChannelListener에 대한 onChannelMessage 메소드를 구현하여 전송한 메시지를 수신해야 합니다.
     * </pre>
     *
     * @param params
     *
     * @sample [sendMessageChannelSample]
     * @see ChannelSendMessageParams
     */
    @JvmStatic
    fun sendMessage(params: ChannelSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")

        // Without the module, the message is dropped with no signal. The overload taking a
        // ChannelSendMessageListener reports the missing module instead.
        hiveChat?.sendMessage(params)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 메시지를 번역합니다.
     *
     * @param params 번역 요청에 필요한 정보를 포함
     * @param listener 번역 결과를 처리하기 위한 리스너
     *
     * @sample [translateSample]
     * @see TranslateParams
     * @see TranslateListener
     */
    @JvmStatic
    fun translate(params: TranslateParams, listener: TranslateListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("params = %s", params))

        hiveChat?.translate(params, listener) ?: run {
            listener.onResult(getLibraryMissingError(), null)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 차단된 멤버를 해제합니다.
     *
     * @param blockPlayerId 차단를 해제할 멤버의 playerId
     * @param listener 호출될 리스너
     *
     * @sample [unblockMemberSample]
     * @see UnblockMemberListener
     */
    @JvmStatic
    fun unblockMember(blockPlayerId: Long, listener: UnblockMemberListener) {
        LoggerImpl.apiCalledLog(TAG, String.format("blockPlayerId = %s", blockPlayerId))

        hiveChat?.unblockMember(blockPlayerId, listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채널에 메시지를 전송합니다.
     *
     * <pre>
     * 입장한 채널에 대한 메시지만 전송되며 입장하지 않은 채널로 메시지 전송 시 오류 발생합니다.
     * 채널 메시지 전송 완료 시 콜백을 통해서 재전송에 이용될 수 있는 전송 시 사용된 파라미터를 전달합니다.
     * 채널 메시지 전송에 대한 콜백을 받을 수 있으므로 메시지 수신 시 onChannelMessage 메소드를 구현할 필요가 없습니다.
     * </pre>
     *
     * @param params ChannelSendMessageParams
     * @param listener 호출될 ChannelSendMessageListener
     *
     * @sample [sendMessageChannelListenerSample]
     */
    @JvmStatic
    fun sendMessage(params: ChannelSendMessageParams, listener: ChannelSendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.sendMessage(params, listener) ?: run {
            // The same params instance is handed back so the caller can resend it unchanged.
            listener.onResult(getLibraryMissingError(), params)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 채팅 서버 연결을 위한 함수입니다.
     *
     * <pre>이 함수는 내부적으로 Session을 발급 받고 채팅 서버에 자동 연결합니다.</pre>
     *
     * @param listener 호출될 리스너
     *
     * @sample [connectSample]
     * @see ConnectListener
     */
    @JvmStatic
    fun connect(listener: ConnectListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.connect(listener) ?: run {
            listener.onResult(getLibraryMissingError())
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 특정 플레이어에게 다이렉트 메시지를 전송합니다.
     *
     * @param params DirectSendMessageParams
     *
     * @sample [sendMessageDirectSample]
     * @see DirectSendMessageParams
     */
    @JvmStatic
    fun sendMessage(params: DirectSendMessageParams) {
        LoggerImpl.apiCalledLog(TAG, "")

        // Without the module, the message is dropped with no signal. The overload taking a
        // DirectSendMessageListener reports the missing module.
        hiveChat?.sendMessage(params)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 특정 플레이어에게 다이렉트 메시지를 전송합니다.
     *
     * @param params DirectSendMessageParams
     * @param listener 호출될 DirectSendMessageListener
     *
     * @sample [sendMessageDirectListenerSample]
     * @see DirectSendMessageParams
     * @see DirectSendMessageListener
     */
    @JvmStatic
    fun sendMessage(params: DirectSendMessageParams, listener: DirectSendMessageListener) {
        LoggerImpl.apiCalledLog(TAG, "")

        hiveChat?.sendMessage(params, listener) ?: run {
            // The same params instance is handed back so the caller can resend it unchanged.
            listener.onResult(getLibraryMissingError(), params)
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * 차단한 멤버 정보
     *
     * @property playerId             플레이어 ID
     * @property blockedTime          차단 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property blockedTimeMillis    차단 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class BlockMember(
        val playerId: Long,
        val blockedTime: String,
        val blockedTimeMillis: Long
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            // Any failure while filling the object is logged as a warning. The fields written
            // before the failure are kept, so the caller always gets a JSONObject, possibly
            // incomplete.
            try {
                json.put("playerId", playerId)
                json.put("blockedTime", blockedTime)
                json.put("blockedTimeMillis", blockedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("BlockMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * 채널 정보
     *
     * @property channelId            채널 ID
     * @property type                 채널 type
     *                                [ChannelType.PRIVATE]     비공개 채널
     *                                [ChannelType.PUBLIC]        공개 채널 (채널 검색 가능)
     * @property owner                채널 생성자
     * @property channelName          채널 이름
     * @property memberCount          채널 멤버 수
     * @property maxMemberCount       최대 인원 수
     * @property regTime              채널 생성 시간 (Format : yyyy-MM-dd HH:mm:ss)
     * @property regTimeMillis        채널 생성 시간 (Unit: 1/1000 sec, emptyValue = 0)
     * @property chatHistoryAllowed   채널 채팅 내역 저장 여부
     */
    class Channel(
        val channelId: String,
        val type: ChannelType,
        val owner: String,
        val channelName: String,
        val memberCount: Int,
        val maxMemberCount: Int,
        val regTime: String,
        val regTimeMillis: Long,
        val chatHistoryAllowed: Boolean
    ) {
        /**
         * Absent keys give "" for strings, 0 for numbers and false for chatHistoryAllowed. An
         * absent or unrecognised "type" becomes PUBLIC, so this constructor does not throw on
         * incomplete input.
         */
        constructor(jsonObject: JSONObject): this(
            channelId = jsonObject.optString("channelId"),
            type =  ChannelType.getValueOrDefault(jsonObject.optString("type")),
            owner = jsonObject.optString("owner"),
            channelName = jsonObject.optString("channelName"),
            memberCount = jsonObject.optInt("memberCount"),
            maxMemberCount = jsonObject.optInt("maxMemberCount"),
            regTime = jsonObject.optString("regTime"),
            regTimeMillis = jsonObject.optLong("regTimeMillis",0),
            chatHistoryAllowed = jsonObject.optBoolean("chatHistoryAllowed",false)
        )

        fun toJSON(): JSONObject {
            val json = JSONObject()
            // Same rule as the other toJSON methods: an exception is logged and the partly filled
            // object is returned.
            try {
                json.put("channelId", channelId)
                // type is written by enum name and read back through valueOf in the JSON
                // constructor. Renaming a ChannelType constant changes the wire value, and JSON
                // carrying the old name would then parse as PUBLIC.
                json.put("type", type.name)
                json.put("owner", owner)
                json.put("channelName", channelName)
                json.put("memberCount", memberCount)
                json.put("maxMemberCount", maxMemberCount)
                json.put("regTime", regTime)
                json.put("regTimeMillis", regTimeMillis)
                json.put("chatHistoryAllowed", chatHistoryAllowed)
            } catch (e: Exception) {
                LoggerImpl.w("Channel toJSON(e: ${e.message})")
            }
            return json
        }

        /**
         * 반응 추가
         *
         * @param messageId 메시지 ID
         * @param type 반응 종류
         * @param listener 반응 추가 결과를 처리하기 위한 리스너
         *
         * @sample [addReactionSample]
         * @see ReactionType
         * @see ReactionListener
         */
        fun addReaction(messageId: String, type: ReactionType, listener: ReactionListener) {
            // Channel's methods log under the enclosing object's TAG, so their entries look like
            // top-level Chat calls when filtered by tag.
            LoggerImpl.apiCalledLog(TAG, "messageId = $messageId")

            hiveChat?.addReaction(this, messageId, type, listener) ?: run {
                // type is echoed back so the caller can tell which reaction request this result
                // belongs to.
                listener.onResult(getLibraryMissingError(), type)
            }

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 채널 메시지 리스트를 조회합니다.
         *
         * @param params 채널 메시지 리스트 조회 요청에 필요한 파라미터
         * @param listener 채널 메시지 리스트 조회 요청 결과를 처리하기 위한 리스너
         *
         * @sample [queryMessageListSample]
         * @see ChannelMessageListQueryParams
         * @see ChannelMessageListQueryListener
         */
        fun query(params: ChannelMessageListQueryParams, listener: ChannelMessageListQueryListener) {
            LoggerImpl.apiCalledLog(TAG, "params = $params")

            // this Channel instance is passed to the module. The fallback gives a null response,
            // as ChannelMessageListQueryListener allows.
            hiveChat?.queryChannelMessageList(this, params, listener) ?: run {
                listener.onResult(getLibraryMissingError(), null)
            }

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 반응 삭제
         *
         * @param messageId 메시지 ID
         * @param type 반응 종류
         * @param listener 반응 삭제 결과를 처리하기 위한 리스너
         *
         * @sample [removeReactionSample]
         * @see ReactionType
         * @see ReactionListener
         */
        fun removeReaction(messageId: String, type: ReactionType, listener: ReactionListener) {
            LoggerImpl.apiCalledLog(TAG, "messageId = $messageId")

            // Same fallback as addReaction: the missing-module error plus the requested type.
            hiveChat?.removeReaction(this, messageId, type, listener) ?: run {
                listener.onResult(getLibraryMissingError(), type)
            }

            LoggerImpl.apiReturnLog(TAG, "")
        }

        /**
         * 채널의 번역 기능 설정 또는 해제합니다.
         *
         * @param isEnabled 번역 기능 활성 상태
         * @param listener 번역 기능 설정 결과를 처리하기 위한 리스너
         *
         * @sample [setTranslationEnabledSample]
         * @see ChannelTranslationSettingListener
         */
        fun setTranslationEnabled(isEnabled: Boolean, listener: ChannelTranslationSettingListener) {
            LoggerImpl.apiCalledLog(TAG, "isEnabled = $isEnabled")

            // this Channel is passed along with the flag. The fallback reports only the
            // missing-module error.
            hiveChat?.setTranslationEnabled(this, isEnabled, listener) ?: run {
                listener.onResult(getLibraryMissingError())
            }

            LoggerImpl.apiReturnLog(TAG, "")
        }
    }

    /**
     * 채널 상태 변경 리스너
     *
     * @see ChannelListener.onEnteredMember
     * @see ChannelListener.onExitedMember
     * @see ChannelListener.onChannelMessage
     * @see ChannelListener.onDeletedChannel
     */
    interface ChannelListener {
        /**
         * 새로운 멤버가 채널에 입장했을 때 호출
         *
         * @param member [EnteredMember]
         */
        fun onEnteredMember(member: EnteredMember)

        /**
         * 멤버가 채널에서 퇴장했을 때 호출
         *
         * @param member [ExitedMember]
         */
        fun onExitedMember(member: ExitedMember)

        /**
         * 채널 메시지를 수신했을 때 호출
         *
         * [options]
         * [authentication 서버 인증]을 사용하는 경우
         * 메시지 전송은 [CreateChannelParams.password] 값과는 상관없이 입장한 permitted 사용자들만 가능하며이 때 전송된 메시지는 모두 수신합니다.
         * [authentication 서버 인증]을 사용하지 않는 경우
         * [CreateChannelParams.password] 값을 기반으로 한 채널 보안 기능은 없어집니다.
         * 메시지 전송자가 반드시 permitted 사용자는 아니며 모든 사용자가 전송 가능하므로 채널 service 보안을 관리하기 위해서는 메시지 전송시 [ChannelSendMessageParams.extraData] 값을 이용하여야 합니다.
         * 메시지 수신시 [ChannelMessage.extraData] 값을 확인하여 "gm"(운영자) 이거나 "*INTERNAL*"(시스템 메시지) 값만 수신하도록 service 로직을 구성하여야 합니다.
         *
         *
         * @param message [ChannelMessage]
         */
        fun onChannelMessage(message: ChannelMessage)

        /**
         * 채널에서 고지 메시지를 수신했을 때 호출됩니다.
         *
         * <pre>
         * 해당 고지 메시지는 채널 멤버 전원에게 전송되며, 채팅 서버에 사용자가 connect 되어 있는 경우에만 수신됩니다.
         * </pre>
         *
         * @param message [ChannelNoticeMessage]
         */
        fun onNoticeMessage(message: ChannelNoticeMessage)

        /**
         * 채널이 삭제되었을 때 호출
         *
         * @param channel [DeletedChannel]
         */
        fun onDeletedChannel(channel: DeletedChannel)

        /**
         * 메시지에 반응이 추가됐을 때 호출됩니다.
         *
         * @param reaction 추가된 반응 정보
         *
         * @sample [onAddReactionSample]
         * @see Reaction
         */
        fun onAddReaction(reaction: Reaction)

        /**
         * 메시지에 반응이 삭제됐을 때 호출됩니다.
         *
         * @param reaction 삭제된 반응 정보
         *
         * @sample [onRemoveReactionSample]
         * @see Reaction
         */
        fun onRemoveReaction(reaction: Reaction)
    }

    /**
     * 채널 메시지 정보
     *
     * [options]
     * [reactions]는 key와 value로 이루어진 Map 데이터입니다.
     * [ReactionType]을 key로 갖고 [Long](PlayerId)의 [ArrayList]를 value로 갖습니다.
     * [ReactionType]이 없거나 [ReactionType]을 가진 [Long](PlayerId)이 없다면 해당 데이터는 제외되드로 예외처리를 해주셔야 합니다.
     *
     * @property messageId             메시지 ID
     * @property from                  보낸 플레이어 ID
     * @property to                    수신 채널 ID
     * @property message               메시지 내용
     * @property translated            번역된 메시지인지 여부(is the translation enabled) in each channel.
     * @property translatedMessage     번역된 메시지(Translated message) if translated == true
     * @property extraData             추가 데이터
     * @property timestamp             전송 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis       전송 일시 (Unit: 1/1000 sec, emptyValue = 0)
     * @property replyMessageId        답장 메시지 ID
     * @property replyMessage          답장 메시지 내용
     * @property replyExtraData        답장 추가 데이터
     * @property mentionedPlayerIds    멘션된 Player ID 리스트
     * @property reactions             반응 리스트
     */

    /* reactions
    {
        "Like": [10022, 10023],
    }
     */
    data class ChannelMessage(
        val messageId: String = "",
        val from: Long = 0,
        val to: String = "",
        val message: String = "",
        val translated: Boolean = false,
        val translatedMessage: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0,
        val replyMessageId: String? = null,
        val replyMessage: String? = null,
        val replyExtraData: String? = null,
        val mentionedPlayerIds: ArrayList<Long>? = null,
        val reactions: HashMap<ReactionType, ArrayList<Long>>? = null,
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            // Same rule: on an exception, the keys already put stay in the returned object and the
            // rest are missing.
            try {
                json.put("messageId", messageId)
                json.put("from", from)
                json.put("to", to)
                json.put("message", message)
                json.put("translated", translated)
                json.put("translatedMessage", translatedMessage)
                json.put("extraData", extraData)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
                // A null optional field is left out of the JSON entirely rather than written as
                // JSON null. Readers must treat a missing key as "not set".
                replyMessageId?.let { json.put("replyMessageId", it) }
                replyMessage?.let { json.put("replyMessage", it) }
                replyExtraData?.let { json.put("replyExtraData", it) }
                mentionedPlayerIds?.let { json.put("mentionedPlayerIds", JSONArray(it)) }
                reactions?.let {
                    val reactionJson = JSONObject()

                    for ((reactionType, playerIds) in it) {
                        reactionJson.put(reactionType.name, JSONArray(playerIds))
                    }

                    // An empty reactions map writes no "reactions" key, the same as a null map.
                    // Only the outer map is checked for emptiness. A type with an empty player
                    // list is still written: {Like: []} gives "reactions": {"Like": []}.
                    if (reactionJson.length() > 0) {
                        json.put("reactions", reactionJson)
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w("ChannelMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * response is null whenever the module is missing, so null must be handled before content is
     * read.
     */
    fun interface ChannelMessageListQueryListener {
        fun onResult(result: ResultAPI, response: ChannelMessageListQueryResponse?)
    }

    /**
     * 채널 메시지 리스트 조회 파라미터 [prevSize], [nextSize]에 -1 이상의 값이 설정되지 않았을 경우
     * [ChannelListener.onChannelMessage]로 수신된 마지막 메시지의 정보를 기준으로 조회를 시작합니다.
     *
     * @property prevSize 기준 메시지보다 이전 가져올 메시지 개수 (nullable)
     * @property nextSize 기준 메시지보다 다음 가져올 메시지 개수 (nullable)
     * @property messageId 메시지 조회 기준점이 되는 메시지 ID (nullable)
     * @property order "reg_time_desc" 이면 내림차순으로 데이터 조회, "reg_time" 이면 오름차순 순서대로 데이터 조회
     */
    data class ChannelMessageListQueryParams(
        val prevSize: Int? = null,
        val nextSize: Int? = null,
        val messageId: String? = null,
        val order: String? = null
    ) {
        /**
         * has() chooses between null and a number. {} gives prevSize = null, {"prevSize": 20}
         * gives 20, and a present value that cannot be read as a number gives -1. messageId and
         * order go through optStringOrNull.
         */
        constructor(jsonObject: JSONObject) : this(
            prevSize = if (jsonObject.has("prevSize")) jsonObject.optInt("prevSize", -1) else null,
            nextSize = if (jsonObject.has("nextSize")) jsonObject.optInt("nextSize", -1) else null,
            messageId = jsonObject.optStringOrNull("messageId"),
            order = jsonObject.optStringOrNull("order")
        )
    }

    /**
     * @property hasNext 다음 페이지 데이터 조회 여부
     * @property nextMessageId 다음 페이지 데이터를 가져오기 위한 기준이 되는 id
     * @property hasPrev 이전 페이지 데이터 조회 여부
     * @property prevMessageId 이전 페이지 데이터를 가져오기 위한 기준이 되는 id
     * @property content 메시지 객체 리스트
     */
    data class ChannelMessageListQueryResponse(
        val hasNext: Boolean,
        val nextMessageId: String,
        val hasPrev: Boolean,
        val prevMessageId: String,
        val content: ArrayList<ChannelMessage>
    ) {
        @Throws(JSONException::class)
        fun toJSON(): JSONObject {
            val messageJsonArray = JSONArray()
            // Messages are written in the same order as content, so a paged list keeps its query
            // order in the JSON.
            content.forEach {
                messageJsonArray.put(it.toJSON())
            }
            // Every key is always written, including an empty content array, so the shape of the
            // output does not depend on the page size.
            return JSONObject().apply {
                put("hasNext", hasNext)
                put("nextMessageId", nextMessageId)
                put("hasPrev", hasPrev)
                put("prevMessageId", prevMessageId)
                put("content", messageJsonArray)
            }
        }
    }

    /**
     * 채널 고지 메시지 정보
     *
     * @property channelId          채널 ID
     * @property from               고지메시지를 전송하는 Player ID
     * @property message            메시지 내용
     * @property timestamp          전송 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis    전송 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class ChannelNoticeMessage(
        val channelId: String = "",
        val from: String = "",
        val message: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("from", from)
                json.put("message", message)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelNoticeMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * @property size             페이지 크기
     * @property currentPage      페이지 번호
     * @property totalElements    전체 채널 항목 수
     * @property totalPages       전체 페이지 수
     */
    data class ChannelPage(
        val size: Int,
        val currentPage: Int,
        val totalElements: Int,
        val totalPages: Int
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("size", size)
                json.put("currentPage", currentPage)
                json.put("totalElements", totalElements)
                json.put("totalPages", totalPages)
            } catch (e: Exception) {
                LoggerImpl.w("ChannelPage toJSON(e: ${e.message})")
            }

            return json
        }
    }

    /**
     * 채널 메시지 전송 리스너
     */
    interface ChannelSendMessageListener {
        /**
         * @param result          [ResultAPI]
         * @param retryPrams      [ChannelSendMessageParams] params
         */
        fun onResult(result: ResultAPI, retryPrams: ChannelSendMessageParams)
    }

    /**
     * 채널에 메시지를 전송합니다.
     *
     * @property channelId                  채널 ID
     * @property message                    전송할 메시지 내용
     * @property extraData                  [ChannelMessage.extraData]의 값 설정, 입력하지 않을 경우 null로 설정
     * @property replyMessageId             답장으로 보낼 메시지의 ID 값 입력, 답장이 아닌 경우 null로 설정
     * @property mentionedPlayerIds         멘션으로 보낼 플레이어들의 ID List
     *
     * @sample [ListenerSample]
     */
    data class ChannelSendMessageParams(
        val channelId: String,
        val message: String,
        val extraData: String? = null,
        val replyMessageId: String? = null,
        var mentionedPlayerIds: ArrayList<Long>? = null
    ) {
        /**
         * An absent "channelId" or "message" gives "" here rather than failing. Only
         * mentionedPlayerIds is handled in the constructor body below.
         */
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            message = jsonObject.optString("message"),
            extraData = jsonObject.optStringOrNull("extraData"),
            replyMessageId = jsonObject.optStringOrNull("replyMessageId")
        ) {
            // An absent or empty "mentionedPlayerIds" array leaves the property null, never an
            // empty list. Entries that cannot be read as a number become 0: [7, "x"] gives [7, 0].
            // Because the value is assigned in this constructor body, mentionedPlayerIds has to be
            // a var.
            jsonObject.optJSONArray("mentionedPlayerIds")?.let { mentionedPlayerIdsJsonArray ->
                ArrayList<Long>().also { mentionedPlayerIdsArrayList ->
                    for (i in 0 until mentionedPlayerIdsJsonArray.length()) {
                        mentionedPlayerIdsArrayList.add(mentionedPlayerIdsJsonArray.optLong(i))
                    }
                    if (mentionedPlayerIdsArrayList.isNotEmpty()) {
                        this.mentionedPlayerIds = mentionedPlayerIdsArrayList
                    }
                }
            }
        }
    }

    /**
     * 채널의 번역 기능 설정 또는 해제 결과 리스너
     */
    fun interface ChannelTranslationSettingListener {

        /**
         * @param result    [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 채널 종류
     *
     * [options]
     * [ChannelType.PUBLIC]은 채널 ID를 만드는 시점부터 주의가 필요합니다.
     * 효율적으로 채널을 사용하기 위해서 채널의 이름을 중복되지 않고 유니크하게 만들어야 합니다.
     */
    enum class ChannelType {
        /**
         * 비공개 채널
         */
        PRIVATE,

        /**
         * 공개 채널 (채널 검색 가능)
         */
        PUBLIC,

        /**
         * 그룹 채널
         */
        GROUP,

        /**
         * 1:1 채널
         */
        ONE_ON_ONE;

        companion object {
            /**
             * 특정 name 값의 ChannelType을 반환
             */
            @JvmStatic
            fun getValue(name: String): ChannelType? =
                try {
                    // valueOf matches constant names exactly and case-sensitively. "PUBLIC" gives
                    // PUBLIC, while "public" or "" gives null.
                    valueOf(name)
                } catch (e: Exception) {
                    null
                }

            /**
             * type이 유효한 값인지 확인하고, 유효하지 않은 경우 [fallback]를 반환
             */
            @JvmStatic
            fun getValueOrDefault(name: String, fallback: ChannelType = PUBLIC): ChannelType =
                try {
                    // The match is exact, so getValueOrDefault("group") returns the fallback
                    // PUBLIC, not GROUP.
                    valueOf(name)
                } catch (e: Exception) {
                    fallback
                }
        }
    }

    /**
     * @see ConnectionListener.onConnected
     * @see ConnectionListener.onConnectCompleted
     */
    fun interface ConnectListener {
        /**
         * @param result [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 채팅 연결 이벤트 리스너
     *
     * @see ConnectionListener.onConnectStarted
     * @see ConnectionListener.onConnectCompleted
     * @see ConnectionListener.onDisconnected
     */
    interface ConnectionListener {
        /**
         * connect API가 호출 시작된 시점에 호출됩니다.
         *
         * [options]
         * [connect]는 세션 바인딩 및 채팅 서버와의 연결이 모두 완료되었을 때 [onConnectCompleted]에서 인증에 대한 결과가 전달됩니다.
         * 만약 [connect]를 할 때, [connect]가 실행 중이거나 완료된 상태라면 [onConnectCompleted]에서 결과를 받으실 수 있습니다.
         * 따라서, [onConnectStarted] 시점에는 reconnect에 따른 차후 결과는 [onConnectCompleted]로 받게되며 timeout에 따른 자동 연결 중지는 [onDisconnected]를 통해 받으실 수 있습니다.
         */
        fun onConnectStarted()

        /**
         * connect 결과가 완료된 시점에 호출됩니다. (성공 시 : ResultCode.SUCCESS, 실패 시 : other ResultCode)
         *
         * @param result [ResultAPI]
         */
        fun onConnectCompleted(result: ResultAPI)

        /**
         * 채팅 서버와의 연결이 끊어졌을 때 호출됩니다.
         */
        fun onDisconnected()

        /**
         * No longer called. Use [onConnectStarted] instead.
         */
        @Deprecated("No longer called. Use onConnectStarted() instead.")
        fun onReconnectStarted()

        /**
         * Will be removed in the next version. Use [onConnectCompleted] instead.
         */
        @Deprecated("Will be removed in the next version. Use onConnectCompleted() instead.")
        fun onConnected()

        /**
         * No longer called. Use [onConnected] instead.
         *
         * @param result            [ResultAPI]
         * @param channelIds        채널 ID List
         * @param failChannelIds    접근 권한으로 join에 실패한 채널 ID List
         */
        @Deprecated("No longer called. Use onConnected() instead.")
        fun onReconnected(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)
    }

    /**
     * 채널 생성 리스너
     */
    interface CreateChannelListener {
        /**
         * @param result    [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 생성하려는 채널의 정보를 담는 객체
     *
     * [options]
     * 채널 생성 시 ChannelType에 따라 다음과 같은 제약 사항이 있습니다:
     *
     * PRIVATE 또는 PUBLIC 채널 생성 시
     * [maxMemberCount]가 반드시 0보다 커야 합니다.
     * [otherPlayerId]는 무시됩니다.
     * GROUP 또는 ONE_ON_ONE 채널 생성 시
     * [maxMemberCount]와 [password]는 아무런 효력이 없으므로 설정하지 않습니다.
     * 다른 사용자를 초대하려면 [otherPlayerId] 값을 설정해야 합니다.
     *
     * @property channelId              채널 ID
     * @property password               채널 입장 비밀번호 설정
     * @property channelName            채널 이름
     * @property maxMemberCount         최대 인원 수
     * @property type                   채널 종류
     * @property chatHistoryAllowed     채널의 채팅 내역 저장 여부
     * @property otherPlayerId          1:1 채널 생성시 본인을 포함한 멤버 PlayerId(본인PlayerId 제외 한명 값만 전달) [ChannelType.ONE_ON_ONE]만 해당
     */
    data class CreateChannelParams(
        val channelId: String,
        val password: String?,
        val channelName: String,
        val maxMemberCount: Int,
        val type: ChannelType,
        val chatHistoryAllowed: Boolean,
        val otherPlayerId: Long
    ) {
        constructor(jsonObject: JSONObject): this(
            channelId = jsonObject.optString("channelId"),
            password = jsonObject.optString("password"),
            channelName = jsonObject.optString("channelName"),
            maxMemberCount = jsonObject.optInt("maxMemberCount"),
            type = ChannelType.getValueOrDefault(jsonObject.optString("type")),
            chatHistoryAllowed = jsonObject.optBoolean("chatHistoryAllowed"),
            otherPlayerId = jsonObject.optLong("otherPlayerId")
        )
    }

    /**
     * CustomData 이벤트 리스너
     *
     * @see CustomDataListener.onCustomData
     */
    fun interface CustomDataListener {
        /**
         * [auth(SignedData, SignListener)], [updateCustomData(String, UpdateListener)] 시 다른 접속의 customData가 변경되면 수신됩니다.
         *
         * @param data customData 수신 데이터
         */
        fun onCustomData(data: String)
    }

    /**
     * @see DeleteChannelListener
     */
    fun interface DeleteChannelListener {
        /**
         * @param result [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 삭제된 채널 정보
     *
     * @property channelId             채널 ID
     * @property timestamp             삭제된 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis       삭제된 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class DeletedChannel(
        val channelId: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DeletedChannel toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * DirectMessage 정보
     *
     * @property messageId         메시지 ID
     * @property from              보낸 플레이어 ID
     * @property to                대상 플레이어 ID
     * @property message           메시지 내용
     * @property extraData         추가 데이터
     * @property timestamp         전송 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis   전송 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class DirectMessage(
        val messageId: String = "",
        val from: Long = 0,
        val to: Long = 0,
        val message: String = "",
        val extraData: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("messageId", messageId)
                json.put("from", from)
                json.put("to", to)
                json.put("message", message)
                json.put("extraData", extraData)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("DirectMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * @see DirectMessageListener.onDirectMessage
     */
    @Deprecated("This interface is no longer used. Please use [UserListener] instead")
    fun interface DirectMessageListener {
        /**
         * 다른 사용자가 DirectMessage 전송했을 때 호출
         *
         * @param message [DirectMessage]
         */
        fun onDirectMessage(message: DirectMessage)
    }

    /**
     * 특정 플레이어에게 다이렉트 메시지를 전송 실패한 경우 호출됩니다. (성공시는 호출되지 않으며 상대방이 수신합니다.)
     */
    interface DirectSendMessageListener {
        /**
         * @param result          [ResultAPI]
         * @param retryPrams      [DirectSendMessageParams] params
         */
        fun onResult(result: ResultAPI, retryPrams: DirectSendMessageParams)
    }

    /**
     * 특정 플레이어에게 다이렉트 메시지를 전송합니다.
     *
     * @property toPlayerId      상대방 playerId
     * @property message         전송할 메시지 내용
     * @property extraData       추가 데이터
     *
     * @sample [ListenerSample]
     */
    data class DirectSendMessageParams(
        val toPlayerId: Long,
        val message: String,
        val extraData: String? = null
    ) {
        /**
         * An absent "toPlayerId" becomes 0, and an absent "message" becomes "".
         */
        constructor(jsonObject: JSONObject) : this(
            toPlayerId = jsonObject.optLong("toPlayerId"),
            message = jsonObject.optString("message"),
            extraData = jsonObject.optStringOrNull("extraData")
        )
    }

    /**
     * @see DisconnectListener
     */
    fun interface DisconnectListener {

        /**
         * @param result [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * @see EnterChannelListener
     */
    fun interface EnterChannelListener {

        /**
         * @param result          [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * @property channelId  입장할 채널 ID
     * @property password   채널 입장 패스워드 (nullable)
     */
    data class EnterChannelParams(
        val channelId: String,
        val password: String?
    ) {
        constructor(jsonObject: JSONObject): this(
            channelId = jsonObject.optString("channelId"),
            password = jsonObject.optString("password")
        )
    }

    /**
     * 채널 멤버 입장 정보
     *
     * @property channelId             채널 ID
     * @property playerId              멤버 플레이어 ID
     * @property timestamp             입장 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis       입장 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class EnteredMember(
        val channelId: String = "",
        val playerId: Long = 0,
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("playerId", playerId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("EnteredMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * @see ExitChannelListener
     */
    fun interface ExitChannelListener {

        /**
         * @param result          [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 채널 멤버 퇴장 정보
     *
     * @property channelId             채널 ID
     * @property playerId              멤버 플레이어 ID
     * @property timestamp             퇴장 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis       퇴장 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class ExitedMember(
        val channelId: String = "",
        val playerId: Long = 0,
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("playerId", playerId)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("ExitedMember toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * @see GetBlockMembersListener
     */
    fun interface GetBlockMembersListener {

        /**
         * @param result          [ResultAPI]
         * @param blockMembers    [BlockMember]
         */
        fun onResult(result: ResultAPI, blockMembers: ArrayList<BlockMember>)
    }

    /**
     * @see GetChannelInfoListener
     */
    fun interface GetChannelInfoListener {

        /**
         * @param result      [ResultAPI]
         * @param channel     [Channel]
         * @param members     [Member]
         */
        fun onResult(result: ResultAPI, channel: Channel?, members: ArrayList<Member>)
    }

    /**
     * @see GetChannelMembersListener
     */
    fun interface GetChannelMembersListener {

        /**
         * @param result        [ResultAPI]
         * @param members       [Member]
         */
        fun onResult(result: ResultAPI, members: ArrayList<Member>)
    }

    /**
     * @see GetChannelsByUserListener
     */
    fun interface GetChannelsByUserListener {

        /**
         * @param result          [ResultAPI]
         * @param channels        [Channel]
         */
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>)
    }

    /**
     * @see GetChannelsListener
     */
    fun interface GetChannelsListener {

        /**
         * @param result          [ResultAPI]
         * @param channels        [Channel]
         * @param channelPage     [ChannelPage]
         */
        fun onResult(result: ResultAPI, channels: ArrayList<Channel>?, channelPage: ChannelPage?)
    }

    /**
     * 채널 검색 조건
     *
     * @property type           채널 종류
     * @property channelId      채널 ID
     * @property channelName    채널 이름
     * @property sort           채널 리스트의 분류 기준
     * @property pageOrder      정렬 오름/내림차순 설정 ("asc" 일 경우 오름차순, "desc" 일 경우 내림차순)
     * @property pageSize       한 페이지당 검색할 채널 수
     * @property pageNumber     페이지 번호
     */
    data class GetChannelsParams(
        val type: ChannelType? = null,
        val channelId: String? = null,
        val channelName: String? = null,
        val sort: SortType? = null,
        val pageOrder: String? = null,
        val pageSize: Int? = null,
        val pageNumber: Int? = null
    ) {
        /**
         * Parsed from JSON, only type and sort can end up null. Absent string keys give "" and
         * absent numbers give 0. For example, {} yields pageSize = 0 and pageNumber = 0, not null,
         * so the nulls the primary constructor allows are not reproduced here.
         */
        constructor(jsonObject: JSONObject) : this(
            type = ChannelType.getValue(jsonObject.optString("type")),
            channelId = jsonObject.optString("channelId"),
            channelName = jsonObject.optString("channelName"),
            sort = SortType.fromValue(jsonObject.optString("sort")),
            pageOrder = jsonObject.optString("pageOrder"),
            pageSize = jsonObject.optInt("pageSize"),
            pageNumber = jsonObject.optInt("pageNumber"),
        )
    }

    /**
     * 채널 멤버 정보
     *
     * @property playerId               멤버 플레이어 ID
     * @property connectedTime          채팅 서버 연결 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property connectedTimeMillis    채팅 서버 연결 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class Member(
        val playerId: Long,
        val connectedTime: String,
        val connectedTimeMillis: Long
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("playerId", playerId)
                json.put("connectedTime", connectedTime)
                json.put("connectedTimeMillis", connectedTimeMillis)
            } catch (e: Exception) {
                LoggerImpl.w("Member toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * 사용자 고지 메시지 정보
     *
     * @property from               고지메시지를 전송하는 Player ID
     * @property message            메시지 내용
     * @property timestamp          전송 일시 (Format : yyyy-MM-dd HH:mm:ss)
     * @property timestampMillis    전송 일시 (Unit: 1/1000 sec, emptyValue = 0)
     */
    data class NoticeMessage(
        val from: String = "",
        val message: String = "",
        val timestamp: String = "",
        val timestampMillis: Long = 0
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("from", from)
                json.put("message", message)
                json.put("timestamp", timestamp)
                json.put("timestampMillis", timestampMillis)
            } catch (e: Exception) {
                LoggerImpl.w("NoticeMessage toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * 반응 정보
     *
     * @property channelId         채널 ID
     * @property messageId         메시지 ID
     * @property playerId          플레이어 ID
     * @property type              반응 종류
     */
    data class Reaction(
        val channelId: String = "",
        val messageId: String = "",
        val playerId: Long = 0,
        val type: ReactionType
    ) {
        fun toJSON(): JSONObject {
            val json = JSONObject()
            try {
                json.put("channelId", channelId)
                json.put("messageId", messageId)
                json.put("playerId", playerId)
                // Written by constant name, e.g. "Like". This is the same key used for the
                // reactions map in ChannelMessage.toJSON.
                json.put("type", type.name)
            } catch (e: Exception) {
                LoggerImpl.w("Reaction toJSON(e: ${e.message})")
            }
            return json
        }
    }

    /**
     * 채널 메시지에 반응 추가/삭제 리스너
     */
    fun interface ReactionListener {
        /**
         * @param result          [ResultAPI]
         * @param type
         */
        fun onResult(result: ResultAPI, type: ReactionType)
    }

    /**
     * 반응 종류 (추가, 삭제 공통)
     */
    enum class ReactionType {
        /**
         * 좋아요
         */
        Like;

        companion object {
            /**
             * 특정 name 값의 ReactionType을 반환
             */
            @JvmStatic
            fun getValue(name: String): ReactionType? =
                try {
                    // Only "Like" matches exactly; any other string, including "like", returns
                    // null.
                    valueOf(name)
                } catch (e: Exception) {
                    null
                }
        }
    }

    /**
     * Use [connect] instead
     *
     * @see [ConnectListener]
     */
    @Deprecated("No longer needed. Use ConnectListener with connect() instead.")
    fun interface ReconnectListener {

        /**
         * @param result            [ResultAPI]
         * @param channelIds        채널 ID List
         * @param failChannelIds    접근 권한으로 join에 실패한 채널 ID List
         */
        fun onResult(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>)
    }

    /**
     * 메시지 신고 결과 리스너
     */
    fun interface ReportMessageListener {

        /**
         * 메시지 신고 결과를 수신합니다.
         *
         * @param result [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 채널 메시지를 신고합니다.
     *
     * @property channelId          신고할 메시지의 채널 ID
     * @property messageId          신고할 메시지의 ID
     * @property reporteePlayerId   신고할 메시지의 작성자 플레이어 ID
     * @property reasonType         신고 사유 타입 [ReportReasonType]
     * @property reasonDetail       신고 사유 상세 설명
     */
    data class ReportMessageParams(
        val channelId: String,
        val messageId: String,
        val reporteePlayerId: Long,
        val reasonType: ReportReasonType,
        val reasonDetail: String?
    ) {
        /**
         * An absent "reasonDetail" gives "" rather than null. An absent or unrecognised
         * "reasonType" becomes ETC, and an absent "reporteePlayerId" becomes 0.
         */
        constructor(jsonObject: JSONObject) : this(
            channelId = jsonObject.optString("channelId"),
            messageId = jsonObject.optString("messageId"),
            reporteePlayerId = jsonObject.optLong("reporteePlayerId"),
            reasonType = ReportReasonType.getValueOrDefault(jsonObject.optString("reasonType")),
            reasonDetail = jsonObject.optString("reasonDetail")
        )
    }

    /**
     * 신고 타입
     */
    enum class ReportReasonType {
        /**
         * 욕설, 성희롱, 혐오, 범죄, 폭행 유도, 테러, 사이버 불링
         */
        INSULT,

        /**
         * 사기, 피싱, 도박, 광고, 홍보, 불법 프로그램, 사칭, 웹하드 유도, 어뷰징
         */
        FRAUD,

        /**
         * 사재기, 스팸, 도배, 게임 관계자 홍보 등 service 방침에 위배되는 경우
         */
        SPAM,

        /**
         * 기타
         */
        ETC;

        companion object {
            /**
             * 특정 name 값의 ReportReasonType을 반환
             */
            @JvmStatic
            fun getValue(name: String): ReportReasonType? =
                try {
                    valueOf(name)
                } catch (e: Exception) {
                    null
                }

            /**
             * type이 유효한 값인지 확인하고, 유효하지 않은 경우 [fallback]를 반환
             */
            @JvmStatic
            fun getValueOrDefault(name: String, fallback: ReportReasonType = ETC): ReportReasonType =
                try {
                    // The match is exact and case-sensitive: "fraud" or "" returns ETC unless
                    // another fallback is passed.
                    valueOf(name)
                } catch (e: Exception) {
                    fallback
                }
        }
    }

    /**
     * 분류 기준 타입
     */
    enum class SortType(val value: String) {
        /**
         * 채널 ID
         */
        ChannelId("channelId"),

        /**
         * 채널 이름
         */
        ChannelName("channelName"),

        /**
         * 등록 시간
         */
        RegTime("regTime");

        companion object {
            /**
             * 정렬 타입 value에 해당하는 SortType 반환 (대소문자 무시)
             */
            fun fromValue(value: String): SortType? =
                SortType.values().firstOrNull { it.value.uppercase(Locale.US) == value.uppercase(Locale.US) }
        }
    }

    /**
     * 번역 리스너
     */
    fun interface TranslateListener {
        /**
         * @param result          [ResultAPI]
         * @param data          [TranslationData]
         */
        fun onResult(result: ResultAPI, data: TranslationData?)
    }

    /**
     * 번역을 요청합니다.
     *
     * @property message                번역할 메시지
     * @property sourceLanguage         메시지의 원래 언어 (Language code)
     * @property targetLanguage         목표 언어 (Language code)
     */
    data class TranslateParams(
        val message: String,
        val sourceLanguage: String = "auto",
        val targetLanguage: ArrayList<String>
    ) {
        constructor(jsonObject: JSONObject) : this(
            message = jsonObject.optStringOrNull("message") ?: "",
            sourceLanguage = jsonObject.optStringOrNull("sourceLanguage") ?: "",
            targetLanguage = ArrayList<String>().apply {
                jsonObject.optJSONArray("targetLanguage")?.let { languageArray ->
                    for (i in 0 until languageArray.length()) {
                        // Each index is read as a string and appended in array order. An absent
                        // "targetLanguage" array leaves the list empty rather than null.
                        languageArray.optString(i)?.let {
                            add(it)
                        }
                    }
                }
            }
        )
    }

    /**
     * 번역 정보
     *
     * @property translations           번역 list({ lang=번역된메시지})
     */
    data class TranslationData(
        val translations: HashMap<String, String>
    )

    /**
     * @see BlockMemberListener
     */
    fun interface BlockMemberListener {

        /**
         * @param result        [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * @see UnblockMemberListener
     */
    fun interface UnblockMemberListener {

        /**
         * @param result        [ResultAPI]
         */
        fun onResult(result: ResultAPI)
    }

    /**
     * 사용자 이벤트 리스너
     *
     * @see UserListener.onDirectMessage
     */
    interface UserListener {
        /**
         * The deprecated DirectMessageListener points to this listener for direct messages.
         */
        fun onDirectMessage(message: DirectMessage)

        /**
         * 채팅 고지 메시지를 수신했을 때 호출됩니다.
         *
         * <pre>
         * 해당 고지 메시지는 채팅 서버에 사용자가 connect 되어 있는 경우에만 수신됩니다.
         * </pre>
         *
         * @param message [NoticeMessage]
         */
        fun onNoticeMessage(message: NoticeMessage)
    }
}
