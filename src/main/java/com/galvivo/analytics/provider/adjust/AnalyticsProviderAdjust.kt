/*
 * Bridges the library's analytics calls to the Adjust SDK. The single provider object takes its
 * app key and an event-name-to-token table from providerJsonObject. init loads that table, picks
 * the SDK environment from the zone, adds global callback parameters, starts the SDK, and
 * processes the launch deep link. Lifecycle, event and ad-revenue methods then forward to Adjust
 * only while isEnable holds, and named events are sent only when the table maps the name to a
 * token. Consent, user-id, property and referrer calls do not check isEnable.
 */
package com.galvivo.analytics.provider.adjust

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAdRevenue
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.AdjustReferrerReceiver
import com.adjust.sdk.AdjustThirdPartySharing
import com.adjust.sdk.LogLevel
import com.galvivo.Analytics
import com.galvivo.Configuration as HiveConfiguration
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject

/**
 * What a purchase brings in: the unit price times the number of items.
 */
private val Analytics.AnalyticsRevenue.revenue: Double
    get() = getPriceDouble() * itemCount

internal object AnalyticsProviderAdjust :
    AnalyticsProviderAdapter(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST) {

    /**
     * Callback parameter names attached to revenue events in sendRevenueEvent.
     */
    object EventKeys {
        const val revenue: String = "revenue"
        const val currency: String = "currency"
        const val quantity: String = "quantity"
        const val price: String = "price"
        const val orderId: String = "order_id"
        const val pid: String = "pid"
        const val title: String = "title"
        const val serverId: String = "server_id"
    }

    private const val KEY_events = "events"
    private const val KEY_event: String = "event"
    private const val KEY_key: String = "@key"
    private const val KEY_value: String = "@value"
    private const val KEY_name: String = "@name"

    private val KEY by lazy {
        Configuration.adjustKey.ifBlank { null } ?: providerJsonObject.optString(KEY_key, "")
    }


    // "event" may be either an array of events or a single event object
    private val events: JSONArray by lazy {
        val eventsObject = providerJsonObject.optJSONObject(KEY_events)
        // With no "events" object, or with neither an array nor an object under "event", this
        // yields an empty array. For example, {"events":{"event":{"@name":"a","@value":"t"}}}
        // becomes a one-element array.
        eventsObject?.optJSONArray(KEY_event) ?: JSONArray().apply {
            eventsObject?.optJSONObject(KEY_event)?.let { put(it) }
        }
    }

    private fun setProviderEventData() {
        val limit = events.length()
        for (i in 0 until limit) {
            val obj = events.optJSONObject(i) ?: continue
            try {
                val name = obj.getString(KEY_name)
                val value = obj.getString(KEY_value)
                if (!name.isBlank() && !value.isBlank()) {
                    providerEvent[name] = value
                }
            } catch (e: Exception) {
            }
        }
    }

    override fun init(
        did: String?,
        analyticsId: String?,
        onCreateIntent: Intent?
    ): Boolean {
        // Runs before the key check, so the table is filled even when init returns false.
        this.setProviderEventData()
        if (KEY.isBlank()) {
            Log.e("HIVE", "Adjust key empty ")
            return false
        }

        val context = HiveCoreInitializer.initContext

        // Only the REAL zone reports to production; every other zone goes to sandbox.
        val environment = when (Configuration.zone) {
            HiveZoneType.REAL -> {
                AdjustConfig.ENVIRONMENT_PRODUCTION
            }

            else -> {
                AdjustConfig.ENVIRONMENT_SANDBOX
            }
        }
        val config = AdjustConfig(
            context,
            KEY,
            environment,
            true
        )


        // A null did or analyticsId is left out, while serverId, hiveCountry and appId are always
        // added.
        if (did != null) {
            Adjust.addGlobalCallbackParameter(HiveKeys.KEY_did.value, did)
        }
        if (analyticsId != null) {
            Adjust.addGlobalCallbackParameter(HiveKeys.KEY_analyticsId.value, analyticsId)
        }
        Adjust.addGlobalCallbackParameter(
            HiveKeys.KEY_serverId.value,
            Configuration.serverId
        )
        Adjust.addGlobalCallbackParameter(
            HiveKeys.KEY_hiveCountry.value,
            Configuration.hiveCountry
        )
        Adjust.addGlobalCallbackParameter(HiveKeys.KEY_appId.value, Configuration.appId)

        // Verbose SDK logging is enabled only when the library's useLog flag is set.
        if (HiveConfiguration.useLog) {
            config.setLogLevel(LogLevel.VERBOSE)
        }
        LoggerImpl.d(
            "[AnalyticsProviderAdjust] init did $did, analyticsId : ${analyticsId}, " +
                    "serverId : ${Configuration.serverId}, hiveCountry : ${Configuration.hiveCountry}, appId : ${Configuration.appId}"
        )

        Adjust.enable()

        // AdjustConfig 객체를 전달하여 Adjust SDK를 초기화
        Adjust.initSdk(config)

        // FCM 토큰 설정
        val fcmToken = Property.INSTANCE.getValue("push.regid_fcm", "")
        // When no FCM registration id is stored, the empty default string is passed on.
        Adjust.setPushToken(fcmToken, context)

        // Processes any deep link URI carried by the intent that launched the app.
        this.trackDeeplink(onCreateIntent)

        // Starts the foreground session right after init. Later resumes arrive through onResume.
        Adjust.onResume()
        return true
    }

    /**
     * Each changed property becomes a global callback parameter, whether or not tracking is
     * enabled.
     */
    override fun onChangeProperty(key: String, value: String) {
        Adjust.addGlobalCallbackParameter(key, value)
    }

    override fun onNewIntent(intent: Intent?) {
        if (!this.isEnable) return
        this.trackDeeplink(intent)
    }

    override fun onPause() {
        if (!this.isEnable) return
        Adjust.onPause()
    }

    /**
     * Hands the install-referrer broadcast to Adjust's own receiver, without checking isEnable.
     */
    override fun onReferrerReceive(context: Context, intent: Intent) {
        val referrerReceiver = AdjustReferrerReceiver()
        referrerReceiver.onReceive(context, intent)
    }

    override fun onResume() {
        if (!this.isEnable) return
        Adjust.onResume()
    }

    override fun sendAdRevenueEvent(
        analyticsAdRevenue: Analytics.AnalyticsAdRevenue,
    ) {
        if (!this.isEnable) return

        // 'ad(x)'에 해당하는 광고 네트워크 명칭을 'adx_sdk'로 변환합니다.
        val revenue = analyticsAdRevenue.revenue
        // Matching is case-insensitive. For example, "AD(X)" becomes "adx_sdk", "Daro" becomes
        // "admob_sdk", and any other name passes through with its original casing.
        val adPlatform = when (analyticsAdRevenue.adPlatform.lowercase()) {
            "ad(x)", "adx" -> "adx_sdk"
            "daro", "adiz" -> "admob_sdk"
            else -> analyticsAdRevenue.adPlatform
        }
        val adjustAdRevenue = AdjustAdRevenue(adPlatform)
        adjustAdRevenue.setRevenue(revenue, analyticsAdRevenue.currency)
        adjustAdRevenue.setAdRevenueUnit(analyticsAdRevenue.adUnitId)
        adjustAdRevenue.setAdRevenuePlacement(analyticsAdRevenue.adPlacement)

        LoggerImpl.d(
            "[AnalyticsProviderAdjust] sendAdRevenueEvent adPlatform ${adPlatform}, " +
                    "adUnitId : ${analyticsAdRevenue.adUnitId}, " +
                    "adPlacement : ${analyticsAdRevenue.adPlacement}, " +
                    "revenue : ${revenue}, " +
                    "currency : ${analyticsAdRevenue.currency}"
        )
        Adjust.trackAdRevenue(adjustAdRevenue)
    }

    override fun sendEvent(eventName: String) {
        // An empty table or an unmapped event name makes this a silent no-op.
        if (!this.isEnable || providerEvent.isEmpty()) return
        providerEvent[eventName]?.let {
            LoggerImpl.d(
                "[AnalyticsProviderAdjust] sendEvent : ${eventName}"
            )
            val event = AdjustEvent(it)
            Adjust.trackEvent(event)
        }
    }

    override fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        if (!this.isEnable || providerEvent.isEmpty()) return
        providerEvent[eventName]?.let { token ->
            val event = AdjustEvent(token)

            // Only the nested "customAttributes" object becomes callback parameters. Other
            // top-level attributes appear only in the log.
            val customAttributes = attributes.optJSONObject("customAttributes")
            customAttributes?.let { customAttrs ->
                val keys = customAttrs.keys()
                while (keys.hasNext()) {
                    // A key whose value fails to read is skipped, and the loop continues. Values
                    // are stringified, so {"lvl":3} adds "lvl" = "3".
                    runCatching {
                        val key = keys.next()
                        val value = customAttrs.get(key).toString()
                        event.addCallbackParameter(key, value)
                    }
                }
            }

            LoggerImpl.d("[AnalyticsProviderAdjust] sendEventWithAttributes eventName : $eventName, original attributes :  $attributes, customAttributes : $customAttributes")
            Adjust.trackEvent(event)
        }
    }

    override fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        if (!this.isEnable) return
        providerEvent[eventName]?.let {
            val event = AdjustEvent(it)
            // The revenue is the unit price times itemCount, so a price of 1.99 with 3 items gives
            // 5.97, subject to floating-point rounding.
            event.setRevenue(
                analyticsRevenue.revenue,
                analyticsRevenue.currency
            )
            // refId serves both as the deduplication id and as the order_id callback parameter.
            event.setDeduplicationId(analyticsRevenue.refId)
            event.addCallbackParameter(EventKeys.price, analyticsRevenue.getPriceDouble().toString())
            event.addCallbackParameter(EventKeys.currency, analyticsRevenue.currency)
            event.addCallbackParameter(EventKeys.orderId, analyticsRevenue.refId)
            event.addCallbackParameter(EventKeys.pid, analyticsRevenue.pid)
            event.addCallbackParameter(EventKeys.title, analyticsRevenue.title)
            event.addCallbackParameter(
                EventKeys.serverId, Configuration.serverId
            )
            event.addCallbackParameter(
                EventKeys.quantity,
                analyticsRevenue.itemCount.toString()
            )
            event.addCallbackParameter(EventKeys.revenue, analyticsRevenue.revenue.toString())

            LoggerImpl.d("[AnalyticsProviderAdjust] sendRevenueEvent event token : ${it}")
            Adjust.trackEvent(event)
        }
    }

    override fun setConsent(settings: Map<String, String>) {
        // Only the exact string "granted" counts as consent. A missing key or any other value
        // means denied.
        val adUserData = settings["ad_user_data"] == "granted"
        val adPersonalization =
            settings["ad_personalization"] == "granted"
        // When both purposes are denied, third-party sharing is turned off as a whole. Otherwise
        // sharing is turned on with a "1"/"0" flag for each purpose, and measurement consent
        // follows ad_personalization. For example, ad_user_data granted and ad_personalization
        // denied give flags 1 and 0, and measurement consent false.
        if (!adUserData && !adPersonalization) {
            LoggerImpl.d("[AnalyticsProviderAdjust] setConsent: trackThirdPartySharing false")
            val adjustThirdPartySharing = AdjustThirdPartySharing(false)
            Adjust.trackThirdPartySharing(adjustThirdPartySharing)
        } else {
            LoggerImpl.d(
                "[AnalyticsProviderAdjust] setConsent: adUserData($adUserData), adPersonalization($adPersonalization) "
            )
            val adjustThirdPartySharing = AdjustThirdPartySharing(true)
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_user_data",
                if (adUserData) "1" else "0",
            )
            adjustThirdPartySharing.addGranularOption(
                "google_dma",
                "ad_personalization",
                if (adPersonalization) "1" else "0",
            )
            Adjust.trackThirdPartySharing(adjustThirdPartySharing)
            Adjust.trackMeasurementConsent(adPersonalization)
        }
    }

    override fun setCustomUserId(userId: String?) {
        // A null or empty userId removes the "vid" global parameter instead of setting it.
        if (!TextUtils.isEmpty(userId)) {
            Adjust.addGlobalCallbackParameter("vid", userId)
        } else {
            Adjust.removeGlobalCallbackParameter("vid")
        }
    }

    override fun setEnableTracker(enable: Boolean) {
        // The base class state, which the isEnable checks read, is updated before the SDK itself
        // is switched.
        super.setEnableTracker(enable)
        if (enable) {
            Adjust.enable()
        } else {
            Adjust.disable()
        }
    }

    /**
     * Only intents that carry a data URI are processed. This method has no isEnable check of its
     * own; onNewIntent applies that check.
     */
    fun trackDeeplink(intent: Intent?) {
        if (intent == null) return
        val data = intent.data
        if (data != null) {
            val adjustDeeplink = AdjustDeeplink(data)
            Adjust.processDeeplink(adjustDeeplink, HiveCoreInitializer.initContext)
        }
    }


}
