/*
 * Declares the account operations that AuthV4.Helper hands to an implementation: sign-in and
 * sign-out, player deletion, account switching and syncing, connecting and disconnecting
 * providers, conflict handling, and the achievement and leaderboard calls. Every outcome comes
 * back through an AuthV4HelperListener rather than a return value, so each call is asynchronous
 * from the caller's side.
 */
package com.galvivo.authv4.helper

import com.galvivo.AuthV4

/**
 * What AuthV4.Helper forwards to: the Play Games flow or the legacy Google flow, chosen per call.
 */
interface AuthV4Helper {
    /**
     * The listener is nullable here and in the achievement and leaderboard calls, so a caller may
     * pass none and ignore the outcome; the other operations require a listener.
     */
    fun signIn(listener: AuthV4.Helper.AuthV4HelperListener?)
    fun signOut(listener: AuthV4.Helper.AuthV4HelperListener)
    fun playerDelete(listener: AuthV4.Helper.AuthV4HelperListener)
    fun switchAccount(listener: AuthV4.Helper.AuthV4HelperListener)
    fun syncAccount(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener)
    fun connect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener)
    fun disconnect(providerType: AuthV4.ProviderType, listener: AuthV4.Helper.AuthV4HelperListener)
    fun resolveConflict(listener: AuthV4.Helper.AuthV4HelperListener)
    fun showConflict(listener: AuthV4.Helper.AuthV4HelperListener)
    /**
     * Takes the conflict to show from the caller's ConflictSingleViewInfo instead of from the
     * helper's own state.
     */
    fun showConflict(conflictData: AuthV4.Helper.ConflictSingleViewInfo, listener: AuthV4.Helper.AuthV4HelperListener)
    fun showAchievements(listener: AuthV4.Helper.AuthV4HelperListener?)
    fun showLeaderboard(listener: AuthV4.Helper.AuthV4HelperListener?)
    fun achievementsIncrement(incrementalAchievementId: String, value: Int, listener: AuthV4.Helper.AuthV4HelperListener?)
    fun achievementsReveal(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?)
    fun achievementsUnlock(achievementId: String, listener: AuthV4.Helper.AuthV4HelperListener?)
    fun leaderboardsSubmitScore(leaderboardId: String, score: Long, listener: AuthV4.Helper.AuthV4HelperListener?)
}
