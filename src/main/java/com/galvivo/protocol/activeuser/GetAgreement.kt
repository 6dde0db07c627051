/*
 * Requests the agreement endpoint of the active-user API and turns its reply into typed fields.
 * GetAgreement fills the base request body with fixed keys in init and points coreRequest at
 * UrlManager.ActiveUser.getAgreement. When the reply arrives, it builds a GetAgreementResponse
 * after the base class has handled it. That constructor first uses the HTTP Date header to set
 * HiveTime once. Then, only on success, it copies values from the content JSON into its own fields
 * and mirrors most of them into the shared Configuration object.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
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

class GetAgreement: ActiveUser() {

    /**
     * Assigned only in toResponse; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetAgreementResponse
        private set

    /**
     * Keys registered on the body for this call; compared with GetConfig, this list adds
     * app_version_display and lacks timestamp and timezone_offset.
     */
    init {
        jsonBody.put(KEY_agreement_sms)
        jsonBody.put(KEY_agreement_version)
        jsonBody.put(KEY_api)
        jsonBody.put(KEY_appid)
        jsonBody.put(KEY_appversion)
        jsonBody.put(KEY_app_version_display)
        jsonBody.put(KEY_country)
        jsonBody.put(KEY_did)
        jsonBody.put(KEY_game_language)
        jsonBody.put(KEY_hive_country)
        jsonBody.put(KEY_language)
        jsonBody.put(KEY_mdn)
        jsonBody.put(KEY_platform)
        jsonBody.put(KEY_server_id)
        jsonBody.put(KEY_timezone)
    }
    
    override fun toCoreRequest(): Request {
        // The endpoint is set on coreRequest before delegating, and the Request the base class
        // returns is passed back unchanged.
        coreRequest.url = UrlManager.ActiveUser.getAgreement
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        // Base handling runs before the typed response is built from the same coreResponse.
        super.toResponse(coreResponse)
        response = GetAgreementResponse(coreResponse)
    }

    class GetAgreementResponse(coreResponse: Response) : ActiveUserResponse(coreResponse) {

        /**
         * A value of -1 here, or -1000 for the accountability status, survives only when the reply
         * is not a success or the enclosing JSON object is absent, since optInt on a missing key
         * gives 0.
         */
        var agreement_show: Int = -1
        var agreement_version: Int = -1
        var agreement_url: String = ""
        var agreement_review_url: String = ""
        var agreement_scheme: String = ""
        var agreement_ex_show: Int = -1
        var agreement_ex_url: String = ""
        var appindex: Int = -1
        var company: String = ""
        var companyName: String = ""
        var companyIndex: Int = 0
        var gameId: String = ""
        var gameIndex: String = ""
        var primaryClientId: String = ""
        var effectiveStatusAppStoreAccountability: Int = -1000
        var isUsedAppStoreAccountability: Boolean = false
        var hive_country: String? = ""
        var oauthClientsInfo: JSONArray? = null
        var timezone: JSONObject? = null
        var typeSms = false
        /**
         * Starts true, but becomes false whenever an agreement object lacks is_show_terms, because
         * optBoolean falls back to false.
         */
        var typeTerms = true

        init {

            try {
                // The server Date header sets HiveTime only while no base time exists, so later
                // replies leave it alone. Locale.US keeps English day and month names parseable
                // under any device locale. A parse failure is only logged and does not block the
                // body parsing below.
                if (!HiveTime.isSetBaseTime) {
                    val gmtTime = coreResponse.header["Date"]
                    if (gmtTime != null) {
                        val gmtDateFormat = SimpleDateFormat("EEE',' dd' 'MMM' 'yyyy HH':'mm':'ss zzz", Locale.US)
                        val date = gmtDateFormat.parse(gmtTime)
                        if (date != null) {
                            HiveTime.setBaseTime(Timestamp(date.time))
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
            }

            if (isSuccess) {
                try {
                    // Missing keys inside an existing agreement object read as 0, empty string or
                    // false through the opt getters.
                    val agreement = contentJSONObject.optJSONObject("agreement")
                    if (agreement != null) {
                        agreement_show = agreement.optInt("show")
                        agreement_version = agreement.optInt("version")
                        agreement_url = agreement.optString("url")
                        agreement_review_url = agreement.optString("review_url")
                        agreement_scheme = agreement.optString("scheme")
                        typeTerms = agreement.optBoolean("is_show_terms")
                        typeSms = agreement.optBoolean("is_show_sms")
                    }
                    val agreement_ex = contentJSONObject.optJSONObject("agreement_ex")
                    // Becomes 1 and takes the url when agreement_ex is present; otherwise it
                    // becomes 0 and agreement_ex_url stays empty.
                    agreement_ex_show = if (agreement_ex == null) 0 else {
                        agreement_ex_url = agreement_ex.optString("url")
                        1
                    }
                    appindex =  contentJSONObject.optInt("appindex")
                    Configuration.appindex = appindex
                    hive_country =contentJSONObject.optString("hive_country")
                    // optString returns an empty string, not null, for a missing key, so this
                    // non-null assertion does not throw.
                    Configuration.hiveCountry = hive_country!!
                    val timezone = contentJSONObject.optJSONObject("timezone")
                    // Without a timezone object, both this.timezone and Configuration.timezone
                    // keep their previous values.
                    if (timezone != null) {
                        this.timezone = timezone
                        Configuration.timezone = timezone
                    }
                    company = contentJSONObject.optString("company")
                    Configuration.company = company
                    companyName = contentJSONObject.optString("company_name")
                    Configuration.companyName = companyName
                    companyIndex = contentJSONObject.optInt("company_index")
                    Configuration.companyIndex = companyIndex
                    gameId = contentJSONObject.optString("game_id")
                    Configuration.gameId = gameId
                    // Stored only in Configuration, with 0 when the key is absent.
                    Configuration.minGooglePlayServices  = contentJSONObject.optInt("min_google_play_services", 0)
                    val oauthClientsInfo = contentJSONObject.optJSONArray("oauth_clients_info")
                    if(oauthClientsInfo != null) {
                        // Every object entry whose issue_order is the string "0" overwrites
                        // primaryClientId and gameIndex, so the last match wins. If nothing
                        // matches, both fields stay empty.
                        for(i in 0..oauthClientsInfo.length()) {
                            val client= oauthClientsInfo.optJSONObject(i)
                            if(client != null && client.optString("issue_order") == "0") {
                                primaryClientId = client.optString("client_id")
                                Configuration.primaryClientId = primaryClientId
                                gameIndex = client.optString("game_index")
                                Configuration.gameIndex = gameIndex
                            }
                        }
                    }
                    // The raw array is kept even when no client matched, and it is null when the
                    // key is absent.
                    this.oauthClientsInfo = oauthClientsInfo

                    val appStoreAccountabilityObject = contentJSONObject.optJSONObject("app_store_accountability_act")
                    // Without this object, the flag stays false, the status stays -1000, and
                    // Configuration is not touched.
                    if(appStoreAccountabilityObject != null) {
                        isUsedAppStoreAccountability = appStoreAccountabilityObject.optBoolean("is_used", false)
                        Configuration.isUsedAgeRange = isUsedAppStoreAccountability
                        effectiveStatusAppStoreAccountability = appStoreAccountabilityObject.optInt("effective_status", -1000)
                        Configuration.effectiveStatusAgeRange = effectiveStatusAppStoreAccountability
                    }
                    
                } catch (e: Exception) {
                    // Sets errno to -1 with the exception text, but values assigned before the
                    // throw remain, so Configuration can be left partly updated.
                    Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                    errno = -1
                    error = "[Exception] $e"
                }
            }
        }
    }
}
