/*
 * Drives the AuthV4.Helper calls through one callback adapter and checks the result code, the
 * player each call answers and the player stored afterwards. A conflict is built by linking a
 * Facebook user, while signed in, whose account another player already holds. switchAccount,
 * resolveConflict and both showConflict forms act on that pending conflict, so each of their tests
 * calls conflict() first. Screens a call opens are driven by the onOpen action handed to answer.
 * The signed-in player of Game is the baseline the answers are compared against.
 */
package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import com.facebook.login.LoginManager
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The auth helper (AuthV4.Helper) over sign-in, linking, conflicts and deletion. */
@RunWith(StartupRobolectricTestRunner::class)
class HelperTest : Game() {

    /**
     * Turns a Helper call into a return value: the listener passes its result and player to done,
     * and answer returns that pair. account and onOpen go unchanged to answer.
     */
    private fun helper(account: String? = null, onOpen: (Activity) -> Unit = {}, call: (AuthV4.Helper.AuthV4HelperListener) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> =
        answer(account, onOpen) { done ->
            call(object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
        }

    /** The guest links the Facebook user that another player holds; answers that player. */
    private fun conflict(): Long {
        // A second player already bound to the Facebook user that the next connect offers, so that
        // user cannot be linked to the current player.
        val other = facebookPlayer("kim@example.com")
        val (result, conflictPlayer) = helper("kim@example.com") { AuthV4.Helper.connect(FACEBOOK, it) }
        // Connect answers AuthV4ConflictPlayer instead of success, and its player info is the
        // holder of that Facebook user, not the signed-in player. The conflict stays pending for
        // the calls that follow.
        assertEquals("connect: $result", ResultAPI.Code.AuthV4ConflictPlayer, result.code)
        assertEquals(other, conflictPlayer!!.playerId)
        return other
    }

    @Test
    fun connectAndDisconnectLinkAndUnlinkTheProvider() {
        val (connected, info) = helper("kim@example.com") { AuthV4.Helper.connect(FACEBOOK, it) }
        assertTrue("connect: $connected", connected.isSuccess)
        assertEquals(player.playerId, info!!.playerId)
        // providerInfoData is keyed by provider type, so the FACEBOOK entry on the stored player
        // shows the link was saved.
        assertTrue(FACEBOOK in AuthV4.getPlayerInfo()!!.providerInfoData)

        val (disconnected, _) = helper { AuthV4.Helper.disconnect(FACEBOOK, it) }
        assertTrue("disconnect: $disconnected", disconnected.isSuccess)
        // After disconnect the map is empty, so this player starts with no other provider link.
        assertTrue(AuthV4.getPlayerInfo()!!.providerInfoData.isEmpty())
    }

    @Test
    fun switchAccountMovesToThePlayerOfTheConflict() {
        val other = conflict()
        // switchAccount answers AuthV4PlayerChange and leaves the conflict's player as the stored
        // one.
        val (result, info) = helper { AuthV4.Helper.switchAccount(it) }
        assertEquals(ResultAPI.Code.AuthV4PlayerChange, result.code)
        assertEquals(other, info!!.playerId)
        assertEquals(other, AuthV4.getPlayerInfo()!!.playerId)
    }

    @Test
    fun resolveConflictKeepsTheCurrentPlayerAndEndsTheConflict() {
        conflict()
        val (result, info) = helper { AuthV4.Helper.resolveConflict(it) }
        assertEquals(ResultAPI.Code.AuthV4PlayerResolved, result.code)
        assertEquals(player.playerId, info!!.playerId)
        // resolveConflict ends the pending conflict, so a later switchAccount has nothing to
        // switch to and answers AuthV4InvalidConflictInfo.
        assertEquals(ResultAPI.Code.AuthV4InvalidConflictInfo, helper { AuthV4.Helper.switchAccount(it) }.first.code)
    }

    @Test
    fun showConflictAsksTheGuestAndKeepsItWhenConfirmed() {
        conflict()
        // Pressing the dialog's main button keeps the current player, and the dialog screen, the
        // last one opened, must then be destroyed.
        val (result, info) = helper(onOpen = { tap(view(it.window, "hive_helper_conflict_dialog_main_button")) }) { AuthV4.Helper.showConflict(it) }
        assertEquals(ResultAPI.Code.AuthV4PlayerResolved, result.code)
        assertEquals(player.playerId, info!!.playerId)
        assertTrue(screens.last().get().isDestroyed)
    }

    @Test
    fun showConflictWithGameDataSwitchesToThePlayerPickedOnTheSelectionPage() {
        val other = conflict()
        val data = AuthV4.Helper.ConflictSingleViewInfo(other).apply { setValue("level", 40) }
        // With ConflictSingleViewInfo the conflict opens a selection page, and following its
        // success link with the other player's ID picks that player. The call then answers
        // AuthV4PlayerChange for that player.
        val (result, info) = helper(onOpen = { it.follow("hive://selectidp?action=success&playerid=$other") }) { AuthV4.Helper.showConflict(data, it) }
        assertEquals(ResultAPI.Code.AuthV4PlayerChange, result.code)
        assertEquals(other, info!!.playerId)
    }

    @Test
    fun syncAccountFindsThePlayerOfTheProviderUserNowOnTheDevice() {
        // A second player bound to another Facebook user, which the device's login turns to after
        // logOut.
        val lee = facebookPlayer("lee@example.com")
        assertTrue(connect(FACEBOOK, "kim@example.com").first.isSuccess)
        // The device's Facebook login is the user already linked to the current player, so
        // syncAccount succeeds with that player.
        val (same, info) = helper { AuthV4.Helper.syncAccount(FACEBOOK, it) }
        assertTrue("sync: $same", same.isSuccess)
        assertEquals(player.playerId, info!!.playerId)

        LoginManager.getInstance().logOut() // the person changes the Facebook account of the device
        val (changed, owner) = helper("lee@example.com") { AuthV4.Helper.syncAccount(FACEBOOK, it) }
        // After the login changes, the device's provider user belongs to the second player, so
        // syncAccount reports a conflict with that player.
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, changed.code)
        assertEquals(lee, owner!!.playerId)
    }

    @Test
    fun signInWantsNoPlayerSignedInAndAsksForAnExplicitSignInWhenNoneIsKept() {
        // Helper.signIn refuses while a player is signed in.
        assertEquals(ResultAPI.Code.AuthV4AlreadyAuthorized, helper { AuthV4.Helper.signIn(it) }.first.code)
        signOut()
        val (result, info) = helper { AuthV4.Helper.signIn(it) }
        // With no player and no kept session it answers AuthV4HelperImplifiedLoginFail with no
        // player, so a provider must be chosen explicitly.
        assertEquals(ResultAPI.Code.AuthV4HelperImplifiedLoginFail, result.code)
        assertNull(info)
    }

    @Test
    fun playerDeleteDeletesThePlayerOnTheServer() {
        val (result, _) = helper { AuthV4.Helper.playerDelete(it) }
        assertTrue("playerDelete: $result", result.isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        // After deletion no player is stored, and a new guest sign-in gets a different playerId,
        // so the deleted player is not restored.
        assertNotEquals(player.playerId, signIn(GUEST).second!!.playerId)
    }
}
