// Stand-in for the Play Games provider module (the module that implements ProviderGooglePlayGames over
// Google Play Games Services; it ships apart from this code and needs Google Play services). Sign-in takes
// the device's Google account (the host adds one) and lasts while that account is on the device; its server
// auth code stands for that account. Achievements and leaderboards keep what they are sent while signed in.
package com.galvivo.module.googleplaygames

import android.accounts.AccountManager
import android.content.Context
import androidx.startup.Initializer
import com.galvivo.ResultAPI
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import java.util.UUID

class HiveModuleGooglePlayGames : ProviderGooglePlayGames {

    private var signedIn: String? = null

    private fun deviceAccounts() = AccountManager.get(HiveCoreInitializer.initContext).getAccountsByType("com.google").map { it.name }

    /** The device account signed in to Play Games, or null. */
    val account: String? get() = signedIn?.takeIf { it in deviceAccounts() }

    /** Achievement id -> "revealed", "unlocked" or the steps added so far; score lists by leaderboard id. */
    val achievements = LinkedHashMap<String, Any>()
    val scores = LinkedHashMap<String, MutableList<Long>>()

    private val authCode get() = account?.let { "pgs-" + UUID.nameUUIDFromBytes(it.toByteArray()) }

    override fun signIn(callback: (String?, String?) -> Unit) {
        signedIn = account ?: deviceAccounts().firstOrNull()
        callback(authCode, if (account == null) "No Google account on the device." else "")
    }

    override fun isAuthenticated(callback: (String?, String?) -> Unit) =
        callback(authCode, if (account == null) "Not signed in to Play Games." else "")

    override val playGamesServerClientId: String get() = com.galvivo.core.Configuration.googlePlayGamesServerClientId
    override val playGamesRedirectUri: String get() = "${HiveCoreInitializer.initContext.packageName}:/oauth2redirect"
    override val isGpgPcEnvironment: Boolean get() = false

    override fun lastAuthenticated(): Boolean = account != null

    private fun answer(callback: ((ResultAPI) -> Unit)?, failCode: ResultAPI.Code, keep: () -> Unit) {
        if (account == null) {
            callback?.invoke(ResultAPI(-8, failCode, "Not signed in to Play Games."))
        } else {
            keep()
            callback?.invoke(ResultAPI())
        }
    }

    /**
     * No achievements screen opens in this stub; while signed in, it answers success at once,
     * where Google Play Games Services shows its achievements screen.
     */
    override fun showAchievements(callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailShowAchievements) {}

    override fun achievementsUnlock(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock) { achievements[achievementId] = "unlocked" }

    override fun achievementsReveal(achievementId: String, callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsReveal) {
            if (achievements[achievementId] == null) achievements[achievementId] = "revealed"
        }

    override fun achievementsIncrement(achievementId: String, numIncrement: Int, callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailAchievementsIncrement) {
            achievements[achievementId] = ((achievements[achievementId] as? Int) ?: 0) + numIncrement
        }

    /**
     * No leaderboard screen opens here either; the signed-in check alone decides the answer.
     */
    override fun showLeaderboards(callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailShowLeaderboards) {}

    override fun leaderboardsSubmitScore(leaderboardId: String, newScore: Long, callback: ((ResultAPI) -> Unit)?) =
        answer(callback, ResultAPI.Code.AuthV4GoogleResponseFailLeaderboardsSubmitScore) {
            scores.getOrPut(leaderboardId) { ArrayList() }.add(newScore)
        }
}

/** Registers the stand-in at app start, as the module's own initializer does. */
class GooglePlayGamesInitializer : Initializer<GooglePlayGamesInitializer> {
    override fun create(context: Context): GooglePlayGamesInitializer {
        HiveModuleManager.discover(HiveModuleGooglePlayGames())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
