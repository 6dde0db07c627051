/*
 * Checks the AuthV4 provider calls with a signed-in player. The checkProvider and friends helpers
 * turn their listener callbacks into pairs of result and payload through answer. The account
 * argument of answer is the account the provider login picks, and null makes that login not
 * happen. One test runs the Google legacy helper on a device with Play services. It changes the
 * device account between leaving the game and coming back, then checks the listener hears the
 * change.
 */
package com.galvivo.authv4

import com.galvivo.example.PlayServicesOnDevice
import com.galvivo.Game
import com.facebook.GraphStore
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType.FACEBOOK
import com.galvivo.AuthV4.ProviderType.GOOGLE
import com.galvivo.AuthV4.ProviderType.GUEST
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.base.Property
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/** Provider state (checkProvider, setProviderChangedListener, getIdpList; Helper.getIdpList) and provider friends (getProviderFriendsList). */
@RunWith(StartupRobolectricTestRunner::class)
class ProviderTest : Game() {

    /**
     * Answers the result and device provider info for Facebook. A null account gives no provider
     * login, which the call reports as a failure code.
     */
    private fun checkProvider(account: String?): Pair<ResultAPI, AuthV4.ProviderInfo?> = answer(account) { done ->
        AuthV4.checkProvider(FACEBOOK, object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) = done(result to providerInfo)
        })
    }

    /**
     * Answers the result and the map the friends listener gives, which is keyed by provider user
     * id and holds player ids.
     */
    private fun friends(type: AuthV4.ProviderType): Pair<ResultAPI, Map<String, Long>?> = answer { done ->
        AuthV4.getProviderFriendsList(type, object : AuthV4.AuthV4ProviderFriendsListener {
            override fun onGetProviderFriendsList(result: ResultAPI, providerType: AuthV4.ProviderType, providerUserIdList: Map<String, Long>?) = done(result to providerUserIdList)
        })
    }

    @Test
    fun checkProviderAnswersTheProviderUserOfTheDeviceAndLinksNothing() {
        val (result, info) = checkProvider("kim@example.com")
        assertTrue("checkProvider: $result", result.isSuccess)
        assertEquals(FACEBOOK, info!!.providerType)
        // The provider user id is the one the graph store gives that account.
        assertEquals(GraphStore.userIdFor("kim@example.com"), info.providerUserId)
        // Facebook is absent from the player's linked providers, so checking the device's provider
        // links nothing.
        assertNull(AuthV4.getPlayerInfo()!!.providerInfoData[FACEBOOK])
    }

    @Test
    fun checkProviderReportsAProviderLoginThatDidNotHappen() {
        assertEquals(ResultAPI.Code.AuthV4ResponseFailCheckProvider, checkProvider(null).first.code)
    }

    @Test
    @Config(shadows = [PlayServicesOnDevice::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun theProviderChangedListenerHearsOfAnotherGoogleAccountOnTheDevice() {
        // a game on the Google legacy helper, freshly installed, signed in by the helper's implicit Google sign-in
        Configuration.setConfigurations(Configuration.HiveConfigType.googleServerClientId, "server-client.apps.example")
        // The metadata flag puts the game on the legacy helper path. Removing the
        // authv4.implified_signed_in_ever property makes the app look freshly installed, so the
        // helper's implicit sign-in runs in the setup below.
        backend.metaData.put("google_legacy_support", "1")
        Property.INSTANCE.removeValue("authv4.implified_signed_in_ever")
        assertTrue(setup().result.isSuccess)
        // Signing out leaves no session, so Helper.signIn below signs in through Google with the
        // given account instead of resuming.
        signOut()
        val (signedIn, player) = answer<Pair<ResultAPI, AuthV4.PlayerInfo?>>("kim@example.com") { done ->
            AuthV4.Helper.signIn(object : AuthV4.Helper.AuthV4HelperListener {
                override fun onAuthV4Helper(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
        }
        assertTrue("helper sign-in: $signedIn", signedIn.isSuccess)
        // The Google user id of the first account, kept to compare with the id the listener hears
        // later.
        val kim = player!!.providerInfoData[GOOGLE]!!.providerUserId

        var changed: AuthV4.ProviderInfo? = null
        // The listener must be set before the device changes. It keeps the last provider info
        // heard, and changed stays null if no change is reported.
        AuthV4.setProviderChangedListener(object : AuthV4.AuthV4CheckProviderListener {
            override fun onDeviceProviderInfo(result: ResultAPI, providerInfo: AuthV4.ProviderInfo?) { changed = providerInfo }
        })
        // the person leaves the game, the device's Google account becomes another one, and the game comes back
        device.leave()
        device.googleAccount("lee@example.com")
        device.comeBack()
        assertEquals(GOOGLE, changed?.providerType)
        assertNotEquals(kim, changed!!.providerUserId)
        signOut() // Google signs out too, for the tests after
    }

    @Test
    fun getIdpListAnswersTheKnownProvidersTheServerOffers() {
        // SOMETHING_NEW names no ProviderType, so both lists below drop it and keep the server's
        // order of the rest. Setup must run after the providers are set, since it reads them from
        // the server.
        backend.authV4.providers[appId] = listOf("GUEST", "FACEBOOK", "SOMETHING_NEW")
        assertTrue(setup().result.isSuccess)
        assertEquals(listOf(GUEST, FACEBOOK), AuthV4.getIdpList())
        assertEquals(listOf(GUEST, FACEBOOK), AuthV4.Helper.getIdpList())
    }

    @Test
    fun providerFriendsListMapsTheFriendsWhoPlayToTheirPlayers() {
        // Makes another player linked to Facebook and answers its player id, the value the friends
        // map should hold.
        val lee = facebookPlayer("lee@example.com")
        assertTrue(connect(FACEBOOK, "kim@example.com").first.isSuccess)

        val (result, friends) = friends(FACEBOOK)
        assertTrue("getProviderFriendsList: $result", result.isSuccess)
        // Only the friend who plays shows up, keyed by that friend's Facebook user id.
        assertEquals(mapOf(GraphStore.userIdFor("lee@example.com") to lee), friends)
    }

    @Test
    fun providerFriendsListIsOnlyForProvidersWithFriends() {
        // Google has no friends list, so the call is refused with this code.
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, friends(GOOGLE).first.code)
    }
}
