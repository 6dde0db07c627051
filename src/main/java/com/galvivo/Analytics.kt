/*
 * Gives a static entry point for analytics. Most calls log their arguments through
 * LoggerImpl.apiCalledLog and then hand off to AnalyticsImpl. The two sendAnalyticsLog overloads
 * skip that log and return AnalyticsImpl's result directly. The nested types carry the data these
 * calls use: purchase and ad revenue records, and a consent-mode model. ConsentMode is assembled
 * with its Builder and converted to and from JSON by walking ConsentMode, its ConsentForm entries
 * (which may nest sub-forms) and each form's ConsentStatus.
 */
package com.galvivo

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes
import com.galvivo.base.DataModel
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object Analytics {
    /**
     * Serves as the log tag for every apiCalledLog and apiReturnLog call made in this object.
     */
    @JvmStatic
    val TAG: String = Analytics::class.java.simpleName

    const val CONSENT_TYPE_AD_STORAGE = "ad_storage"
    const val CONSENT_TYPE_ANALYTICS_STORAGE = "analytics_storage"
    const val CONSENT_TYPE_AD_USER_DATA = "ad_user_data"
    const val CONSENT_TYPE_AD_PERSONALIZATION = "ad_personalization"

    /**
     * These are the only two values ConsentStatus writes into its granted field. isGranted
     * compares against CONSENT_GRANTED exactly, so any other string read from JSON counts as not
     * granted.
     */
    const val CONSENT_GRANTED = "granted"
    const val CONSENT_DENIED = "denied"

    @JvmStatic
    fun sendTutorialComplete() {
        // Goes through sendEvent rather than calling AnalyticsImpl directly, so the call is logged
        // with the event's value string.
        sendEvent(AnalyticsImpl.AnalyticsDefineEvent.TUTORIAL_COMPLETE.value)
    }

    /* - Function - */

    /**
     * Function to set enable/disable for tracker.
     * @param trackingType : Tracking Type
     * @param isEnable : enable/disable
     */
    @Deprecated("Deprecated 4.14.0")
    @JvmStatic
    fun setEnableTracker(trackingType: TrackingType, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(
            TAG,
            "trackingType = ${trackingType.value}, isEnable = $isEnable"
        )
        // Only the enum's string reaches AnalyticsImpl, so TrackingType.ADJUST behaves the same as
        // setEnableTrackerWithName("Adjust", isEnable).
        AnalyticsImpl.setEnableProvider(trackingType.value, isEnable)
    }

    /**
     * Function to set enable/disable for tracker.
     * @param name : Tracking Name
     * @param isEnable : enable/disable
     */
    @JvmStatic
    fun setEnableTrackerWithName(name: String, isEnable: Boolean) {
        LoggerImpl.apiCalledLog(
            TAG,
            "name = $name, isEnable = $isEnable"
        )
        AnalyticsImpl.setEnableProvider(name, isEnable)
    }

    /**
     * Count of remaining logs.
     */
    @JvmStatic
    val remainAnalyticsLogCount: Int
        get() = AnalyticsImpl.remainAnalyticsLogCount()

    /**
     * Send ad revenue event
     *
     * @param analyticsAdRevenue
     */
    @JvmStatic
    fun sendAdRevenueEvent(analyticsAdRevenue: AnalyticsAdRevenue) {
        LoggerImpl.apiCalledLog(TAG, "analyticsAdRevenue = $analyticsAdRevenue")
        AnalyticsImpl.sendAdRevenueEvent(analyticsAdRevenue)
    }

    /**
     * Send ad standard event
     *
     * @param adData
     */
    @JvmStatic
    fun sendAdStandardEvent(adData: JSONObject) {
        LoggerImpl.apiCalledLog(TAG, "adData = $adData")
        AnalyticsImpl.sendAdStandardEvent(adData)
    }

    /**
     * Function to send event without any attributes.
     *
     * @param event
     */
    @JvmStatic
    fun sendEvent(event: String) {
        LoggerImpl.apiCalledLog(TAG, "event = $event")
        AnalyticsImpl.sendEvent(event)
    }

    /**
     * Function to send event with attributes.
     *
     * @param event : event
     * @param attributes :
     */
    @JvmStatic
    fun sendEventWithAttributes(event: String, attributes: AnalyticsAttributes) {
        LoggerImpl.apiCalledLog(TAG, "event = $event, attributes = $attributes")
        // The attributes are turned into JSON here, so AnalyticsImpl only ever receives the JSON
        // form.
        AnalyticsImpl.sendEventWithAttributes(event, attributes.toJson())
    }

    /**
     * Function to send custom log data
     * @param logData : LogData to be sent
     * @return true if success
     */
    @JvmStatic
    fun sendAnalyticsLog(logData: Map<String, Any>): Boolean {
        // Unlike the other senders, this makes no apiCalledLog call, and the Boolean comes
        // straight from AnalyticsImpl.
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    /**
     * Function to send custom log data
     * @param logData : LogData to be sent
     * @return true if success
     */
    @JvmStatic
    fun sendAnalyticsLog(logData: JSONObject): Boolean {
        return AnalyticsImpl.sendAnalyticsLog(logData)
    }

    /**
     * Function to send user entry funnels logs
     *
     * @param funnelTrack
     * @param optionTag
     */
    @JvmStatic
    fun sendUserEntryFunnelsLogs(funnelTrack: String, optionTag: String) {
        // Only funnelTrack appears in the log message; optionTag is forwarded without being
        // logged.
        LoggerImpl.apiCalledLog(
            TAG,
            "funnelTrack = $funnelTrack"
        )
        AnalyticsImpl.sendUserEntryFunnelsLogs(funnelTrack, optionTag)
    }

    @JvmStatic
    fun setConsent(providerName: String, settings: Map<String, String>) {
        LoggerImpl.apiCalledLog(TAG, "[$providerName]: $settings")
        AnalyticsImpl.setConsent(providerName, settings)
    }

    @JvmStatic
    fun getConsent(providerName: String): Map<String, String?> {
        LoggerImpl.apiCalledLog(TAG, "providerName: $providerName")
        // apply returns the same map it logs, so callers get exactly what AnalyticsImpl produced.
        return AnalyticsImpl.getConsent(providerName).apply {
            LoggerImpl.apiReturnLog(TAG, "$this")
        }
    }

    @JvmStatic
    fun showConsentMode(consentMode: ConsentMode?, listener: ConsentModeListener) {
        LoggerImpl.apiCalledLog(TAG, "consentMode = $consentMode")
        AnalyticsImpl.showConsentMode(consentMode, listener)
    }

    @JvmStatic
    fun showConsentModeIfRequire(
        checkCmp: Boolean = true, consentMode: ConsentMode?, listener: ConsentModeListener
    ) {
        LoggerImpl.apiCalledLog(TAG, "consentMode = $consentMode")
        AnalyticsImpl.showConsentModeIfRequire(checkCmp, consentMode, listener)
    }

    /* - Interface - */
    interface ConsentModeListener {
        fun onConsentModeDismissed(result: ResultAPI, statusList: List<ConsentMode.ConsentStatus>)
    }

    /* - Data - */
    data class AnalyticsRevenue(
        var pid: String? = null,
        var title: String? = null,
        var description: String? = null,
        var currency: String? = null,
        var amountMicros: Long = 0,
        var formattedString: String? = null,
        var price: String? = null,
        var itemCount: Int = 1,
        var refId: String? = null,
        var productType: String? = null,
    ) : Serializable {
        /**
         * Java serialization calls a private readObjectNoData when the stream holds no data for
         * this class. It restores the same defaults the constructor uses instead of leaving the
         * JVM zeros.
         */
        private fun readObjectNoData() {
            amountMicros = 0L
            itemCount = 1
        }

        companion object{
            /**
             * Pins the stream version, so serialized instances deserialize only into a class
             * declaring this same value.
             */
            private const val serialVersionUID: Long = 4325983L
        }

        /**
         * Resolves a price by fallback. A non-null price is parsed with the default-locale
         * NumberFormat; if that throws, non-digit, non-dot characters are stripped and the rest is
         * parsed. Only when price is null is a non-zero amountMicros used, divided by a million.
         * Next comes the stripped formattedString, then 0.0. For example, price "$1.99" makes
         * NumberFormat throw on the leading symbol, is stripped to "1.99" and gives 1.99. With
         * price null, amountMicros 1990000 also gives 1.99.
         */
        fun getPriceDouble(): Double {
            return price?.let {
                try {
                    NumberFormat.getInstance().parse(it).toDouble()
                } catch (e: Exception) {
                    it.replace("[^0-9.]".toRegex(), "").toDouble()
                }
            } ?: amountMicros.takeIf { it != 0L }?.let { it / 1_000_000.0 }
            ?: formattedString?.replace("[^0-9.]".toRegex(), "")
                ?.toDouble() ?: 0.0
        }

        /**
         * Follows the same fallback order as getPriceDouble but yields Float, so amountMicros
         * 1990000 becomes 1.99f.
         */
        fun getPriceFloat(): Float {
            return price?.let {
                try {
                    NumberFormat.getInstance().parse(it).toFloat()
                } catch (e: Exception) {
                    it.replace("[^0-9.]".toRegex(), "").toFloat()
                }
            } ?: amountMicros.takeIf { it != 0L }?.let { it / 1_000_000f }
            ?: formattedString?.replace("[^0-9.]".toRegex(), "")
                ?.toFloat() ?: 0f
        }

        /**
         * Multiplies the unit price by itemCount. With price null, amountMicros 990000 and
         * itemCount 3, the result is 0.99 × 3, about 2.97 in floating point.
         */
        fun getRevenue(): Double {
            return getPriceDouble() * itemCount
        }
    }

    /**
     * Every field has a default, so an empty constructor gives zero revenue in USD with blank
     * identifiers.
     */
    data class AnalyticsAdRevenue(
        var revenue: Double = 0.0,
        var adPlatform: String = "",
        var adUnitId: String = "",
        var adType: String = "",
        var adPlacement: String = "",
        var currency: String = "USD"
    )

    @Deprecated("4.14.0.0")
    class Tracker(
        var trackingType: TrackingType,
        var name: String,
        var id: String,
        var key: String
    ) : DataModel() {
        /**
         * Starts as an empty HashMap but is exposed through the read-only Map type; callers
         * replace the whole map rather than adding to it.
         */
        var trackerEvents: Map<String, String> = HashMap()
    }

    /**
     * The private constructor means instances come only from Builder.build or fromJson.
     */
    class ConsentMode private constructor(
        val title: String,
        val companyName: String,
        val privacyPolicy: String,
        val adUserData: ConsentForm?,
        val adPersonalization: ConsentForm?,
        val analyticsStorage: ConsentForm?
    ) {
        class Builder {
            private var title: String = ""
            /**
             * Configuration.companyName is read when the Builder is created, so it applies unless
             * setCompanyName overrides it.
             */
            private var companyName: String = Configuration.companyName
            private var privacyPolicy: String = ""
            private var adUserData: ConsentForm? = null
            private var adPersonalization: ConsentForm? = null
            private var analyticsStorage: ConsentForm? = null

            /**
             * Copies the builder's current values, so the same builder can be changed and built
             * again without affecting earlier results.
             */
            fun build(): ConsentMode {
                return ConsentMode(
                    title = title,
                    companyName = companyName,
                    privacyPolicy = privacyPolicy,
                    adUserData = adUserData,
                    adPersonalization = adPersonalization,
                    analyticsStorage = analyticsStorage,
                )
            }

            fun setTitle(title: String) {
                this.title = title
            }

            fun setCompanyName(companyName: String) {
                this.companyName = companyName
            }

            fun setPrivacyPolicy(url: String) {
                this.privacyPolicy = url
            }

            fun setAdUserData(form: ConsentForm) {
                this.adUserData = form
            }

            fun setAdPersonalization(form: ConsentForm) {
                this.adPersonalization = form
            }

            fun setAnalyticsStorage(form: ConsentForm) {
                this.analyticsStorage = form
            }

        }

        /**
         * The three strings are always written, while each form key is written only when that form
         * is non-null. A missing key therefore stands for null, which is what fromJson's
         * optJSONObject checks expect.
         */
        fun toJson(): JSONObject {
            val json = JSONObject().apply {
                put("title", title)
                put("companyName", companyName)
                put("privacyPolicy", privacyPolicy)
            }

            adUserData?.let {
                // The property is a val, so the smart cast inside let lets toJson be called on it
                // directly.
                json.put("adUserData", adUserData.toJson())
            }

            adPersonalization?.let {
                json.put("adPersonalization", adPersonalization.toJson())
            }

            analyticsStorage?.let {
                json.put("analyticsStorage", analyticsStorage.toJson())
            }

            return json
        }

        class ConsentForm(
            var id: String = ""
        ) {
            var retentionPeriod: Int = 0
            var title: String = ""
            var content: String = ""
            /**
             * The status takes the form's id when the form is created; changing id afterwards does
             * not update the status id.
             */
            var consentStatus: ConsentStatus = ConsentStatus(id)
            /**
             * Null and empty differ here. toJson omits the key only when this is null, and
             * fromJson leaves it null when the array is missing or empty.
             */
            var subForms: List<ConsentForm>? = null

            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put("id", id)
                    put("retentionPeriod", retentionPeriod)
                    put("title", title)
                    put("content", content)
                    put("consentStatus", consentStatus.toJson())

                    subForms?.let {
                        put("subForms", JSONArray(it.map { it.toJson() }))
                    }
                }
            }

            companion object {

                fun fromJson(json: JSONObject): ConsentForm {
                    // Fields parsed before a failure are kept on the returned form
                    return ConsentForm(id = json.optString("id")).apply {
                        // Any exception stops parsing but is swallowed, so fields not yet reached
                        // keep their defaults, such as a denied status with this id.
                        runCatching {
                            retentionPeriod = json.optInt("retentionPeriod", 0)
                            title = json.optString("title")
                            content = json.optString("content")
                            // optString turns a nested object into its JSON text, which is then
                            // parsed again. A blank or unparsable value falls back to a fresh
                            // denied status carrying the form's id.
                            consentStatus = json.optString("consentStatus").takeIf { it.isNotBlank() }
                                ?.let {
                                    runCatching { ConsentStatus.fromJson(JSONObject(it)) }
                                        .getOrDefault(ConsentStatus(id))
                                }
                                ?: ConsentStatus(id)
                            // Each sub-form is parsed recursively inside its own runCatching, so a
                            // bad entry is dropped and the rest are kept. For example, an array of
                            // three whose second item is not an object yields two sub-forms.
                            json.optJSONArray("subForms")?.takeIf { it.length() > 0 }?.let { subFormArray ->
                                ArrayList<ConsentForm>().let {
                                    for (i in 0 until subFormArray.length()) {
                                        runCatching {
                                            fromJson(subFormArray.getJSONObject(i))
                                        }.onSuccess { form ->
                                            it.add(form)
                                        }
                                    }
                                    subForms = it
                                }
                            }
                        }
                    }
                }
            }

            override fun toString(): String {
                return "ConsentForm[$id] - retentionPeriod: $retentionPeriod" +
                    "\n    title: $title" +
                    "\n    content: $content" +
                    "\n    consentStatus: $consentStatus" +
                    "\n    subForms.size: ${subForms?.size}\n"
            }
        }


        class ConsentStatus(var id: String = "") {
            /**
             * A new status is denied with zero dates, which makes shouldShow true until consent is
             * recorded.
             */
            var granted: String = CONSENT_DENIED
            var consentDate: Long = 0
            var expiredDate: Long = 0

            fun setGranted(isGranted: Boolean) {
                granted = if (isGranted) CONSENT_GRANTED else CONSENT_DENIED
            }

            val isGranted: Boolean
                get() {
                    return granted == CONSENT_GRANTED
                }

            val isExpired: Boolean
                get() {
                    // Compares the current wall-clock time with expiredDate, so a status that was
                    // never consented (expiredDate 0) always reports expired.
                    return Calendar.getInstance().timeInMillis > expiredDate
                }

            /**
             * Returns true when consent was never recorded (expiredDate 0) or the stored expiry
             * has passed.
             */
            fun shouldShow(): Boolean {
                return expiredDate == 0L || isExpired
            }

            /**
             * Stamps consentDate with the current time, then moves the same Calendar forward by
             * retentionPeriod months for expiredDate. Calendar clamps the day, so 31 January plus
             * one month lands on the last day of February. A period of 0 makes both dates equal,
             * so isExpired turns true straight after. The granted value is not changed here.
             */
            fun consent(retentionPeriod: Int) {
                with(Calendar.getInstance()) {
                    this@ConsentStatus.consentDate = timeInMillis

                    add(Calendar.MONTH, retentionPeriod)

                    this@ConsentStatus.expiredDate = timeInMillis
                }
            }

            fun toJson(): JSONObject {
                return JSONObject().apply {
                    put("id", id)
                    put("granted", granted)
                    put("consentDate", consentDate)
                    put("expiredDate", expiredDate)
                }
            }

            companion object {
                fun fromJson(json: JSONObject): ConsentStatus {
                    return ConsentStatus(
                        id = json.optString("id")
                    ).apply {
                        // A missing granted key reads as denied, and missing dates read as 0, so a
                        // partial object still gives a status that shouldShow reports true.
                        granted = json.optString("granted", CONSENT_DENIED)
                        consentDate = json.optLong("consentDate", 0)
                        expiredDate = json.optLong("expiredDate", 0)
                    }
                }
            }

            override fun toString(): String {
                // The local consentDate and expiredDate strings shadow the Long fields, which are
                // read into the Calendar before each shadowing. Dates are formatted in the default
                // time zone, so a zero value prints as the epoch in local time.
                val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.US)
                val date = Calendar.getInstance()
                with(date) {
                    timeInMillis = consentDate
                    val consentDate = simpleDateFormat.format(time)
                    timeInMillis = expiredDate
                    val expiredDate = simpleDateFormat.format(time)

                    return """ConsentStatus[$id]
    |    granted($granted)
    |    consentDate: $consentDate
    |    expiredDate: $expiredDate
    |""".trimMargin()
                }
            }
        }

        companion object {
            /**
             * A null input gives null. For present input, missing string keys become empty strings
             * via optString, so an absent companyName yields "" rather than the Configuration
             * default the Builder started with.
             */
            fun fromJson(json: JSONObject?): ConsentMode? {
                if (json == null)
                    return null
                return Builder().apply {
                    setTitle(json.optString("title"))
                    setCompanyName(json.optString("companyName"))
                    setPrivacyPolicy(json.optString("privacyPolicy"))

                    json.optJSONObject("adUserData")?.let {
                        setAdUserData(ConsentForm.fromJson(it))
                    }

                    json.optJSONObject("adPersonalization")?.let {
                        setAdPersonalization(ConsentForm.fromJson(it))
                    }

                    json.optJSONObject("analyticsStorage")?.let {
                        setAnalyticsStorage(ConsentForm.fromJson(it))
                    }
                }.build()

            }
        }

        /**
         * Each form is rendered through its own toString, so nested statuses and sub-form counts
         * appear inside the brackets.
         */
        override fun toString(): String {
            return """
                title = $title
                companyName = $companyName
                privacyPolicy = $privacyPolicy
                adUserData = [
                    $adUserData
                ]
                adPersonalization = [
                    $adPersonalization
                ]
                analyticsStorage = [
                    $analyticsStorage
                ]
            """.trimIndent()
        }

    }

    @Deprecated("4.14.0.0")
    enum class TrackingType(val value: String) {
        /**
         * setEnableTracker sends these value strings to AnalyticsImpl as provider names.
         */
        SINGULAR("Singular"),
        ADJUST("Adjust"),
        APPSFLYER("AppsFlyer")
    }

}
