/*
 * Drives the public Analytics calls and checks what reaches a RecordingTracker, a SINGULAR-type
 * adapter that turns each call into a string in its list. The tracker is never passed to
 * Analytics, so the tests rely on constructing it before the calls being enough for it to receive
 * them and be switched. The later tests cover consent, first stored and read back directly, then
 * set from the answers on the consent screen. Each expected list or map gives the exact order and
 * form that Analytics is required to produce.
 */
package com.galvivo.analytics

import com.galvivo.Game
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Tracker events, trackers and consent. */
@RunWith(StartupRobolectricTestRunner::class)
class TrackerTest : Game() {

    /** A tracker SDK the game has installed, here one that keeps what it is sent. */
    class RecordingTracker : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {
        /**
         * Calls are recorded in order, and the first test compares the whole list, so both the
         * order and the count of calls matter.
         */
        val sent = ArrayList<String>()
        /**
         * Initialization reports success for any ids and intent.
         */
        override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?) = true
        override fun onReferrerReceive(context: Context, intent: Intent) {}
        override fun sendEvent(eventName: String) { sent += eventName }
        override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
            // Only the "customAttributes" object is recorded, so "Shop" with item "sword" becomes
            // Shop {"item":"sword"}.
            sent += "$eventName ${attributes.getJSONObject("customAttributes")}"
        }
        /**
         * Revenue events are ignored, so none show up in the recorded list.
         */
        override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {}
        override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
            sent += with(analyticsAdRevenue) { "ad revenue $adPlatform $revenue $currency" }
        }
        override fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, *>?) {
            // Records the event type's value and the attribute "adUnitId"; null attributes record
            // "null".
            sent += "${standardEventType.value} ${attributes?.get("adUnitId")}"
        }
    }

    @Test
    fun eventsReachTheTrackers() {
        // Creating the tracker is the only setup step before the Analytics calls.
        val tracker = RecordingTracker()
        Analytics.sendEvent("LevelUp")
        // The expected entry for this call is "TutorialComplete".
        Analytics.sendTutorialComplete()
        Analytics.sendEventWithAttributes("Shop", AnalyticsAttributes().apply { addCustomAttribute("item", "sword") })
        Analytics.sendAdRevenueEvent(Analytics.AnalyticsAdRevenue(revenue = 0.25, adPlatform = "AdX", currency = "EUR"))
        // The event type arrives in lower camel case and is expected to be recorded as
        // "AdImpression unit-1".
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "adImpression").put("adUnitId", "unit-1"))
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "AdClick").put("adUnitId", "unit-2"))
        // "adShown" has no expected entry, so the list must end with "AdClick unit-2", and this
        // type must not reach sendAdStandardEvent.
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "adShown").put("adUnitId", "unit-3"))
        assertEquals(listOf("LevelUp", "TutorialComplete", """Shop {"item":"sword"}""", "ad revenue AdX 0.25 EUR",
            "AdImpression unit-1", "AdClick unit-2"), tracker.sent)
    }

    /** A tracker is switched off and on by its name in any case, or by its type. */
    @Test
    fun trackersAreSwitchedByName() {
        // The tracker starts enabled so that the first switch shows a change.
        val tracker = RecordingTracker().apply { isEnable = true }
        // The lower-case name is expected to match the SINGULAR tracker.
        Analytics.setEnableTrackerWithName("singular", false)
        assertFalse(tracker.isEnable)
        Analytics.setEnableTracker(Analytics.TrackingType.SINGULAR, true)
        assertTrue(tracker.isEnable)
    }

    /** The consent set for a tracker is read back. */
    @Test
    fun consentIsReadBack() {
        // Consent is keyed by tracker name, and the map is expected back unchanged.
        Analytics.setConsent("Adjust", mapOf("ad_storage" to "granted", "ad_user_data" to "denied"))
        assertEquals(mapOf("ad_storage" to "granted", "ad_user_data" to "denied"), Analytics.getConsent("Adjust"))
    }

    /** What the person picks on the consent screen becomes each tracker's consent. */
    @Test
    fun consentScreenAnswersBecomeTheTrackersConsent() {
        // Every form uses its id as its title and has the same retention period, so the forms
        // differ only by id.
        val form = { id: String -> Analytics.ConsentMode.ConsentForm(id).apply { title = id; retentionPeriod = 12 } }
        val consentMode = Analytics.ConsentMode.Builder().apply {
            setTitle("Your choices")
            // "adjust" is a sub-form of ad_user_data, which places it second of the four items
            // that the later comment lists.
            setAdUserData(form("ad_user_data").apply { subForms = listOf(form("adjust")) })
            setAdPersonalization(form("ad_personalization"))
            setAnalyticsStorage(form("analytics_storage"))
        }.build()
        // await returns only once done is called from the dismiss listener, so the dialog actions
        // in the block must close the screen.
        val answered = TestHost.await<Pair<ResultAPI, List<Analytics.ConsentMode.ConsentStatus>>> { done ->
            Analytics.showConsentMode(consentMode, object : Analytics.ConsentModeListener {
                override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) = done(result to statusList)
            })
            // the screen offers ad_user_data, adjust, ad_personalization, analytics_storage: all but the last are picked
            val screen = ShadowDialog.getLatestDialog() as AlertDialog
            (0..2).forEach { shadowOf(screen).clickOnItem(it) }
            // The positive button dismisses the screen and is expected to call the listener with
            // the picked states.
            screen.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertTrue(answered.first.isSuccess)
        // One status per item, in screen order: the three items clicked are granted and
        // analytics_storage is not.
        assertEquals(listOf(true, true, true, false), answered.second.map { it.isGranted })
        // The Adjust consent is expected to include ad_storage as granted, even though no form on
        // the screen had that id.
        assertEquals(mapOf("ad_storage" to "granted", "ad_user_data" to "granted", "ad_personalization" to "granted", "analytics_storage" to "denied"),
            Analytics.getConsent("Adjust"))
    }
}
