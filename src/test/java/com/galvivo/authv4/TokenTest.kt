/*
 * Checks access tokens for a signed-in player. The refresh helper answers the result and the new
 * token from refreshAccessToken. One test checks that each refresh gives a new token and that the
 * client keeps it. The other shortens the token life on the backend, lets the token expire, and
 * checks that a later call still goes through.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Access tokens expire; a refresh answers and keeps the new token, the one calls carry from then on. */
@RunWith(StartupRobolectricTestRunner::class)
class TokenTest : Game() {

    /**
     * Answers the result and the access token given to the refresh listener.
     */
    private fun refresh(): Pair<ResultAPI, String> = answer { done ->
        AuthV4.refreshAccessToken(object : AuthV4.AuthV4RefreshAccessTokenListener {
            override fun onAuthV4RefreshAccessToken(resultApi: ResultAPI, accessToken: String) = done(resultApi to accessToken)
        })
    }

    @Test
    fun refreshAccessTokenAnswersANewTokenAndKeepsItAndTheNewRefreshToken() {
        val before = AuthV4.getPlayerInfo()!!.accessToken
        val (first, token) = refresh()
        assertTrue("refresh: $first", first.isSuccess)
        assertNotEquals(before, token)
        // The kept player info holds the new token, so later calls carry it.
        assertEquals(token, AuthV4.getPlayerInfo()!!.accessToken)
        // the server takes each refresh token once: a second refresh works only with the one the first kept
        val (second, next) = refresh()
        assertTrue("second refresh: $second", second.isSuccess)
        // Each refresh answers a token different from the one before.
        assertNotEquals(token, next)
    }

    @Test
    fun anExpiredTokenIsRefreshedAndTheCallGoesThroughWithTheNewOne() {
        // Tokens now last 3 seconds. The refresh below takes one of these, and the 3,100 ms sleep
        // lets it expire before connect.
        backend.authV4.accessTokenSeconds = 3
        val token = refresh().second
        Thread.sleep(3_100)
        // the client refreshes before the call (token about to expire) or on the server's 401, and calls again
        val (connected, _) = connect(FACEBOOK, "kim@example.com")
        assertTrue("connect with an expired token: $connected", connected.isSuccess)
        // The kept token changed, so a refresh happened on the way.
        assertNotEquals(token, AuthV4.getPlayerInfo()!!.accessToken)
    }
}
