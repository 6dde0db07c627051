/*
 * Keeps the signed-in player and OAuth tokens in memory and mirrors them into the Property
 * key-value store. Every assignment to playerInfo pushes a fresh account snapshot to
 * HiveLifecycle, so writing or clearing the player also updates that snapshot. loadToken reads
 * stored tokens, refreshWithResultApi exchanges the refresh token and saves the new pair through
 * writeToken, and removeToken clears both copies. A per-player map of serialized PlayerInfo
 * entries is saved as its toString form and parsed back when the object initializes. The
 * auto-login switch decides whether the current player is persisted at all.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.protocol.authv4.OauthToken as OauthTokenProtocol

internal object AuthV4Account : OauthToken() {
    private const val CLIENT_ACCESS_TOKEN = "authv4.client_access_token"
    private const val CLIENT_REFRESH_TOKEN = "authv4.client_refresh_token"
    private const val ENABLE_AUTO_LOGIN = "authv4.enable_auto_login"
    private const val PLAYER_INFO_SERIALIZE = "authv4.player_info_json"
    private const val STORED_PLAYER_INFOS = "authv4.stored_player_infos"

    /**
     * Only the in-memory switch: savedAutoLoginEnabled reads the stored copy and
     * writeAutoLoginEnabled saves this value as "1" or "0".
     */
    var enableAutoLogin: Boolean = true
    /**
     * Keys are player ids as decimal strings and values are serialized PlayerInfo; every change is
     * followed by saving the map's toString under STORED_PLAYER_INFOS.
     */
    var storedPlayerInfos: HashMap<String, String> = hashMapOf()
        private set

    var playerInfo: PlayerInfo? = null
        /**
         * Runs on every assignment, including null, so HiveLifecycle always holds an account built
         * from the latest player.
         */
        private set(value) {
            field = value
            HiveLifecycle.setAccount(toHiveAccount())
        }

    init {
        val propertyStorage = Property.INSTANCE
        val storedInfos = propertyStorage.getValue(STORED_PLAYER_INFOS)
        // When nothing was stored, the map stays empty.
        storedInfos?.let { storedPlayerInfos = parseStringToMap(storedInfos) }
    }

    // Parses the "{key=value, key=value}" form written by HashMap.toString()
    private fun parseStringToMap(input: String): HashMap<String, String> {
        val singleInformation = input.removePrefix("{").removeSuffix("}")
        // Without this check, "{}" would split into a single empty item and it[1] would fail.
        if (singleInformation.isBlank()) return hashMapOf()
        // For example, "{12=a, 34=b}" becomes "12=a, 34=b", then the pairs ("12","a") and
        // ("34","b").
        return HashMap(singleInformation.split(", ").map { it.split("=") }.associate { it[0] to it[1] })
    }

    @Suppress("UnstableApiAccess", "UNUSED")
    private fun readResolve(): Any = AuthV4Account

    private fun updatePlayerInfoList() {
        val currentPlayer = playerInfo?.playerId ?: return
        // Only refreshes an entry that already exists; writePlayerInfoList is what adds a new
        // player.
        if (getAccountPlayerIdList().contains(currentPlayer)) writePlayerInfoList()
    }

    /**
     * Keys must parse as Long; they are written from playerId, so they do.
     */
    fun getAccountPlayerIdList(): ArrayList<Long> = ArrayList(storedPlayerInfos.keys.map { it.toLong() })

    fun loadToken() {
        val propertyStorage = Property.INSTANCE
        accessToken = propertyStorage.getValue(CLIENT_ACCESS_TOKEN)
        refreshToken = propertyStorage.getValue(CLIENT_REFRESH_TOKEN)
    }

    fun memoryReset() {
        playerInfo = null
        accessToken = null
        refreshToken = null
    }

    /**
     * Reduces the detailed result to success or failure.
     */
    override fun refresh() = refreshWithResultApi().isSuccess

    fun refreshWithResultApi(): ResultAPI {
        LoggerImpl.d("[AuthV4Account] refresh()")

        val did = HiveLifecycle.getDid()
        val primaryClientId = Configuration.primaryClientId

        val protocol = Protocol<OauthTokenProtocol> {
            OauthTokenProtocol::class.java.getDeclaredConstructor().newInstance()
        }
        // Disabled for this request, since the request is itself the refresh.
        protocol.autoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_grant_type, "refresh_token")
        protocol.setParam(HiveKeys.KEY_did, did)
        protocol.setParam(HiveKeys.KEY_client_id, primaryClientId)
        // Null unless loadToken or writeToken has set it.
        protocol.setParam(HiveKeys.KEY_refresh_token, refreshToken)
        val response = protocol.request().response

        val resultApi = with(AuthV4Network) { response.toResultAPI() }
        if (resultApi.isSuccess) {
            // Updates only the in-memory player; the stored PLAYER_INFO_SERIALIZE copy keeps its
            // old token until writePlayerInfo runs again.
            playerInfo?.accessToken = response.accessToken
            writeToken(response.accessToken, response.refreshToken)
            LoggerImpl.d("[AuthV4Account] refresh() success.")

        } else LoggerImpl.w("[AuthV4Account] refresh() failed: $resultApi\n")
        return resultApi
    }

    /**
     * Returns "" when the key has never been written.
     */
    fun readOfflineSignInFinish(): String = Property.INSTANCE.getValue("authv4.sign_in_finish", "")

    fun readPlayerInfo(): PlayerInfo? {
        val propertyStorage = Property.INSTANCE
        val jsonPlayer = propertyStorage.getValue(PLAYER_INFO_SERIALIZE)
        val _playerInfo = PlayerInfo.deserialize(jsonPlayer)
        // Drops a missing or unreadable stored entry so later reads do not retry it.
        if (_playerInfo == null) {
            propertyStorage.removeValue(PLAYER_INFO_SERIALIZE)
            propertyStorage.writeProperties()
        }
        // Falls back to the player already held in memory.
        return _playerInfo ?: playerInfo
    }

    fun readPlayerInfoList(playerId: Long): PlayerInfo? {
        val propertyStorage = Property.INSTANCE
        val _playerInfo = PlayerInfo.deserialize(storedPlayerInfos[playerId.toString()])
        // An unreadable or absent entry is removed from the map and the trimmed map is saved.
        if (_playerInfo == null) {
            storedPlayerInfos.remove(playerId.toString())
            propertyStorage.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())
            propertyStorage.writeProperties()
        }
        return _playerInfo
    }

    fun removePlayerInfo() {
        // Clearing the player also pushes an account without player fields to HiveLifecycle.
        playerInfo = null
        val propertyStorage = Property.INSTANCE
        propertyStorage.removeValue(PLAYER_INFO_SERIALIZE)
        propertyStorage.writeProperties()
    }

    fun removePlayerInfoList(playerId: Long) {
        val propertyStorage = Property.INSTANCE
        storedPlayerInfos.remove(playerId.toString())
        propertyStorage.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())
        propertyStorage.writeProperties()
    }

    fun removeToken() {
        LoggerImpl.d("[AuthV4Account] Remove OAuthToken")
        accessToken = null
        refreshToken = null
        val propertyStorage = Property.INSTANCE
        propertyStorage.removeValue(CLIENT_ACCESS_TOKEN)
        propertyStorage.removeValue(CLIENT_REFRESH_TOKEN)
        propertyStorage.writeProperties()
    }

    fun resetEnableAutoLogin() {
        enableAutoLogin = true
        writeAutoLoginEnabled()
    }

    fun savedAutoLoginEnabled(): Boolean {
        val propertyStorage = Property.INSTANCE
        // A missing key counts as enabled, and any stored value other than "0" also counts as
        // enabled.
        val contains = propertyStorage.getValue(ENABLE_AUTO_LOGIN) ?: return true
        return contains != "0"
    }

    fun toHiveAccount(): HiveLifecycle.HiveAccount {
        return HiveLifecycle.HiveAccount().apply {
            vidType = "v4"
            val playerInfo = this@AuthV4Account.playerInfo
            if (playerInfo != null) {
                // A playerId of 0 is treated as having no player id.
                vid = if (playerInfo.playerId == 0L) null else playerInfo.playerId.toString()
                vidSession = playerInfo.playerToken
                // Consumers of the snapshot refresh tokens through this object.
                oauthToken = this@AuthV4Account
                did = HiveLifecycle.getDid()

                val providerInfo = playerInfo.providerInfoData[ProviderType.HIVE]
                if (providerInfo != null) {
                    uid = providerInfo.providerUserId
                    uidSession = AuthV4ProviderHive.userToken
                }
                // A blank or absent HIVE user id clears both uid and its session, so they are set
                // or cleared together.
                if (uid.isNullOrBlank()) {
                    uid = null
                    uidSession = null
                }
            }
        }
    }

    fun writeAutoLoginEnabled() {
        Property.INSTANCE.setValue(ENABLE_AUTO_LOGIN, if (enableAutoLogin) "1" else "0")
        Property.INSTANCE.writeProperties()
    }

    fun writeOfflineSignInFinish(playerId: String) {
        val propertyStorage = Property.INSTANCE
        propertyStorage.setValue("authv4.sign_in_finish", playerId)
        propertyStorage.writeProperties()
    }

    fun writePlayerInfo(playerInfo: PlayerInfo) {
        this.playerInfo = playerInfo
        // With auto-login off, the player is held only in memory and is not restored from storage
        // later.
        if (enableAutoLogin) {
            val propertyStorage = Property.INSTANCE
            propertyStorage.setValue(PLAYER_INFO_SERIALIZE, playerInfo.serialize())
            propertyStorage.writeProperties()
        }
        // Runs regardless of auto-login, so an entry already in the list is still updated.
        updatePlayerInfoList()
    }

    fun writePlayerInfoList(): Boolean {
        if (playerInfo == null) return false
        val propertyStorage = Property.INSTANCE
        // Replaces any earlier entry for the same id; the return value is the storage write's
        // result.
        storedPlayerInfos[playerInfo?.playerId.toString()] = playerInfo!!.serialize()
        propertyStorage.setValue(STORED_PLAYER_INFOS, storedPlayerInfos.toString())
        return propertyStorage.writeProperties()
    }

    fun writeToken(accessToken: String, refreshToken: String) {
        LoggerImpl.d("[AuthV4Account] Write OAuthToken")
        // Memory is updated before persisting, so callers see the new tokens even if the write
        // fails.
        this.accessToken = accessToken
        this.refreshToken = refreshToken
        val propertyStorage = Property.INSTANCE
        propertyStorage.setValue(CLIENT_ACCESS_TOKEN, accessToken)
        propertyStorage.setValue(CLIENT_REFRESH_TOKEN, refreshToken)
        propertyStorage.writeProperties()
    }

    private const val serialVersionUID = 34827623457863L
}
