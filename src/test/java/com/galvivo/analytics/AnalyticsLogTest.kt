package com.galvivo.analytics

import com.galvivo.Game
import com.daldavel.hive.adkit.HIVEAnalyticsLogPlugin
import com.galvivo.Analytics
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The logs still queued from earlier tests in this process go (a new process has none), so that a
 * test's own logs are not sent behind them.
 */
internal fun dropLogsOfEarlierTests() = listOf(AnalyticsLogTransfer.analyticsSender, AnalyticsLogTransfer.debugLogSender)
    .forEach { with(it.logPersister) { getLogTransaction(getLogCount()).commit() } }

/** Raw logs, concurrent-user heartbeat, ad-watch log: what reaches the server. */
@RunWith(StartupRobolectricTestRunner::class)
class AnalyticsLogTest : Game() {

    @Before
    fun dropEarlierLogs() = dropLogsOfEarlierTests()

    private fun logs(category: String) = backend.analytics.logs(Configuration.appId).filter { it.optString("category") == category }

    @Test
    fun gameLogIsSentWithThePlayer() {
        assertTrue(Analytics.sendAnalyticsLog(mapOf("category" to "game_stage_clear", "stage" to 3)))
        eventually { logs("game_stage_clear").isNotEmpty() }
        val log = logs("game_stage_clear").single()
        assertEquals(3, log.getInt("stage"))
        assertEquals(player.playerId.toString(), log.getString("vid"))
    }

    /** A full queue refuses more logs; every log it took arrives. */
    @Test
    fun fullQueueRefusesLogs() {
        val taken = (1..80).count { Analytics.sendAnalyticsLog(JSONObject().put("category", "game_burst").put("n", it)) }
        assertTrue("taken: $taken", taken in 1 until 80)
        eventually(timeoutMillis = 20_000) { logs("game_burst").size == taken }
    }

    /** A funnel step is logged once, with its option tag. */
    @Test
    fun funnelStepIsLoggedOnce() {
        Analytics.sendUserEntryFunnelsLogs("1501", "shop")
        Analytics.sendUserEntryFunnelsLogs("1501", "shop")
        Analytics.sendUserEntryFunnelsLogs("1502", "")
        eventually { logs("hive_user_entry_log").map { it.getInt("sectionId") }.containsAll(listOf(1501, 1502)) }
        val steps = logs("hive_user_entry_log").filter { it.getInt("sectionId") > 1500 }
        assertEquals(listOf(1501 to "shop", 1502 to ""), steps.map { it.getInt("sectionId") to it.optString("tag3") }.sortedBy { it.first })
    }

    /** The ad kit's ad-watch log reaches the server with the extra info set for it. */
    @Test
    fun adWatchLogIsSent() {
        HIVEAnalyticsLogPlugin.SetAdditionalInfo("""{"stage":"boss"}""")
        HIVEAnalyticsLogPlugin.AdLog("reward", "unit-1", HIVEAnalyticsLogPlugin.CreateUniqueSessionKey(), "admob", "shop", "gem", 5.0)
        eventually { logs("hive_ad_watch_log").isNotEmpty() }
        val log = logs("hive_ad_watch_log").single()
        assertEquals(listOf("reward", "unit-1", "gem", "boss"), listOf(log.getString("eventType"), log.getString("adUnitId"),
            log.getString("rewardType"), log.getJSONObject("extraLogBody").getString("stage")))
        assertEquals(5.0, log.getDouble("rewardAmount"), 0.0)
    }

    /** A signed-in player in the foreground beats at once; a new player on the device starts a new count. */
    @Test
    fun signedInPlayerBeats() {
        TestHost.await<ResultAPI> { done -> AuthV4.playerDelete(object : AuthV4.AuthV4SignOutListener {
            override fun onAuthV4SignOut(result: ResultAPI) = done(result)
        }) }
        val next = TestHost.await<AuthV4.PlayerInfo?> { done -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(playerInfo)
        }) }!!
        val beats = { backend.analytics.concurrentSessions(com.galvivo.core.Configuration.appindex.toLong()) }
        eventually { beats().any { it.getLong("hive_gid") == next.playerId } }
        val beat = beats().first { it.getLong("hive_gid") == next.playerId }
        assertEquals(com.galvivo.core.Configuration.sessionId.toLong(), beat.getLong("session_id"))
        assertTrue(beat.getLong("play_time") in 0..120)
    }
}
