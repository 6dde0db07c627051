/*
 * Checks showSignIn's provider picker by acting for the page. A test follows a sign-in link on the
 * opened activity, taps its close button, or does nothing. The picker's answer then decides which
 * player, if any, is kept. Setup has to run first, and an existing session refuses the picker.
 */
package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/**
 * AuthV4.showSignIn opens the server's provider page in a web view. Robolectric's web view shows no
 * page, so the page's part is played here: it navigates to the sign-in scheme with the provider chosen,
 * as the page does when a provider is tapped.
 */
@RunWith(StartupRobolectricTestRunner::class)
class SignInPickerTest : Game(signedIn = false) {

    /**
     * onPage receives the picker's activity; answer returns the result and player that
     * signInListener passes on.
     */
    private fun showSignIn(onPage: (Activity) -> Unit) =
        answer<Pair<ResultAPI, AuthV4.PlayerInfo?>>(onOpen = onPage) { done -> AuthV4.showSignIn(signInListener(done)) }

    @Test
    fun thePickerSignsInWithTheProviderChosenOnThePage() {
        assertTrue(setup().result.isSuccess)
        // Following this link does what a tap on the guest provider does. The player answered must
        // be the one AuthV4 keeps.
        val (result, player) = showSignIn { it.follow("hive://signin?idp=GUEST") }
        assertTrue("showSignIn: $result", result.isSuccess)
        assertEquals(player!!.playerId, AuthV4.getPlayerInfo()?.playerId)
    }

    @Test
    fun closingThePickerOrAnUnknownProviderSignsNobodyIn() {
        assertTrue(setup().result.isSuccess)
        // Closing cancels the picker and an idp naming no provider is refused; neither leaves a
        // player signed in.
        assertEquals(ResultAPI.Code.AuthV4CancelDialog, showSignIn { tap(it.view("hive_authv4_close_button")) }.first.code)
        assertEquals(ResultAPI.Code.AuthV4NotSupportedProviderType, showSignIn { it.follow("hive://signin?idp=NO_SUCH") }.first.code)
        assertEquals(null, AuthV4.getPlayerInfo())

        // With a guest session in place the picker is refused with SessionExist, so onPage has
        // nothing to do.
        guest()
        assertEquals(ResultAPI.Code.AuthV4SessionExist, showSignIn { }.first.code)
    }
}
