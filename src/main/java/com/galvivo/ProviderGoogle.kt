/*
 * Exposes static Google Play Games entry points for the player ID, achievements and leaderboards,
 * and hands each call to a provider module that is looked up lazily through HiveModuleManager.
 * Each public method logs the call, then branches on whether a listener was passed and whether the
 * provider resolved, and finally logs the return. Without a listener, the call goes to the
 * provider with no callback, so a missing provider does nothing at all. With a listener, a missing
 * provider produces a ResultAPI failure with -8 and a code specific to the operation.
 */
package com.galvivo

import com.galvivo.authv4.provider.AuthV4ProviderGooglePlayGames
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import kotlin.jvm.JvmStatic

object ProviderGoogle {
    /**
     * The simple class name, used as the log tag for every call and return log in this object.
     */
    @JvmStatic
    val TAG: String = ProviderGoogle::class.java.simpleName

    @JvmStatic
    fun getGooglePlayerId(listener: GooglePlayerIdListener?) {
        // Only the listener's string form is logged, since this method takes no other arguments.
        val logParam = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, logParam)

        // The first callback argument is ignored, so success is judged only by the player ID from
        // this call and the value returned by the provider's isAuthenticated.
        AuthV4ProviderGooglePlayGames.getPlayerId { _, playerId, message ->
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.isAuthenticated { playerId2, message2 ->
                    if (!playerId.isNullOrBlank() && playerId2 != null) {
                        listener?.onPlayerIdResult(ResultAPI(), playerId, playerId2)
                    } else {
                        // On failure both strings are "" rather than null, to fit the non-null
                        // parameters of onPlayerIdResult.
                        listener?.onPlayerIdResult(
                            ResultAPI(
                                -8, ResultAPI.Code.AuthV4GoogleNotSupported, message2
                            ), "", ""
                        )
                    }
                }
            } else {
                // Reached when the provider module did not resolve. A null listener means nothing
                // is reported.
                LoggerImpl.i(TAG, "AuthV4 provider is not initialize.")
                listener?.onPlayerIdResult(
                    ResultAPI(-8, ResultAPI.Code.AuthV4GoogleNotSupported), "", ""
                )
            }
        }

        // This log is written once the call to getPlayerId returns and does not record the result
        // passed to the listener.
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showAchievements(listener: GoogleAchievementsListener?) {
        val logParam = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, logParam)

        // With no listener, the provider's callback-free overload is used, and a null provider is
        // skipped silently with no error.
        if (listener == null) {
            googlePlayGamesProvider?.showAchievements()
        } else {
            // The null check picks the failure path. The ?. that follows only satisfies the type
            // of the lazily resolved property.
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.showAchievements { resultAPI ->
                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                // -8 with ShowAchievements lets the caller tell an unavailable provider apart from
                // the provider's own results.
                listener.onAchievementsResult(
                    ResultAPI(
                        -8, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    @JvmOverloads
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: GoogleAchievementsListener? = null) {
        val logParam = "incrementalAchievementId = $incrementalAchievementId, value = $value"
        LoggerImpl.apiCalledLog(TAG, logParam)

        if (listener == null) {
            // The increment value is passed through unchanged; any bounds on it are left to the
            // provider.
            googlePlayGamesProvider?.achievementsIncrement(incrementalAchievementId, value)
        } else {
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.achievementsIncrement(incrementalAchievementId, value) { resultAPI ->
                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                listener.onAchievementsResult(
                    ResultAPI(
                        -8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    @JvmOverloads
    fun achievementsReveal(achievementId: String, listener: GoogleAchievementsListener? = null) {
        val logParam = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, logParam)

        if (listener == null) {
            // The same pattern as unlock and increment, each with its own failure code for the
            // missing-provider case.
            googlePlayGamesProvider?.achievementsReveal(achievementId)
        } else {
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.achievementsReveal(achievementId) { resultAPI ->
                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                listener.onAchievementsResult(
                    ResultAPI(
                        -8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    @JvmOverloads
    fun achievementsUnlock(achievementId: String, listener: GoogleAchievementsListener? = null) {
        val logParam = "achievementId = $achievementId"
        LoggerImpl.apiCalledLog(TAG, logParam)

        if (listener == null) {
            googlePlayGamesProvider?.achievementsUnlock(achievementId)
        } else {
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.achievementsUnlock(achievementId) { resultAPI ->
                    listener.onAchievementsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                listener.onAchievementsResult(
                    ResultAPI(
                        -8, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun showLeaderboards(listener: GoogleLeaderboardsListener?) {
        val logParam = "listener = $listener"
        LoggerImpl.apiCalledLog(TAG, logParam)

        if (listener == null) {
            googlePlayGamesProvider?.showLeaderboards()
        } else {
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.showLeaderboards { resultAPI ->
                    listener.onLeaderboardsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                listener.onLeaderboardsResult(
                    ResultAPI(
                        -8, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    @JvmOverloads
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: GoogleLeaderboardsListener? = null) {
        val logParam = "leaderboardId = $leaderboardId, score = $score"
        LoggerImpl.apiCalledLog(TAG, logParam)

        if (listener == null) {
            googlePlayGamesProvider?.leaderboardsSubmitScore(leaderboardId, score)
        } else {
            if (googlePlayGamesProvider != null) {
                googlePlayGamesProvider?.leaderboardsSubmitScore(leaderboardId, score) { resultAPI ->
                    listener.onLeaderboardsResult(resultAPI)
                }
            } else {
                LoggerImpl.i(TAG, "Game provider is not initialize.")
                listener.onLeaderboardsResult(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore
                    )
                )
            }
        }

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Resolved once, on first use. The as? cast turns a missing or wrongly typed module into null,
     * and lazy caches that null, so the module is not looked up again on later calls.
     */
    private val googlePlayGamesProvider: ProviderGooglePlayGames? by lazy {
        HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as? ProviderGooglePlayGames
    }

    /**
     * Receives the player ID result. On failure both strings are "".
     */
    interface GooglePlayerIdListener {
        fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String)
    }

    /**
     * Shared by show, increment, reveal and unlock, so one listener cannot tell from the callback
     * which operation the result belongs to.
     */
    interface GoogleAchievementsListener {
        fun onAchievementsResult(resultAPI: ResultAPI)
    }

    /**
     * Shared by showLeaderboards and leaderboardsSubmitScore. The ResultAPI code tells the
     * failures apart only when the provider is missing.
     */
    interface GoogleLeaderboardsListener {
        fun onLeaderboardsResult(resultAPI: ResultAPI)
    }
}
