/*
 * Checks AuthV4.setup, which runs without a session because the base class is built with signedIn
 * = false. Each test first shapes the backend's answers for the app: its providers, a blocked
 * country, or maintenance notices. It then runs setup, with onOpen pressing a button on any notice
 * that appears. The result code tells whether setup went on or ended. Setup's answer carries the
 * result, the auto sign-in flag, the device id and the provider list.
 */
package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import android.view.View
import com.galvivo.AuthV4.ProviderType
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** AuthV4.setup (configuration, metadata, blocked country, maintenance, integration, provider list). */
@RunWith(StartupRobolectricTestRunner::class)
class SetupTest : Game(signedIn = false) {

    @Test
    fun setupAnswersTheDeviceAndTheProvidersTheServerOffers() {
        // Providers must be set before setup, which reads them from the server.
        backend.authV4.providers[Configuration.appId] = listOf("GUEST", "FACEBOOK")
        val setup = setup()
        assertTrue("setup: ${setup.result}", setup.result.isSuccess)
        // No session exists yet, so setup offers no automatic sign-in.
        assertFalse(setup.isAutoSignIn)
        assertTrue(setup.did.isNotBlank())
        assertEquals(listOf(ProviderType.GUEST, ProviderType.FACEBOOK), setup.providers)
        // the server's country reached the configuration
        assertEquals(Locale.getDefault().country, Configuration.hiveCountry)
    }

    @Test
    fun aBlockedCountryEndsSetupWhenThePlayerTapsTheNoticesButton() {
        backend.authV4.blockCountry(Configuration.appId, Locale.getDefault().country)
        // onOpen runs when the notice opens. The main button must be visible, and tapping it ends
        // setup with the exit code rather than letting it go on.
        val setup = setup(onOpen = { dialog().view("hive_default_popup_dialog_main_button").let { assertEquals(View.VISIBLE, it.visibility); tap(it) } })
        assertTrue(setup.result.isFailure)
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, setup.result.code)
    }

    @Test
    fun aMaintenanceNoticeLetsSetupGoOnOrEndsIt() {
        // the player presses the notice's button: the close button of a notice that lets the game go on, else its main button
        val pressButton = { _: Activity ->
            tap(listOf("hive_default_popup_dialog_close", "hive_default_popup_dialog_main_button").map { dialog().view(it) }.first { it.visibility == View.VISIBLE })
        }
        // The shared notice fields are copied through toString for each addMaintenance, so the two
        // action values never land on one JSONObject.
        val notice = JSONObject().put("type", 1).put("title", "Maintenance").put("message", "Back soon").put("button", "OK")
        // A notice with action 3 lets setup go on: pressing its button closes it, setup succeeds,
        // and shown counts a single opening.
        backend.authV4.addMaintenance(Configuration.appId, JSONObject(notice.toString()).put("action", 3))
        var shown = 0
        val goOn = setup(onOpen = { shown++; pressButton(it) })
        assertTrue("setup: ${goOn.result}", goOn.result.isSuccess)
        assertEquals(1, shown)

        // After a notice with action 2 is added, the button pressed ends setup with the exit code.
        backend.authV4.addMaintenance(Configuration.appId, JSONObject(notice.toString()).put("action", 2))
        val end = setup(onOpen = pressButton)
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, end.result.code)
    }
}
