package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Player 계정또는 Provider 계정들을 연결할때, 계정의 Profile 을 조회하는데 사용되는 Listener
 *
 * @property localPlayerInfo PlayerInfo
 * @property apiName String
 * @property connectResult ResultAPI
 * @property listener AuthV4ConnectListener?
 * @property conflictPlayer PlayerInfo
 * @constructor
 */
internal class ConnectProfileListener(
    private val localPlayerInfo: AuthV4.PlayerInfo,
    private val apiName: String,
    private val connectResult: ResultAPI,
    private val listener: AuthV4.AuthV4ConnectListener?,
    private val conflictPlayer: AuthV4.PlayerInfo
) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        // 현재 로컬 계정 정보를 갱신
        if (result.isSuccess()) {
            // A null or empty list skips the update.
            profileInfoList?.let {
                val profileInfo = it.firstOrNull() ?: return@let
                // Only the first profile is checked, and local data changes only when it is this
                // player's.
                if (localPlayerInfo.playerId == profileInfo.playerId) {
                    localPlayerInfo.playerName = profileInfo.playerName
                    localPlayerInfo.playerImageUrl = profileInfo.playerImageUrl
                    AuthV4Account.writePlayerInfo(localPlayerInfo)
                }
            }
        }

        // Always runs, even if the profile fetch failed, reporting the original connect result and
        // conflict player on the main looper.
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, connectResult.toString())
            listener?.onAuthV4Connect(connectResult, conflictPlayer)
        }
    }
}
