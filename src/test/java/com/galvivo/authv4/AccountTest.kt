/*
 * Each test starts a Game with no player signed in and wraps each AuthV4 call in TestHost.await,
 * so it reads like a plain function returning the callback's result or a result-and-player pair.
 * The tests then chain sign-in, store, sign-out and delete, and compare player ids across them,
 * because the same id coming back proves that the server kept the link. Session state carries from
 * call to call within a test, so the order of the steps is part of each check. Expected codes are
 * compared exactly, so a call refused for another reason fails the test.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Auth keys, stored players, session state, sign-out and player delete, each from a
 * started game against the backend stand-in.
 */
@RunWith(StartupRobolectricTestRunner::class)
class AccountTest : Game(signedIn = false) {

    /**
     * Answers a pair of result and player, which the tests read through first and second; the key
     * is passed through even when it is null.
     */
    private fun signInWithAuthKey(key: String?) = TestHost.await { done -> AuthV4.signInWithAuthKey(key, signInListener(done)) }

    /**
     * The second value is the player that already holds the key, or null when there is no
     * conflict.
     */
    private fun connectWithAuthKey(key: String) = TestHost.await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done ->
        AuthV4.connectWithAuthKey(key, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
        })
    }

    private fun store() = TestHost.await<ResultAPI> { done ->
        AuthV4.storeCurrentPlayerId(object : AuthV4.AuthV4StorePlayerIdListener {
            override fun onAuthV4StorePlayerId(result: ResultAPI) = done(result)
        })
    }

    /**
     * The callback itself asserts success, and a null list becomes empty so that containsAll and
     * any still work.
     */
    private fun storedIds() = TestHost.await<List<Long>> { done ->
        AuthV4.getStoredPlayerIdList(object : AuthV4.AuthV4PlayerIdListListener {
            override fun onAuthV4GetPlayerIdList(result: ResultAPI, playerIdList: ArrayList<Long>?) {
                assertTrue(result.isSuccess)
                done(playerIdList.orEmpty())
            }
        })
    }

    private fun deleteStored(id: Long) = TestHost.await<ResultAPI> { done ->
        AuthV4.deleteStoredPlayerId(id, object : AuthV4.AuthV4DeletePlayerIdListener {
            override fun onAuthV4DeletePlayerId(result: ResultAPI) = done(result)
        })
    }

    private fun signInStored(id: Long) = TestHost.await { done -> AuthV4.signInWithStoredPlayerId(id, true, signInListener(done)) }

    /**
     * Only the result is kept; the echoed enabled flag is ignored.
     */
    private fun setAutoLoginEnabled(enabled: Boolean) = TestHost.await<ResultAPI> { done ->
        AuthV4.setAutoLoginEnabled(enabled, object : AuthV4.AuthV4SetAutoLoginEnabledListener {
            override fun onAuthV4SetAutoLoginEnabled(resultApi: ResultAPI, enabled: Boolean) = done(resultApi)
        })
    }

    /**
     * Player delete answers through the sign-out listener type.
     */
    private fun playerDelete() = TestHost.await<ResultAPI> { done ->
        AuthV4.playerDelete(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) })
    }

    // ---------------------------------------------------------------- auth keys

    @Test
    fun anAuthKeySignsInItsOwnPlayerAndCanBeLinkedToAnother() {
        // Setup alone, with no sign-in, so that signing in with the key is allowed.
        assertTrue(setup().result.isSuccess)
        val (result, keyPlayer) = signInWithAuthKey("key-one")
        assertTrue("signInWithAuthKey: $result", result.isSuccess)
        assertTrue(signOut().isSuccess)
        // Signing in again with the same key gives the same player id.
        assertEquals(keyPlayer!!.playerId, signInWithAuthKey("key-one").second?.playerId)
        assertTrue(signOut().isSuccess)

        // The guest becomes the player that the keys are linked to.
        val guest = signIn(ProviderType.GUEST).second!!
        val (linked, _) = connectWithAuthKey("key-two")
        assertTrue("connectWithAuthKey: $linked", linked.isSuccess)
        // the first key belongs to another player: the game hears of the conflict and that player
        val (conflict, other) = connectWithAuthKey("key-one")
        assertEquals(ResultAPI.Code.AuthV4ConflictPlayer, conflict.code)
        // The conflict names the player that key-one signed in first.
        assertEquals(keyPlayer.playerId, other?.playerId)
        assertTrue(signOut().isSuccess)
        // After sign-out, key-two signs in as the guest, so the link was kept by the server.
        assertEquals(guest.playerId, signInWithAuthKey("key-two").second?.playerId)
    }

    @Test
    fun aBlankAuthKeyOrAnOpenSessionIsRefused() {
        guest()
        // With a session open, a valid key is refused for the session, before any check of the key
        // itself.
        assertEquals(ResultAPI.Code.AuthV4SessionExist, signInWithAuthKey("key-one").first.code)
        assertEquals(ResultAPI.Code.AuthV4InvalidParam, connectWithAuthKey(" ").first.code)
        assertTrue(signOut().isSuccess)
        // An empty key is refused for sign-in once no session is open, as a blank key is for
        // connect.
        assertEquals(ResultAPI.Code.AuthV4InvalidParam, signInWithAuthKey("").first.code)
    }

    // ---------------------------------------------------------------- stored players

    @Test
    fun storedPlayersSignInAgainAndAreDeleted() {
        val first = guest()
        assertTrue(store().isSuccess)
        assertTrue(signOut().isSuccess)
        // A fresh key gives a second player, because a guest sign-in on this device would return
        // the first one again.
        val second = signInWithAuthKey("key-second").second!!
        assertTrue(store().isSuccess)
        // containsAll allows the list to hold other ids too.
        assertTrue(storedIds().containsAll(listOf(first.playerId, second.playerId)))
        assertTrue(signOut().isSuccess)

        val (result, again) = signInStored(first.playerId)
        assertTrue("signInWithStoredPlayerId: $result", result.isSuccess)
        assertEquals(first.playerId, again?.playerId)
        // The session itself switched, not only the callback's player.
        assertEquals(first.playerId, AuthV4.getPlayerInfo()?.playerId)

        // another stored player is signed out on the server; the current one only leaves the list
        assertTrue(deleteStored(second.playerId).isSuccess)
        assertTrue(deleteStored(first.playerId).isSuccess)
        assertFalse(storedIds().any { it == first.playerId || it == second.playerId })
        // Deleting the current player's stored id leaves the session untouched.
        assertEquals(first.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun storedPlayersNeedASessionAndAStoredId() {
        assertTrue(setup().result.isSuccess)
        // With no session, each call fails with its own code; 1L is an id that this test never
        // stored.
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn, store().code)
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signInStored(1L).first.code)
        assertEquals(ResultAPI.Code.AuthV4SessionProcessingFail, deleteStored(1L).code)
    }

    // ---------------------------------------------------------------- session state

    @Test
    fun autoLoginCanBeTurnedOffOnlyWithoutASession() {
        val player = guest()
        // A guest sign-in turns auto sign-in on.
        assertTrue(AuthV4.isAutoSignIn())
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
        // Auto-login cannot be turned off while a session exists.
        assertEquals(ResultAPI.Code.AuthV4SessionExist, setAutoLoginEnabled(false).code)
        assertTrue(signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())

        assertTrue(setAutoLoginEnabled(false).isSuccess)
        assertTrue(signIn(ProviderType.GUEST).first.isSuccess)
        // Turned off before signing in, auto sign-in stays off after a new guest sign-in.
        assertFalse(AuthV4.isAutoSignIn())
    }

    @Test
    fun theAgeGateIsTheServersPolicyForTheApp() {
        // The app id is listed before setup so that setup reads the policy from the server.
        backend.authV4.ageGateU13Apps.add(Configuration.appId)
        try {
            assertTrue(setup().result.isSuccess)
            assertTrue(AuthV4.getAgeGateU13())
        } finally {
            // The global flag is cleared in finally so later tests do not start with the age gate
            // on.
            Configuration.ageGateU13 = false
        }
    }

    // ---------------------------------------------------------------- sign-out and player delete

    @Test
    fun signOutEndsTheSessionAndPlayerDeleteEndsThePlayer() {
        val player = guest()
        assertTrue(signOut().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        // Sign-out also turns auto sign-in off, so the AUTO sign-in below finds no session.
        assertFalse(AuthV4.isAutoSignIn())
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, signIn(ProviderType.AUTO).first.code)

        // the device's guest is the same player until it is deleted
        assertEquals(player.playerId, signIn(ProviderType.GUEST).second?.playerId)
        // Deleting ends the session, a second delete is refused for lack of a sign-in, and the
        // next guest is a new player.
        assertTrue(playerDelete().isSuccess)
        assertNull(AuthV4.getPlayerInfo())
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn, playerDelete().code)
        assertNotEquals(player.playerId, signIn(ProviderType.GUEST).second?.playerId)
    }
}
