/*
 * Declares the Google Play Games module. Sign-in and auth checks return two nullable strings
 * through callbacks, while achievement and leaderboard calls report a ResultAPI to an optional
 * callback.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderGooglePlayGames : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Google_PlayGames
    /** The token (auth code) and a reason; a null token means no sign-in, as every caller reads it. */
    fun signIn(callback: (String?, String?) -> Unit)
    /**
     * Uses the same callback shape as signIn: two nullable strings.
     */
    fun isAuthenticated(callback: (String?, String?) -> Unit)
    val playGamesServerClientId: String
    val playGamesRedirectUri: String
    val isGpgPcEnvironment: Boolean
    /**
     * Each callback here defaults to null, so callers may skip the result.
     */
    fun showAchievements(callback: ((ResultAPI) -> Unit)? = null)
    fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)
    fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)? = null)
    fun achievementsIncrement(achievementId: String, numIncrement: Int, callback: ((ResultAPI) -> Unit)? = null)
    fun showLeaderboards(callback: ((ResultAPI) -> Unit)? = null)
    fun leaderboardsSubmitScore(leaderboardId: String, newScore: Long, callback: ((ResultAPI) -> Unit)? = null)
    /**
     * Answers directly, unlike the callback-based checks above.
     */
    fun lastAuthenticated(): Boolean
}
