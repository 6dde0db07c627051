/*
 * Backs the Facebook provider with the SocialFacebookImpl singleton. Login fetches the user's own
 * profile, stores its uid and keeps the profile for a later getProfile, and maps two SDK failure
 * codes onto AuthV4 codes. The userToken and isLogIn getters re-read the SDK on every access, so
 * values assigned here last only until the next read. getFriends turns friend profiles into a list
 * of uids, and logout disconnects the SDK.
 */
package com.galvivo.authv4.provider

import android.text.TextUtils
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl

internal object AuthV4ProviderFacebook : AuthV4ProviderAdapter(AuthV4.ProviderType.FACEBOOK) {

    /**
     * Written only by a login that returned exactly one profile and never cleared by logout;
     * getProfile copies its image URL and name.
     */
    private var profileFacebook: SocialFacebook.ProfileFacebook? = null

    // Refreshed from the Facebook SDK on every read.
    override var userToken: String? = null
        get() {
            field = SocialFacebookImpl.getInstance().accessToken
            return field
        }
        set(value) {
            field = value
        }

    // Refreshed from the Facebook SDK on every read.
    override var isLogIn: Boolean = false
        get() {
            field = SocialFacebookImpl.getInstance().isConnected
            return field
        }
        set(value) {
            field = value
        }

    override fun getProfile() {
        getProfile(null)
    }

    /**
     * No key or configuration is checked for this provider.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login")
        SocialFacebookImpl.getInstance().getMyProfile { result, socialProfiles ->
            var loginResult = result
            LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Login" + loginResult)
            if (loginResult.isSuccess && socialProfiles != null) {
                // Only a list of exactly one profile is accepted; a list of zero or two entries
                // leaves providerUserId as it was.
                if (socialProfiles.isNotEmpty() && socialProfiles.size == 1) {
                    socialProfiles[0].let {
                        myProviderInfo.providerUserId = it.uid
                        isLogIn = true
                        profileFacebook = it
                    }
                }
                // This checks the stored id rather than the current response, so an id left over
                // from an earlier login also passes.
                if (TextUtils.isEmpty(myProviderInfo.providerUserId)) {
                    loginResult =
                        ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4FacebookInvalidResponseData,
                            "facebook profile uid is empty."
                        )
                }
            } else {
                // Any other result passes through unchanged, including a success that arrived with
                // a null profile list.
                when (loginResult.code) {
                    ResultAPI.Code.SocialFacebookCancelGetProfile -> {
                        loginResult = ResultAPI(
                            -6,
                            ResultAPI.Code.AuthV4FacebookCancel,
                            "Login is canceled!"
                        )
                    }
                    ResultAPI.Code.SocialFacebookResponseFailGetProfile -> {
                        loginResult = ResultAPI(
                            -8,
                            ResultAPI.Code.AuthV4FacebookResponseError,
                            loginResult.errorMessage
                        )
                    }
                    else -> {}
                }
            }
            LoggerImpl.dL(AuthV4.TAG, "[Provider Facebook] providerInfo: " + myProviderInfo)
            LoggerImpl.dR(AuthV4.TAG, "[Provider Facebook] providerInfo")
            loginResult.toMainThread(listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] Logout")
        SocialFacebookImpl.getInstance().disconnect()
        myProviderInfo.providerUserId = ""
        // Because the getter reads SDK state, this assignment only matters until isLogIn is next
        // read.
        isLogIn = false
        ResultAPI().toMainThread(listener)
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.d(AuthV4.TAG, "[Provider Facebook] getFriends")
        SocialFacebookImpl.getInstance().getFriends { result, fbProfiles ->
            var friends: ArrayList<String>? = null
            var fin = result
            if (fin.isSuccess) {
                friends = ArrayList<String>()
                // A null or empty list still counts as success, reported with a zero-friend
                // message and an empty list.
                if (fbProfiles.isNullOrEmpty()) {
                    fin = ResultAPI(
                        0,
                        ResultAPI.Code.Success,
                        "[Provider Facebook] getFriends Friend : 0."
                    )
                    LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Friend : 0.")
                } else {
                    fbProfiles.forEach {
                        friends.add( it.uid)
                    }
                    fin = ResultAPI()
                }
            } else {
                LoggerImpl.w(AuthV4.TAG, "[Provider Facebook] getFriends Fail.")
                fin =
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4FacebookResponseFailGetFriends,
                        "[Provider Facebook] getFriends Fail."
                    )
            }

            // Posted to the handler directly because the listener takes both a result and the
            // list.
            AuthV4ProviderAdapter.mainThreadHandler.post {
                listener.onProviderFriendsListener(
                    fin,
                    friends
                )
            }
        }
    }

    override fun getProfile(listener: ProviderGetProfileListener?) {
        LoggerImpl.i(AuthV4.TAG, "[Provider $idpType] getProfile.")
        // Both fields become null when no single-profile login has happened, and super.getProfile
        // then builds its result from them.
        userProfileImage = profileFacebook?.profileImageUrl
        userName = profileFacebook?.username
        super.getProfile(listener)
    }

    override fun logout(listener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        // Both cases go through logout(listener), which disconnects the SDK and clears the cached user.
        if (bRemoveProviderAlso) {
            logout(listener)
        } else {
            logout(listener)
        }
    }
}
