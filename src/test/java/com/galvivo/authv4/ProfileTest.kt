/*
 * Checks the profile calls of a signed-in player against the backend of the Game base class. Each
 * helper wraps an asynchronous AuthV4 call in answer, which returns whatever its listener passes
 * to done, and lets a test act on the page the call opens through onOpen. getProfile is checked
 * for the players it answers and for the name kept on the current player. showProfile is checked
 * both for closing its page and for refusing a missing player.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Profiles the server holds (getProfile) and the profile page (showProfile). */
@RunWith(StartupRobolectricTestRunner::class)
class ProfileTest : Game() {

    /**
     * Answers the ResultAPI given to the show-profile listener. onOpen receives the activity the
     * call opens, and by default does nothing with it.
     */
    private fun showProfile(playerId: Long, onOpen: (android.app.Activity) -> Unit = {}): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.showProfile(playerId, object : AuthV4.AuthV4ShowProfileListener { override fun onAuthV4ShowProfile(result: ResultAPI) = done(result) })
    }

    @Test
    fun getProfileAnswersTheProfilesOfTheAppsPlayersAndKeepsTheCurrentOne() {
        // linking Facebook uploads its user's name as the player's profile
        assertTrue(connect(FACEBOOK, "kim@example.com").first.isSuccess)
        // Asks for two ids, the signed-in player and 1, yet the assertion below expects only the
        // signed-in player back, so an id the app has no player for is left out rather than
        // failing the call.
        val (result, profiles) = answer<Pair<ResultAPI, ArrayList<AuthV4.ProfileInfo>?>> { done ->
            AuthV4.getProfile(arrayListOf(player.playerId, 1L), object : AuthV4.AuthV4GetProfileListener {
                override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) = done(result to profileInfoList)
            })
        }
        assertTrue("getProfile: $result", result.isSuccess)
        assertEquals(listOf(player.playerId to "kim"), profiles!!.map { it.playerId to it.playerName })
        // The kept player info carries the same name the server answered, not just the list.
        assertEquals("kim", AuthV4.getPlayerInfo()!!.playerName)
    }

    @Test
    fun showProfileOpensTheProfilePageAndItsCloseReportsBack() {
        val result = showProfile(player.playerId) { it.onBackPressed() }
        assertTrue("showProfile: $result", result.isSuccess)
        // screens holds each opened page; single() fails unless exactly one opened, and
        // isDestroyed shows the back press closed it before the result came.
        assertTrue(screens.single().get().isDestroyed)
    }

    @Test
    fun showProfileOfNoPlayerIsRefused() {
        // Player id 0 is refused before any page opens, so screens stays empty.
        assertEquals(ResultAPI.Code.AuthV4InvalidParamPlayerID, showProfile(0).code)
        assertTrue(screens.isEmpty())
    }
}
