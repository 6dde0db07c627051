/*
 * Connects an optional Hive membership module to the provider contract. login() passes the recent
 * activity, the current player info and the device id from HiveLifecycle to the module. Success
 * requires all three returned values to be non-blank, and it stores the user id and isLogIn =
 * true. userToken reads always come from the module's Hive session, and getProfile() copies the
 * module's name and image before delegating to the base class. logout() clears the module and
 * local state, then reports through the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Network
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.standalone.HiveLifecycle

object AuthV4ProviderHive : AuthV4ProviderAdapter(AuthV4.ProviderType.HIVE) {

    /**
     * Looked up lazily once from the module registry; null when the module is missing or has
     * another type, and every use below goes through ?. or a null check.
     */
    private val hiveMembership: ProviderHiveMembership? by lazy {
        HiveModuleManager.getHiveModule(ProviderHiveMembership::class.java.name) as? ProviderHiveMembership
    }

    // Reads always return the membership's Hive session; writes are only stored.
    override var userToken: String? = null
        get() = hiveMembership?.getHiveSession()
        set(value) {
            field = value
        }

    override fun getFriends(listener: AuthV4ProviderAdapter.ProviderFriendsListener) {
        val log = "[Provider $idpType] [getFriends] Hive is not supported provider."
        LoggerImpl.w(log)
        // Posted so the listener receives the not-supported error (-2) asynchronously.
        mainThreadHandler.post {
            val resultAPI = ResultAPI(
                -2,
                ResultAPI.Code.AuthV4ProviderNotSupportGetFriends,
                log
            )
            listener.onProviderFriendsListener(resultAPI, null)
        }
    }

    /**
     * Returns null when the membership module is absent.
     */
    fun getMembershipSession() = hiveMembership?.getMemberSession()

    fun getMembershipSessionFromPlayerInfo(playerInfo: AuthV4.PlayerInfo, listener: (ResultAPI) -> Unit) {
        if (hiveMembership != null) {
            // Only the first callback argument is used; its network response is converted with
            // AuthV4Network's toResultAPI extension.
            hiveMembership?.getSession(playerInfo) { getSession, _, _ ->
                listener.invoke(with(AuthV4Network) { getSession.response.toResultAPI() })
            }
        } else {
            listener.invoke(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveMembership does not exist."
                )
            )
        }
    }

    override fun getProfile() {
        getProfile(null)
    }

    override fun getProfile(listener: AuthV4ProviderAdapter.ProviderGetProfileListener?) {
        LoggerImpl.i("[Provider $idpType] getProfile.")
        // A missing module gives empty strings rather than null, so the base getProfile() sees ""
        // for the name and image.
        val profileImg = hiveMembership?.getProfileImg() ?: ""
        userProfileImage = profileImg
        val memberName = hiveMembership?.getProfileName() ?: ""
        userName = memberName
        // The no-argument overload arrives here with a null listener before the base
        // implementation runs.
        super.getProfile(listener)
    }

    /**
     * Always true, so the key check applied to other providers never blocks Hive.
     */
    override fun isProvisionalKey(): Boolean {
        return true
    }

    override fun login(listener: AuthV4ProviderAdapter.ProviderLoginListener) {
        LoggerImpl.d("[Provider Hive] Login")
        if (hiveMembership == null) {
            LoggerImpl.w("[Provider Hive] login - HiveMembership does not exist.")
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveMembership does not exist."
                )
            )
            return
        }

        // The device id is read before the module login and handed to it together with the
        // activity and the current player info.
        val did = HiveLifecycle.getDid()
        if (hiveMembership != null) {
            hiveMembership?.login(
                HiveActivity.recentActivity,
                AuthV4Account.playerInfo,
                did
            ) { userID, userToken, hiveToken ->
                val resultAPI: ResultAPI
                // Any null or blank value among the three is reported as a cancel (-6); for
                // example, userID "abc" with hiveToken "" still yields AuthV4HIVECancel.
                if (userID.isNullOrBlank() || userToken.isNullOrBlank() || hiveToken.isNullOrBlank()) {
                    resultAPI = ResultAPI(
                        -6,
                        ResultAPI.Code.AuthV4HIVECancel,
                        "Canceled."
                    )
                } else {
                    resultAPI = ResultAPI()
                    // Only the user id is stored; tokens are not kept here, because the userToken
                    // getter reads the module's session instead.
                    myProviderInfo.providerUserId = userID
                    isLogIn = true
                }

                toMainThread(resultAPI, listener)
            }
        } else {
            listener.onProviderLoginListener(
                ResultAPI(
                    -13,
                    ResultAPI.Code.CommonLibraryMissing,
                    "HiveMembership does not exist."
                )
            )
        }
    }

    override fun logout(listener: AuthV4ProviderAdapter.ProviderLogoutListener) {
        LoggerImpl.d("[Provider Hive] logout")
        // Runs even when no login happened, unlike the Play Games logout(), which checks isLogIn
        // first; the module is logged out before local state is reset.
        hiveMembership?.logout()
        myProviderInfo.providerUserId = ""

        isLogIn = false

        // The success result is posted and then handed to toMainThread with the listener.
        mainThreadHandler.post {
            LoggerImpl.d("[Provider Hive] logout success.")
            toMainThread(ResultAPI(), listener)
        }
    }
    
    /**
     * Ignores bRemoveProviderAlso and performs the same logout() as the single-argument overload.
     */
    override fun logout(logoutListener: AuthV4ProviderAdapter.ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }
}
