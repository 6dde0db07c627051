/*
 * A singleton helper that builds sign-in, account-sync and conflict-handling flows on top of
 * AuthV4Impl, and passes Google achievement and leaderboard calls through to ProviderGoogle.
 * Public calls check their preconditions, then chain asynchronous listeners through private steps,
 * and each flow ends in one callback. The shared state is small: connectListener and
 * signInListener each hold the one pending caller of a flow, and conflictPlayerInfo with
 * conflictProviderType records a conflict found by connect or checkProvider. That recorded
 * conflict is later used by showConflict, resolveConflict or switchAccount, and
 * cleanUpConflictInfo clears it. A successful sign-in registers an activity-start listener that
 * silently checks the Google account again. signOut unregisters that listener.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.AuthV4.PlayerInfo
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.HiveActivity
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Account
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.authv4.provider.AuthV4ProviderGoogle
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

internal object AuthV4HelperLegacy : AuthV4Helper {

    /**
     * Holds the caller of the public connect until connectResult delivers its result. While it is
     * non-null, further connect calls are refused with the in-progress result.
     */
    private var connectListener: AuthV4.Helper.AuthV4HelperListener? = null

    /**
     * Built once and kept as the same instance, so that signInResult registers and signOut
     * unregisters the same object with HiveActivity.
     */
    private var onActivityStartListener: OnActivityLifecycle = createOnActivityStartListener()
    /**
     * Holds the pending signIn caller. signIn sets it and signInResult notifies and clears it.
     * While it is non-null, another signIn gets the in-progress result.
     */
    private var signInListener: AuthV4.Helper.AuthV4HelperListener? = null
    /**
     * The player that owns the provider account in the recorded conflict. hasConflict tests only
     * this field, so it alone decides whether the conflict APIs proceed.
     */
    internal var conflictPlayerInfo: AuthV4.PlayerInfo? = null
    /**
     * The provider whose account caused the recorded conflict. The parameterless showConflict
     * needs it to build the conflict view.
     */
    internal var conflictProviderType: AuthV4.ProviderType? = null

    /**
     * Set while the conflict activity is shown and reset when the view reports a choice, so that
     * showConflict cannot stack two views.
     */
    private var isInProgressConflict = false

    /**
     * Chooses what syncAccount does on a conflict result, through handleHiveConflict: NONE reports
     * the conflict to the caller, SELECT opens the conflict view, and SWITCH switches to the
     * conflicting player at once.
     */
    enum class AuthV4HelperResolveMode(val value: Int) {
        NONE(1),
        SELECT(2),
        SWITCH(3);

        val stringValue: String get() = this.value.toString()

        companion object {
            // Maps a stored integer back to a mode. For example, 2 gives SELECT, while 0 or 4
            // gives null.
            fun findValue(value: Int): AuthV4HelperResolveMode? {
                return when (value) {
                    1 -> NONE
                    2 -> SELECT
                    3 -> SWITCH
                    else -> null
                }
            }
        }
    }

    /**
     * Logs the call and forwards it to ProviderGoogle. With a null listener the overload without a
     * callback is used, so no result comes back. Otherwise the Google result is passed on with a
     * null player.
     */
    override fun achievementsIncrement(
        incrementalAchievementId: String,
        value: Int,
        listener: AuthV4.Helper.AuthV4HelperListener?
    ) {
        LoggerImpl.i(
            AuthV4.Helper.TAG,
            "[achievementsIncrement] achievementId : $incrementalAchievementId, value : $value"
        )

        if (listener == null) {
            ProviderGoogle.achievementsIncrement(incrementalAchievementId, value)
        } else {
            ProviderGoogle.achievementsIncrement(
                incrementalAchievementId,
                value,
                object : ProviderGoogle.GoogleAchievementsListener {
                    override fun onAchievementsResult(resultAPI: ResultAPI) {
                        listener.onAuthV4Helper(resultAPI, null)
                    }
                })
        }
    }

    /**
     * Same pattern as achievementsIncrement: with no listener the call is fire-and-forget,
     * otherwise the Google result is forwarded with a null player.
     */
    override fun achievementsReveal(
        achievementId: String,
        listener: AuthV4.Helper.AuthV4HelperListener?
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsReveal] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsReveal(achievementId)
        } else {
            ProviderGoogle.achievementsReveal(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * Forwards the unlock to ProviderGoogle. Only a non-null listener receives the result, always
     * with a null player.
     */
    override fun achievementsUnlock(
        achievementId: String,
        listener: AuthV4.Helper.AuthV4HelperListener?
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[achievementsUnlock] achievementId : $achievementId")

        if (listener == null) {
            ProviderGoogle.achievementsUnlock(achievementId)
        } else {
            ProviderGoogle.achievementsUnlock(achievementId, object : ProviderGoogle.GoogleAchievementsListener {
                override fun onAchievementsResult(resultAPI: ResultAPI) {
                    listener.onAuthV4Helper(resultAPI, null)
                }
            })
        }
    }

    /**
     * Runs one connect at a time. The result of internalConnect goes through connectResult, which
     * notifies the stored caller and frees the slot for the next connect. A conflict result also
     * records conflictPlayerInfo and conflictProviderType inside internalConnect.
     */
    override fun connect(
        providerType: AuthV4.ProviderType,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[connect] ProvideType : $providerType")
        if (connectListener == null) {
            connectListener = listener
            internalConnect(providerType, object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                    this@AuthV4HelperLegacy.connectResult(result, playerInfo)
                }
            })
        } else {
            // A second caller is answered at once with the in-progress result, and the first
            // caller's listener stays in place.
            listener.onAuthV4Helper(
                ResultAPI(-3, ResultAPI.Code.AuthV4InProgressSignIn),
                null
            )
        }
    }

    override fun disconnect(
        providerType: AuthV4.ProviderType,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[disconnect] ProvideType : $providerType")
        // Passes the call straight to AuthV4Impl and adapts its disconnect listener to the helper
        // listener, always with a null player.
        AuthV4Impl.disconnect(providerType, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    override fun leaderboardsSubmitScore(
        leaderboardId: String,
        score: Long,
        listener: AuthV4.Helper.AuthV4HelperListener?
    ) {
        // Only the leaderboard id is logged. The score goes to ProviderGoogle either way, and a
        // result is delivered only when a listener is given.
        LoggerImpl.i(AuthV4.Helper.TAG, "[leaderboardsSubmitScore] leaderboardId : $leaderboardId")

        if (listener == null) {
            ProviderGoogle.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            ProviderGoogle.leaderboardsSubmitScore(
                leaderboardId,
                score,
                object : ProviderGoogle.GoogleLeaderboardsListener {
                    override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                        listener.onAuthV4Helper(resultAPI, null)
                    }
                })
        }
    }

    override fun playerDelete(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[playerDelete]")
        // Deletes the player through AuthV4Impl, whose callback uses the sign-out listener type.
        // The result is forwarded with a null player.
        AuthV4Impl.playerDelete(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Keeps the current player over the conflicting one. This needs a recorded conflict, and on
     * success internalResolveConflict clears the conflict state and returns the current player.
     */
    override fun resolveConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[resolveConflict]")
        if (!hasConflict()) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ),
                null
            )
            return
        }

        internalResolveConflict(listener)
    }

    /**
     * checkGoogleAccount first makes sure a player is signed in and the Google account is linked
     * and synced, possibly through login, connect or the conflict view. The achievements UI is
     * shown only after that succeeds.
     */
    override fun showAchievements(listener: AuthV4.Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showAchievements]")
        checkGoogleAccount(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    ProviderGoogle.showAchievements(object : ProviderGoogle.GoogleAchievementsListener {
                        override fun onAchievementsResult(resultAPI: ResultAPI) {
                            // A Google logout reported by the UI also signs the player out of
                            // AuthV4. The caller then receives the original logout result, not the
                            // sign-out result.
                            if (resultAPI.code == ResultAPI.Code.AuthV4GoogleLogout) {
                                this@AuthV4HelperLegacy.internalSignOut(object :
                                    AuthV4.Helper.AuthV4HelperListener {
                                    override fun onAuthV4Helper(
                                        result: ResultAPI,
                                        playerInfo: PlayerInfo?
                                    ) {
                                        listener?.onAuthV4Helper(resultAPI, null)
                                    }
                                })
                            } else {
                                listener?.onAuthV4Helper(resultAPI, null)
                            }
                        }
                    })
                } else {
                    // A failure from checkGoogleAccount, such as not being set up, not being
                    // signed in or Google being unsupported, is passed on unchanged.
                    listener?.onAuthV4Helper(result, playerInfo)
                }
            }

        })
    }

    /**
     * The provider type is copied into a local value so the dialog code keeps a non-null value
     * even if the fields are cleared later. The conflict view is hosted in a HiveUiActivity. A
     * success result from the view leads to resolveConflict, which keeps the current player. Any
     * other result leads to switchAccount, which moves to the conflicting player.
     */
    override fun showConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showConflict]")
        val localConflictProviderType = conflictProviderType
        if (!hasConflict() || localConflictProviderType == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ),
                null
            )

            return
        }

        // A call made while the view is already open returns without invoking its listener. The
        // flag stays set until the open view reports a choice.
        if (isInProgressConflict) {
            LoggerImpl.w(AuthV4.Helper.TAG, "[showConflict] is in progress.")
            return
        }

        isInProgressConflict = true
        val onActivityLifecycle = object : OnActivityLifecycle() {
            lateinit var conflictView: AuthV4HelperConflictView

            // The activity is rebuilt on a configuration change, and onCreate then builds a new
            // conflict view for the new instance.
            override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
                activity.recreate()
            }

            private fun createDialog(activity: Activity): AuthV4HelperConflictView {
                // A missing current player counts as not a guest.
                val guest = currentPlayer()?.isGuest() ?: false
                return AuthV4HelperConflictView(activity, localConflictProviderType, guest,
                        object : AuthV4.Helper.AuthV4HelperListener {
                            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                                // Cleared before the follow-up call so that a later conflict can
                                // open the view again.
                                isInProgressConflict = false
                                if (result.isSuccess) {
                                    resolveConflict(object : AuthV4.Helper.AuthV4HelperListener {
                                        override fun onAuthV4Helper(
                                            result: ResultAPI,
                                            playerInfo: PlayerInfo?
                                        ) {
                                            listener.onAuthV4Helper(result, playerInfo)
                                        }
                                    })
                                } else {
                                    switchAccount(object : AuthV4.Helper.AuthV4HelperListener {
                                        override fun onAuthV4Helper(
                                            result: ResultAPI,
                                            playerInfo: PlayerInfo?
                                        ) {
                                            listener.onAuthV4Helper(result, playerInfo)
                                        }
                                    })
                                }

                                // The activity finishes right after dispatch in both branches.
                                // resolveConflict or switchAccount completes asynchronously and
                                // reports to the caller's listener.
                                activity.finish()
                            }
                        })
            }

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)
                conflictView = createDialog(activity)
                activity.setContentView(conflictView.getView())
            }

            override fun onBackPressed(): Boolean {
                return conflictView.onBackPressed()
            }

            override fun onDestroy(activity: Activity) {
                // The view gets dismiss(false) only when the base lifecycle flags show neither a
                // finish nor a recreate, so a recreate caused by a configuration change leaves the
                // flow open.
                if (!isCalledFinish && !isRecreated) {
                    conflictView.dismiss(false)
                }
                super.onDestroy(activity)
            }
        }

        // The conflict activity is started from HiveActivity.recentActivity.
        HiveUiActivity.launch(HiveActivity.recentActivity, onActivityLifecycle)
    }

    /**
     * Single-view variant. It fills in the player id from the recorded conflict, then lets
     * AuthV4Impl.showConflictSelection run the selection. The recorded conflict is cleared
     * whatever the outcome. A success is reported as the player-change result (-15) together with
     * the selected player.
     */
    override fun showConflict(
        conflictData: AuthV4.Helper.ConflictSingleViewInfo,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo : $conflictData")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[showConflict] ConflictSingleViewInfo")
        val conflictPlayerInfo = this.conflictPlayerInfo
        if (!hasConflict() || conflictPlayerInfo == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ),
                null
            )

            return
        }
        // For example, playerData with no "player_id" entry, or with an empty one, receives
        // conflictPlayerInfo.playerId such as 1234. Any other value is left unchanged.
        if (conflictData.playerData["player_id"] == null || conflictData.playerData["player_id"]
                ?.equals("") == true
        ) {
            conflictData.playerData["player_id"] = conflictPlayerInfo.playerId
        }
        AuthV4Impl.showConflictSelection(null, conflictData.getPlayerData(),
                object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(
                        result: ResultAPI,
                        currentPlayerInfo: PlayerInfo?
                    ) {
                        // Cleared before notifying, so the listener already sees no conflict
                        // recorded.
                        cleanUpConflictInfo()
                        if (result.isSuccess) {
                            listener.onAuthV4Helper(
                                ResultAPI(
                                    -15,
                                    ResultAPI.Code.AuthV4PlayerChange
                                ), currentPlayerInfo
                            )
                        } else {
                            listener.onAuthV4Helper(result, currentPlayerInfo)
                        }
                    }
                })
    }

    /**
     * Same flow as showAchievements, but it shows the Google leaderboards after checkGoogleAccount
     * succeeds, and a Google logout also signs the player out of AuthV4.
     */
    override fun showLeaderboard(listener: AuthV4.Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[showLeaderboard]")
        checkGoogleAccount(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    ProviderGoogle.showLeaderboards(object : ProviderGoogle.GoogleLeaderboardsListener {
                        override fun onLeaderboardsResult(resultAPI: ResultAPI) {
                            if (resultAPI.code == ResultAPI.Code.AuthV4GoogleLogout) {
                                this@AuthV4HelperLegacy.internalSignOut(object :
                                    AuthV4.Helper.AuthV4HelperListener {
                                    override fun onAuthV4Helper(
                                        result: ResultAPI,
                                        playerInfo: PlayerInfo?
                                    ) {
                                        listener?.onAuthV4Helper(resultAPI, null)
                                    }
                                })
                            } else {
                                listener?.onAuthV4Helper(resultAPI, null)
                            }
                        }
                    })
                } else {
                    listener?.onAuthV4Helper(result, playerInfo)
                }
            }

        })
    }

    /**
     * signInStatus requires setup and no signed-in player. Only one signIn can be pending. With
     * auto sign-in available, the AUTO provider is tried, and when the signed-in player has Google
     * linked, syncAccount runs in SELECT mode so that a different Google account brings up the
     * conflict view. Otherwise implicitLogin tries Google. Every branch ends in signInResult.
     */
    override fun signIn(listener: AuthV4.Helper.AuthV4HelperListener?) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signIn]")
        val signInStatus = signInStatus()
        if (!signInStatus.isSuccess) {
            LoggerImpl.w(AuthV4.Helper.TAG, signInStatus.toString())
            // A failing status is reported through a safe call, so a null listener only gets the
            // warning log.
            listener?.onAuthV4Helper(signInStatus, null)
            return
        }

        // A null listener passes the status check but stops here, so signIn(null) starts no
        // sign-in.
        if (listener == null) {
            LoggerImpl.e(AuthV4.Helper.TAG, "[SignIn] AuthV4HelperInListener is null")
            return
        }

        val localHelperListener = signInListener
        if (localHelperListener == null) {
            signInListener = listener
            val authV4Impl = AuthV4Impl
            if (authV4Impl.isAutoSignIn) {
                authV4Impl.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
                    override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                        if (result.isSuccess) {
                            val googleProviderInfo = getGoogleProviderInfo(playerInfo)
                            if (googleProviderInfo != null) {
                                syncAccount(
                                    AuthV4.ProviderType.AUTO,
                                    AuthV4HelperResolveMode.SELECT,
                                    object : AuthV4.Helper.AuthV4HelperListener {
                                        override fun onAuthV4Helper(
                                            result: ResultAPI,
                                            playerInfo: PlayerInfo?
                                        ) {
                                            // Success and conflict results pass through. Any other
                                            // sync failure is replaced by a no-argument result and
                                            // the current player, so a sync error does not end the
                                            // already completed AUTO sign-in as a failure.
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
                            // A failed AUTO sign-in goes to checkBlackListResult with
                            // needImplicitLogin true. Error code -17 ends the flow with that
                            // result, and any other error leads on to implicitLogin.
                            checkBlackListResult(result, true)
                        }
                    }
                })
            } else {
                implicitLogin()
            }
        } else {
            // The listener of the sign-in already in progress stays in signInListener. This caller
            // only gets the in-progress result.
            listener.onAuthV4Helper(
                ResultAPI(
                    -3,
                    ResultAPI.Code.AuthV4InProgressSignIn
                ), null
            )
        }

    }

    override fun signOut(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signOut]")
        // Unregistered before signing out, so the Google check on activity start no longer runs
        // once the player is gone.
        HiveActivity.unregisterHiveActivityLifecycleListeners(onActivityStartListener)
        internalSignOut(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Requires a recorded conflict with a player id. internalSwitchAccount then selects that
     * player, and on success the conflict state is cleared.
     */
    override fun switchAccount(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[switchAccount]")
        val localConflictPlayerInfo = conflictPlayerInfo
        val playerId = localConflictPlayerInfo?.playerId
        if (!hasConflict() || playerId == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -1,
                    ResultAPI.Code.AuthV4InvalidConflictInfo,
                    "Not conflicted."
                ), null
            )
            return
        }

        internalSwitchAccount(playerId, listener)
    }

    /**
     * The public overload uses NONE, so a conflict is returned to the caller as the conflict
     * result with the conflicting player and no UI is shown.
     */
    override fun syncAccount(
        providerType: AuthV4.ProviderType,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccount] ProvideType : $providerType")
        syncAccount(providerType, AuthV4HelperResolveMode.NONE, listener)
    }

    /**
     * Makes sure Google is usable for the signed-in player before the achievement and leaderboard
     * UIs open. If Google is already linked, the account is synced in SELECT mode. If it is not
     * linked, it is connected. In both cases a Google login runs first when there is no current
     * Google account.
     */
    private fun checkGoogleAccount(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[checkGoogleAccount]")
        val googleProviderType = AuthV4.ProviderType.GOOGLE
        val syncAccountStatus = syncAccountStatus(googleProviderType)
        if (!syncAccountStatus.isSuccess) {
            listener.onAuthV4Helper(syncAccountStatus, null)
            return
        }

        // Google must be in the IdP list from AuthV4Impl, or the caller gets -2 with
        // AuthV4GoogleNotSupported.
        val supportedGoogleSignInIdp = isSupportedGoogleSignInIdp()
        if (!supportedGoogleSignInIdp) {
            val resultAPI = ResultAPI(
                -2,
                ResultAPI.Code.AuthV4GoogleNotSupported
            )
            listener.onAuthV4Helper(resultAPI, null)
            return
        }

        val internalListener = object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                listener.onAuthV4Helper(result, playerInfo)
            }
        }

        val googleProviderInfo = getGoogleProviderInfo(currentPlayer())
        if (googleProviderInfo != null) {
            // A non-null currentAccount on the Google login object lets the flow skip the provider
            // login.
            if (AuthV4ProviderGoogle.getLoginSuccessObject()?.currentAccount != null) {
                syncAccount(googleProviderType, AuthV4HelperResolveMode.SELECT, internalListener)
            } else {
                AuthV4ProviderAdapter.login(
                    googleProviderType,
                    object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                syncAccount(
                                    googleProviderType,
                                    AuthV4HelperResolveMode.SELECT,
                                    internalListener
                                )
                            } else {
                                // A failed or cancelled provider login ends the flow with the
                                // login result and a null player.
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
            }
        } else {
            if (AuthV4ProviderGoogle.getLoginSuccessObject()?.currentAccount != null) {
                // With no Google link on the player, the account is connected instead of synced,
                // and a conflict is recorded by internalConnect.
                internalConnect(googleProviderType, internalListener)
            } else {
                AuthV4ProviderAdapter.login(
                    googleProviderType,
                    object : AuthV4ProviderAdapter.ProviderLoginListener {
                        override fun onProviderLoginListener(result: ResultAPI) {
                            if (result.isSuccess) {
                                internalConnect(googleProviderType, internalListener)
                            } else {
                                listener.onAuthV4Helper(result, null)
                            }
                        }
                    })
            }
        }

    }

    /**
     * The common failure step of the sign-in flows. Error code -17 ends the pending sign-in with
     * that result and a null player. Otherwise the AUTO path (true) goes on to implicitLogin. The
     * implicit-login path (false) goes to processImplicitLoginFailure, so a failed implicit Google
     * sign-in does not loop back into another attempt.
     */
    internal fun checkBlackListResult(result: ResultAPI, needImplicitLogin: Boolean) {
        LoggerImpl.d("[checkBlackListResult]")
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
     * Asks AuthV4Impl which provider account is on the device and compares its providerUserId with
     * the one linked to the current player. The same id returns the result with the current
     * player. A different id looks up the player who owns the device account, records the conflict
     * and reports -11 with ConflictPlayer. Errors are forwarded with a null player.
     */
    private fun checkProvider(
        providerType: AuthV4.ProviderType,
        currentProviderInfo: AuthV4.ProviderInfo,
        playerInfo: AuthV4.PlayerInfo,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.dL(
            AuthV4.Helper.TAG,
            "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : $playerInfo"
        )
        LoggerImpl.dR(
            AuthV4.Helper.TAG,
            "[checkProvider] ProviderType : $providerType\nProviderInfo : $currentProviderInfo\nPlayerInfo : ${playerInfo.playerId}"
        )
        AuthV4Impl.checkProvider(providerType, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(
                result: ResultAPI,
                providerInfo: ProviderInfo?
            ) {
                // The comparison needs both error code 0 and non-null provider info. Anything else
                // falls to the branches below.
                if (result.errorCode == 0 && providerInfo != null) {
                    if (currentProviderInfo.providerUserId != providerInfo.providerUserId) {
                        val conflict =
                            ResultAPI(
                                -11,
                                ResultAPI.Code.AuthV4ConflictPlayer
                            )
                        // Worked example: the linked id is "A", the device id is "B", and the
                        // returned map is {"B" to 42}. conflictPlayerInfo becomes player 42 with
                        // the device provider info, and the listener gets the conflict result with
                        // that player.
                        AuthV4Network.getIdpUid(
                            playerInfo,
                            providerType,
                            providerInfo.providerUserId
                        ) { resultApi, _, mapIdpFromProviderUid ->
                            if (resultApi.isSuccess) {
                                // The provider type is recorded even when the map holds no player
                                // id for that user id. In that case conflictPlayerInfo is cleared
                                // to null, and that is what gets reported.
                                this@AuthV4HelperLegacy.conflictProviderType = providerType
                                val playerId =
                                    mapIdpFromProviderUid[providerInfo.providerUserId]
                                if (playerId != null) {
                                    val create = createPlayer(playerId, providerInfo)
                                    AuthV4Impl.setRecentConflictPlayerInfo(create)
                                    this@AuthV4HelperLegacy.conflictPlayerInfo = create
                                } else {
                                    this@AuthV4HelperLegacy.conflictPlayerInfo = null
                                }

                                listener.onAuthV4Helper(conflict, conflictPlayerInfo)
                            } else {
                                listener.onAuthV4Helper(resultApi, null)
                            }
                        }
                    } else {
                        // The device account matches the linked one, so there is no conflict. The
                        // checkProvider result is passed on with the current player.
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                } else if (result.errorCode == -6) {
                    listener.onAuthV4Helper(result, null)
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * After this runs, hasConflict is false and showConflict, resolveConflict and switchAccount
     * report invalid conflict info. isInProgressConflict is not touched here.
     */
    internal fun cleanUpConflictInfo() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[cleanUpConflictInfo]")
        conflictPlayerInfo = null
        conflictProviderType = null
    }

    /**
     * The result is delivered before the stored listener is cleared. A missing listener means the
     * result is only logged.
     */
    internal fun connectResult(result: ResultAPI, playerInfo: PlayerInfo?) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : $playerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[connectResult] ResultAPI : $result\nPlayerInfo : ${playerInfo?.playerId}")
        connectListener?.onAuthV4Helper(result, playerInfo)
        connectListener = null
    }

    /**
     * Runs on every activity start while it is registered. It goes on only when a
     * checkProviderListener is set, Google is logged in and the current player has a non-blank
     * Google providerUserId. A silent Google sign-in then fetches the account. If its openId
     * differs from AuthV4ProviderGoogle.userId, a Google ProviderInfo built from that openId and
     * googleAppId is passed to checkProviderListener along with a new ResultAPI.
     */
    private fun createOnActivityStartListener(): OnActivityLifecycle {
        return object : OnActivityLifecycle() {
            override fun onStart(activity: Activity) {
                super.onStart(activity)
                val localPlayerInfo = currentPlayer()
                val providerUserId =
                    localPlayerInfo?.providerInfoData?.get(AuthV4.ProviderType.GOOGLE)?.providerUserId
                val validUid = !providerUserId.isNullOrBlank()
                if (AuthV4Impl.checkProviderListener == null ||
                    !AuthV4ProviderGoogle.isLogIn ||
                    !validUid
                ) {
                    return
                }

                AuthV4ProviderGoogle.getLoginSuccessObject()?.let { googleSignIn ->
                    googleSignIn.silentSignIn { success, errorMessage, account ->
                        val openId = account?.openId
                        // A failed silent sign-in, a missing openId or a blank stored Google user
                        // id stops the check with a warning, and nothing is reported.
                        if (!success ||
                            openId == null ||
                            AuthV4ProviderGoogle.userId.isBlank()
                        ) {
                            LoggerImpl.w("[AuthV4GoogleSignIn] checkProvider failed. : $errorMessage")
                            return@silentSignIn
                        }
                        if (AuthV4ProviderGoogle.userId != openId) {
                            LoggerImpl.d("[AuthV4GoogleSignIn] notifyChangedProviderInfo()")
                            val result = ResultAPI()
                            val providerInfo =
                                ProviderInfo(
                                    AuthV4.ProviderType.GOOGLE,
                                    openId,
                                    googleSignIn.googleAppId
                                )
                            val authV4CheckProviderListener =
                                AuthV4Impl.checkProviderListener
                            authV4CheckProviderListener?.onDeviceProviderInfo(result, providerInfo)
                        }
                    }
                } ?: LoggerImpl.w("[AuthV4GoogleSignIn] googleSignInObject is null.")
            }
        }
    }

    /**
     * Builds a bare PlayerInfo with the given id and at most one provider entry, keyed by that
     * provider's type. A null providerInfo leaves providerInfoData untouched.
     */
    internal fun createPlayer(playerId: Long, providerInfo: AuthV4.ProviderInfo?): AuthV4.PlayerInfo {
        LoggerImpl.iL(
            AuthV4.Helper.TAG, "[createPlayer] PlayerId : $playerId\nProviderInfo : ${providerInfo
                    ?: "providerInfo is null"}"
        )
        LoggerImpl.iR(AuthV4.Helper.TAG, "[createPlayer]")
        return AuthV4.PlayerInfo().apply {
            this.playerId = playerId
            providerInfo?.let {
                providerInfoData[it.providerType] = it
            }
        }
    }

    /**
     * Reads the player held by AuthV4Account. A non-null value is what signInStatus treats as
     * already signed in.
     */
    internal fun currentPlayer(): AuthV4.PlayerInfo? {
        LoggerImpl.i(AuthV4.Helper.TAG, "[currentPlayer]")
        return AuthV4Account.playerInfo
    }

    /**
     * Shortcut to getProviderInfo for GOOGLE. A null player gives null.
     */
    internal fun getGoogleProviderInfo(playerInfo: AuthV4.PlayerInfo?): AuthV4.ProviderInfo? {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[getGoogleProviderInfo] PlayerInfo : ${playerInfo ?: "playerInfo is null"}"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[getGoogleProviderInfo] PlayerInfo : ${playerInfo?.playerId ?: "playerInfo is null"}"
        )
        return getProviderInfo(playerInfo, AuthV4.ProviderType.GOOGLE)
    }

    /**
     * Scans the keys of providerInfoData and returns the entry whose key equals providerType. A
     * null player or an absent type gives null.
     */
    private fun getProviderInfo(playerInfo: AuthV4.PlayerInfo?, providerType: AuthV4.ProviderType): AuthV4.ProviderInfo? {
        LoggerImpl.iL(
            AuthV4.Helper.TAG,
            "[getProviderInfo] PlayerInfo : $playerInfo\nProviderType : $providerType"
        )
        LoggerImpl.iR(
            AuthV4.Helper.TAG,
            "[getProviderInfo] PlayerInfo : ${playerInfo?.playerId}\nProviderType : $providerType"
        )
        playerInfo?.let {
            it.providerInfoData.forEach { (k, _) ->
                if (providerType == k) {
                    return it.providerInfoData[k]
                }
            }
        }

        return null
    }

    /**
     * Applies the resolve mode to a conflict result. NONE returns the conflict result and
     * conflicting player to the caller. SELECT and SWITCH call showConflict and switchAccount,
     * which read the recorded conflict fields rather than the conflictPlayer argument. When
     * checkProvider left conflictPlayerInfo null, they therefore report invalid conflict info.
     */
    private fun handleHiveConflict(
        conflictPlayer: AuthV4.PlayerInfo?,
        resolveMode: AuthV4HelperResolveMode,
        result: ResultAPI,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {

        LoggerImpl.iL(
            AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer
                    ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result"
        )

        LoggerImpl.iR(
            AuthV4.Helper.TAG, "[handleHiveConflict] PlayerInfo : ${conflictPlayer?.playerId
                    ?: "conflictPlayer is null"}\nResolveMode : $resolveMode\nResultAPI : $result"
        )
        when (resolveMode) {
            AuthV4HelperResolveMode.NONE -> {
                listener.onAuthV4Helper(result, conflictPlayer)
            }
            AuthV4HelperResolveMode.SELECT -> {
                showConflict(object : AuthV4.Helper.AuthV4HelperListener {
                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                })
            }
            AuthV4HelperResolveMode.SWITCH -> {
                switchAccount(object : AuthV4.Helper.AuthV4HelperListener {
                    override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                        listener.onAuthV4Helper(result, playerInfo)
                    }

                })
            }
        }
    }

    /**
     * Only conflictPlayerInfo is tested. conflictProviderType can be set while this returns false,
     * as when checkProvider finds no player id for the device account.
     */
    private fun hasConflict(): Boolean {
        LoggerImpl.i(AuthV4.Helper.TAG, "[hasConflict]")
        return conflictPlayerInfo != null
    }

    /**
     * Reads the persisted flag, which defaults to "false" when it was never written.
     */
    private fun implicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[implicitLogin]")

        val implifiedSignedInEver = Property.INSTANCE.getValue(
            "authv4.implified_signed_in_ever",
            "false"
        ).toBoolean()

        // The implicit Google sign-in is only attempted once per install.
        if (!isSupportedGoogleSignInIdp() || implifiedSignedInEver) {
            // The failure path also writes the flag as true, so this check keeps failing on later
            // calls.
            processImplicitLoginFailure()
            return
        }
        internalImplicitLogin()
    }

    /**
     * The current player is captured before the connect call. Success and Google-login-cancel
     * results both report that captured player. A conflict records the provider type and the
     * conflicting player, and other results carry a null player.
     */
    internal fun internalConnect(
        providerType: AuthV4.ProviderType,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalConnect] ProviderType : $providerType")
        val playerInfo = currentPlayer()
        AuthV4Impl.connect(providerType, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: PlayerInfo?) {
                LoggerImpl.i(AuthV4.Helper.TAG, "internalConnect result: $result")
                LoggerImpl.iL(AuthV4.Helper.TAG, "internalConnect playerInfo: $conflictPlayer")
                LoggerImpl.iR(AuthV4.Helper.TAG, "internalConnect playerInfo: ${conflictPlayer?.playerId}")
                when (result.code) {
                    ResultAPI.Code.Success -> {
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                    ResultAPI.Code.AuthV4GoogleLoginCancel -> {
                        listener.onAuthV4Helper(result, playerInfo)
                    }
                    ResultAPI.Code.AuthV4ConflictPlayer -> {
                        // Recording both fields here is what lets showConflict, resolveConflict
                        // and switchAccount act on this conflict later.
                        conflictProviderType = providerType
                        conflictPlayerInfo = conflictPlayer
                        listener.onAuthV4Helper(result, conflictPlayerInfo)
                    }
                    else -> {
                        listener.onAuthV4Helper(result, null)
                    }
                }
            }
        })
    }

    /**
     * Attempts a Google sign-in without user action. A failure goes to checkBlackListResult with
     * needImplicitLogin false, so it ends in either the -17 result or processImplicitLoginFailure,
     * and never in a second attempt.
     */
    private fun internalImplicitLogin() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalImplicitLogin]")
        AuthV4Impl.signIn(
            AuthV4.ProviderType.GOOGLE,
            object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                    if (result.isFailure) {
                        checkBlackListResult(result, false)
                        return
                    }

                    // Written only on success and saved by writeProperties before the result is
                    // delivered, so later implicitLogin calls skip the Google attempt.
                    Property.INSTANCE.setValue(
                        "authv4.implified_signed_in_ever",
                        "true"
                    )
                    Property.INSTANCE.writeProperties()
                    signInResult(result, playerInfo)
                }
            })
    }

    /**
     * On success, reports -6 with PlayerResolved after clearing the conflict, together with the
     * current player read at that point. On failure the conflict info is kept, so the caller can
     * retry or switch.
     */
    private fun internalResolveConflict(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalResolveConflict]")
        AuthV4Impl.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener {
            override fun onAuthV4ResolveConflict(result: ResultAPI) {
                if (result.isSuccess) {
                    val resolved = ResultAPI(
                        -6,
                        ResultAPI.Code.AuthV4PlayerResolved
                    )
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(resolved, currentPlayer())
                } else {
                    listener.onAuthV4Helper(result, null)
                }
            }
        })
    }

    /**
     * Signs out through AuthV4Impl and adapts its listener to the helper listener, always with a
     * null player.
     */
    internal fun internalSignOut(listener: AuthV4.Helper.AuthV4HelperListener) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSignOut]")
        AuthV4Impl.signOut(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) {
                listener.onAuthV4Helper(result, null)
            }
        })
    }

    /**
     * Asks AuthV4Impl to select the conflicting player. Success clears the conflict and reports
     * -15 with PlayerChange and the new player. Failure keeps the recorded conflict and reports a
     * null player.
     */
    private fun internalSwitchAccount(
        conflictPlayerId: Long,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(AuthV4.Helper.TAG, "[internalSwitchAccount]")
        AuthV4Impl.selectConflict(conflictPlayerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: PlayerInfo?) {
                if (result.isSuccess) {
                    cleanUpConflictInfo()
                    listener.onAuthV4Helper(
                        ResultAPI(
                            -15,
                            ResultAPI.Code.AuthV4PlayerChange
                        ), playerInfo
                    )
                } else {
                    listener.onAuthV4Helper(result, null)
                }

            }
        })
    }

    /**
     * True only when AuthV4Impl's IdP list contains GOOGLE.
     */
    private fun isSupportedGoogleSignInIdp(): Boolean {
        return AuthV4Impl.getIdpList().contains(AuthV4.ProviderType.GOOGLE)
    }

    /**
     * Marks the implicit attempt as used and persists the flag. It then ends the pending sign-in
     * with -9, AuthV4HelperImplifiedLoginFail and a null player, telling the caller an explicit
     * login is needed.
     */
    private fun processImplicitLoginFailure() {
        LoggerImpl.i(AuthV4.Helper.TAG, "[processImplicitLoginFailure]")
        Property.INSTANCE.setValue("authv4.implified_signed_in_ever", "true")
        Property.INSTANCE.writeProperties()

        signInResult(
            ResultAPI(
                -9,
                ResultAPI.Code.AuthV4HelperImplifiedLoginFail,
                "Need explicit login."
            ), null
        )
    }

    /**
     * The single exit of the signIn flows. A success registers the activity-start Google check.
     * The pending listener is then notified and cleared. With no pending listener the result is
     * only logged, but the registration on success still happens.
     */
    internal fun signInResult(result: ResultAPI, currentPlayerInfo: PlayerInfo?) {
        LoggerImpl.iL(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : $currentPlayerInfo")
        LoggerImpl.iR(AuthV4.Helper.TAG, "[signInResult] ResultAPI : $result\nPlayerInfo : ${currentPlayerInfo?.playerId}")
        if (result.isSuccess) {
            HiveActivity.registerHiveActivityLifecycleListeners(onActivityStartListener)
        }
        signInListener?.onAuthV4Helper(result, currentPlayerInfo)
        signInListener = null
    }

    /**
     * A missing setup returns -7 with NotInitialized. A signed-in player returns -1 with
     * AlreadyAuthorized. Otherwise a no-argument ResultAPI is returned, and signIn goes on only if
     * it reports isSuccess.
     */
    private fun signInStatus(): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[signInStatus]")
        if (!AuthV4Impl.isSetup) {
            val message = "[SignIn] Need AuthV4 setup first"
            LoggerImpl.w(AuthV4.Helper.TAG, message)
            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized, message)
        }

        return if (currentPlayer() != null) {
            ResultAPI(
                -1,
                ResultAPI.Code.AuthV4AlreadyAuthorized
            )
        } else {
            ResultAPI()
        }
    }

    /**
     * providerType is only logged. The check requires setup and a player that
     * AuthV4Account.readPlayerInfo can read. A missing player gives -9 with SigninFirst.
     */
    private fun syncAccountStatus(providerType: AuthV4.ProviderType): ResultAPI {
        LoggerImpl.i(AuthV4.Helper.TAG, "[syncAccountStatus] ProviderType : $providerType")
        if (!AuthV4Impl.isSetup) {
            LoggerImpl.w(AuthV4.Helper.TAG, "Need AuthV4 setup first")
            return ResultAPI(-7, ResultAPI.Code.AuthV4NotInitialized)
        }

        if (AuthV4Account.readPlayerInfo() == null) {
            LoggerImpl.w(AuthV4.Helper.TAG, "User not authorized.")
            return ResultAPI(-9, ResultAPI.Code.AuthV4SigninFirst)
        }
        return ResultAPI()
    }

    /**
     * AUTO is mapped to GOOGLE. The current player must already be linked to that provider, or the
     * caller gets -2 with NotSupportedProviderType and the current player. checkProvider then
     * compares accounts. Only a conflict result goes through handleHiveConflict with the given
     * mode, and every other result is forwarded as it is. For example, signIn's AUTO with SELECT
     * finds a different Google account and opens the conflict view.
     */
    internal fun syncAccount(
        providerType: AuthV4.ProviderType,
        resolveMode: AuthV4HelperResolveMode,
        listener: AuthV4.Helper.AuthV4HelperListener
    ) {
        LoggerImpl.i(
            AuthV4.Helper.TAG,
            "[syncAccount] ProviderType : $providerType\nResolveMode : $resolveMode"
        )
        val syncAccountStatus = syncAccountStatus(providerType)
        if (syncAccountStatus.isFailure) {
            listener.onAuthV4Helper(syncAccountStatus, null)
            return
        }

        val playerInfo = currentPlayer()
        val localProviderType =
            if (providerType == AuthV4.ProviderType.AUTO) AuthV4.ProviderType.GOOGLE else providerType
        val providerInfo = getProviderInfo(playerInfo, localProviderType)
        if (providerInfo == null || playerInfo == null) {
            listener.onAuthV4Helper(
                ResultAPI(
                    -2,
                    ResultAPI.Code.AuthV4NotSupportedProviderType,
                    "Connected provider not found"
                ), playerInfo
            )
            return
        }

        val localListener = object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: PlayerInfo?) {
                when (result.code) {
                    ResultAPI.Code.AuthV4ConflictPlayer -> handleHiveConflict(playerInfo, resolveMode, result, listener)
                    else -> listener.onAuthV4Helper(result, playerInfo)
                }
            }
        }

        checkProvider(localProviderType, providerInfo, playerInfo, localListener)

    }
}
