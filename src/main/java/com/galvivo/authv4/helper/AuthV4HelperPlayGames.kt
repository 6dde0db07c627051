/*
 * Singleton helper that drives AuthV4Impl sign-in, conflict handling, provider connect and Google
 * Play Games features, and reports every outcome through AuthV4HelperListener callbacks. signIn
 * tries auto sign-in first and falls back to a Play Games implicit sign-in, which runs at most
 * once across runs because a persisted property records the attempt. Outcomes funnel through
 * signInResult, which serves and clears the single pending listener; connect and connectResult use
 * the same single-listener pattern. syncAccount and checkProvider compare the provider user id on
 * the account with the one on the device and, on mismatch, record conflictProviderType and
 * conflictPlayerInfo. The showConflict, resolveConflict and switchAccount paths read that shared
 * state, and cleanUpConflictInfo clears it. Leaderboard and achievement calls go to the
 * ProviderGooglePlayGames module, and the two UI calls first pass checkGooglePlayGamesAccount.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.AuthV4.Helper.AuthV4HelperListener
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

object AuthV4HelperPlayGames : AuthV4Helper {

    /**
     * Holds the caller waiting on signIn. Non-null means a sign-in is pending, so a second signIn
     * call is refused with AuthV4InProgressSignIn. signInResult delivers to it and then sets it
     * back to null.
     */
    private var signInListener: AuthV4HelperListener? = null
    /**
     * Holds the caller waiting on connect, with the same pending and refuse rule as
     * signInListener. connectResult delivers to it and then clears it.
     */
    private var connectListener: AuthV4HelperListener? = null

    /**
     * Mode passed to the internal syncAccount. In this object the value only appears in a log
     * line, so NONE and SELECT take the same path.
     */
    enum class AuthV4HelperResolveMode {
        NONE,
        SELECT
    }

    /**
     * Shared conflict state. checkProvider and internalConnect set it, showConflict and
     * switchAccount read it, and cleanUpConflictInfo clears it. hasConflict looks only at
     * conflictPlayerInfo, so a provider type stored without player info still counts as no
     * conflict.
     */
    internal var conflictProviderType: ProviderType? = null
    internal var conflictPlayerInfo: PlayerInfo? = null
    /**
     * Guards the conflict screen against a second launch. It is set just before the activity
     * starts and reset only inside the conflict view's callback.
     */
    internal var isInProgressConflict: Boolean = false

    /**
     * Entry point for helper sign-in. A pre-check runs first, then the call either takes the auto
     * sign-in path or goes straight to implicit Play Games sign-in. Every later outcome reaches
     * the caller through signInResult.
     */
    override fun signIn(listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] signIn()")

        // Fails when AuthV4 is not set up (-7) or a player is already signed in
        // (AlreadyAuthorized). That failure goes to the listener even before the null-listener
        // check below.
        val result = signInStatus()
        if (result.isFailure) {
            LoggerImpl.w(result.toString())
            listener?.onAuthV4Helper(result, null)
            return
        }

        // If the pre-check passes but there is no listener, nothing is started, because
        // signInListener would have no one to report to.
        if (listener == null) {
            LoggerImpl.w("[AuthV4HelperPlayGames] SignIn - AuthV4HelperInListener is null")
            return
        }

        // Only one sign-in at a time. The listener is stored before any async work so that every
        // callback path can reach it through signInResult.
        if (signInListener == null) {
            signInListener = listener

            if (AuthV4Impl.isAutoSignIn) {

                AuthV4Impl.signIn(ProviderType.AUTO, object :
                        AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {

                        if (result.isSuccess) {
                            // If the signed-in account already carries Play Games provider info,
                            // it is synced against the device to detect another Play Games
                            // account. Otherwise the auto sign-in result is passed on as it is.
                            if (getProviderInfo(playerInfo, helperProviderType) != null) {
                                syncAccount(ProviderType.AUTO, AuthV4HelperResolveMode.SELECT, object :
                                        AuthV4HelperListener {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {

                                        // Success and conflict results pass through, so the caller
                                        // can see the conflicting player. Any other sync failure
                                        // is masked: the caller gets a plain ResultAPI(), the
                                        // value signInStatus returns when its checks pass,
                                        // together with the current player, so the auto sign-in
                                        // still counts.
                                        if (result.isSuccess || result.code == ResultAPI.Code.AuthV4ConflictPlayer) {
                                            signInResult(result, playerInfo)
                                        } else {
                                            signInResult(ResultAPI(), currentPlayer())
                                        }
                                    }
                                })
                            } else {
                                signInResult(result, playerInfo)
                            }
                        } else {
                            // A failed auto sign-in goes to the blacklist check with
                            // needImplicitLogin set to true. Unless the error code is -17, this
                            // leads to one implicit Play Games attempt.
                            checkBlackListResult(result, true)
                        }
                    }
                })


            } else {
                // When auto sign-in is off, the implicit Play Games attempt is made directly.
                implicitLogin()
            }
        } else {
            LoggerImpl.w("[AuthV4HelperPlayGames] SignIn - in progress sign-in")
            // Sign-in already pending. This caller is refused, and the stored listener keeps
            // waiting for its own result.
            listener.onAuthV4Helper(ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn), null)
        }
    }

    /**
     * Error code -17 ends the sign-in with that exact result. Any other failure either starts the
     * one implicit attempt or ends with the implicit-login failure. implicitLogin's own failure
     * calls back with false, so the retry chain stops after a single attempt.
     */
    internal fun checkBlackListResult(result: ResultAPI, needImplicitLogin: Boolean) {
        LoggerImpl.d("[AuthV4HelperPlayGames] checkBlackListResult()")

        if (result.errorCode == -17) {
            signInResult(result, null)
        } else {
            if (needImplicitLogin) {
                implicitLogin()
            } else {
                processImplicitLoginFailure()
            }
        }
    }

    /**
     * Silent sign-in through the Play Games provider. It runs only when the provider is configured
     * and the persisted flag is not yet "true".
     */
    private fun implicitLogin() {
        LoggerImpl.d("[AuthV4HelperPlayGames] implicitLogin()")

        // The flag defaults to "false", so the first run goes on to try Play Games. Both outcomes
        // then store "true". For example, on a first run Play Games fails,
        // processImplicitLoginFailure writes "true", and on every later run signIn returns
        // AuthV4HelperImplifiedLoginFail without trying again.
        val isFirstLogin = Property.INSTANCE.getValue("authv4.implified_signed_in_ever", "false").toBoolean()
        // Play Games must appear in AuthV4Impl.idpList. Otherwise the call goes straight to the
        // explicit-login failure.
        if (!isSupportedHelperProviderType() || isFirstLogin) {
            processImplicitLoginFailure()
            return
        }

        // On failure, checkBlackListResult is called with false. This can only end the flow,
        // either with the -17 result or with the explicit-login failure.
        AuthV4Impl.signIn(helperProviderType, object : AuthV4.AuthV4SignInListener {

            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isFailure) {
                    checkBlackListResult(result, false)
                } else {
                    // The flag is written to storage before the listener runs, so it survives even
                    // if the app exits inside the callback.
                    Property.INSTANCE.setValue("authv4.implified_signed_in_ever", "true")
                    Property.INSTANCE.writeProperties()

                    signInResult(result, playerInfo)
                }
            }
        })
    }

    /**
     * Records that the implicit attempt has been used up, then ends sign-in with -9
     * AuthV4HelperImplifiedLoginFail and a null player, telling the caller to offer explicit
     * login.
     */
    private fun processImplicitLoginFailure() {
        LoggerImpl.d("[AuthV4HelperPlayGames] processImplicitLoginFailure()")

        Property.INSTANCE.setValue("authv4.implified_signed_in_ever", "true")
        Property.INSTANCE.writeProperties()


        signInResult(ResultAPI(-9, ResultAPI.Code.AuthV4HelperImplifiedLoginFail, "Need explicit login."), null)
    }

    /**
     * Single exit for sign-in. It delivers the result once and then clears the listener so that a
     * new signIn can start. With no pending listener, the call only logs.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: PlayerInfo?) {
        LoggerImpl.dL("[AuthV4HelperPlayGames] signInResult() : " + result + "\n    PlayerInfo : " + currentPlayerInfo)

        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    /**
     * Checks the account's stored provider user id against the device's current one through
     * checkProvider. A conflict found there also fills the shared conflict state.
     */
    internal fun syncAccount(providerType: ProviderType, resolveMode: AuthV4HelperResolveMode,
                             listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] syncAccount - $providerType, $resolveMode")

        // Requires setup and a stored player (AuthV4SigninFirst otherwise). Failures return a null
        // player.
        val result = syncAccountStatus(providerType)
        if (result.isFailure) {
            listener.onAuthV4Helper(result, null)
            return
        }

        val playerInfo = AuthV4Account.playerInfo
        // AUTO is mapped to GOOGLE_PLAY_GAMES, so a caller coming from auto sign-in compares
        // against the Play Games entry.
        val resolvedProviderType = if (providerType == ProviderType.AUTO) helperProviderType else providerType
        val currentProviderInfo = getProviderInfo(playerInfo, resolvedProviderType)

        // If the account has no entry for this provider, the result is -2
        // AuthV4NotSupportedProviderType with the player, since there is nothing to compare.
        if (currentProviderInfo == null || playerInfo == null) {
            listener.onAuthV4Helper(ResultAPI(-2, ResultAPI.Code.AuthV4NotSupportedProviderType, "Connected provider not found"), playerInfo)
        } else {
            // The checkProvider result, conflict or not, is forwarded to the caller unchanged
            // along with its player info.
            checkProvider(resolvedProviderType, currentProviderInfo, playerInfo, object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {

                    when (result.code) {
                        ResultAPI.Code.AuthV4ConflictPlayer -> listener.onAuthV4Helper(result, playerInfo)
                        else -> listener.onAuthV4Helper(result, playerInfo)
                    }
                }
            })
        }
    }

    /**
     * Fixed to GOOGLE_PLAY_GAMES. The implicit login, the support check and AUTO resolution in
     * syncAccount all use it.
     */
    internal val helperProviderType: ProviderType
        get() = ProviderType.GOOGLE_PLAY_GAMES

    /**
     * Linear scan of the configured providers. It returns true on the first entry equal to the
     * helper type.
     */
    private fun isSupportedHelperProviderType(): Boolean {

        for (idp in AuthV4Impl.idpList) {
            if (idp == helperProviderType) {
                return true
            }
        }
        return false
    }

    /**
     * Reads the in-memory account. signInStatus treats a non-null value as already signed in.
     */
    internal fun currentPlayer(): PlayerInfo? {
        LoggerImpl.d("[AuthV4HelperPlayGames] currentPlayer()")

        return AuthV4Account.playerInfo
    }

    /**
     * Shows the built-in conflict screen in its own activity. A successful choice in the view
     * leads to resolveConflict, and any other outcome leads to switchAccount.
     */
    override fun showConflict(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] showConflict()")

        // Copied to a local so that the null check holds inside the view callbacks, which run
        // later while the shared field may change.
        val conflictProviderType = this.conflictProviderType
        if (!hasConflict() || conflictProviderType == null) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
            return
        }

        // A second call while the screen is open returns without calling its listener. Only the
        // first caller gets a result.
        if (isInProgressConflict) {
            LoggerImpl.w("[AuthV4HelperPlayGames] showConflict is in progress.")
            return
        }
        isInProgressConflict = true


        // Launches a HiveUiActivity on top of the most recent activity. The view is built in
        // onCreate and rebuilt after any configuration change.
        HiveUiActivity.launch(HiveActivity.recentActivity,
                object : OnActivityLifecycle() {

                    // Assigned in onCreate. onBackPressed and onDestroy rely on onCreate having
                    // run first.
                    lateinit var conflictView: AuthV4HelperConflictView

                    private fun createDialog(activity: Activity): AuthV4HelperConflictView {

                        // No signed-in player is treated as not a guest.
                        val isGuestAccount = AuthV4Account.playerInfo?.isGuest() ?: false

                        return AuthV4HelperConflictView(activity, conflictProviderType, isGuestAccount, object : AuthV4HelperListener {
                            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {

                                // The flag is reset before the follow-up call, so the caller's
                                // listener can open the screen again if needed.
                                isInProgressConflict = false

                                if (result.isSuccess) {
                                    resolveConflict(object : AuthV4HelperListener {
                                        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {

                                            listener.onAuthV4Helper(result, playerInfo)
                                        }
                                    })

                                } else {
                                    switchAccount(object : AuthV4HelperListener {
                                        override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {

                                            listener.onAuthV4Helper(result, playerInfo)
                                        }
                                    })
                                }
                                // The activity is closed right away. The resolve or switch result
                                // arrives later and asynchronously through the caller's listener.
                                activity.finish()
                            }
                        })
                    }

                    override fun onBackPressed(): Boolean {
                        return conflictView.onBackPressed()
                    }

                    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
                        // The activity is recreated instead of having the layout adjusted.
                        // onCreate then builds a fresh view, and the old view is not dismissed
                        // because isRecreated is true.
                        activity.recreate()
                    }

                    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                        super.onCreate(activity, savedInstanceState)

                        conflictView = createDialog(activity)
                        activity.setContentView(conflictView.getView())
                    }

                    override fun onDestroy(activity: Activity) {

                        // Dismisses with false only when the activity dies on its own, neither
                        // finished by the view nor recreated, so that the view can report the
                        // abandoned choice.
                        if (!isCalledFinish && !isRecreated) {
                            conflictView.dismiss(false)
                        }
                        super.onDestroy(activity)
                    }
                })
    }

    /**
     * Variant where the caller supplies view data and AuthV4Impl shows the selection.
     * conflictPlayerInfo must be set, or the result is -1 AuthV4InvalidConflictInfo.
     */
    override fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4HelperListener) {
        LoggerImpl.dL("[AuthV4HelperPlayGames] showConflict() ConflictSingleViewInfo : $conflictData")
        LoggerImpl.dR("[AuthV4HelperPlayGames] showConflict() ConflictSingleViewInfo")

        val conflictPlayerInfo = this.conflictPlayerInfo
        if (!hasConflict() || conflictPlayerInfo == null) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
        } else {

            // Fills player_id when it is missing or an empty string. For example, {} or
            // {"player_id": ""} becomes {"player_id": <conflict playerId>}, while a non-empty
            // string or a non-String value is kept.
            val playerIdValue = "player_id"
            conflictData.playerData[playerIdValue]?.let { playerId ->
                if (playerId is String) {
                    if (playerId == "") {
                        conflictData.playerData[playerIdValue] = conflictPlayerInfo.playerId
                    }
                }
            } ?: run {
                conflictData.playerData[playerIdValue] = conflictPlayerInfo.playerId
            }

            // Conflict state is cleared on every outcome. A successful selection is reported as
            // -15 AuthV4PlayerChange, and failures pass through unchanged.
            AuthV4Impl.showConflictSelection(null, conflictData.getPlayerData(), object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                    cleanUpConflictInfo()

                    if (result.isSuccess) {
                        val successResult = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
                        listener.onAuthV4Helper(successResult, playerInfo)
                    } else {
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                }
            })
        }
    }

    /**
     * Public resolve. Without a recorded conflict player it reports -1 AuthV4InvalidConflictInfo;
     * otherwise the work is done by internalResolveConflict.
     */
    override fun resolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] resolveConflict()")

        if (!hasConflict()) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
        } else {
            internalResolveConflict(listener)
        }
    }

    /**
     * Always reports a null player, whatever the sign-out result is.
     */
    override fun signOut(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] signOut()")

        internalSignOut(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Pre-check for signIn. Setup missing gives -7 AuthV4NotInitialized, an existing player gives
     * -1 AuthV4AlreadyAuthorized, and otherwise a plain ResultAPI() is returned that callers treat
     * as non-failure.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.d("[AuthV4HelperPlayGames] signInStatus()")

        if (!AuthV4Impl.isSetup) {
            var resultMessage = "[SignIn] Need AuthV4 setup first"
            LoggerImpl.w("[AuthV4HelperPlayGames] signInStatus - $resultMessage")

            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, resultMessage)
        }

        val currentPlayer = currentPlayer()
        return if (currentPlayer != null) ResultAPI(-1, ResultAPI.Code.AuthV4AlreadyAuthorized)
        else ResultAPI()
    }

    /**
     * Pre-check for syncing. It reads the player through readPlayerInfo rather than the in-memory
     * playerInfo property.
     */
    private fun syncAccountStatus(providerType: ProviderType): ResultAPI {
        LoggerImpl.d("[AuthV4HelperPlayGames] syncAccountStatus() : " + providerType)

        if (!AuthV4Impl.isSetup) {
            LoggerImpl.w("[AuthV4HelperPlayGames] syncAccountStatus failed - Need AuthV4 setup first")
            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized)
        }

        if (AuthV4Account.readPlayerInfo() == null) {
            LoggerImpl.w("[AuthV4HelperPlayGames] syncAccountStatus failed - User not authorized.")
            return ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst)
        }

        LoggerImpl.d("[AuthV4HelperPlayGames] syncAccountStatus success.")
        return ResultAPI()
    }

    /**
     * Asks AuthV4Impl for the provider account currently on the device and compares its user id
     * with the one stored on the account.
     */
    private fun checkProvider(providerType: ProviderType, currentProviderInfo: ProviderInfo,
                              playerInfo: PlayerInfo, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] checkProvider : $providerType    \nProviderInfo: $currentProviderInfo    \nplayerInfo: $playerInfo")

        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {

            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: ProviderInfo?) {

                // Any non-zero error code is forwarded with a null player.
                if (result.errorCode != 0) {
                    if (result.errorCode == -6) {
                        listener.onAuthV4Helper(result, null)
                    } else {
                        listener.onAuthV4Helper(result, null)
                    }
                } else {
                    // Error code 0 with no device provider info still reaches the listener as that
                    // result, with a null player.
                    if (providerInfo == null) {
                        listener.onAuthV4Helper(result, null)

                    } else {

                        // Same provider user id means no conflict: the original result and the
                        // account's player are returned.
                        if (currentProviderInfo.providerUserId == providerInfo.providerUserId) {
                            listener.onAuthV4Helper(result, playerInfo);

                        } else {
                            // The device is signed in with another provider account: look up the player that owns it.
                            val conflictResult = ResultAPI(-11, ResultAPI.Code.AuthV4ConflictPlayer)
                            // The server lookup returns a map from provider user id to player id,
                            // which decides whether a conflicting player exists.
                            AuthV4Network.getIdpUid(playerInfo, providerType, providerInfo.providerUserId) { resultApi, memberId, idp_mapping_uid_map ->
                                if (resultApi.isSuccess) {
                                    // The provider type is recorded even when no player id comes
                                    // back. Because hasConflict checks only the player info, no
                                    // conflict is reported in that case.
                                    conflictProviderType = providerType

                                    val playerId: Long? = idp_mapping_uid_map[providerInfo.providerUserId]
                                    // conflictPlayerInfo is set to the player the server maps
                                    // this providerUserId to. Otherwise it is cleared to null,
                                    // and that is what the listener below receives.
                                    if (playerId != null) {
                                        // The conflict player holds only the id and the device's
                                        // provider info. It is also handed to AuthV4Impl as the
                                        // recent conflict player.
                                        val playerInfo = createPlayer(playerId, providerInfo)
                                        AuthV4Impl.setRecentConflictPlayerInfo(playerInfo)

                                        conflictPlayerInfo = playerInfo
                                    } else {
                                        conflictPlayerInfo = null
                                    }

                                    // The listener always gets -11 AuthV4ConflictPlayer here, even
                                    // when the player info was cleared to null.
                                    listener.onAuthV4Helper(conflictResult, conflictPlayerInfo)

                                } else {
                                    listener.onAuthV4Helper(resultApi, null)
                                }
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * A conflict exists exactly when conflictPlayerInfo is non-null.
     */
    private fun hasConflict(): Boolean {
        LoggerImpl.d("[AuthV4HelperPlayGames] hasConflict()")

        return conflictPlayerInfo != null
    }

    /**
     * Returns the provider entry whose key equals providerType. A null player or no matching key
     * gives null.
     */
    internal fun getProviderInfo(playerInfo: PlayerInfo?, providerType: ProviderType): ProviderInfo? {
        LoggerImpl.dL("[AuthV4HelperPlayGames] getProviderInfo() - $providerType\n    $playerInfo")

        playerInfo?.let { playerInfoNonNull ->
            for (key in playerInfoNonNull.providerInfoData.keys) {
                if (providerType == key) {
                    return playerInfoNonNull.providerInfoData[key]
                }
            }
        }

        return null
    }

    /**
     * Builds a minimal player with only the id and, when given, one provider entry keyed by that
     * provider's own type.
     */
    internal fun createPlayer(playerId: Long, providerInfo: ProviderInfo?): PlayerInfo {
        LoggerImpl.d("[AuthV4HelperPlayGames] createPlayer() : $playerId\n    ProviderInfo : ${providerInfo ?: "providerInfo is null"}")

        val playerInfo = PlayerInfo()
        playerInfo.playerId = playerId
        providerInfo?.let {
            playerInfo.providerInfoData[it.providerType] = it
        }
        return playerInfo
    }

    /**
     * Clears both conflict fields. It runs after a successful resolve or switch and after any
     * showConflictSelection outcome.
     */
    internal fun cleanUpConflictInfo() {
        LoggerImpl.d("[AuthV4HelperPlayGames] cleanUpConflictInfo()")

        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * On success the conflict is cleared before the callback, and the caller gets -6
     * AuthV4PlayerResolved with the current player. On failure the conflict state is kept so the
     * caller can retry.
     */
    private fun internalResolveConflict(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] internalResolveConflict()")

        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {

                if (result.isSuccess) {
                    val facadeResult = ResultAPI(-6, ResultAPI.Code.AuthV4PlayerResolved)
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(facadeResult, currentPlayer())
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Signs in as the conflict player. Success clears the conflict and reports -15
     * AuthV4PlayerChange with the new player. Failure keeps the state and reports a null player.
     */
    private fun internalSwitchAccount(conflictPlayerId: Long, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] internalSwitchAccount()")

        AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    cleanUpConflictInfo()
                    val switchAccountResult = ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange)
                    listener.onAuthV4Helper(switchAccountResult, playerInfo)
                } else {
                    listener.onAuthV4Helper(result, null)
                }

            }
        })
    }

    /**
     * Wraps AuthV4Impl.signOut and always passes a null player. It is also used after a Play Games
     * logout from the leaderboard and achievement screens.
     */
    internal fun internalSignOut(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] internalSignOut()")

        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Forwards to AuthV4Impl.playerDelete, which reports through the sign-out listener type. The
     * player passed on is always null.
     */
    override fun playerDelete(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] playerDelete()")

        AuthV4Impl.playerDelete(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }


    /**
     * Single pending connect. A second call while one is pending is refused with
     * AuthV4InProgressSignIn, and the result reaches the stored listener through connectResult.
     */
    override fun connect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] connect()")

        if (connectListener == null) {
            connectListener = listener
            internalConnect(providerType, object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    connectResult(result, playerInfo)
                }
            })
        } else {
            listener.onAuthV4Helper(ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn), null)
        }
    }

    /**
     * The player is read before the async call, so success and cancel return the account as it was
     * when connect started.
     */
    internal fun internalConnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] internalConnect() - $providerType")

        val playerInfo = AuthV4Account.playerInfo
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {

            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) {
                LoggerImpl.d("[AuthV4HelperPlayGames] internalConnect result : $result")

                when (result.code) {
                    ResultAPI.Code.Success -> listener.onAuthV4Helper(result, playerInfo)
                    ResultAPI.Code.AuthV4GoogleLoginCancel -> listener.onAuthV4Helper(result, playerInfo)
                    // A conflict here fills the shared conflict fields, so showConflict,
                    // resolveConflict and switchAccount can be used after a connect.
                    ResultAPI.Code.AuthV4ConflictPlayer -> {
                        conflictProviderType = providerType
                        conflictPlayerInfo = conflictPlayer
                        listener.onAuthV4Helper(result, conflictPlayerInfo)
                    }
                    else -> listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Delivers the connect result once and then clears the listener so that a later connect is
     * accepted.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: PlayerInfo?) {
        LoggerImpl.dL("[AuthV4HelperPlayGames] connectResult() : " + result + "\n    PlayerInfo : " + playerInfo)

        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * Forwards to AuthV4Impl.disconnect and always passes a null player.
     */
    override fun disconnect(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] disconnect()")

        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {

            override fun onAuthV4Disconnect(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Makes sure the signed-in account is tied to a live Play Games session before a UI call.
     * Without provider info it connects, and with it it syncs, in both cases after a provider
     * login if the module is not already authenticated.
     */
    private fun checkGooglePlayGamesAccount(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] checkGoogleAccount()")

        val providerType = ProviderType.GOOGLE_PLAY_GAMES
        val result = syncAccountStatus(providerType)
        if (!result.isSuccess) {
            listener.onAuthV4Helper(result, null)
            return
        }

        // If Play Games is not a configured provider, the result is -2 AuthV4GoogleNotSupported.
        if (AuthV4Impl.idpList.contains(ProviderType.GOOGLE_PLAY_GAMES)) {
            val checkListener = object : AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    listener.onAuthV4Helper(result, playerInfo)
                }
            }

            val currentProviderInfo = getProviderInfo(currentPlayer(), providerType)
            // The account has no Play Games entry yet, so the device session is connected to it.
            if (currentProviderInfo == null) {

                // Provider login is skipped when Play Games is already authenticated.
                val lastAuthenticated = (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.lastAuthenticated() == true
                // A missing module counts as not authenticated, because the safe call yields null
                // and null == true is false.
                if (lastAuthenticated) {
                    internalConnect(providerType, checkListener)
                } else {
                    AuthV4ProviderAdapter.login(providerType, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                internalConnect(ProviderType.GOOGLE_PLAY_GAMES, checkListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
                }
            } else {

                // The account is already linked, so syncAccount checks that the device session
                // belongs to the same Play Games user.
                val lastAuthenticated = (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.lastAuthenticated() == true
                if (lastAuthenticated) {
                    syncAccount(providerType, AuthV4HelperResolveMode.SELECT, checkListener)
                } else {

                    // Provider login comes first. On failure its result goes straight to the
                    // caller and no sync runs.
                    AuthV4ProviderAdapter.login(providerType, object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                syncAccount(ProviderType.GOOGLE_PLAY_GAMES, AuthV4HelperResolveMode.SELECT, checkListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
                }
            }
        } else {
            val notSupportedResult = ResultAPI(-2, ResultAPI.Code.AuthV4GoogleNotSupported)
            listener.onAuthV4Helper(notSupportedResult, null)
        }
    }

    /**
     * Opens the Play Games leaderboards only after the account check passes.
     */
    override fun showLeaderboard(listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] showAchievements()")

        checkGooglePlayGamesAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.let { gamePlay ->
                        gamePlay.showLeaderboards { showLeaderboardsResult ->
                            if (showLeaderboardsResult.code == ResultAPI.Code.AuthV4GoogleLogout) {
                                // A Play Games logout reported by the screen also signs out of
                                // AuthV4. After that, the caller gets the screen's logout result
                                // rather than the sign-out result.
                                internalSignOut(object : AuthV4HelperListener {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                        listener?.onAuthV4Helper(showLeaderboardsResult, null)
                                    }
                                })
                            } else {
                                listener?.onAuthV4Helper(showLeaderboardsResult, null)
                            }
                        }
                    }

                } else {
                    listener?.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * Same flow as showLeaderboard, but for the achievements screen, including the AuthV4 sign-out
     * on a Play Games logout.
     */
    override fun showAchievements(listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] showAchievements()")

        checkGooglePlayGamesAccount(object : AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.let { gamePlay ->
                        gamePlay.showAchievements { showAchievementsResult ->
                            if (showAchievementsResult.code == ResultAPI.Code.AuthV4GoogleLogout) {


                                // The sign-out result is ignored. The caller always receives the
                                // original AuthV4GoogleLogout result with a null player.
                                internalSignOut(object : AuthV4HelperListener {
                                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                        listener?.onAuthV4Helper(showAchievementsResult, null)
                                    }
                                })

                            } else {
                                listener?.onAuthV4Helper(showAchievementsResult, null)
                            }
                        }
                    }
                } else {
                    listener?.onAuthV4Helper(result, playerInfo)
                }
            }
        })
    }

    /**
     * Public sync, which runs with mode NONE.
     */
    override fun syncAccount(providerType: ProviderType, listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] syncAccount - ProvideType : $providerType")

        syncAccount(providerType, AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * Needs a recorded conflict player with an id; otherwise the result is -1
     * AuthV4InvalidConflictInfo.
     */
    override fun switchAccount(listener: AuthV4HelperListener) {
        LoggerImpl.d("[AuthV4HelperPlayGames] switchAccount()")

        val playerId = conflictPlayerInfo?.playerId
        if (!hasConflict() || playerId == null) {
            listener.onAuthV4Helper(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConflictInfo, "Not conflicted."), null)
        } else {
            internalSwitchAccount(playerId, listener)
        }
    }

    /**
     * Without a listener, the module call is fire-and-forget. If the Play Games module is absent,
     * nothing runs and the listener is never called.
     */
    override fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] achievementsIncrement() - $incrementalAchievementId ($value)")

        if (listener == null) {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsIncrement(incrementalAchievementId, value)
        } else {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsIncrement(incrementalAchievementId, value) { result ->
                listener.onAuthV4Helper(result, null)
            }
        }
    }

    /**
     * Same pattern as achievementsIncrement. Any result is passed on with a null player.
     */
    override fun achievementsReveal(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] achievementsReveal() - $achievementId")

        if (listener == null) {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsReveal(achievementId)
        } else {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsReveal(achievementId) { result ->
                listener.onAuthV4Helper(result, null)
            }
        }
    }

    /**
     * Same pattern. With no Play Games module, neither the unlock nor the listener call happens.
     */
    override fun achievementsUnlock(achievementId: String, listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] achievementsUnlock() - $achievementId")

        if (listener == null) {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsUnlock(achievementId)
        } else {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.achievementsUnlock(achievementId) { result ->
                listener.onAuthV4Helper(result, null)
            }
        }
    }

    /**
     * Same pattern. The score goes to the module as a Long unchanged, and any result is passed on
     * with a null player.
     */
    override fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4HelperListener?) {
        LoggerImpl.d("[AuthV4HelperPlayGames] leaderboardsSubmitScore() - $leaderboardId ($score)")

        if (listener == null) {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            (HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames)?.leaderboardsSubmitScore(leaderboardId, score) { result ->
                listener.onAuthV4Helper(result, null)
            }
        }
    }

}
