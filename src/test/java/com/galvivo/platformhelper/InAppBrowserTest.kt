/*
 * Tests PlatformHelper's in-app browser and in-app web view from a signed-in game. Both listeners
 * append to one answers list, so each test reads the whole sequence of answers in order.
 * startedScreen takes the intent the host launched and builds that activity with Robolectric,
 * since started activities are only recorded and not created. find walks the view tree depth-first
 * to reach the WebView inside a screen or dialog.
 */
package com.galvivo.platformhelper

import com.galvivo.Game
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import android.view.View
import android.view.ViewGroup
import androidx.browser.customtabs.CustomTabsIntent
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.example.Device
import com.galvivo.ui.HiveUiActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The in-app browser (Custom Tabs of the device's browser) and the in-app web view, from a signed-in game. */
@RunWith(StartupRobolectricTestRunner::class)
class InAppBrowserTest : Game() {

    /**
     * Shared by both listeners; tests compare its whole content, so an extra answer also fails
     * them.
     */
    private val answers = ArrayList<ResultAPI>()
    private val browserListener = object : PlatformHelper.InAppBrowserListener {
        override fun onInAppBrowser(result: ResultAPI) { answers += result }
    }
    private val webViewListener = object : PlatformHelper.InAppWebViewListener {
        override fun onInAppWebView(result: ResultAPI) { answers += result }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (letting background work run) until [done] holds. */
    private fun until(done: () -> Boolean) {
        // Ten-second cap; the condition is checked before each idle, so one that already holds
        // returns without running the looper.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(10)
        }
    }

    /** The library screen the host started last, created as the system would. */
    private fun startedScreen(): HiveUiActivity {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so the intent is kept through also
        // before the loop ends.
        until { shadowOf(host).nextStartedActivity?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent!!.component!!.className) as Class<out HiveUiActivity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Returns this view if it has the type, otherwise the first match found among the children in
     * order, or null.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    @Test
    fun customTabsOpenTheUrlAndClosingAnswers() {
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/event").setNavigationColor("#112233").build(), browserListener)
        val screen = startedScreen()
        // The Custom Tab is started for a result from the library screen, not from the host.
        val tab = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Uri.parse("https://example.org/event"), tab.intent.data)
        assertTrue(tab.intent.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        // Opening the tab gives no answer yet.
        assertEquals(emptyList<ResultAPI>(), answers)

        // A cancelled result is how the closed tab comes back; it still answers Success and
        // finishes the screen.
        shadowOf(screen).receiveResult(tab.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(ResultAPI.Code.Success), answers.map { it.code })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutCustomTabsTheExternalBrowserOpensAndABadColorIsRefused() {
        // Removing the service named by Device.TABS leaves the device with no Custom Tabs
        // provider.
        shadowOf(host.packageManager).removeService(Device.TABS)
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/a").build(), browserListener)
        val external = shadowOf(host).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to Uri.parse("https://example.org/a"), external.action to external.data)
        // With the external redirect turned off there is no fallback, so the call is refused as
        // not supported.
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/b").setAutoRedirectToExternalBrowser(false).build(), browserListener)
        // The colour string is refused as an invalid parameter, and nothing more is started; only
        // the first call opened an activity.
        PlatformHelper.showInAppBrowser(PlatformHelper.InAppBrowserParam.Builder("https://example.org/c").setNavigationColor("blue-ish").build(), browserListener)
        assertNull(shadowOf(host).nextStartedActivity)
        assertEquals(listOf(ResultAPI.Code.PlatformHelperNotSupported, ResultAPI.Code.PlatformHelperNotSupported, ResultAPI.Code.PlatformHelperInvalidParam),
            answers.map { it.code })
    }

    @Test
    fun webViewOnItsOwnScreenLoadsTheUrlAndBackClosesIt() {
        PlatformHelper.showInAppWebView(PlatformHelper.InAppWebViewParam.Builder("https://example.org/page").build(), webViewListener)
        val screen = startedScreen()
        val web = screen.window.decorView.find(WebView::class.java)!!
        // The URL is compared without its query string, so any parameters appended to it do not
        // matter.
        assertEquals("https://example.org/page", shadowOf(web).lastLoadedUrl.substringBefore('?'))

        @Suppress("DEPRECATION") screen.onBackPressed()
        assertEquals(listOf(ResultAPI.Code.Success), answers.map { it.code })
        assertTrue(screen.isFinishing)
    }

    @Test
    fun webViewInTheGameWindowShowsOverTheGameAndDismissingAnswers() {
        // setUseGameWindow shows the web view in a dialog over the current screen instead of a new
        // activity.
        PlatformHelper.showInAppWebView(PlatformHelper.InAppWebViewParam.Builder("https://example.org/news").setUseGameWindow(true).build(), webViewListener)
        until { ShadowDialog.getLatestDialog() != null }
        val dialog = ShadowDialog.getLatestDialog() as InAppWebViewDialog
        assertTrue(dialog.isShowing)
        assertEquals("https://example.org/news", shadowOf(dialog.window!!.decorView.find(WebView::class.java)!!).lastLoadedUrl.substringBefore('?'))

        // Back goes through the dialog's dispatcher, and idle lets the resulting answer be
        // delivered.
        dialog.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(listOf(ResultAPI.Code.Success), answers.map { it.code })
    }
}
