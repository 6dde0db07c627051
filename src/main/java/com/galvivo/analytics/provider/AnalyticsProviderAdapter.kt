/*
 * Defines the base for analytics provider adapters and a companion that spreads app lifecycle
 * calls and events to them. Each adapter adds itself to a shared map keyed by provider type when
 * it is built. Most companion calls loop over that map. Initialization, referrers and consent
 * instead look the adapter up through AnalyticsModule by type. Per-provider settings are read
 * lazily from the Hive config's provider block. onCreate must run before initializeProviders, or
 * each adapter's init gets a null launch intent.
 */
package com.galvivo.analytics.provider

import android.content.Context
import android.content.Intent
import android.util.Log
import com.galvivo.Analytics
import com.galvivo.analytics.AnalyticsModule
import com.galvivo.base.Android
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * Building a second adapter with the same providerType replaces the first one in the shared map,
 * so only the newest one receives broadcasts.
 */
abstract class AnalyticsProviderAdapter(val providerType: AnalyticsProviderType) {

    /**
     * Set from init's return value in initializeProviders and later by setEnableTracker. The shown
     * base code never reads it, so any gating is up to subclasses.
     */
    var isEnable : Boolean = false
    var isTrackUnder13 : Boolean = false
    /**
     * Computed once, on first access. Changes to the Hive config after that point are not seen.
     */
    val providerJsonObject : JSONObject by lazy { getProviderFromHiveConfig() }

    val providerEvent = mutableMapOf<String, String>()

    init {
        // Registering during construction means any adapter that has been built receives
        // broadcasts, even if initializeProviders never reached it.
        providerMap[providerType] = this
    }

    /**
     * Matches config keys to providerType.value ignoring case, and the first match wins; for
     * example, key "appsflyer" selects the block for APPSFLYER. A null config, no match, or a
     * matching value that is not a JSON object all give an empty object.
     */
    open fun getProviderFromHiveConfig(): JSONObject {
        var result = JSONObject()

        val moduleJson = HiveLifecycle.hiveConfigProviders
        try {
            if (moduleJson != null) {
                for (key in moduleJson.keys()) {
                    if (key.equals(providerType.value, true)) {
                        result = moduleJson.getJSONObject(key)
                        break
                    }
                }
            }
        } catch (e: Exception) {
            // Malformed provider config falls back to an empty object
        }

        return result
    }

    companion object {
        /**
         * Holds at most one adapter per provider type and is filled only by adapter constructors.
         */
        private val providerMap = mutableMapOf<AnalyticsProviderType, AnalyticsProviderAdapter>()
        /**
         * Stays null until onCreate is called.
         */
        private var createIntent: Intent? = null

        private fun findClassForName(className: String) =
            try {
                Class.forName(className)
                true
            } catch (t: Exception) {
                false
            }

        /**
         * Returns null when AnalyticsModule has no provider for the type.
         */
        fun getInstance(providerType: AnalyticsProviderType): AnalyticsProviderAdapter? {
            val module = AnalyticsModule.getProvider(providerType)
            return module?.getProviderModuleInstance()
        }

        /**
         * Goes over every provider type and keeps each init result as that adapter's enabled
         * state. Types with no instance are skipped.
         */
        fun initializeProviders(did: String?, analyticsId: String?) {
            for (type in AnalyticsProviderType.values()) {
                val adapterInstance = getInstance(type)
                adapterInstance?.let { it.isEnable = it.init(did, analyticsId, createIntent) }
            }
        }

        fun onChangeProperty(key: String, value: String) {
            providerMap.forEach { (_, instance) ->
                instance.onChangeProperty(key, value)
            }
        }

        /**
         * Only stores the intent for later use by initializeProviders; no adapter is called here.
         */
        fun onCreate(intent: Intent?) {
            createIntent = intent
        }

        fun onNewIntent(intent: Intent?) {
            providerMap.forEach { (_, instance) ->
                instance.onNewIntent(intent)
            }
        }

        fun onPaused() {
            providerMap.forEach { (_, instance) ->
                instance.onPause()
            }
        }

        /**
         * Uses getInstance rather than the map, so referrers reach adapters obtained through
         * AnalyticsModule.
         */
        fun onReferrerReceives(context: Context, intent: Intent) {
            for (type in AnalyticsProviderType.values()) {
                val adapterInstance = getInstance(type)
                adapterInstance?.onReferrerReceive(context, intent)
            }
        }

        fun onResumed() {
            providerMap.forEach { (_, instance) ->
                instance.onResume()
            }
        }

        /**
         * The default trackUnder13 sets the flag to true, and nothing in this class sets it back.
         */
        fun setAgeGateUnder13() {
            providerMap.forEach { (_, instance) ->
                instance.trackUnder13()
            }
        }

        fun sendAdRevenueEvents(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
            providerMap.forEach { (_, instance) ->
                instance.sendAdRevenueEvent(analyticsAdRevenue)
            }
        }

        fun sendAdStandardEvents(adData: JSONObject) {
            // Lowercasing makes "AdImpression" pick AD_IMPRESSION and "click" or "AdClick" pick
            // AD_CLICK. A missing eventType becomes an empty string and lands in the warning
            // branch. The attributes passed on include the eventType entry itself.
            when (adData.optString("eventType").lowercase()) {
                "adimpression" -> {
                    val eventType = StandardEventType.AD_IMPRESSION
                    val attributes = Android.jsonToMap(adData)

                    providerMap.forEach { (_, instance) ->
                        instance.sendAdStandardEvent(eventType, attributes)
                    }
                }
                "click", "adclick" -> {
                    val eventType = StandardEventType.AD_CLICK
                    val attributes = Android.jsonToMap(adData)

                    providerMap.forEach { (_, instance) ->
                        instance.sendAdStandardEvent(eventType, attributes)
                    }
                }
                else -> {
                    Log.w("Hive", "[AnalyticsProviderAdapter] sendAdStandardEvents event type is 'NONE'.")
                }
            }
        }

        fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
            providerMap.forEach { (_, instance) ->
                instance.sendEventWithAttributes(eventName, attributes)
            }
        }

