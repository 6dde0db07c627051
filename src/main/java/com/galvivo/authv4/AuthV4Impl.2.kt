package com.galvivo.authv4

import android.content.Intent
import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4PlayerIdListListener
import com.galvivo.AuthV4.AuthV4ProviderFriendsListener
import com.galvivo.AuthV4.AuthV4ShowChatbotInquiryListener
import com.galvivo.AuthV4.AuthV4ShowInquiryListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderHive
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.protocol.authv4.Connect
import com.galvivo.protocol.authv4.CustomAuthConnect
import com.galvivo.protocol.authv4.CustomAuthSignInIdp
import com.galvivo.protocol.authv4.GetIdpUid
import com.galvivo.protocol.authv4.SelectIdp
import com.galvivo.protocol.profileapi.Upload
import com.galvivo.social.HiveGraph
import com.galvivo.ui.HiveUiActivity
import java.util.concurrent.CountDownLatch

object AuthV4Impl : HiveAuthV4 {

    /**
     * Set while a sign-in or connect runs and cleared on its finishing branches.
     */
    private var isInProgressSign = false

    private var recentConflictPlayerInfo: PlayerInfo? = null
    private var recentCustomSignInAuthKey: String? = null

    private fun getProviderFriendsListLambda112(
        fApiName: String,
        api: ResultAPI,
        listener: AuthV4ProviderFriendsListener,
        type: ProviderType
    ) {
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, api.toString())
        listener.onGetProviderFriendsList(api, type, null)

