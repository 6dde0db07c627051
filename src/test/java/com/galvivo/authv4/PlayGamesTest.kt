/*
 * Runs AuthV4.Helper and ProviderGoogle achievement and leaderboard calls and reads the
 * achievements and scores maps of HiveModuleGooglePlayGames to see what each call recorded. It
 * does not extend Game. startGame builds the backend, offers GUEST and GOOGLE_PLAY_GAMES, sets the
 * server client ID, clears the maps, launches the host and runs setup, and stop signs out and
 * stops the backend. TestHost.await turns each listener into a return value. Play Games sign-in
 * needs a Google account added to the device's AccountManager, which the failure test leaves out.
 */
package com.galvivo.authv4

import android.accounts.Account
import android.accounts.AccountManager
import org.robolectric.RuntimeEnvironment
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ProviderGoogle
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googleplaygames.HiveModuleGooglePlayGames
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/** Achievements and leaderboards through AuthV4.Helper and ProviderGoogle, on the Play Games stand-in. */
@RunWith(StartupRobolectricTestRunner::class)
class PlayGamesTest {
    private lateinit var backend: BackendServer
    /**
     * A getter, so each read fetches the module registered under the ProviderGooglePlayGames
     * interface name and casts it.
     */
    private val playGames get() = HiveModuleManager.getHiveModule(ProviderGooglePlayGames::class.java.name) as HiveModuleGooglePlayGames

