/*
 * Refreshes the signed-in player's name and image from a profile lookup, then releases the
 * coroutine that is waiting on it.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import kotlinx.coroutines.CancellableContinuation

class AuthV4ImplOnSignInFinishProfileListener(private val playerInfo: AuthV4.PlayerInfo,
                                               private val cont: CancellableContinuation<Any?>) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(getProfileResult: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        if (getProfileResult.isSuccess() && profileInfoList != null) {
            // Only the first profile in the list is checked, and the stored player info is changed
            // and written only when its playerId matches.
            profileInfoList.firstOrNull()?.let { profileInfo ->
                if (playerInfo.playerId == profileInfo.playerId) {
                    playerInfo.playerName = profileInfo.playerName
                    playerInfo.playerImageUrl = profileInfo.playerImageUrl
                    AuthV4Account.writePlayerInfo(playerInfo)
                }
            }
        }
        // Resumes with null whether or not the lookup succeeded, so the caller only learns that it
        // finished.
        if (cont.isActive) {
            cont.resumeWith(Result.success(null))
        }
    }
}
