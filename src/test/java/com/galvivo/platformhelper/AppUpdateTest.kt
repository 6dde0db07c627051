/*
 * Tests the app update path without the shared game setup: the test starts the backend and host
 * itself, registers a forced-update maintenance record, and then steps through the screen and
 * dialog that AuthV4.setup opens. until drives the main looper until a value appears, and the
 * update button is pressed by dispatching raw touch events. A second test checks what
 * completeUpdate writes to its property file.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.base.Android
import com.galvivo.core.PropertyManager
import com.galvivo.ui.Resource
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/** App update. The store's update service is not on this device, so a forced update goes as far as the update notice. */
@RunWith(StartupRobolectricTestRunner::class)
class AppUpdateTest {
    private lateinit var backend: BackendServer

    @Before
    fun start() {
        backend = TestHost.backend()
        TestHost.launchHost()
    }

    @After
    fun stop() = backend.stop()

    /** Runs the main looper (and lets background work run) until [found] answers something. */
    private fun <T> until(found: () -> T?): T {
        // Twenty seconds overall; the deadline is checked after each lookup, so a value found on
        // the last pass still returns.
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            found()?.let { return it }
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    @Test
    fun aForcedUpdateAtSetupShowsTheUpdateNoticeWhoseButtonOpensTheStore() {
        val store = "market://details?id=${Configuration.appId}"
        // The record's url is the same store link the test expects to be opened at the end.
        backend.authV4.addMaintenance(Configuration.appId, JSONObject().put("type", 2).put("title", "Update").put("message", "A new version is out")
            .put("button", "Update").put("action", 1).put("url", store))
        var setup: ResultAPI? = null
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) { setup = result }
        })
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // Setup starts a library activity, which Robolectric only records, so the test builds it
        // from the captured intent.
        val screen = until { app.nextStartedActivity }
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(screen.component!!.className) as Class<Activity>, screen).setup()
        val dialog = until { ShadowDialog.getLatestDialog() }
        val button = dialog.findViewById<View>(Resource.getViewId(dialog.context, "hive_default_popup_dialog_main_button"))
        // A down event and then an up event are dispatched, so the button sees a complete tap.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))

        // Setup answers only after the button is pressed, with the code for opening the URL and
        // exiting.
        assertEquals(ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, until { setup }.code)
        val opened = until { app.nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW to Uri.parse(store), opened.action to opened.data)
    }

    @Test
    fun completeUpdateKeepsTheChosenCompletionForThisAppVersion() {
        PlatformHelper.completeUpdate(AppUpdate.CompleteState.LaterUpdate)
        val saved = PropertyManager.getInstance("HiveAuthV4AppUpdate.dat")
        // The file pairs the current app version, or an empty string when it is unknown, with the
        // chosen state's name.
        assertEquals((Android.appVersion ?: "") to "${AppUpdate.CompleteState.LaterUpdate}", saved.get("appVersion") to saved.get("completeState"))
    }
}
