/*
 * Checks AuthV4.signIn for each provider, starting with no session. A guest sign-in is resumed by
 * AUTO at the next setup. The session rules refuse AUTO without a session and refuse another
 * provider while one exists. Google sign-in runs on a device with Play services and depends on the
 * server client id being configured. Facebook takes its account from answer, and a null account
 * cancels the picker.
 */
package com.galvivo.authv4

import com.galvivo.example.PlayServicesOnDevice
import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Sign in as a guest, automatically, or with Google / Facebook through their stand-ins. */
@RunWith(StartupRobolectricTestRunner::class)
class SignInTest : Game(signedIn = false) {

    @Test
    fun guestSignInAnswersThePlayerAndAutoSignInResumesIt() {
        // guest() signs in as a new guest player and answers its info.
        val player = guest()
        assertTrue(player.playerId > 0)
        assertFalse(player.playerToken.isNullOrEmpty())
        assertFalse(player.accessToken.isNullOrEmpty())
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)

        // a later start of the game finds the session and resumes it
        val again = setup()
        assertTrue(again.result.isSuccess)
        // isAutoSignIn is true only because the guest session from above was kept.
        assertTrue(again.isAutoSignIn)
        val (result, resumed) = signIn(ProviderType.AUTO)
        assertTrue("auto sign-in: $result", result.isSuccess)
        assertEquals(player.playerId, resumed?.playerId)
    }

    @Test
    fun signInRulesOfTheSession() {
        assertTrue(setup().result.isSuccess)
        // Without a session, AUTO answers SessionNotExist.
        val (noSession, _) = signIn(ProviderType.AUTO)
        assertEquals(ResultAPI.Code.AuthV4SessionNotExist, noSession.code)

        guest()
        // With a guest session, a sign-in with another provider answers SessionExist rather than
        // signing in.
        val (exists, _) = signIn(ProviderType.GOOGLE)
        assertEquals(ResultAPI.Code.AuthV4SessionExist, exists.code)
    }

    /**
     * Sign-in with setConfigurations: Google sign-in needs the server client id the game sets. A sandbox of
     * its own (see [PlayServicesOnDevice]): the second package makes it one.
     */
    @Test
    @Config(shadows = [PlayServicesOnDevice::class], instrumentedPackages = ["com.google.android.gms.common", "com.google.android.gms.auth"])
    fun googleSignInWithTheGamesServerClientBindsThePickedAccountToOnePlayer() {
        // Signs in with Google as the given account and answers the result and the player.
        val google = { account: String ->
            answer(account = account) { done -> AuthV4.signIn(ProviderType.GOOGLE, signInListener(done)) }
        }
        // The core configuration value is saved and put back in finally, so later tests see it
        // unchanged even when an assertion fails.
        val clientId = com.galvivo.core.Configuration.googleServerClientId
        try {
            // With an empty server client id, the Google sign-in below fails.
            com.galvivo.core.Configuration.googleServerClientId = ""
            assertTrue(setup().result.isSuccess)
            assertFalse(google("kim@example.com").first.isSuccess)

            // Setting the id through setConfigurations is enough for the next sign-in to work,
            // with no second setup.
            Configuration.setConfigurations(Configuration.HiveConfigType.googleServerClientId, "server-client.apps.example")
            val (result, player) = google("kim@example.com")
            assertTrue("Google sign-in: $result", result.isSuccess)
            assertFalse(player!!.providerInfoData[ProviderType.GOOGLE]?.providerUserId.isNullOrBlank())
            assertTrue(signOut().isSuccess)
            // Signing the same account in again after signing out answers the same player id, so
            // the account stays bound to one player.
            assertEquals(player.playerId, google("kim@example.com").second?.playerId)
        } finally {
            com.galvivo.core.Configuration.googleServerClientId = clientId
        }
    }

    @Test
    fun facebookSignInBindsThePickedUserAndACancelledPickerSignsNobodyIn() {
        assertTrue(setup().result.isSuccess)
        // A null account cancels the picker: the result fails, no player is answered and none is
        // kept.
        val (cancelled, nobody) = answer(account = null) { done -> AuthV4.signIn(ProviderType.FACEBOOK, signInListener(done)) }
        assertTrue(cancelled.isFailure)
        assertNull(nobody)
        assertNull(AuthV4.getPlayerInfo())

        val (result, player) = answer(account = "lee@example.com") { done -> AuthV4.signIn(ProviderType.FACEBOOK, signInListener(done)) }
        assertTrue("Facebook sign-in: $result", result.isSuccess)
        // The answered player carries a Facebook user id, and it is the one kept as the current
        // player.
        assertFalse(player!!.providerInfoData[ProviderType.FACEBOOK]?.providerUserId.isNullOrBlank())
        assertEquals(player.playerId, AuthV4.getPlayerInfo()?.playerId)
    }
}