    /**
     * Providers and the client ID are set before setup runs, and the maps are cleared so each test
     * starts with no achievements or scores.
     */
    @Before
    fun startGame() {
        backend = TestHost.backend()
        backend.authV4.defaultProviders = listOf("GUEST", "GOOGLE_PLAY_GAMES")
        Configuration.setConfigurations(Configuration.HiveConfigType.googlePlayGamesServerClientId, "pgs-client")
        playGames.achievements.clear()
        playGames.scores.clear()
        TestHost.launchHost()
        val setup = TestHost.await<ResultAPI> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
            })
        }
        // A failed setup stops the test here, not in a later call.
        assertTrue("setup: $setup", setup.isSuccess)
    }

    @After
    fun stop() {
        // Signs out and waits for the answer before the backend stops, so the next test starts
        // with no player.
        TestHost.await<ResultAPI> { done -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) }) }
        backend.stop()
    }

    /**
     * Adds a Google-type account to the shadow AccountManager. Tests that skip it see Play Games
     * fail to sign in.
     */
    private fun addDeviceAccount() = shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
        .addAccount(Account("player@example.com", "com.google"))

    /**
     * Asserts success inside the listener and hands back a non-null player, so callers get a
     * PlayerInfo or the test fails.
     */
    private fun signIn(type: AuthV4.ProviderType): AuthV4.PlayerInfo = TestHost.await { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                assertTrue("sign-in: $result", result.isSuccess)
                done(playerInfo!!)
            }
        })
    }

    /**
     * Drops the player info and returns only the result.
     */
    private fun helper(call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): ResultAPI = TestHost.await { done ->
        call(object : AuthV4.Helper.AuthV4HelperListener {
            override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result)
        })
    }

    /**
     * The same shape for ProviderGoogle's achievements listener.
     */
    private fun achievements(call: (ProviderGoogle.GoogleAchievementsListener) -> Unit): ResultAPI = TestHost.await { done ->
        call(object : ProviderGoogle.GoogleAchievementsListener { override fun onAchievementsResult(resultAPI: ResultAPI) = done(resultAPI) })
    }

    @Test
    fun helperLinksPlayGamesToTheGuestAndSendsAchievementsAndScores() {
        addDeviceAccount()
        signIn(AuthV4.ProviderType.GUEST)

        val shown = helper { AuthV4.Helper.showAchievements(it) }
        assertTrue("showAchievements: $shown", shown.isSuccess)
        // showAchievements on a guest links Play Games, so the stored player now has a
        // GOOGLE_PLAY_GAMES entry.
        assertNotNull(AuthV4.getPlayerInfo()!!.providerInfoData[AuthV4.ProviderType.GOOGLE_PLAY_GAMES])

        assertTrue(helper { AuthV4.Helper.achievementsUnlock("first-win", it) }.isSuccess)
        assertTrue(helper { AuthV4.Helper.achievementsIncrement("ten-wins", 3, it) }.isSuccess)
        assertTrue(helper { AuthV4.Helper.achievementsReveal("secret", it) }.isSuccess)
        assertTrue(helper { AuthV4.Helper.leaderboardsSubmitScore("weekly", 1200L, it) }.isSuccess)
        assertTrue(helper { AuthV4.Helper.showLeaderboard(it) }.isSuccess)

        // The maps hold exactly these entries, so each Helper call reached the module once: the
        // unlock as "unlocked", the increment of 3 as 3, and the reveal as "revealed". The score
        // 1200 is a one-item list under its leaderboard.
        assertEquals(mapOf("first-win" to "unlocked", "ten-wins" to 3, "secret" to "revealed"), playGames.achievements)
        assertEquals(mapOf("weekly" to listOf(1200L)), playGames.scores)
    }

    @Test
    fun providerGoogleAnswersThePlayGamesPlayerTheServerBoundAndKeepsScores() {
        addDeviceAccount()
        val player = signIn(AuthV4.ProviderType.GOOGLE_PLAY_GAMES)
        // The Play Games user ID bound at sign-in, which getGooglePlayerId must answer.
        val bound = player.providerInfoData[AuthV4.ProviderType.GOOGLE_PLAY_GAMES]!!.providerUserId

        val (result, googlePlayerId) = TestHost.await<Pair<ResultAPI, String>> { done ->
            ProviderGoogle.getGooglePlayerId(object : ProviderGoogle.GooglePlayerIdListener {
                // authCode is ignored; only the result and ID are compared.
                override fun onPlayerIdResult(resultAPI: ResultAPI, googlePlayerId: String, authCode: String) = done(resultAPI to googlePlayerId)
            })
        }
        assertTrue("getGooglePlayerId: $result", result.isSuccess)
        assertEquals(bound, googlePlayerId)

        val submitted = TestHost.await<ResultAPI> { done ->
            ProviderGoogle.leaderboardsSubmitScore("weekly", 700L, object : ProviderGoogle.GoogleLeaderboardsListener {
                override fun onLeaderboardsResult(resultAPI: ResultAPI) = done(resultAPI)
            })
        }
        assertTrue(submitted.isSuccess)
        assertTrue(achievements { ProviderGoogle.achievementsUnlock("first-win", it) }.isSuccess)
        // Only this test's ProviderGoogle calls are recorded, since startGame cleared the maps.
        assertEquals(mapOf("weekly" to listOf(700L)), playGames.scores)
        assertEquals(mapOf("first-win" to "unlocked"), playGames.achievements)
    }

    @Test
    fun withoutSignInNothingIsSentAndEachCallSaysWhy() {
        // With no player signed in, the Helper answers AuthV4SigninFirst.
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, helper { AuthV4.Helper.showAchievements(it) }.code)

        signIn(AuthV4.ProviderType.GUEST)
        // no Google account on the device: Play Games cannot sign in
        val shown = helper { AuthV4.Helper.showLeaderboard(it) }
        // Signed in as guest with no Google account added, Play Games sign-in fails, and
        // showLeaderboard answers AuthV4ProviderLoginError.
        assertEquals(ResultAPI.Code.AuthV4ProviderLoginError, shown.code)
        val unlock = achievements { ProviderGoogle.achievementsUnlock("first-win", it) }
        // ProviderGoogle answers its own unlock failure code.
        assertEquals(ResultAPI.Code.AuthV4GoogleResponseFailAchievementsUnlock, unlock.code)
        // The empty map shows nothing reached the module.
        assertTrue(playGames.achievements.isEmpty())
    }
}
