/*
 * Each test starts from the same conflict built in @Before: a player is made for the Facebook user
 * kim, and the guest then tries to link kim and gets AuthV4ConflictPlayer. The tests then end that
 * conflict in different ways and check which player holds the session and where kim's link ends
 * up. Once the conflict is ended, selectConflict is expected to answer InvalidConflictInfo. The
 * selection page is reached through the plugin bridge, whose JSON request and response the test
 * builds and parses itself.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.facebook.GraphStore
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The signed-in guest links a Facebook user that another player holds; the server answers 1002 and the
 * game keeps one player: selectConflict, resolveConflict, showConflictSelection.
 */
@RunWith(StartupRobolectricTestRunner::class)
class ConflictTest : Game() {

    /** The player that the Facebook user "kim" signed in as on this device before the guest came back. */
    private var other = 0L
    /**
     * kim's Facebook user id, compared against the providerUserId of a player's Facebook link.
     */
    private val kim = GraphStore.userIdFor("kim@example.com")

    @Before
    fun conflict() {
        // This has to run before connect so that kim already belongs to another player.
        other = facebookPlayer("kim@example.com")
        val (result, conflictPlayer) = connect(FACEBOOK, "kim@example.com")
        assertEquals("connect: $result", ResultAPI.Code.AuthV4ConflictPlayer, result.code)
        assertEquals(other, conflictPlayer!!.playerId)
        // The conflict player is the one holding kim's Facebook link.
        assertEquals(kim, conflictPlayer.providerInfoData[FACEBOOK]?.providerUserId)
    }

    private fun selectConflict(playerId: Long): Pair<ResultAPI, AuthV4.PlayerInfo?> = answer { done ->
        AuthV4.selectConflict(playerId, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    @Test
    fun keepingTheCurrentPlayerMovesTheProviderUserToIt() {
        // player is the signed-in guest, so this keeps the current player.
        val (result, info) = selectConflict(player.playerId)
        assertTrue("selectConflict: $result", result.isSuccess)
        assertEquals(player.playerId, info!!.playerId)
        assertEquals(kim, AuthV4.getPlayerInfo()!!.providerInfoData[FACEBOOK]?.providerUserId)
        // the server moved the link: the Facebook user now signs in as the guest's player
        signOut()
        assertEquals(player.playerId, signIn(FACEBOOK, "kim@example.com").second!!.playerId)
    }

    @Test
    fun choosingTheOtherPlayerSwitchesToIt() {
        val (result, info) = selectConflict(other)
        assertTrue("selectConflict: $result", result.isSuccess)
        assertEquals(other, info!!.playerId)
        // The session itself moves to the other player.
        assertEquals(other, AuthV4.getPlayerInfo()!!.playerId)
    }

    @Test
    fun resolveConflictDropsTheConflictAndKeepsThePlayerAsItWas() {
        val result = answer<ResultAPI> { done ->
            AuthV4.resolveConflict(object : AuthV4.AuthV4ResolveConflictListener { override fun onAuthV4ResolveConflict(result: ResultAPI) = done(result) })
        }
        assertTrue("resolveConflict: $result", result.isSuccess)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()!!.playerId)
        // The guest keeps no Facebook link, and the conflict is gone, so selecting afterwards is
        // refused.
        assertNull(AuthV4.getPlayerInfo()!!.providerInfoData[FACEBOOK])
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, selectConflict(other).first.code)
    }

    /** The engine's request through the bridge, with the player ids the backend issued. */
    private fun showConflictSelection(onOpen: (android.app.Activity) -> Unit): Pair<ResultAPI, Long?> = answer(onOpen = onOpen) { done ->
        val request = JSONObject().put("currentPlayerData", JSONObject().put("player_id", player.playerId).put("level", 3))
            .put("conflictPlayerData", JSONObject().put("player_id", other).put("level", 40))
        // The bridge callback rebuilds a ResultAPI from the errorCode and the code name, which
        // valueOf rejects if the name is unknown, and maps a playerId of 0 to null.
        com.galvivo.plugin.AuthV4 { _, response ->
            val json = JSONObject(response)
            val result = json.getJSONObject("resultAPI")
            done(ResultAPI(result.getInt("errorCode"), ResultAPI.Code.valueOf(result.getString("code"))) to json.optJSONObject("playerInfo")?.optLong("playerId")?.takeIf { it != 0L })
        }.showConflictSelection("engine", request)
    }

    @Test
    fun theSelectionPageSwitchesToThePlayerPickedThereAndItsCloseCancels() {
        // The page reports the pick by following a URL with action=success and the chosen player
        // id.
        val (picked, info) = showConflictSelection { it.follow("hive://selectidp?action=success&playerid=$other") }
        assertTrue("picked: $picked", picked.isSuccess)
        assertEquals(other, info)
        assertTrue(screens.last().get().isDestroyed)
    }

    @Test
    fun closingTheSelectionPageCancelsTheConflict() {
        // Back press closes the page; the guest stays signed in and the conflict is dropped.
        val (closed, info) = showConflictSelection { it.onBackPressed() }
        assertEquals(ResultAPI.Code.AuthV4CancelDialog, closed.code)
        assertNull(info)
        assertEquals(player.playerId, AuthV4.getPlayerInfo()!!.playerId)
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, selectConflict(other).first.code)
    }
}
