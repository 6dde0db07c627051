package com.galvivo.analytics

import com.galvivo.Game
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.analytics.ConsentMode
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J55 tracker events, J57 trackers and consent. */
@RunWith(StartupRobolectricTestRunner::class)
class TrackerTest : Game() {

    /** A tracker SDK the game has installed, here one that keeps what it is sent. */
    class RecordingTracker : AnalyticsProviderAdapter(AnalyticsProviderType.SINGULAR) {
        val sent = ArrayList<String>()
        override fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?) = true
        override fun onReferrerReceive(context: Context, intent: Intent) {}
        override fun sendEvent(eventName: String) { sent += eventName }
        override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
            sent += "$eventName ${attributes.getJSONObject("customAttributes")}"
        }
        override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {}
        override fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
            sent += with(analyticsAdRevenue) { "ad revenue $adPlatform $revenue $currency" }
        }
        override fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, *>?) {
            sent += "${standardEventType.value} ${attributes?.get("adUnitId")}"
        }
    }

    @Test
    fun eventsReachTheTrackers() {
        val tracker = RecordingTracker()
        Analytics.sendEvent("LevelUp")
        Analytics.sendTutorialComplete()
        Analytics.sendEventWithAttributes("Shop", AnalyticsAttributes().apply { addCustomAttribute("item", "sword") })
        Analytics.sendAdRevenueEvent(Analytics.AnalyticsAdRevenue(revenue = 0.25, adPlatform = "AdX", currency = "EUR"))
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "adImpression").put("adUnitId", "unit-1"))
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "AdClick").put("adUnitId", "unit-2"))
        Analytics.sendAdStandardEvent(JSONObject().put("eventType", "adShown").put("adUnitId", "unit-3"))
        assertEquals(listOf("LevelUp", "TutorialComplete", """Shop {"item":"sword"}""", "ad revenue AdX 0.25 EUR",
            "AdImpression unit-1", "AdClick unit-2"), tracker.sent)
    }

    /** J57: a tracker is switched off and on by its name in any case, or by its type. */
    @Test
    fun trackersAreSwitchedByName() {
        val tracker = RecordingTracker().apply { isEnable = true }
        Analytics.setEnableTrackerWithName("singular", false)
        assertFalse(tracker.isEnable)
        Analytics.setEnableTracker(Analytics.TrackingType.SINGULAR, true)
        assertTrue(tracker.isEnable)
    }

    /** J57: the consent set for a tracker is read back. */
    @Test
    fun consentIsReadBack() {
        Analytics.setConsent("Adjust", mapOf("ad_storage" to "granted", "ad_user_data" to "denied"))
        assertEquals(mapOf("ad_storage" to "granted", "ad_user_data" to "denied"), Analytics.getConsent("Adjust"))
    }

    /** J57: the user's answers on the consent screen become each tracker's consent. */
    @Test
    fun consentScreenAnswersBecomeTheTrackersConsent() {
        val statuses = listOf("adjust", "ad_user_data", "ad_personalization").map { Analytics.ConsentMode.ConsentStatus(it).apply { setGranted(true) } } +
            Analytics.ConsentMode.ConsentStatus("analytics_storage")
        HiveModuleManager.discover(object : ConsentMode {
            override var defaultPrivacyPolicyUrl = ""
            override fun showConsentMode(context: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) =
                listener.onConsentModeDismissed(ResultAPI(), statuses)
            override fun showConsentModeIfRequire(context: Activity, showDefaultCmp: Boolean, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) =
                listener.onConsentModeDismissed(ResultAPI(), statuses)
        })
        val answered = TestHost.await { done -> Analytics.showConsentMode(null, object : Analytics.ConsentModeListener {
            override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) = done(result to statusList)
        }) }
        assertTrue(answered.first.isSuccess)
        assertEquals(mapOf("ad_storage" to "granted", "ad_user_data" to "granted", "ad_personalization" to "granted", "analytics_storage" to "denied"),
            Analytics.getConsent("Adjust"))
    }
}
