/*
 * Runs with a guest already signed in and checks linking and unlinking against the player info
 * that AuthV4 reports afterwards. connect signs in to the provider as the given email, or backs
 * out when the email is null, and returns the result with any conflict player. Some checks are a
 * second call after the first one, because a call that succeeds the second time shows the server
 * freed the link. The expected codes also cover links that already exist, links that never
 * existed, and a cancelled provider login.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.facebook.GraphStore
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Linking a provider to the signed-in player and unlinking it, by type and by name. */
@RunWith(StartupRobolectricTestRunner::class)
class ConnectTest : Game() {

    fun disconnect(type: AuthV4.ProviderType): ResultAPI = answer { done ->
        AuthV4.disconnect(type, object : AuthV4.AuthV4DisconnectListener { override fun onAuthV4Disconnect(result: ResultAPI) = done(result) })
    }

    /**
     * Throws if no player is signed in.
     */
    private fun linked() = AuthV4.getPlayerInfo()!!.providerInfoData

    @Test
    fun connectLinksTheProviderUserAndDisconnectUnlinksItOnTheServer() {
        val (result, conflict) = connect(FACEBOOK, "kim@example.com")
        assertTrue("connect: $result", result.isSuccess)
        // A null conflict means no other player held the Facebook user.
        assertNull(conflict)
        assertEquals(GraphStore.userIdFor("kim@example.com"), linked()[FACEBOOK]?.providerUserId)
        // Linking keeps the same player; it does not switch the session.
        assertEquals(player.playerId, AuthV4.getPlayerInfo()!!.playerId)

        val unlinked = disconnect(FACEBOOK)
        assertTrue("disconnect: $unlinked", unlinked.isSuccess)
        assertNull(linked()[FACEBOOK])
        // the server let the link go too: the player may take another Facebook user now
        val again = connect(FACEBOOK, "lee@example.com").first
        assertTrue("connect after disconnect: $again", again.isSuccess)
        assertEquals(GraphStore.userIdFor("lee@example.com"), linked()[FACEBOOK]?.providerUserId)
    }

    @Test
    fun disconnectWithNameUnlinksACustomProvider() {
        // Connecting with an auth key adds an entry to the player's custom providers.
        val connected = answer<ResultAPI> { done ->
            AuthV4.connectWithAuthKey("game-auth-key", object : AuthV4.AuthV4ConnectListener {
                override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result)
            })
        }
        assertTrue("connectWithAuthKey: $connected", connected.isSuccess)
        // single fails unless exactly one custom provider is linked, and its key is the name used
        // to unlink it.
        val name = AuthV4.getPlayerInfo()!!.customProviderInfoData.keys.single()

        val result = answer<ResultAPI> { done ->
            AuthV4.disconnectWithName(name, object : AuthV4.AuthV4DisconnectListener { override fun onAuthV4Disconnect(result: ResultAPI) = done(result) })
        }
        assertTrue("disconnectWithName($name): $result", result.isSuccess)
        assertTrue(AuthV4.getPlayerInfo()!!.customProviderInfoData.isEmpty())
    }

    @Test
    fun aLinkedProviderIsNotLinkedAgainNorAnUnlinkedOneUnlinked() {
        assertTrue(connect(FACEBOOK, "kim@example.com").first.isSuccess)
        // A second Facebook link is refused, and the first link stays as it was.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyConnected, connect(FACEBOOK, "lee@example.com").first.code)
        // Google was never linked, so unlinking it is refused.
        assertEquals(ResultAPI.Code.AuthV4ProviderAlreadyDisconnected, disconnect(GOOGLE).code)
        assertEquals(GraphStore.userIdFor("kim@example.com"), linked()[FACEBOOK]?.providerUserId)
    }

    @Test
    fun backingOutOfTheProviderLoginLinksNothingAndEndsTheCall() {
        // A null email backs out of the Facebook login, which answers the Facebook cancel code.
        val result = connect(FACEBOOK, null).first
        assertEquals(ResultAPI.Code.AuthV4FacebookCancel, result.code)
        assertNull(linked()[FACEBOOK])
        // the connect is over: the next one runs
        assertTrue(connect(FACEBOOK, "kim@example.com").first.isSuccess)
    }
}
