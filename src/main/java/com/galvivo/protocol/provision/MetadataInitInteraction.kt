/*
 * Builds the provisioning request that fetches app-level metadata and parses its reply into typed
 * fields. The init block queues the body keys, toCoreRequest sets the metadata URL and JSON
 * content type, and then the parent Provision signs and encrypts the body. toResponse builds the
 * nested response; its parent constructor decrypts and reads result_code before this class's own
 * init runs. That init seeds the shared HiveTime base clock from the HTTP Date header once, then
 * copies the "data" object into fields, and it also updates UrlManager's analytics URL.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class MetadataInitInteraction : Provision() {

    /**
     * Assigned only in toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: MetadataInitInteractionResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_app_version)
        jsonBody.put(HiveKeys.KEY_app_version_display)
        jsonBody.put(HiveKeys.KEY_os)
        jsonBody.put(HiveKeys.KEY_sdk_version)
        jsonBody.put(HiveKeys.KEY_country)
        jsonBody.put(HiveKeys.KEY_device_country)
        jsonBody.put(HiveKeys.KEY_os_version)
        jsonBody.put(HiveKeys.KEY_timestamp)
        jsonBody.put(HiveKeys.KEY_timezone_offset)
        jsonBody.put(HiveKeys.KEY_hive_certification_key)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.Provision.metadataInitInteraction
        coreRequest.contentType = Request.ContentType.JSON
        // The URL and content type must be set before the super call, because that call
        // serializes, signs and encrypts the request.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = MetadataInitInteractionResponse(coreResponse)
    }

    class MetadataInitInteractionResponse(coreResponse: Response) : ProvisionResponse(coreResponse) {

        var maintenanceInfoJSONArray: JSONArray? = null
        var dataJSONObject: JSONObject? = null
        var hiveCountry: String = ""
        var timezone: JSONObject? = null
        var whiteListDomains: JSONArray? = null
        var minGooglePlayServices: Int = 0
        var googleLegacySupport: Boolean = false
        var company: String = ""
        var companyName: String = ""
        var companyIndex = 0
        /**
         * If setData runs, this is overwritten by optInt, whose own default is 0, so a missing
         * appindex ends up as 0 rather than -1.
         */
        var appindex: Int = -1
        var gameId: String = ""
        var isOfflineMode: Boolean = false
        var isCcuDeactivate = false
        var isEEACountry = false
        var primaryClientId: String = ""
        var gameIndex: String = ""
        var oauthClientsInfo: JSONArray? = null
        var verificationMode: String = ""
        /**
         * This stays -1000 when app_store_accountability_act or its effective_status is absent, so
         * -1000 can be told apart from any real status.
         */
        var effectiveStatusAppStoreAccountability: Int = -1000
        var isUsedAppStoreAccountability: Boolean = false
        var isFunTapUnderGovernmentReview: Boolean = false

        init {
            try {
                // Only the first response seen by the process sets the base time; later responses
                // leave HiveTime untouched.
                if (HiveTime.isSetBaseTime == false) {
                    header["Date"]?.let {
                        // The pattern matches the HTTP-date form: day name, day, month
                        // abbreviation, year, time and zone name. Locale.US keeps English day and
                        // month names parseable on devices set to any locale.
                        val timestamp = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US).parse(it)
                        timestamp?.let {
                            HiveTime.setBaseTime(Timestamp(it.time))
                        }
                    }
                }
            } catch (e: Exception) {
                // A malformed Date header is only logged, and parsing of the body still proceeds.
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            // isSuccess means resultCode == 0, which the parent constructor has already set from
            // the decrypted body.
            if (isSuccess) {
                try {
                    contentJSONObject.optJSONObject("data")?.let {
                        setData(it)
                    }
                } catch (e: Exception) {
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    // A throw while copying data turns a server success into failure (resultCode
                    // -1), and fields assigned before the throw keep their values.
                    resultCode = -1
                    resultMsg = "[Exception] $e"
                }
            }
        }

        @Throws(Exception::class)
        fun setData(data: JSONObject) {
            dataJSONObject = data
            maintenanceInfoJSONArray = data.optJSONArray("maintenance")
            hiveCountry = data.optString("hive_country")
            timezone = data.optJSONObject("timezone")
            whiteListDomains = data.optJSONArray("white_list")
            minGooglePlayServices = data.optInt("min_google_play_services", 0)
            // A missing key yields an empty string, which converts to false.
            googleLegacySupport = convertProvisionFlagResponse(data.optString("google_legacy_support"))
            company = data.optString("company")
            companyName = data.optString("company_name")
            companyIndex = data.optInt("company_index")
            appindex = data.optInt("appindex")
            gameId = data.optString("game_id")
            isOfflineMode = convertProvisionFlagResponse(data.optString("is_offline_mode"))
            isCcuDeactivate = convertProvisionFlagResponse(data.optString("is_ccu_deactivate"))
            isEEACountry = convertProvisionFlagResponse(data.optString("is_eea_country"))
            val oauthClientsInfo = data.optJSONArray("oauth_clients_info")
            oauthClientsInfo?.let {
                // optJSONObject returns null for non-object or out-of-range entries, so those
                // passes are skipped. When several clients have issue_order "0", the last one
                // wins.
                for (i in 0..oauthClientsInfo.length()) {
                    oauthClientsInfo.optJSONObject(i)?.let { client ->
                        if (client.optString("issue_order") == "0") {
                            primaryClientId = client.optString("client_id")
                            gameIndex = client.optString("game_index")
                        }
                    }
                }
            }
            // This stays null when the reply has no oauth_clients_info array.
            this.oauthClientsInfo = oauthClientsInfo
            verificationMode = data.optString("verification_mode")
            data.optJSONObject("app_store_accountability_act")?.let {
                isUsedAppStoreAccountability = it.optBoolean("is_used", false)
                effectiveStatusAppStoreAccountability = it.optInt("effective_status", -1000)
            }
            data.optJSONObject("vietnam_game_license")?.let {
                isFunTapUnderGovernmentReview = it.optBoolean("is_shown", false)
            }
            data.optJSONObject("analytics_setting")?.let {
                // A side effect beyond this object: the global analytics URL changes for later
                // requests.
                UrlManager.setAnalyticsUrl(it)
            }
        }
    }
}
