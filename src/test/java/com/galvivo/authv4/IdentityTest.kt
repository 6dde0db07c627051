/*
 * Opens each verification screen through answer, fills and presses its views by resource name, and
 * checks the result and what the backend stored. Backend flags decide which step a sign-in runs:
 * adultCheckApps, verification_mode, device_mgt_flag and realNameApps. Tests that change the
 * metadata run setup again, then sign out before signing in. An identity verified before sign-in
 * feeds both the player's hashed DI and the device check. Each screen action waits with eventually
 * for the backend's answer before acting again.
 */
package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Adult confirmation, identity verification, device management and the hashed DI, and the
 * sign-in steps that run them (adult confirmation, identity exchange, device check, real name).
 */
@RunWith(StartupRobolectricTestRunner::class)
class IdentityTest : Game() {

    @Suppress("DEPRECATION")
    private fun adultConfirm(onOpen: (Activity) -> Unit = {}): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.showAdultConfirm(object : AuthV4.AuthV4AdultConfirmListener { override fun onAuthV4AdultConfirm(result: ResultAPI) = done(result) })
    }

    /**
     * Turns AuthV4.signIn into a returned pair and runs onOpen on any page the sign-in opens
     * before answering, such as the adult-confirmation or real-name page.
     */
    private fun signInWith(type: AuthV4.ProviderType, account: String? = null, onOpen: (Activity) -> Unit): Pair<ResultAPI, AuthV4.PlayerInfo?> =
        answer(account, onOpen) { done ->
            AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
            })
        }

    /** The person enters a name, [birth] date and phone on the identity screen; where it is refused, they go back. */
    private fun identityVerification(birth: String = "19900101"): Pair<ResultAPI, AuthV4.Identity?> = answer(onOpen = { screen ->
        screen.enter("hive_identity_verification_name" to "Hong Gildong", "hive_identity_verification_birth_date" to birth,
            "hive_identity_verification_phone_code" to "82", "hive_identity_verification_phone_number" to "1012345678")
        screen.press("hive_identity_verification_confirm")
        eventually { screen.isFinishing || screen.text("hive_identity_verification_message").isNotEmpty() }
        if (!screen.isFinishing) screen.onBackPressed()
    }) { done ->
        AuthV4.showIdentityVerification(object : AuthV4.AuthV4ShowIdentityVerificationListener {
            // The onOpen above presses confirm, then waits until the screen finishes (accepted) or
            // shows a message (refused). Only a refusal is followed by a back press, so a refused
            // identity answers through that press.
            override fun onAuthV4ShowIdentityVerification(result: ResultAPI, identity: AuthV4.Identity?) = done(result to identity)
        })
    }

    /**
     * The hashed DI the backend holds for the signed-in player, compared with the one answered at
     * verification.
     */
    private fun hashedDi(): Pair<ResultAPI, String> = answer { done ->
        AuthV4.getHashedDi(object : AuthV4.AuthV4GetHashedDiListener { override fun onAuthV4GetHashedDi(resultApi: ResultAPI, hashedDi: String) = done(resultApi to hashedDi) })
    }

    /**
     * Answers only the result. The test passes an onOpen that drives the device list and closes
     * it.
     */
    private fun deviceManagement(onOpen: (Activity) -> Unit = {}): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener { override fun onAuthV4ShowDeviceManagement(result: ResultAPI) = done(result) })
    }

    /**
     * Each pair is a view resource name and the text set into that EditText. A view of another
     * type fails the cast.
     */
    private fun Activity.enter(vararg fields: Pair<String, String>) = fields.forEach { (name, text) -> (view(window, name) as EditText).setText(text) }

    /**
     * Every press is followed by device.step before the test reads the screen again.
     */
    private fun Activity.press(name: String) {
        view(window, name).performClick()
        device.step()
    }

    /**
     * Read as a String so isNotEmpty tests whether a message is shown.
     */
    private fun Activity.text(name: String) = (view(window, name) as TextView).text.toString()

    /** The rows of the device screen: each device's name and its remove button. */
    private fun Activity.devices() = (view(window, "hive_device_management_list") as ViewGroup).let { list -> (0 until list.childCount).map { list.getChildAt(it) as ViewGroup } }

    @Test
    fun adultConfirmAnswersAtOnceWhereTheAppAsksForNone() {
        // The app is not in adultCheckApps, so showAdultConfirm succeeds without opening any
        // screen.
        assertTrue(adultConfirm().isSuccess)
        assertTrue(screens.isEmpty())
    }

    @Test
    fun adultConfirmOpensTheConfirmationPageAndAnswersWhatItReports() {
        // Listing the app makes the next call open the confirmation page.
        backend.authV4.adultCheckApps += appId
        // The page reports through a c2s link, and result=Y is answered as success, after which
        // the page is destroyed.
        val confirmed = adultConfirm { it.follow("c2s://adultAuthResult?result=Y&result_msg=confirmed") }
        assertTrue("confirmed: $confirmed", confirmed.isSuccess)
        assertTrue(screens.single().get().isDestroyed)

        // Backing out without a result answers AuthUserCanceled.
        val closed = adultConfirm { it.onBackPressed() }
        assertEquals(ResultAPI.Code.AuthUserCanceled, closed.code)
    }

    @Test
    fun aSignInThatTheServerMarksForAdultConfirmationGoesOnOnlyOnceThePersonConfirms() {
        // Both flags are read at setup, so setup runs again after they are set. signOut then
        // clears the player so the next sign-in goes through the adult check.
        backend.metaData.put("verification_mode", "ADULT")
        backend.authV4.adultCheckApps += appId
        assertTrue(setup().result.isSuccess)
        signOut()
        // Backing out of the confirmation page cancels the sign-in and leaves no player signed in.
        val closed = signInWith(AuthV4.ProviderType.GUEST) { it.onBackPressed() }
        assertEquals(ResultAPI.Code.AuthUserCanceled, closed.first.code)
        assertNull(AuthV4.getPlayerInfo())

        // the session stays stored: the game signs in again automatically
        val confirmed = signInWith(AuthV4.ProviderType.AUTO) { it.follow("c2s://adultAuthResult?result=Y") }
        // AUTO signs in again from the stored session, and confirming the page lets it finish as
        // the same player.
        assertTrue("signIn: ${confirmed.first}", confirmed.first.isSuccess)
        assertEquals(player.playerId, confirmed.second!!.playerId)
    }

    @Test
    fun anIdentityVerifiedBeforeSignInIsTheSignedInPlayersHashedDi() {
        // With no player signed in, the verification answers the entered phone code and number,
        // and the birth date 19900101 as 1990-01-01.
        signOut()
        val (result, identity) = identityVerification()
        assertTrue("showIdentityVerification: $result", result.isSuccess)
        assertEquals(listOf("82", "1012345678", "1990-01-01"), listOf(identity!!.phoneCode, identity.phoneNumber, identity.dateOfBirth))
        // The identity verified before this guest sign-in becomes the guest's, so getHashedDi
        // answers the same hashed DI.
        assertTrue(signIn(AuthV4.ProviderType.GUEST).first.isSuccess)

        val (hashed, hashedDi) = hashedDi()
        assertTrue("getHashedDi: $hashed", hashed.isSuccess)
        assertEquals(identity.hashedDi, hashedDi)
    }

    @Test
    fun aRefusedIdentityStaysOnTheScreenAndLeavesThePlayerWithoutAHashedDi() {
        // Month 13 is refused: the message shows, the helper backs out, and the call answers
        // AuthUserCanceled with no identity.
        val (result, identity) = identityVerification(birth = "19901301")
        assertEquals(ResultAPI.Code.AuthUserCanceled, result.code)
        assertNull(identity)
        // With no identity stored for the player, getHashedDi answers AuthV4ServerResponseError.
        assertEquals(ResultAPI.Code.AuthV4ServerResponseError, hashedDi().first.code)
    }

    @Test
    fun deviceManagementListsThePlayersDevicesAndRemovesThemForAPlayerWithAnAccount() {
        // Before device_mgt_flag is set and setup rerun, the call answers AuthV4NeedSignIn for the
        // current player.
        assertEquals(ResultAPI.Code.AuthV4NeedSignIn, deviceManagement().code)
        backend.metaData.put("device_mgt_flag", "1")
        assertTrue(setup().result.isSuccess)
        signOut()
        val player = signIn(AuthV4.ProviderType.FACEBOOK, "kim@example.com").second!!
        // A second registered device besides this one, so the list must reach two rows.
        backend.verification.registerDevice(player.playerId, "other-phone", "Other phone")

        val closed = deviceManagement { screen ->
            eventually { screen.devices().size == 2 }
            // Child 0 of a row is its name and child 1 its remove button; the row is found by the
            // registered name.
            val other = screen.devices().single { (it.getChildAt(0) as TextView).text.startsWith("Other phone") }
            other.getChildAt(1).performClick()
            eventually { screen.devices().size == 1 }
            // Once the list is down to one row, backing out closes the screen and the call answers
            // success.
            screen.onBackPressed()
        }
        assertTrue("showDeviceManagement: $closed", closed.isSuccess)
    }

    @Test
    fun aSignInFromADeviceThePlayerHasNotRegisteredNeedsTheirVerifiedIdentity() {
        signOut()
        val player = signIn(AuthV4.ProviderType.FACEBOOK, "kim@example.com").second!!
        // The other phone is the player's registered device. The flag is set and setup rerun only
        // afterwards, so the next sign-in meets the device check.
        backend.verification.registerDevice(player.playerId, "other-phone", "Other phone")
        backend.metaData.put("device_mgt_flag", "1")
        assertTrue(setup().result.isSuccess)
        signOut()
        // Signing in from this unregistered device answers AuthV4InvalidCertification and leaves
        // no player.
        assertEquals(ResultAPI.Code.AuthV4InvalidCertification, signIn(AuthV4.ProviderType.FACEBOOK, "kim@example.com").first.code)
        assertNull(AuthV4.getPlayerInfo())

        assertTrue(identityVerification().first.isSuccess)
        // After identity verification, AUTO sign-in succeeds and returns the same player.
        val (result, again) = signIn(AuthV4.ProviderType.AUTO)
        assertTrue("signIn: $result", result.isSuccess)
        assertEquals(player.playerId, again!!.playerId)
    }

    @Test
    fun aSignInThatTheServerMarksForRealNameVerificationGoesOnOnceTheNameAndPhoneAreVerified() {
        // Listing the app in realNameApps makes the guest sign-in open the real-name page.
        backend.verification.realNameApps += appId
        signOut()
        val (result, info) = signInWith(AuthV4.ProviderType.GUEST) { screen ->
            screen.enter("hive_real_name_verification_name" to "Li Lei", "hive_real_name_verification_id_no" to "110101199003071234")
            screen.press("hive_real_name_verification_confirm")
            // The first ID number is refused with a message, and the second, entered after it, is
            // accepted and shows the phone step.
            eventually { screen.text("hive_real_name_verification_message").isNotEmpty() }
            screen.enter("hive_real_name_verification_id_no" to "110101199003071233")
            screen.press("hive_real_name_verification_confirm")
            eventually { view(screen.window, "hive_real_name_verification_phone").visibility == View.VISIBLE }
            screen.enter("hive_real_name_verification_phone_number" to "13800138000")
            screen.press("hive_real_name_verification_send_code")
            // The sent code is read from the backend's SMS inbox. The first run of six digits in
            // the message is entered as the code.
            eventually { backend.verification.sms.inbox["13800138000"] != null }
            screen.enter("hive_real_name_verification_code" to Regex("\\d{6}").find(backend.verification.sms.inbox["13800138000"]!!)!!.value)
            screen.press("hive_real_name_verification_phone_confirm")
        }
        assertTrue("signIn: $result", result.isSuccess)
        // Confirming the code lets the guest sign-in finish as the test's player.
        assertEquals(player.playerId, info!!.playerId)
    }
}
