/*
 * Drives the regional provider's user-info flow on a simulated device, from sign-in to the
 * completeness check. The backend's metadata turns review mode on before setup. A guest sign-in
 * then stops at a three-field form, and checkUserInfoComplete reports, per user id, whether that
 * form was completed. The form and check helpers turn the dialog and the listener callback into
 * plain return values, so the test reads in call order. Its second half shows that backing out of
 * the form for another user leaves that user marked incomplete.
 */
package com.galvivo.platformhelper

import android.app.AlertDialog
import android.widget.EditText
import com.galvivo.AuthV4
import com.galvivo.Game
import com.galvivo.ProviderFuntap
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.example.Device
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowDialog

/**
 * The regional provider's calls, through the Funtap module. Under government review a sign-in asks for the
 * user's info first; the calls then answer from what was filled in.
 */
@RunWith(StartupRobolectricTestRunner::class)
class ProviderFuntapTest : Game(signedIn = false) {

    override fun beforeSetup() {
        // Runs before setup, so setup already sees the review flag; the test asserts
        // isFunTapUnderGovernmentReview right after setup.
        backend.metaData.put("vietnam_game_license", JSONObject().put("is_shown", true))
    }

    /** Waits for the user-info form to show; answers its dialog. */
    private fun form(): AlertDialog {
        eventually("the user-info form shows") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return dialog() as AlertDialog
    }

    /**
     * Blocks until the listener fires and returns the result paired with the completion flag, e.g.
     * success to true once the form was confirmed for that id.
     */
    private fun check(userId: String): Pair<ResultAPI, Boolean> = answer { done ->
        ProviderFuntap.checkUserInfoComplete(userId, object : ProviderFuntap.CheckUserInfoCompleteListener {
            override fun onResult(result: ResultAPI, isCompleted: Boolean) = done(result to isCompleted)
        })
    }

    @Test
    fun signInAsksForTheUserInfoThatTheCallsThenAnswer() {
        assertTrue(setup().result.isSuccess)
        assertTrue(ProviderFuntap.isFunTapUnderGovernmentReview())
        var signedIn: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null
        AuthV4.signIn(AuthV4.ProviderType.GUEST, signInListener { signedIn = it })
        val form = form()
        val confirm = form.getButton(AlertDialog.BUTTON_POSITIVE)
        val fields = Device.views(form.window!!.decorView).filterIsInstance<EditText>()
        assertEquals(3, fields.size)
        // Confirm stays disabled while the fields are empty, so the tap below only works after
        // every EditText has text.
        assertFalse("confirmed with nothing filled in", confirm.isEnabled)
        fields.forEach { it.setText("Kim") }
        tap(confirm)
        eventually("signed in") { signedIn != null }
        assertTrue("sign-in: ${signedIn!!.first}", signedIn!!.first.isSuccess)
        val playerId = signedIn!!.second!!.playerId.toString()
        assertEquals(true to true, check(playerId).let { it.first.isSuccess to it.second })
        ProviderFuntap.saveCharacter("role", "area")

        // backing out of the form leaves the user incomplete
        var shown: ResultAPI? = null
        ProviderFuntap.showUpdateUserInfo("other", object : ProviderFuntap.ShowUpdateUserInfoListener {
            override fun onResult(result: ResultAPI) { shown = result }
        })
        form()
        // Backing out instead of confirming makes the show call answer CommonUnknown, and the
        // check then reports the user as incomplete.
        device.back()
        eventually("the form answers") { shown != null }
        assertEquals(ResultAPI.Code.CommonUnknown, shown!!.code)
        assertEquals(true to false, check("other").let { it.first.isSuccess to it.second })
    }
}
