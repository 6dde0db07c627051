/*
 * Acts as the analytics entry point: a singleton that forwards lifecycle callbacks, events,
 * revenue and ad data to AnalyticsProviderAdapter, and builds JSON records that it hands to
 * AnalyticsLogTransfer. initialize runs once. It sets up the log transfer, then the providers and
 * their stored consent unless the under-13 age gate is set, then sends Install or Update followed
 * by Open. Consent choices from the consent-mode dialog flow through consentTrackingTool into
 * setConsent. setConsent saves each provider's map as a serialized, Base64- then hex-encoded
 * property, and applies it immediately only after initialization. Before that point, initialize's
 * setConsentToProviders replays the stored maps. Funnel entry logs are deduplicated in memory,
 * keyed by funnel value.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.galvivo.Analytics
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.Response
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexByteArray
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

object AnalyticsImpl: HiveAnalytics {
    /**
     * Event names passed as-is to providers; sendEvent compares incoming names with the INSTALL
     * and UPDATE values to decide whether to also build a first-open record.
     */
    enum class AnalyticsDefineEvent(val value: String) {
        OPEN("Open"),
        LOGIN("Login"),
        INSTALL("Install"),
        UPDATE("Update"),
        PURCHASE("Purchase"),
        TUTORIAL_COMPLETE("TutorialComplete")
    }

    /**
     * Creates an AnalyticsLifeCycle once, when this object is first accessed; the instance is not
     * kept here.
     */
    init {
        AnalyticsLifeCycle()
    }

    /**
     * Set only at the end of initialize, after the install and open events. It blocks a second
     * initialize. It also decides whether setConsent reaches the providers or is only saved, and
     * whether setTransferReadyState is forwarded at all.
     */
    private var isInitialize = false
    var analyticsSendLimit = 5
    var analyticsQueueLimit = 50
    var analyticsSendCycleSeconds = 1f
    /**
     * Funnel values already logged in this process. sendUserEntryFunnelsLogs adds a value only
     * after its record was handed off, so each value is sent at most once until the process
     * restarts.
     */
    private val usedFunnelStrings = HashSet<String>()

    /**
     * Takes the first entry whose id matches exactly, with case counted; a missing entry counts as
     * not granted, so absent and denied behave the same.
     */
    private fun isConsentGranted(consentStatusList: List<Analytics.ConsentMode.ConsentStatus>, type: String): Boolean {
        val consentStatus = consentStatusList.firstOrNull { it.id == type }
        return consentStatus != null && consentStatus.isGranted
    }

    /**
     * Sets ad_personalization to granted only when both the provider's own entry and the global
     * ad_personalization entry are granted; otherwise the map keeps its existing value, denied
     * from the base.
     */
    private fun applyPersonalizationIfGranted(
        consentStatus: Analytics.ConsentMode.ConsentStatus,
        isPersonalizationGranted: Boolean,
        consentSettings: MutableMap<String, String>
    ) {
        if (consentStatus.isGranted && isPersonalizationGranted) {
            consentSettings["ad_personalization"] = "granted"
        }
    }

    /**
     * Builds the consent settings for each provider in the given status list and applies them.
     */
    internal fun consentTrackingTool(consentStatusList: List<Analytics.ConsentMode.ConsentStatus>) {
        // Defaults shared by every provider: ad_storage starts granted and the other three denied,
        // and each denied key switches to granted only through a matching granted entry in the
        // list.
        val baseConsentSettings = mutableMapOf(
            "ad_storage" to "granted",
            "ad_user_data" to "denied",
            "ad_personalization" to "denied",
            "analytics_storage" to "denied"
        )
        val isUserDataGranted = isConsentGranted(consentStatusList, "ad_user_data")
        val isPersonalizationGranted = isConsentGranted(consentStatusList, "ad_personalization")
        val isAnalyticsStorageGranted = isConsentGranted(consentStatusList, "analytics_storage")

        if (isUserDataGranted) {
            baseConsentSettings["ad_user_data"] = "granted"
        }

        // The list mixes consent-type entries and provider entries. Ids that match none of the
        // five provider branches, such as ad_user_data, are skipped. Ids are lowercased with
        // Locale.ROOT, so matching ignores case and device locale. Example: entries ad_user_data
        // granted, ad_personalization granted and a granted provider entry. That provider gets
        // ad_storage, ad_user_data and ad_personalization granted, and analytics_storage denied.
        for (consentStatus in consentStatusList) {
            // A fresh copy per provider, so one provider's personalization or storage change never
            // carries into the next provider's map.
            val consentSettings = mutableMapOf<String, String>()
            consentSettings.putAll(baseConsentSettings)

            when (consentStatus.id.lowercase(Locale.ROOT)) {
                "singular" -> {
                    applyPersonalizationIfGranted(consentStatus, isPersonalizationGranted, consentSettings)
                    // Singular SDK consent settings
                    setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.SINGULAR.value, consentSettings)
                }

                "appsflyer" -> {
                    applyPersonalizationIfGranted(consentStatus, isPersonalizationGranted, consentSettings)
                    // AppsFlyer SDK consent settings
                    setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.APPSFLYER.value, consentSettings)

                }

                "airbridge" -> {
                    applyPersonalizationIfGranted(consentStatus, isPersonalizationGranted, consentSettings)
                    // AirBridge SDK consent settings
                    setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE.value, consentSettings)

                }

                "adjust" -> {
                    applyPersonalizationIfGranted(consentStatus, isPersonalizationGranted, consentSettings)
                    // Adjust SDK consent settings
                    setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.ADJUST.value, consentSettings)

                }

                "google" -> {
                    applyPersonalizationIfGranted(consentStatus, isPersonalizationGranted, consentSettings)
                    // Only this branch reads analytics_storage; every other provider is always
                    // sent it as denied.
                    if (isAnalyticsStorageGranted) {
                        consentSettings["analytics_storage"] = "granted"
                    }
                    // Google SDK consent settings
                    setConsent(AnalyticsProviderAdapter.AnalyticsProviderType.FIREBASE.value, consentSettings)
                }
            }
        }
    }

    /**
     * Retrieves and returns a map of consent settings for a specific provider.
     *
     * If the provided key is not empty, the function attempts to load the consent settings associated
     * with that key from properties. The settings are expected to be stored in a Base64 encoded,
     * hex-representation format and deserialized into a Map<String, String>.
     *
     * @param key The optional key used to retrieve the consent settings. If null or blank,
     *            default consent settings are used.
     * @return A mutable map containing the consent settings. If any step fails, an empty map is returned.
     */
    private fun loadConsentSettings(key: String? = null): MutableMap<String, String> {
        // Decodes in the reverse order of writeConsentSettings: hex text to bytes, Base64 decode,
        // then Java deserialization. A missing property, or a null from either decode step, yields
        // an empty map. A corrupt stream or a stored object that is not a map throws, which ends
        // as an empty map with a warning. The cast is unchecked, so non-String entries would fail
        // only when an entry is used.
        return runCatching {
            // For example, key "x" reads analytics.consent_settings.x, while null or blank reads
            // the shared analytics.consent_settings.
            val propName = if (key.isNullOrBlank()) "analytics.consent_settings" else "analytics.consent_settings.$key"

            Property.INSTANCE.getValue(propName)?.let { valueData ->
                valueData.toHexByteArray()?.let { base64Data ->
                    base64Data.toBase64Decode()?.let { byteArray ->
                        ByteArrayInputStream(byteArray).let { byteStream ->
                            ObjectInputStream(byteStream).let { input ->
                                @Suppress("UNCHECKED_CAST")
                                input.readObject() as MutableMap<String, String>
                            }
                        }
                    }
                }
            } ?: run { mutableMapOf() }
        }.onFailure { e ->
            LoggerImpl.w("[Analytics] loadConsentSettings failure : $e")
        }.getOrDefault(mutableMapOf())
    }

    /**
     * A function value that can be registered wherever a (Response) -> Unit callback is accepted;
     * every response it receives becomes one hive_network_response record.
     */
    val networkResponseObserver: (response: Response) -> Unit = {
        sendNetworkResponseLog(response = it)
    }

    /**
     * Sends an Install or Update event when the stored app version differs from the current one,
     * then always sends the Open event.
     */
    private fun sendInstallOrUpdate() {
        // A Property store named by this class's simple name holds the remembered app version, the
        // last sent type and the send time.
        val property = Property(AnalyticsImpl::class.java.simpleName)
        var type = AnalyticsDefineEvent.OPEN
        var sentTime: String

        // An empty stored version means no earlier run recorded one, so the event is Install. A
        // stored version that differs from Android.appVersion means Update. A match leaves Open,
        // and nothing is written.
        property.getValue(HiveKeys.KEY_appVer.value, "").let { rememberVer ->
            when {
                rememberVer.isEmpty() -> {
                    type =AnalyticsDefineEvent.INSTALL
                }

                rememberVer != Android.appVersion -> {
                    type = AnalyticsDefineEvent.UPDATE
                }
            }
        }

        // Install or Update is sent before Open, and the new version is saved afterwards, so the
        // next launch with the same version sends only Open.
        if (type != AnalyticsDefineEvent.OPEN) {
            sendEvent(eventName = type.value)

            // A GMT timestamp with milliseconds in the pattern shown; a formatting failure stores
            // an empty string instead of aborting the save.
            sentTime = runCatching {
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
                    .format(Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time)
            }.getOrDefault("")

            property.setValue(HiveKeys.KEY_appVer.value, Android.appVersion ?: "")
            property.setValue(HiveKeys.KEY_recentlySentType.value, type.value)
            property.setValue(HiveKeys.KEY_sentTime.value, sentTime)
            property.writeProperties()
        }

        // Runs on every call, whether or not Install or Update was sent, and always before the
        // Open event.
        AnalyticsReferrerSender.sendToThirdParty(context = HiveCoreInitializer.initContext)
        sendEvent(eventName = AnalyticsDefineEvent.OPEN.value)
    }

    fun sendPromotionImageDownloadLog(downloadTime: Long = 0L, totalCount: Int = 0, successCount: Int = 0) {
        // Nothing is logged before SDK setup. A JSONException while building the record drops it
        // silently, because no failure handler is attached.
        if (!HiveLifecycle.isSdkSetup()) {
            return
        }

        runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_category.value, "hive_promotion_image_download_log")
                put(HiveKeys.KEY_networkType.value, Platform.readNetworkType())
                put(HiveKeys.KEY_download_time.value, downloadTime)
                put(HiveKeys.KEY_total_image_count.value, totalCount)
                put(HiveKeys.KEY_success_image_count.value, successCount)
            }
        }.onSuccess { logData ->
            sendAnalyticsHiveLog(logData)
        }
    }

    /**
     * Called from initialize before isInitialize becomes true, so providers receive the consent
     * that earlier setConsent calls could only save.
     */
    private fun setConsentToProviders() {
        // Each provider is read under its provider value, the same key consentTrackingTool saves under;
        // a provider with nothing saved keeps its own default.
        AnalyticsProviderAdapter.AnalyticsProviderType.values().forEach { provider ->
            val consentType = provider.value
            // Empty means nothing was stored or it could not be read; in both cases the adapter is
            // not called for that provider.
            val consent = getConsent(consentType)
            if (consent.isNotEmpty()) AnalyticsProviderAdapter.setConsent(provider.value, consent)
        }
    }

    /**
     * Writes the consent settings for a specified provider to properties.
     *
     * The implementation expects a provider identifier that is used to construct the property
     * key used to store the consent settings.
     *
     * Example usage:
     * ```
     * // Save consent settings for the "google" provider
     * val consentSettings = mapOf("key1" to "value1", "key2" to "value2")
     * val success = writeConsentSettings(consentSettings, "google")
     *
     * // Save global consent settings
     * val success = writeConsentSettings(consentSettings)
     * ```
     *
     * @param saveMap The map of consent settings to save.
     * @param key (optional) The unique provider identifier. If null or blank,
     *                   the settings are saved in the global consent setting property.
     *
     * @return A Boolean flag indicating whether the settings were successfully written. 
     * True is returned if the save operation succeeded, or false otherwise.
     */
    private fun writeConsentSettings(saveMap: Map<String, String>, key: String? = null): Boolean {
        // Serializes the map with Java serialization, Base64-encodes the bytes, hex-encodes that
        // text and writes it to Property.INSTANCE. The result is whatever writeProperties returns.
        // It is false if either encoding gives null or any step throws; a throw also logs a
        // warning.
        return runCatching {
            val propName = if (key.isNullOrBlank()) "analytics.consent_settings" else "analytics.consent_settings.$key"

            ByteArrayOutputStream().let { byteStream ->
                ObjectOutputStream(byteStream).writeObject(saveMap)
                byteStream.toByteArray().toBase64Encode()?.let { base64Data ->
                    base64Data.toHexString()?.let { saveData ->
                        Property.INSTANCE.setValue(propName, saveData)
                        Property.INSTANCE.writeProperties()
                    }
                } ?: false
            }
        }.onFailure { e ->
            LoggerImpl.w("[Analytics] writeConsentSettings failure : $e")
        }.getOrDefault(false)
    }

    fun activateConCurrentUserLog() {
        // Needs at least one of vid or uid. With both empty the concurrent-user sender is not
        // started, and Configuration.isCcuDeactivate can also keep it off.
        if (HiveLifecycle.getAccount().vid.isNullOrEmpty() && HiveLifecycle.getAccount().uid.isNullOrEmpty()) {
            return
        }

        if (!Configuration.isCcuDeactivate) {
            AnalyticsCCUSender.onStart()
        }
    }

    fun deactivateConcurrentUserLog() {
        AnalyticsCCUSender.onStop()
    }

    /**
     * Returns a newly decoded map on each call; changing it saves nothing unless it is passed back
     * through setConsent.
     */
    fun getConsent(providerName: String): MutableMap<String, String> {
        return loadConsentSettings(providerName)
    }

    /**
     * Calls after the first completed one return at once. AnalyticsLogTransfer is initialized
     * first, and sendInstallOrUpdate's hive records then go through it. Providers and stored
     * consent come next, so Install, Update and Open reach initialized providers. With ageGateU13
     * set, providers are neither initialized nor given consent, but the events are still sent.
     */
    fun initialize(did: String?, analyticsId: String?) {
        if (isInitialize) {
            return
        }

        AnalyticsLogTransfer.initialize()

        if (!Configuration.ageGateU13) {
            AnalyticsProviderAdapter.initializeProviders(did, analyticsId)
            setConsentToProviders()
        }

        sendInstallOrUpdate()
        isInitialize = true
    }

    fun onChangeProperty(key: String, value: String) {
        AnalyticsProviderAdapter.onChangeProperty(key, value)
    }

    fun onCreate(intent: Intent?) {
        AnalyticsProviderAdapter.onCreate(intent = intent)
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        AnalyticsProviderAdapter.onNewIntent(intent)
    }

    /**
     * Paired with onResume, which calls loadSavedLog after this saveAndClearLog.
     */
    override fun onPause(activity: Activity) {
        AnalyticsProviderAdapter.onPaused()
        AnalyticsLogTransfer.saveAndClearLog()
    }

    fun onReferrerReceive(context: Context, intent: Intent) {
        AnalyticsProviderAdapter.onReferrerReceives(context, intent)
    }

    fun onResume(activity: Activity) {
        AnalyticsProviderAdapter.onResumed()
        AnalyticsLogTransfer.loadSavedLog()
    }

    fun remainAnalyticsLogCount(): Int {
        return AnalyticsLogTransfer.remainLogCount()
    }

    fun sendAdRevenueEvent(analyticsAdRevenue: Analytics.AnalyticsAdRevenue) {
        AnalyticsProviderAdapter.sendAdRevenueEvents(analyticsAdRevenue)
    }

    fun sendAdStandardEvent(adData: JSONObject) {
        AnalyticsProviderAdapter.sendAdStandardEvents(adData)
    }

    fun sendAnalyticsHiveLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsHiveLog(jsonLogData = logData)
    }

    fun sendAnalyticsLog(logData: Map<String, *>): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(logData = logData)
    }

    fun sendClientEmulatorBaseDataLog(emulator: String, baseData: String) {
        // A JSONException is printed, and the record is still sent with whatever keys were added
        // before the failure.
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put(HiveKeys.KEY_category.value, "hive_client_emulator_base_data_log")
                put(HiveKeys.KEY_emulator.value, emulator)
                put(HiveKeys.KEY_baseData.value, baseData)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendDeviceInfoLog() {
        if (!HiveLifecycle.isSdkSetup()) {
            return
        }

        // Runs in a new scope on Dispatchers.Default that is not tied to any lifecycle. Any
        // exception, including one from reading the recent activity or display size, drops the
        // record.
        CoroutineScope(Dispatchers.Default).launch {
            runCatching {
                JSONObject().apply {
                    val dpi = HiveCoreInitializer.initContext.resources.displayMetrics.densityDpi
                    val scale = HiveCoreInitializer.initContext.resources.displayMetrics.density
                    val res = Android.getRealDisplaySize(activity = HiveActivity.recentActivity)
                    // Pixels divided by density, then truncated: 1080 px at density 2.75 gives 392
                    // dp.
                    val dpW = (res.x / scale).toInt()
                    val dpH = (res.y / scale).toInt()

                    put(HiveKeys.KEY_category.value, "pub_device_info")
                    put(HiveKeys.KEY_playerId.value, HiveLifecycle.getAccount().vid)
                    put(HiveKeys.KEY_emulator.value, Android.isEmulator())
                    put(HiveKeys.KEY_sessionId.value, Configuration.sessionId)
                    put(HiveKeys.KEY_memSize.value, Platform.deviceMemorySize)
                    put(HiveKeys.KEY_storageSize.value, Platform.deviceDiskSpace)
                    put(HiveKeys.KEY_resW.value, res.x)
                    put(HiveKeys.KEY_resH.value, res.y)
                    put(HiveKeys.KEY_graphicsEngine.value, Platform.deviceGlVersion)
                    put(HiveKeys.KEY_dpW.value, dpW)
                    put(HiveKeys.KEY_dpH.value, dpH)
                    put(HiveKeys.KEY_dpi.value, dpi)
                }
            }.onSuccess { logData ->
                sendAnalyticsHiveLog(logData = logData)
            }
        }
    }

    fun sendEvent(eventName: String) {
        AnalyticsProviderAdapter.sendEvents(eventName = eventName)

        // Providers receive every event name. Only Install and Update go on to build a
        // hive_first_open record; any other name returns here after the provider call, e.g.
        // "Open".
        val installType = when(eventName) {
            AnalyticsDefineEvent.INSTALL.value -> "install"
            AnalyticsDefineEvent.UPDATE.value -> "update"
            else -> return
        }

        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put(HiveKeys.KEY_category.value, "hive_first_open")
                put(HiveKeys.KEY_referrer.value, AnalyticsReferrerSender.getReferrer())
                put(HiveKeys.KEY_adid.value, Android.getAdvertisingId())
                put(HiveKeys.KEY_installType.value, installType)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // Sent even if a put failed, carrying only the keys added before the exception.
        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendEventWithAttributes(eventName: String, attributes: JSONObject) {
        AnalyticsProviderAdapter.sendEventWithAttributes(eventName, attributes)
    }

    fun sendLoginServerSelectLog() {
        val jsonObject = JSONObject()
        try {
            jsonObject.put(HiveKeys.KEY_category.value, "hive_login_server_select_log")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sendAnalyticsHiveLog(jsonObject)
    }

    /**
     * Reached through networkResponseObserver. isSuccess is encoded as 1 or 0, and recvBytes is 0
     * when the response has no content.
     */
    fun sendNetworkResponseLog(response: Response) {
        runCatching {
            JSONObject().apply {
                put(HiveKeys.KEY_category.value, "hive_network_response")
                put(HiveKeys.KEY_apiUrl.value, response.request.url)
                put(HiveKeys.KEY_isSuccess.value, if(response.isSuccess) 1 else 0)
                put(HiveKeys.KEY_responseCode.value, response.httpStatusCode)
                put(HiveKeys.KEY_connectLatency.value, response.connectLatency)
                put(HiveKeys.KEY_transportLatency.value, response.transportLatency)
                put(HiveKeys.KEY_responseLatency.value, response.responseLatency)
                put(HiveKeys.KEY_networkType.value, response.networkType)
                put(HiveKeys.KEY_sendBytes.value, response.request.body.size)
                put(HiveKeys.KEY_recvBytes.value, response.content?.size ?: 0)
                put(HiveKeys.KEY_sessionGuid.value, response.sessionGuid)
                put(HiveKeys.KEY_sessionIndex.value, response.sessionIndex)
                put(HiveKeys.KEY_dnsIp.value, response.dnsIp)
                put(HiveKeys.KEY_tlsProtocol.value, response.tlsProtocol)
                put(HiveKeys.KEY_tlsNote.value, response.tlsNote)
            }
        }.onSuccess { logData ->
            sendAnalyticsHiveLog(logData = logData)
        }
    }

    fun sendRevenueEvent(analyticsRevenue: Analytics.AnalyticsRevenue) {
        // Uses Purchase as the provider event name.
        sendRevenueEvent(AnalyticsDefineEvent.PURCHASE.value, analyticsRevenue)
    }

    fun sendReviewClick(buttonType: String) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put(HiveKeys.KEY_category.value, "hive_review_click")
                put(HiveKeys.KEY_buttontype.value, buttonType.lowercase(Locale.US))
                // Portrait gives "1"; landscape and any other orientation value give "2".
                put("orient", if (HiveActivity.recentActivity.resources.configuration.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) "1" else "2")
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The same record goes out twice: first as a REVIEW standard event for the providers,
        // converted to a map, then as a hive record.
        sendStandardEvent(
            standardEventType = AnalyticsProviderAdapter.StandardEventType.REVIEW,
            attributes = Android.jsonToMap(jsonObject)
        )

        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendSessionTimespan(startSec: Long, lengthSec: Long) {
        val jsonObject = JSONObject()
        try {
            jsonObject.apply {
                put(HiveKeys.KEY_category.value, "hive_session_timespan")
                put(HiveKeys.KEY_session_start.value, startSec)
                put(HiveKeys.KEY_session_length.value, lengthSec)
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        sendAnalyticsHiveLog(jsonObject)
    }

    fun sendStandardEvent(standardEventType: AnalyticsProviderAdapter.StandardEventType, attributes: Map<String, *>? = null) {
        AnalyticsProviderAdapter.sendStandardEvents(standardEventType, attributes)
    }

    fun sendStandardRevenueEvent(standardEventType: AnalyticsProviderAdapter.StandardEventType, revenue: Analytics.AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendStandardRevenueEvents(standardEventType, revenue)
    }

    fun sendUserEntryFunnelsLogs(funnelTrack: FunnelsTrack) {
        // Converts the enum's number to text, e.g. SDK_BEGIN becomes "401", and sends it with no
        // tag.
        sendUserEntryFunnelsLogs(funnelTrack = funnelTrack.value.toString(), optionTag = null)
    }

    fun setAgeGateU13() {
        AnalyticsProviderAdapter.setAgeGateUnder13()
    }

    /**
     * Saves and sets the consent settings for a specified provider.
     *
     * This function performs the following tasks:
     * - Logs the consent settings being updated for debugging purposes.
     * - Writes the provided consent settings to properties under the provider identifier.
     * - If initialized, applies the consent settings to the provider.
     * - Logs any failures that occur during the setup process.
     *
     * Example Usage:
     *
     * ```
     * // Save consent for the "google" provider
     * val consentSettings = mapOf("key1" to "value1", "key2" to "value2")
     * setConsent("google", consentSettings)
     * ```
     *
     * @param providerName  The provider identifier as a string. For example: "google".
     * @param settings      A map containing the consent settings for the provider.
     */
    fun setConsent(providerName: String, settings: Map<String, String>) {
        LoggerImpl.d("[Analytics] $providerName setConsent : $settings")

        // A throw from the write or the adapter call is logged as a warning rather than passed to
        // the caller.
        runCatching {
            // Saved under the provider name first, so that setConsentToProviders can replay it
            // during initialize; before initialization nothing is applied directly.
            writeConsentSettings(saveMap = settings, key = providerName)

            if (isInitialize) {
                AnalyticsProviderAdapter.setConsent(providerName, settings)
            }
        }.onFailure { e ->
            LoggerImpl.w("[Analytics] $providerName setConsent failure : $e")
        }
    }

    fun setCustomUserId(vid: String?) {
        AnalyticsProviderAdapter.setCustomUserId(vid)
    }

    fun setEnableProvider(name: String, isEnable: Boolean) {
        AnalyticsProviderAdapter.setEnableProvider(name, isEnable)
    }

    fun setTransferReadyState(readyFlag: Boolean) {
        // Before initialize finishes, the flag is dropped rather than held for later.
        if (isInitialize) {
            AnalyticsLogTransfer.setSenderReadyState(isReadyToSending = readyFlag)
        }
    }

    /**
     * Looks up the module twice: first to set its privacy-policy URL from the
     * authv4.agreement_review_url property, empty if unset, then to show the dialog.
     */
    fun showConsentMode(consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        (HiveModuleManager.getHiveModule(ConsentMode::class.java.name) as? ConsentMode)?.let { consent ->
            consent.defaultPrivacyPolicyUrl = Property.INSTANCE.getValue("authv4.agreement_review_url")?:""
        }

        (HiveModuleManager.getHiveModule(ConsentMode::class.java.name) as? ConsentMode)?.showConsentMode(
            context = HiveActivity.recentActivity,
            consentMode = consentMode,
            listener = object : Analytics.ConsentModeListener {
                // Stored and applied consent is updated from the returned list before the caller's
                // listener runs.
                override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                    consentTrackingTool(statusList)
                    listener.onConsentModeDismissed(result, statusList)
                }
            }
        ) ?: run {
            // Runs when the safe-call chain yields null, which includes no ConsentMode module
            // being available. The caller then gets code -13 with an empty list, and no consent
            // changes.
            listener.onConsentModeDismissed(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ConsentMode library missing."),
                arrayListOf()
            )
        }
    }

    /**
     * Same flow as showConsentMode, with checkCmp forwarded as showDefaultCmp.
     */
    fun showConsentModeIfRequire(checkCmp: Boolean = true, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        (HiveModuleManager.getHiveModule(ConsentMode::class.java.name) as? ConsentMode)?.let { consent ->
            consent.defaultPrivacyPolicyUrl = Property.INSTANCE.getValue("authv4.agreement_review_url")?:""
        }

        (HiveModuleManager.getHiveModule(ConsentMode::class.java.name) as? ConsentMode)?.showConsentModeIfRequire(
            context = HiveActivity.recentActivity,
            showDefaultCmp = checkCmp,
            consentMode = consentMode,
            listener = object : Analytics.ConsentModeListener {
                // Consent is applied from the list before the caller sees the result, as in
                // showConsentMode.
                override fun onConsentModeDismissed(result: ResultAPI, statusList: List<Analytics.ConsentMode.ConsentStatus>) {
                    consentTrackingTool(statusList)
                    listener.onConsentModeDismissed(result, statusList)
                }
            }
        ) ?: run {
            // Same fallback as showConsentMode: code -13, an empty list and no consent changes.
            listener.onConsentModeDismissed(
                ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "ConsentMode library missing."),
                arrayListOf()
            )
        }
    }

    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        return AnalyticsLogTransfer.sendAnalyticsLog(jsonLogData = logData)
    }

    fun sendRevenueEvent(eventName: String, analyticsRevenue: Analytics.AnalyticsRevenue) {
        AnalyticsProviderAdapter.sendRevenueEvents(eventName = eventName, analyticsRevenue = analyticsRevenue)
    }

    /**
     * Sends the user entry log for a funnel section once per funnel value.
     */
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String?) {
        // Blank values are rejected before the duplicate check and are never remembered.
        if (funnelTrack.isBlank()) return

        // Example: after "401" was sent once, a second call with "401" returns here without
        // sending.
        if (usedFunnelStrings.contains(funnelTrack)) return

        runCatching {
            val entryLog = JSONObject().apply {
                put(HiveKeys.KEY_category.value, "hive_user_entry_log")
                // Non-numeric text throws NumberFormatException. That exception and JSONException
                // are swallowed, and are printed only when Logger.logEnable is set. The value is
                // not remembered, so a later call tries again. Any other exception is rethrown.
                put(HiveKeys.KEY_sectionId.value, funnelTrack.toInt())
                if (!optionTag.isNullOrBlank()) put(HiveKeys.KEY_tag3.value, optionTag)
            }
            sendAnalyticsHiveLog(logData = entryLog)

            // Recorded after sendAnalyticsHiveLog returns, whatever Boolean it gives, so a
            // rejected hand-off is not retried.
            usedFunnelStrings.add(funnelTrack)
        }.onFailure { e ->
            when (e) {
                is JSONException, is NumberFormatException -> if (Logger.logEnable) e.printStackTrace()
                else -> throw e
            }
        }
    }

    /**
     * Numbers become the sectionId of the entry record. Duplicates are filtered by their text
     * form, so the enum overload and the string overload given the same number share one entry.
     */
    enum class FunnelsTrack(val value: Int) {
        NEW_INSTALL(400),
        SDK_BEGIN(401),
        PERMISSION_POPUP(410),
        NOTICE_POPUP(420),
        AGREEMENT_POPUP(430),
        SELECT_SERVER(500),
        SERVER_MAINTENANCE_POPUP(600),
        ADDITIONAL_DOWNLOAD(700),
        ADDITIONAL_DOWNLOAD_COMPLETE(800),
        LOGIN(900),
        PROMOTION_BANNER(1000)
    }
}
