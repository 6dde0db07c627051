/*
 * Loops over eight provider types, linking each to the signed-in player, then signing out and
 * signing in again through it. Each turn checks that the same player and the same provider user ID
 * come back. A second test signs in with no account given and checks each provider's own cancel or
 * failure code.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FUNTAP
import com.galvivo.AuthV4.ProviderType.SIGNIN_APPLE
import com.galvivo.AuthV4.ProviderType.STEAM
import com.galvivo.AuthV4.ProviderType.TELEGRAM
import com.galvivo.AuthV4.ProviderType.VK
import com.galvivo.AuthV4.ProviderType.WEVERSE
import com.galvivo.AuthV4.ProviderType.X
import com.galvivo.AuthV4.ProviderType.XIAOMI
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Sign-in and linking with the providers whose modules are stand-ins (Steam, X, Xiaomi, VK, Telegram, Weverse, Apple,
 * Funtap): each connects the account the person picks on the device and then signs in to that player.
 */
@RunWith(StartupRobolectricTestRunner::class)
class OtherProvidersTest : Game() {

    @Test
    fun eachProviderConnectsThePickedAccountAndSignsInToItsPlayer() {
        // Each turn links one more provider to the same player. The signOut before sign-in means
        // the player must be found through that provider alone.
        for (type in listOf(STEAM, X, XIAOMI, VK, TELEGRAM, WEVERSE, SIGNIN_APPLE, FUNTAP)) {
            val (connected, _) = connect(type, "kim@example.com")
            assertTrue("$type connect: $connected", connected.isSuccess)
            // The provider user ID stored by the link, compared with the one the sign-in answers.
            val kim = AuthV4.getPlayerInfo()!!.providerInfoData[type]!!.providerUserId
            assertFalse(kim.isBlank())
            signOut()
            val (signedIn, info) = signIn(type, "kim@example.com")
            assertTrue("$type sign-in: $signedIn", signedIn.isSuccess)
            assertEquals(player.playerId, info!!.playerId)
            assertEquals(kim, info.providerInfoData[type]!!.providerUserId)
        }
    }

    @Test
    fun backingOutOfTheAccountPickerSignsNobodyIn() {
        signOut()
        // With no account given, no account is picked, and each provider answers its own cancel
        // code.
        assertEquals(ResultAPI.Code.AuthV4ProviderLoginCancel, signIn(STEAM).first.code)
        assertEquals(ResultAPI.Code.AuthV4WeverseLoginCancel, signIn(WEVERSE).first.code)
        assertEquals(ResultAPI.Code.AuthV4AppleCancel, signIn(SIGNIN_APPLE).first.code)
        // a login that answers no user is no sign-in either
        assertEquals(ResultAPI.Code.AuthV4ResponseFailProviderUserID, signIn(VK).first.code)
        // None of the four attempts signed in a player.
        assertNull(AuthV4.getPlayerInfo())
    }
}