        return
    }

    private fun getProviderFriendsListLambda114(
        latch: CountDownLatch,
        uids: ArrayList<String>,
        info: PlayerInfo,
        type: ProviderType,
        listener: AuthV4ProviderFriendsListener,
        fApiName: String,
    ) {
        try {
            LoggerImpl.w(AuthV4.TAG, " Wait Get Profiles..")
            // Blocks the calling thread until another party counts this latch down. On interrupt
            // it only prints the trace and carries on.
            latch.await()

        } catch (e: InterruptedException) {
            e.printStackTrace()
        }

        // With no uids, this returns before any lookup and does not call the listener on this
        // path.
        if (uids.isEmpty()) {
            LoggerImpl.w(AuthV4.TAG, " Get Profile mUids is empty")


            return
        }

        val providerFriends = HashMap<String, String>()
        val latchIdpUids = CountDownLatch(uids.size)

        // The count is read once, so the number of iterations is fixed before any callback runs.
        val countDownUidsSize = uids.size

        // Uids are resolved one at a time: each request waits on the loop latch until its callback fires.
        AuthV4Network.GetIdpUidCountDown.loopLatch = CountDownLatch(1)
        run {
            var i = 0
            while (i < countDownUidsSize) {
                LoggerImpl.iL(AuthV4.TAG, " RUN Intenal playerGetIdpUid $i")

                LoggerImpl.iR(AuthV4.TAG, " RUN Intenal playerGetIdpUid")

                AuthV4Network.getIdpUid(
                    info,
                    type,
                    uids[i]
                ) { apiIdp: ResultAPI, _: GetIdpUid, users: HashMap<String, String> ->
                    LoggerImpl.i(AuthV4.TAG, " playerGetIdpUid Done will countdown latch")

                    // Empty results are skipped. If several lookups return the same key, the later
                    // one overwrites the earlier through putAll.
                    if (users.isNotEmpty()) {
                        providerFriends.putAll(users)
                    }

                    LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, apiIdp.toString())

                    latchIdpUids.countDown()



                    AuthV4Network.GetIdpUidCountDown.loopLatch?.countDown()

                }
                try {
                    AuthV4Network.GetIdpUidCountDown.loopLatch?.await()
                } catch (ie: InterruptedException) {
                    ie.printStackTrace()
                }

                if (i < uids.size) AuthV4Network.GetIdpUidCountDown.loopLatch =
                    CountDownLatch(1)


                i++
            }
        }

        // After the sequential loop every callback has normally fired, so this returns at once. It
        // still covers callbacks left pending when a loop-latch wait was interrupted.
        try {
            LoggerImpl.w(AuthV4.TAG, " playerGetIdpUid aWait Global? Latch ")
            latchIdpUids.await()
        } catch (ie: InterruptedException) {
            ie.printStackTrace()
        }

        // Always reported as a fresh ResultAPI, whatever each lookup returned. A failed lookup
        // just adds no entries to providerFriends.
        listener.onGetProviderFriendsList(
            ResultAPI(), type,
            providerFriends
        )

        return
    }

    private fun getStoredPlayerIdListLambda117(
        list: ArrayList<String?>?,
        listener: AuthV4PlayerIdListListener?
    ) {
        LoggerImpl.d(AuthV4.TAG, "getStoredPlayerIdList = $list")

        if (listener != null) {
            listener.onAuthV4GetPlayerIdList(ResultAPI(), list)
        }

        return
    }

    internal suspend fun handleSignOutNeeded(keepSession: Boolean, silent: Boolean) {
        // The provider session is signed out only when neither keepSession nor silent is set. A
        // failure is logged and swallowed so sign-in can still go ahead.
        if (!keepSession && !silent) {
            LoggerImpl.d(AuthV4.TAG, "[handleSignOutNeeded] signOut provider session, before signIn.")

            try {
                internalSignOutAwait()
            } catch (e: Throwable) {
                LoggerImpl.w(AuthV4.TAG, "[handleSignOutNeeded] internalSignOutAwait failure : $e")
            }
        }
    }

    internal fun internalConnect(
        localPlayerInfo: PlayerInfo,
        provider: AuthV4ProviderAdapter,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalConnect]")
        AuthV4Network.connect(
            localPlayerInfo, provider
        ) { api: ResultAPI, response: Connect, info: PlayerInfo? ->

            if (api.code == ResultAPI.Code.Success) {
                // The provider link is added and persisted before the profile upload.
                // isInProgressSign is cleared only once that upload calls back.
                localPlayerInfo.providerInfoData[provider.idpType] = provider.myProviderInfo
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                uploadProfile(localPlayerInfo, provider,
                    {
                        isInProgressSign = false
                        onConnectFinish(api, info, fApiName, listener)
                    })

            } else if (api.code ==
                ResultAPI.Code.AuthV4UserInBlacklist

            ) {
                // The provider session is dropped before the dialog. isInProgressSign is not
                // cleared in this branch.
                provider.logout(InternalConnectLogoutCallback())
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalConnectBlacklistCallback(info, fApiName, listener)
                )
            } else if (api.code ==
                ResultAPI.Code.AuthV4ConflictPlayer
            ) {
                // Kept so a later conflict bind or switch can select this player. Those paths
                // clear it again.
                recentConflictPlayerInfo = info
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else {
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            }
        }
    }

    private fun internalCustomConnect(
        localPlayerInfo: PlayerInfo,
        authKey: String,
        fApiName: String,
        listener: AuthV4ConnectListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "[internalCustomConnect]")
        AuthV4Network.customAuthConnect(
            localPlayerInfo, authKey
        ) { api: ResultAPI, response: CustomAuthConnect, info: PlayerInfo?, key: String? ->
            if (api.code == ResultAPI.Code.Success) {
                val idpUserId = response.response.idpUserId
                val idpId = response.response.idpId
                // Custom links are keyed by the server's idpId string, not by a ProviderType.
                localPlayerInfo.customProviderInfoData[idpId] = ProviderInfo(idpId, idpUserId)
                AuthV4Account.writePlayerInfo(localPlayerInfo)

                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else if (api.code ==
                ResultAPI.Code.AuthV4UserInBlacklist
            ) {
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalCustomConnectBlacklistCallback(info, fApiName, listener)
                )
            } else if (api.code ==
                ResultAPI.Code.AuthV4ConflictPlayer
            ) {
                recentConflictPlayerInfo = info
                // The key is kept too, so a switch can redo the custom sign-in instead of a
                // provider sign-in.
                recentCustomSignInAuthKey = key
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            } else {
                isInProgressSign = false
                onConnectFinish(api, info, fApiName, listener)
            }
        }
    }

    internal fun internalCustomSignInProvider(
        authKey: String,
        player: String,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalCustomSignInProvider")
        AuthV4Network.customAuthSignInIdp(
            authKey, player
        ) { api: ResultAPI, response: CustomAuthSignInIdp, info: PlayerInfo?, accessToken: String?, providerId: String? ->
            if (api.isSuccess && info != null && providerId != null) {
                AuthV4Account.writePlayerInfo(info)
                if (accessToken != null) {
                    AuthV4Account.writeToken(info.accessToken, accessToken)
                }

                // The upload result is only logged. Sign-in finishes whether the upload succeeded
                // or not.
                AuthV4Network.ProfileApi.upload(
                    info, providerId, "", ""
                ) { apiProfile: ResultAPI, _: Upload ->
                    LoggerImpl.d("[$providerId] uploadProfile: $apiProfile")

                    onSignInFinish(api, info, fApiName, listener)
                }
            } else if (api.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    response.response, api,
                    InternalCustomSignInBlacklistCallback(info, fApiName, listener)
                )
            } else if (api.errorCode == -9) {
                // The flag is cleared before signing out. The original api result goes to the
                // listener through the sign-out callback.
                isInProgressSign = false
                signOut(InternalCustomSignInSignOutCallback(listener, api))
            } else onSignInFinish(api, info, fApiName, listener)
        }
    }

    private fun internalSelectConflictBind(
        localPlayerInfo: PlayerInfo,
        localRecentConflictPlayerInfo: PlayerInfo?,
        conflictProviderInfo: ProviderInfo,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictBind")
        AuthV4Network.selectIdp(
            localPlayerInfo, localRecentConflictPlayerInfo, conflictProviderInfo
        ) { api: ResultAPI, select: SelectIdp, info: PlayerInfo ->
            if (api.isSuccess) {
                // Custom providers are keyed by name in customProviderInfoData and the others by
                // type. This matches how the connect paths store them.
                if (conflictProviderInfo.providerType === ProviderType.CUSTOM) {
                    info.customProviderInfoData[conflictProviderInfo.providerName] =
                        conflictProviderInfo
                } else {
                    info.providerInfoData[conflictProviderInfo.providerType] = conflictProviderInfo
                }
                AuthV4Account.writePlayerInfo(info)
                // Conflict state is cleared only after a successful select. On failure it stays,
                // so the choice can be made again.
                recentConflictPlayerInfo = null
                recentCustomSignInAuthKey = null
                val provider = AuthV4ProviderAdapter.getInstance(conflictProviderInfo.providerType)
                // With no adapter for the type, sign-in finishes without a profile upload.
                if (provider != null) {
                    uploadProfile(info, provider, {
                        onSignInFinish(
                            api,
                            info, fApiName, listener
                        )
                    })
                } else {
                    onSignInFinish(api, info, fApiName, listener)
                }
            } else if (api.errorCode == -12) {
                AuthV4Network.showBlacklistDialog(
                    select.response, api,
                    InternalSelectConflictBindBlacklistCallback(fApiName, listener)
                )
            } else {
                onSignInFinish(api, info, fApiName, listener)
            }
        }
    }

    private fun internalSelectConflictSwitch(
        localPlayerInfo: PlayerInfo,
        conflictProviderInfo: ProviderInfo,
        customSignInAuthKey: String?,
        fApiName: String,
        listener: AuthV4SignInListener
    ) {
        LoggerImpl.i(AuthV4.TAG, "internalSelectConflictSwitch")
        // Logs out every linked provider except the one in conflict, so only that provider's
        // session is left for the sign-in below. The logout results are not awaited before signing
        // in.
        for (provider in localPlayerInfo.providerInfoData.keys) {

            if (provider === conflictProviderInfo.providerType) {
                continue
            }
            val adapter: AuthV4ProviderAdapter? = AuthV4ProviderAdapter.getInstance(provider)
            adapter?.logout(InternalSelectConflictSwitchLogoutCallback())

        }
        recentConflictPlayerInfo = null
        recentCustomSignInAuthKey = null
        // A null or blank stored key means the conflict came from a regular provider, so sign-in
        // goes through the standard path. Otherwise it goes through custom sign-in with an empty
        // player.
        if (customSignInAuthKey == null || customSignInAuthKey.isBlank()) {
            signInProvider(fApiName, conflictProviderInfo.providerType, listener)
        } else {
            internalCustomSignInProvider(customSignInAuthKey, "", fApiName, listener)
        }
    }

    private fun internalShowChatbotInquiry(
        fApiName: String,
        additionalInfo: String,
        listener: AuthV4ShowChatbotInquiryListener
    ) {
        // The membership session is added to the graph defaults only when one exists. Otherwise
        // the UI opens without it.
        val session: String? = AuthV4ProviderHive.getMembershipSession()
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            InternalShowChatbotInquiryCallback(additionalInfo, fApiName, listener)
        )
    }

    private fun internalShowInquiry(
        fApiName: String,
        listener: AuthV4ShowInquiryListener
    ) {
        val session: String? = AuthV4ProviderHive.getMembershipSession()
        if (session != null) {
            HiveGraph.addDefaultData("peppermint", session)
        }
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(
            HiveActivity.getRecentActivity(),
            intent,
            InternalShowInquiryCallback(fApiName, listener)
        )
    }

}