        fun sendEvents(eventName: String) {
            providerMap.forEach { (_, instance) ->
                instance.sendEvent(eventName)
            }
        }

        fun sendRevenueEvents(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
            providerMap.forEach { (_, instance) ->
                instance.sendRevenueEvent(eventName, analyticsRevenue)
            }
        }

        fun sendStandardEvents(standardEventType: StandardEventType, customAttribute: Map<String, *>? = null) {
            providerMap.forEach { (_, instance) ->
                instance.sendStandardEvent(standardEventType, customAttribute)
            }
        }

        fun sendStandardRevenueEvents(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) {
            providerMap.forEach { (_, instance) ->
                instance.sendStandardRevenueEvent(standardEventType, analyticsRevenue)
            }
        }

        /**
         * Provider names are matched ignoring case, so "adjust" reaches ADJUST. Unknown names, or
         * a type with no instance, are ignored without notice.
         */
        fun setConsent(providerName: String, settings : Map<String, String>) {
            AnalyticsProviderType.values().firstOrNull {
                it.value.lowercase() == providerName.lowercase()
            }?.let { type ->
                getInstance(type)?.let { instance ->
                    instance.setConsent(settings)
                }
            }
        }

        fun setCustomUserId(userId: String?) {
            providerMap.forEach { (_, instance) ->
                instance.setCustomUserId(userId)
            }
        }

        /**
         * Only adapters already in the map are affected, and unknown names change nothing.
         */
        fun setEnableProvider(providerName: String, isEnable: Boolean) {
            for (providerType in AnalyticsProviderType.values()) {
                if (providerType.value.equals(providerName, true)) {
                    providerMap[providerType]?.setEnableTracker(isEnable)
                }
            }
        }
    }

    /**
     * The return value becomes isEnable.
     */
    abstract fun init(did: String?, analyticsId: String?, onCreateIntent: Intent?) : Boolean

    abstract fun onReferrerReceive(context: Context, intent: Intent)

    open fun onChangeProperty(key: String, value: String) { }

    open fun onNewIntent(intent: Intent?) { }

    open fun onPause() { }

    open fun onResume() { }

    open fun setConsent(settings: Map<String, String>) { }

    open fun setEnableTracker(enable:Boolean) { this.isEnable = enable }

    open fun setCustomUserId(userId: String?) { }

    open fun trackUnder13() {
        isTrackUnder13 = true
    }

    abstract fun sendEvent(eventName: String)

    abstract fun sendEventWithAttributes(eventName: String, attributes: JSONObject)

    abstract fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue)

    abstract fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue)

    /**
     * These standard-event hooks do nothing by default, so providers that don't override them drop
     * such events.
     */
    open fun sendStandardEvent(standardEventType: StandardEventType, attributes: Map<String, *>? = null) { }

    open fun sendAdStandardEvent(standardEventType: StandardEventType, attributes: Map<String, *>? = null) { }

    open fun sendStandardRevenueEvent(standardEventType: StandardEventType, analyticsRevenue: Analytics.AnalyticsRevenue) { }

    /**
     * The value strings serve as both config keys and public provider names, and both are compared
     * ignoring case.
     */
    enum class AnalyticsProviderType(val value: String) {
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer"),
        SINGULAR("Singular"),
        FIREBASE("Firebase"),
        AIRBRIDGE("Airbridge")
    }

    /**
     * sendAdStandardEvents only ever produces AD_IMPRESSION or AD_CLICK; the other types come from
     * sendStandardEvents callers.
     */
    enum class StandardEventType(val value: String) {
        SIGN_IN("SignIn"),

        SIGN_OUT("SignOut"),

        PURCHASE_START("PurchaseStart"),

        PURCHASE_FINISH("PurchaseFinish"),

        PURCHASE_CANCELED("PurchaseCanceled"),

        SUBSCRIBE("Subscribe"),

        AD_IMPRESSION("AdImpression"),

        AD_CLICK("AdClick"),

        REVIEW("Review"),

        SHARE("Share"),

        NONE("None")

        ;
    }
}
