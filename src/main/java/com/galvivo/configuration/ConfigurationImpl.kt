/*
 * Keeps the SDK's runtime configuration in one singleton and merges three sources: setters called
 * by the app, the arguments passed to parseArgConfigurationData, and the properties element of the
 * hive_config raw XML resource. Most values live in core Configuration or in private fields here.
 * Each API setter marks its ConfigKeys name as true in mapChangedByAPI. parseXmlConfigurationFile
 * writes a file value only for keys still marked false, so a value set through the API wins
 * whether it was set before or after the parse. The same properties feed
 * getProvidersFromHiveConfig, which builds per-provider JSON that the public parse hands to
 * HiveLifecycle, and toMap exports a snapshot of the current values.
 */
package com.galvivo.configuration

import android.content.Context
import android.net.Uri
import android.util.Log

import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.authv4.AuthV4Network
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.StringUtil
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.permission.PermissionImpl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import com.galvivo.ui.Util

import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object this is initialized on first access to any member, which runs the init block
 * and so an XML parse at that moment.
 */
object ConfigurationImpl {
    /**
     * Each value string is used three ways: as the element name read from the XML properties, as
     * the key in mapChangedByAPI and as the key in the toMap result. Changing one string therefore
     * changes all three.
     */
    enum class ConfigKeys(val value: String) {
        AGE_GATE_U13("ageGateU13"),
        APP_ID("appId"),
        COMPANY("company"),
        COMPANY_INDEX("companyIndex"),
        CHANNEL("channel"),
        CROSS_PROMOTION_BANNER_SHOWING("crossPromotionBannerShowing"),
        FACEBOOK_PERMISSIONS("facebookPermissions"),
        GAME_LANGUAGE("gameLanguage"),
        GOOGLE_SERVER_CLIENT_ID("googleServerClientId"),
        HIVE_COMMUNITY_URL("hiveCommunityUrl"),
        HIVE_ORIENTATION("hiveOrientation"),
        HIVE_PERMISSSION_VIEW_ON("hivePermissionViewOn"),
        HTTP_CONNECT_TIMEOUT("httpConnectTimeout"),
        HTTP_READ_TIMEOUT("httpReadTimeout"),
        MARKET("market"),
        MAX_GAMELOG_SIZE("maxGameLogSize"),
        PERMISSIONS("permissions"),
        QQAPP_ID("qqAppId"),
        /**
         * The XML and toMap key has a leading underscore, while parseArgConfigurationData looks
         * for plain "serverId".
         */
        SERVER_ID("_serverId"),
        SYSTEM_UI("systemUI"),
        /**
         * TRACKERS names the outer properties element and TRACKER names the entries inside it,
         * which the parse accepts either as an array or as a single object.
         */
        TRACKER("tracker"),
        TRACKERS("trackers"),
        UNSUPPORTED_UA_SHARE_TYPE("unsupportedUAShareType"),
        USE_LOG("useLog"),
        VKAPP_ID("vkAppId"),
        WECHATAPP_ID("wechatAppId"),
        WECHATAPP_SECRET("wechatAppSecret"),
        WECHATPAYMENT_KEY("wechatPaymentKey"),
        ZONE("zone"),
        SIGN_IN_APPLE_SERVICE_ID("signInAppleServiceId"),
        AUTH_V1_AGREEMENT("authV1Agreement"),
        AGREEMENT_DETERMINE_BASE("agreementDetermineBase");
    }

    /**
     * A successful XML parse replaces this whole object. Until then it is empty, so
     * getProvidersFromHiveConfig finds no providers element and builds one from the individual
     * fields.
     */
    private var hiveConfigProperties: JSONObject = JSONObject()
    /**
     * Computed once, on first read, from whatever properties and fields exist at that moment.
     * Later parses and setters do not refresh it, unlike the value the public parse stores in
     * HiveLifecycle.
     */
    private val hiveConfigProviders: JSONObject by lazy { getProvidersFromHiveConfig() }

    var peppermintInitAppId: String = ""

    // Peppermint Parameter
    private var _qqAppId = ""
    /**
     * These string settings start empty. Their setters fill them, or the XML does when the key is
     * not flagged; the XML step passes the current value as the fallback, so a missing element
     * leaves them unchanged.
     */
    private var _vkAppId = ""
    private var _wechatAppId = ""
    private var _wechatAppSecret = ""
    private var _wechatPaymentKey = ""
    private var _googleServerClientId = ""
    private var _signInAppleServiceId = ""

    /**
     * Captures the age gate value the first time this property is read and keeps it from then on,
     * so isAgreementDetermineBaseAccount ignores later changes to ageGateU13.
     */
    private val ageGateU13BeforeCallingSetup by lazy { internalAgeGateU13 }

    private var _facebookPermissions: List<String>? = null
    /**
     * setPermissions and the XML parse both replace this map rather than change it in place. The
     * XML path always produces a map that contains SDWRITE.
     */
    private var _permissions: Map<Configuration.HIVEPermissionType, Any> = LinkedHashMap()
    /**
     * Matches the fallback the XML parse uses when the file has no maxGameLogSize element.
     */
    private var _maxGameLogSize: Int = 50 // default value
    /**
     * Set either by setTrackers or from the XML trackers element; a file with no such element
     * leaves the current array in place.
     */
    private var trackersJsonArray = JSONArray()
    private var _authV1Agreement = true
    /**
     * Defaults to true, the same fallback the XML parse uses, and setHivePermissionViewOn can
     * force it back to true.
     */
    private var _hivePermissionViewOn = true

    // API 로 변경된 설정 여부 (true 인 값은 hive_config.xml 값으로 덮어쓰지 않음)
    private val mapChangedByAPI = mutableMapOf<String, Boolean>()

    // core Configuration 에 저장되는 값 (변경 여부 기록 없이 접근)
    private var internalAgeGateU13: Boolean
        get() = com.galvivo.core.Configuration.ageGateU13
        set(value) {
            // These internal accessors read and write core Configuration directly and never touch
            // mapChangedByAPI, so the XML parse can apply file values through them without marking
            // those values as set by the API.
            com.galvivo.core.Configuration.ageGateU13 = value
        }

    /**
     * Read through agreementDetermineBase and compared, ignoring case, against "account" in
     * isAgreementDetermineBaseAccount.
     */
    private var internalAgreementDetermineBase: String
        get() = com.galvivo.core.Configuration.agreementDetermineBase
        set(value) {
            com.galvivo.core.Configuration.agreementDetermineBase = value
        }

    private var internalAppId: String
        get() = com.galvivo.core.Configuration.appId
        set(value) {
            com.galvivo.core.Configuration.appId = value
        }

    private var internalChannel: String
        get() = com.galvivo.core.Configuration.channel
        set(value) {
            com.galvivo.core.Configuration.channel = value
        }

    private var internalCompany: String
        get() = com.galvivo.core.Configuration.company
        set(value) {
            com.galvivo.core.Configuration.company = value
        }

    private var internalCompanyIndex: Int
        get() = com.galvivo.core.Configuration.companyIndex
        set(value) {
            com.galvivo.core.Configuration.companyIndex = value
        }

    private var internalCrossPromotionBannerShowing: Boolean
        get() = com.galvivo.core.Configuration.crossPromotionBannerShowing
        set(value) {
            com.galvivo.core.Configuration.crossPromotionBannerShowing = value
        }

    private var internalHiveCommunityUrl: String
        get() = com.galvivo.core.Configuration.hiveCommunityUrl
        set(value) {
            com.galvivo.core.Configuration.hiveCommunityUrl = value
        }

    private var internalHiveOrientation: HiveOrientation
        get() = com.galvivo.core.Configuration.hiveOrientation
        set(value) {
            com.galvivo.core.Configuration.hiveOrientation = value
        }

    /**
     * Stored in core Configuration as a count of seconds; the XML fallback for both timeouts is 8.
     */
    private var internalHttpConnectTimeout: Int
        get() = com.galvivo.core.Configuration.connectTimeoutSeconds
        set(value) {
            com.galvivo.core.Configuration.connectTimeoutSeconds = value
        }

    private var internalHttpReadTimeout: Int
        get() = com.galvivo.core.Configuration.readTimeoutSeconds
        set(value) {
            com.galvivo.core.Configuration.readTimeoutSeconds = value
        }

    private var internalMarket: String
        get() = com.galvivo.core.Configuration.market
        set(value) {
            com.galvivo.core.Configuration.market = value
        }

    private var internalServerId: String
        get() = com.galvivo.core.Configuration.serverId
        set(value) {
            com.galvivo.core.Configuration.serverId = value
        }

    /**
     * Reachable only through useHercules, which records no change, and not read from the XML in
     * this object.
     */
    private var internalUseHercules: Boolean
        get() = com.galvivo.core.Configuration.useHercules
        set(value) {
            com.galvivo.core.Configuration.useHercules = value
        }

    /**
     * The getter reports only logEnable, but the setter writes both logEnable and coreLogEnable,
     * so the two switches move together when set from here.
     */
    private var internalUseLog: Boolean
        get() = Logger.logEnable
        set(value) {
            Logger.coreLogEnable = value
            Logger.logEnable = value
        }

    private var internalZone: HiveZoneType
        get() = com.galvivo.core.Configuration.zone
        set(value) {
            com.galvivo.core.Configuration.zone = value
        }

    /**
     * A zone change is accepted only before SDK setup. After setup the call just logs a warning
     * and touches neither the zone nor its change flag.
     */
    fun setTestZone() {
        if (HiveLifecycle.isSdkSetup()) {
            LoggerImpl.w("[Configuration] SDK has already been initialized. Zone can no longer be set.")
        } else {
            internalZone = HiveZoneType.TEST
            // Marking the key stops a later XML parse from replacing the test zone with the zone
            // in the file.
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }
    }

    /**
     * Uses the same guard as setTestZone. parseArgConfigurationData also sends its sandbox flag
     * through here, so that flag is ignored after setup as well.
     */
    fun setZone(zoneType: HiveZoneType) {
        if (HiveLifecycle.isSdkSetup()) {
            LoggerImpl.w("[Configuration] SDK has already been initialized. Zone can no longer be set.")
        } else {
            internalZone = zoneType
            mapChangedByAPI[ConfigKeys.ZONE.value] = true
        }
    }

    val zone: HiveZoneType
        get() = internalZone

    // 동의 데이터 scheme 의 agreement(Base64 JSON) 값에서 key 에 해당하는 값을 찾는다
    private fun findValueInAgreementScheme(key: String): Boolean {
        // Parses the stored property as a JSON array of objects, each with a scheme URI whose
        // agreement query parameter holds Base64-encoded JSON. The first decoded object that
        // contains the key decides the result.
        val paramString = Property.INSTANCE.getValue("authv4.agreement_agreed_data")
        try {
            // If the property is absent or is not a JSON array, the constructor throws and the
            // catch turns that into false.
            val agreedData = JSONArray(paramString)
            val length = agreedData.length()
            for (i in 0..<length) {
                // Entries that are not objects are skipped, and the scan goes on.
                if (agreedData.optJSONObject(i) != null) {
                    val scheme = agreedData.optJSONObject(i).optString("scheme")
                    scheme?.let {
                        val uri: Uri = Uri.parse(it)
                        // A scheme with no agreement parameter gives null here, so that entry is
                        // skipped and later entries are still checked.
                        val agreement = uri.getQueryParameter("agreement")
                        val json = agreement?.toByteArray()
                            ?.let { bytes -> with(StringUtil) { bytes.toBase64Decode() } }
                            ?.let { decoded -> JSONObject(String(decoded)) }
                        // A decoded object without the key does not end the search. Example:
                        // entries that decode to {"x":true} and {"age_gate_u16_gdpr":true},
                        // queried with key age_gate_u16_gdpr, return true from the second entry.
                        if (json != null && json.has(key)) {
                            // optBoolean gives false for a value that is neither a boolean nor a
                            // boolean string, so a key that is present but malformed still ends
                            // the search, with false.
                            return json.optBoolean(key)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Any failure, such as bad Base64 or invalid decoded JSON in one entry, abandons the
            // remaining entries and falls through to false.
            LoggerImpl.d("[findValueInAgreementScheme] exception : $e")
        }
        // No entry carried the key, so a missing key counts as not agreed.
        return false
    }

    /**
     * Gives every ConfigKeys name an explicit false entry. The XML parse tests with "== false", so
     * a key missing from the map would count as changed and be skipped.
     */
    private fun resetTableForChangedValueByAPI() {
        mapChangedByAPI.clear()
        for(key in ConfigKeys.values()) {
            mapChangedByAPI[key.value] = false
        }
    }

    /**
     * Runs on first access to the object. mapChangedByAPI is declared above this block, so it
     * already exists when the reset fills it; with its declaration moved below, it would still be
     * uninitialized at this point. If no context has been set yet, the parse here returns false
     * and applies nothing.
     */
    init {
        resetTableForChangedValueByAPI()
        parseXmlConfigurationFile()
    }

    /**
     * The wechat, VK, Google and Apple setters only store the value and flag their key, and from
     * then on the XML parse leaves that value alone.
     */
    var wechatAppSecret: String
        get() = _wechatAppSecret
        set(value) {
            _wechatAppSecret = value
            mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] = true
        }

    var wechatAppId: String
        get() = _wechatAppId
        set(appId) {
            _wechatAppId = appId
            mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] = true
        }

    var wechatPaymentKey: String
        get() = _wechatPaymentKey
        set(key) {
            _wechatPaymentKey = key
            mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] = true
        }

    /**
     * This object has no setter for the QQ id, so only the XML parse changes it;
     * getProvidersFromHiveConfig reads it through this getter.
     */
    fun getQQAppId(): String {
        return _qqAppId
    }

    fun getVKAppId(): String {
        return _vkAppId
    }

    fun setVKAppId(appId: String) {
        _vkAppId = appId
        mapChangedByAPI[ConfigKeys.VKAPP_ID.value] = true
    }

    var googleServerClientId: String
        get() = _googleServerClientId
        set(value) {
            _googleServerClientId = value
            mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = true
        }

    var signInAppleServiceId: String
        get() = _signInAppleServiceId
        set(value) {
            _signInAppleServiceId = value
            mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = true
        }

    /**
     * True only for TEST; SANDBOX and REAL both give false.
     */
    val isTestZone: Boolean
        get() = internalZone == HiveZoneType.TEST

    /**
     * Flagging the key stops the XML parse from applying the file value. The parse also skips the
     * file value when core Configuration already holds a raw age gate value.
     */
    var ageGateU13: Boolean
        get() = internalAgeGateU13
        set(flag) {
            internalAgeGateU13 = flag
            mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] = true
        }

    /**
     * Both consent checks read the stored agreement data through findValueInAgreementScheme and
     * return false when the data or the key is missing.
     */
    fun getAgeGateU16Agree(): Boolean {
        return findValueInAgreementScheme("age_gate_u16_gdpr")
    }
    
    fun getLegalGuardianConsentAgree(): Boolean {
        return findValueInAgreementScheme("age_gate_threshold_consent")
    }

    /**
     * Combines the global age gate with a check on one hardware id key. The result is true when
     * ageGateU13 is set, or when the key is non-blank, present in Android.hwIds, and mapped there
     * to anything other than true.
     */
    fun getAgeGateU13(hwIdsKey: String?): Boolean {
        val hwIds = Android.hwIds
        // Example: with ageGateU13 false and hwIds {"k": false}, key "k" gives true, and {"k":
        // true} gives false. A null, blank or unknown key leaves the result to ageGateU13 alone.
        return ageGateU13 || (hwIdsKey != null && hwIdsKey.isNotBlank() &&
            hwIds.containsKey(hwIdsKey) && hwIds[hwIdsKey] != true)
    }

    var company: String
        get() = internalCompany
        set(company) {
            internalCompany = company
            mapChangedByAPI[ConfigKeys.COMPANY.value] = true
        }

    var companyIndex: Int
        get() = internalCompanyIndex
        set(companyIndex) {
            internalCompanyIndex = companyIndex
            mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] = true
        }

    var channel: String
        get() = internalChannel
        set(channel) {
            internalChannel = channel
            mapChangedByAPI[ConfigKeys.CHANNEL.value] = true
        }

    var crossPromotionBannerShowing: Boolean
        get() = internalCrossPromotionBannerShowing
        set(flag) {
            internalCrossPromotionBannerShowing = flag
            mapChangedByAPI[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = true
        }

    /**
     * Like the other API setters, this writes through the internal accessor and marks APP_ID, so
     * the XML appId is not applied afterwards.
     */
    var appId: String
        get() = internalAppId
        set(appId) {
            internalAppId = appId
            mapChangedByAPI[ConfigKeys.APP_ID.value] = true
        }

    /**
     * Read-only here; nothing in this object writes it.
     */
    val gameId: String
        get() = com.galvivo.core.Configuration.gameId

    /**
     * The value is stored and flagged before any logging, so the analytics calls below see the new
     * server id.
     */
    var serverId: String
        get() = internalServerId
        set(serverId) {
            internalServerId = serverId
            mapChangedByAPI[ConfigKeys.SERVER_ID.value] = true

            // The funnel and property-change events go out only once the SDK is set up; a server
            // id chosen earlier is just stored.
            if (HiveLifecycle.isSdkSetup()) {
                AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.SELECT_SERVER)

                AnalyticsImpl.onChangeProperty(HiveKeys.KEY_serverId.value, serverId)
            }

            // Whether or not setup has happened, a non-empty vid on the current account triggers
            // the server-select log. A null or empty vid sends nothing.
            HiveLifecycle.getAccount().vid?.let {
                if (it.isNotEmpty()) {
                    // 로그인 상태에서 서버 변경 시 로그 전달
                    AnalyticsImpl.sendLoginServerSelectLog()
                }
            }
        }

    /**
     * A call with internalCalled true updates the language without flagging it. A null language is
     * stored as an empty string. The XML parse here reads no language element, so the flag is only
     * recorded.
     */
    fun setHiveLanguage(gameLanguage: String?, internalCalled: Boolean) {
        if (!internalCalled) {
            mapChangedByAPI[ConfigKeys.GAME_LANGUAGE.value] = true
        }
        com.galvivo.core.Configuration.gameLanguage = gameLanguage ?: ""
    }

    var market: String
        get() = internalMarket
        set(market) {
            internalMarket = market
            mapChangedByAPI[ConfigKeys.MARKET.value] = true
        }

    var systemUI: Int
        get() = if (Util.getSystemUI() < 0) {
            0
        } else Util.getSystemUI()
        set(systemUI) {
            Util.setSystemUI(systemUI)
            mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] = true
        }

    var hiveOrientation: HiveOrientation
        get() = internalHiveOrientation
        set(orientation) {
            internalHiveOrientation = orientation
            mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] = true
        }

    /**
     * Neither recorded in mapChangedByAPI nor read from the XML. If an activity is already
     * initialized, the new style is applied at once to the most recent one with force true, which
     * overwrites its existing attributes; otherwise only the stored theme changes.
     */
    var hiveTheme: HiveTheme
        get() = com.galvivo.core.Configuration.hiveTheme
        set(theme) {
            com.galvivo.core.Configuration.hiveTheme = theme
            if (HiveActivity.isActivityInitialized) {
                val styleId = Resource.getHiveStyleId(HiveActivity.recentActivity)
                HiveActivity.recentActivity.theme.applyStyle(styleId, true)
            }
        }

    /**
     * These are plain pass-throughs to core Configuration and, unlike the flagged setters, leave
     * mapChangedByAPI untouched.
     */
    var hiveTimeZone: JSONObject
        get() = com.galvivo.core.Configuration.timezone
        set(tz) {
            com.galvivo.core.Configuration.timezone = tz
        }

    var hiveCertificationKey: String
        get() = com.galvivo.core.Configuration.hiveCertificationKey
        set(key) {
            com.galvivo.core.Configuration.hiveCertificationKey = key
        }

    val hiveCountry: String
        get() = com.galvivo.core.Configuration.hiveCountry

    fun getIsEEACountry(): Boolean {
        return com.galvivo.core.Configuration.isEEACountry
    }

    fun getIsGDPRCountry(): Boolean {
        return com.galvivo.core.Configuration.isGDPRCountry
    }

    /**
     * Flagging USE_LOG keeps the XML's useLog from overriding this choice on a later parse.
     */
    var useLog: Boolean
        get() = internalUseLog
        set(useLog) {
            internalUseLog = useLog
            mapChangedByAPI[ConfigKeys.USE_LOG.value] = true
        }

    var httpConnectTimeout: Int
        get() = internalHttpConnectTimeout
        set(value) {
            internalHttpConnectTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = true
        }

    var httpReadTimeout: Int
        get() = internalHttpReadTimeout
        set(value) {
            internalHttpReadTimeout = value
            mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] = true
        }

    /**
     * Stored only here; the XML fallback for this key is 50.
     */
    var maxGameLogSize: Int
        get() = _maxGameLogSize
        set(value) {
            _maxGameLogSize = value
            mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] = true
        }

    /**
     * Null and an empty list differ. With null, getProvidersFromHiveConfig leaves out the
     * permissions element for facebook; with an empty list it writes an empty permission array.
     */
    var facebookPermissions: List<String>?
        get() = _facebookPermissions
        set(value) {
            _facebookPermissions = value
            mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] = true
        }

    /**
     * These analytics and chat settings pass straight to their owners; they are not flagged and
     * not exported by toMap.
     */
    var analyticsQueueLimit: Int
        get() = AnalyticsImpl.analyticsQueueLimit
        set(value) {
            AnalyticsImpl.analyticsQueueLimit = value
        }

    var analyticsSendCycleSeconds: Float
        get() = AnalyticsImpl.analyticsSendCycleSeconds
        set(value) {
            AnalyticsImpl.analyticsSendCycleSeconds = value
        }

    var analyticsSendLimit: Int
        get() = AnalyticsImpl.analyticsSendLimit
        set(value) {
            AnalyticsImpl.analyticsSendLimit = value
        }

    var chatConnectionTimeout: Int
        get() = com.galvivo.core.Configuration.chatConnectionTimeout
        set(value) {
            com.galvivo.core.Configuration.chatConnectionTimeout = value
        }

    val exitEventEnabled: Boolean
        get() = com.galvivo.core.Configuration.isExitEventEnabled

    /**
     * Returns the field's own array, so any change a caller makes is seen by later readers and by
     * toMap.
     */
    fun getTrackers(): JSONArray = trackersJsonArray

    var hiveCommunityUrl: String
        get() = internalHiveCommunityUrl
        set(communityUrl) {
            internalHiveCommunityUrl = communityUrl
            mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] = true
        }

    /**
     * This setter does not flag its key, and the XML parse writes through it. Every parse
     * therefore reapplies the file value, or keeps the current one when the file has none.
     */
    var agreementDetermineBase: String
        get() = internalAgreementDetermineBase
        set(agreementDetermineBase) {
            internalAgreementDetermineBase = agreementDetermineBase
        }

    val isAgreementDetermineBaseAccount: Boolean
        get() = (!ageGateU13BeforeCallingSetup && agreementDetermineBase.lowercase(Locale.ROOT) == "account")

    val referenceSDKVersion: String
        get() = ModuleChecker.getLogHiveModuleVersionInfo()

    val hiveLanguage: String
        get() = com.galvivo.core.Configuration.gameLanguage

    /**
     * Replaces the whole tracker array and flags TRACKERS, so later parses ignore the XML trackers
     * element.
     */
    fun setTrackers(trackersJsonArray: JSONArray) {
        this.trackersJsonArray = trackersJsonArray
        mapChangedByAPI[ConfigKeys.TRACKERS.value] = true
    }

    /**
     * Not flagged, and not read from the XML in this object.
     */
    var useHercules: Boolean
        get() = internalUseHercules
        set(useHercules) {
            internalUseHercules = useHercules
        }

    /**
     * Looks the name up among the provider keys ignoring case, so "Facebook" finds "facebook". The
     * first matching key in iteration order is returned and logged.
     */
    fun getProviderFromHiveConfig(providerName: String): JSONObject {
        val providers = hiveConfigProviders

        // If the matching key's value is not a JSON object, getJSONObject throws and the empty
        // catch treats it like a missing provider.
        try {
            val keys: Iterator<String> = providers.keys()

            while (keys.hasNext()) {
                val key = keys.next()
                if (key.equals(providerName, true)) { // 대소문자 구분 없이 비교
                    return providers.getJSONObject(key).also {
                        LoggerImpl.iL("[getProviderFromHiveConfig] - $key : \n${it.toString(4)}")
                    }
                }
            }
        } catch (e: Exception) {
        }

        // Callers always get an object back, empty when nothing matched, so they must check for
        // missing fields rather than for null.
        LoggerImpl.e("[getProviderFromHiveConfig] - not exist '$providerName'")
        return JSONObject()
    }

    // properties 에 providers 가 없는 경우 개별 설정 값으로 providers 를 구성
    fun getProvidersFromHiveConfig(): JSONObject{
        // A providers element in the XML properties takes priority and is returned as is, without
        // any of the individual fields below merged in.
        var ret = hiveConfigProperties.optJSONObject("providers")

        if(ret != null) {
            return ret
        }

        ret = JSONObject()

        try {
            // Wraps the facebook permissions in nested objects with "@name" keys; for example
            // ["a","b"] becomes {"permissions":{"permission":[{"@name":"a"},{"@name":"b"}]}}. With
            // a null list the facebook entry is still added, but empty.
            var fb = JSONObject()
            val permissionList = facebookPermissions
            if (permissionList != null) {
                val permissionArray = JSONArray()
                for (permission in permissionList) {
                    val permissionObject = JSONObject()
                    permissionObject.put("@name", permission)
                    permissionArray.put(permissionObject)
                }
                fb.put("permissions", JSONObject().put("permission", permissionArray))
            }
            ret.put("facebook", fb)
        } catch (e: Exception) {
            // ignore
        }

        // The remaining entries copy current field values under keys prefixed with "@". Each entry
        // is added even when its id is empty.
        try {
            var google = JSONObject()
            google.put("@serverClientId", googleServerClientId)
            ret.put("google", google)
        } catch (e: Exception) {
            // ignore
        }

        try {
            var wechat = JSONObject()
            wechat.put("@id", wechatAppId)
            wechat.put("@secret", wechatAppSecret)
            wechat.put("@paymentKey", wechatPaymentKey)
            ret.put("wechat", wechat)
        } catch (e: Exception) {
            // ignore
        }

        try {
            var qq = JSONObject()
            qq.put("@id", getQQAppId())
            ret.put("qq", qq)
        } catch (e: Exception) {
            // ignore
        }

        try {
            var vk = JSONObject()
            vk.put("@id", getVKAppId())
            ret.put("vk", vk)
        } catch (e: Exception) {
            // ignore
        }

        try {
            var apple = JSONObject()
            apple.put("@serviceid", signInAppleServiceId)
            ret.put("signinwithapple", apple)
        } catch (e: Exception) {
            // ignore
        }

        // Handle trackers
        hiveConfigProperties.optJSONObject("trackers")?.let { track ->
            track.optJSONArray(ConfigKeys.TRACKER.value)?.let { trackerS ->
                for(i in 0..<trackerS.length()) {
                    // Reads only the array form of trackers.tracker and stores each entry under
                    // its own "@name". An entry without a name is skipped by the inner catch and
                    // the loop goes on. A tracker whose name matches a key written above replaces
                    // that entry.
                    try {
                        trackerS.optJSONObject(i)?.let { tracker ->
                            try {
                                val name = tracker.getString("@name")
                                ret.put(name, tracker)
                            } catch (e: Exception) {
                                // ignore
                            }
                        }
                    } catch(e: Exception) {
                        // ignore
                    }
                }
            }
        }

        // Logs the assembled result. This path runs only when the XML had no providers element.
        LoggerImpl.iL("getProvidersFromHiveConfig migration : \n${ret.toString(4)}")

        // Builds a new object on this path, so each call produces a separate copy from the fields
        // as they are at that time.
        return ret
    }

    /**
     * Blank or null data is ignored, and any existing entry for the service stays untouched.
     */
    fun setProvidersWithTracker(serviceName: String, trackerData: String?) {
        if (trackerData.isNullOrBlank()) {
            LoggerImpl.d("setProvidersWithTracker, data is empty")
            return
        }

        // 입력된 데이터를 JSONObject 객체로 변환 (실패 시 빈 객체)
        val trackerJson: JSONObject = try {
            JSONObject(trackerData)
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, json parse exception : $e")
            // Data that cannot be parsed still replaces the service's entry, with an empty object.
            JSONObject()
        }

        try {
            // Writes into the providers element of the current properties. When that element is
            // absent, the non-null assertion throws and the catch below only logs it, so nothing
            // is stored. The name is stored exactly as given, and getProviderFromHiveConfig later
            // finds it regardless of case.
            hiveConfigProperties.optJSONObject("providers")!!.put(serviceName, trackerJson)

            LoggerImpl.dL("setProvidersWithTracker, rewrite tracker settings($serviceName) : $trackerJson")
            LoggerImpl.dR("setProvidersWithTracker, rewrite tracker settings($serviceName)")
        } catch (e: Exception) {
            LoggerImpl.d("setProvidersWithTracker, set rewrite tracker exception : $e")
        }
    }

    /**
     * Defaults to true, the same as the XML fallback.
     */
    var authV1Agreement: Boolean
        get() = _authV1Agreement
        set(authV1Agreement) {
            _authV1Agreement = authV1Agreement
            mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] = true
        }

    val moduleVersion: String
        get() = com.galvivo.core.Configuration.getInterfaceVersion()

    /**
     * Builds the display string by putting fixed text in front of the core sdkVersion.
     */
    val peppermintNativeVersion: String
        get() = "Hive v.${com.galvivo.core.Configuration.sdkVersion}"

    fun getHivePermissionViewOn(): Boolean {
        return _hivePermissionViewOn
    }

    /**
     * 서비스에서 유저 부여 권한 설정 팝업노출 여부를 설정한다.(기본 값:true)
     */
    @Deprecated("4.16.2, GCPSDK4-906")
    fun setHivePermissionViewOn(flag: Boolean) {
        // The stored marker that the permission page was shown overrides the caller: once that
        // marker is non-empty, passing false still leaves the flag true.
        _hivePermissionViewOn = flag

        // 권한 안내 화면이 이미 표시된 경우 항상 true 로 간주
        if (!Property.INSTANCE.getValue(AuthKeys.PERMISSION_VIEW_PAGE_SHOWN).isNullOrEmpty()) {
            _hivePermissionViewOn = true
        }

        // The key is flagged even when the value was forced to true, so the XML value is not
        // applied afterwards in either case.
        mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = true
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        return PermissionImpl.getPermissionViewData(language)
    }

    fun getPermissions(): Map<Configuration.HIVEPermissionType, Any> {
        return _permissions
    }

    /**
     * Replaces the map wholesale. A call with no argument installs an empty map and still flags
     * PERMISSIONS, which also stops the XML parse from restoring the SDWRITE default.
     */
    fun setPermissions(value: Map<Configuration.HIVEPermissionType, Any> = LinkedHashMap()) {
        _permissions = value
        mapChangedByAPI[ConfigKeys.PERMISSIONS.value] = true
    }

    /**
     * Uses the cached metadata unless forceReload is set or nothing is cached yet.
     */
    fun getMetaData(key: String, forceReload: Boolean, listener: Configuration.GetMetaDataListener) {
        val metaData = com.galvivo.core.Configuration.metaData
        if (forceReload || metaData == null) {
            LoggerImpl.i("ConfigurationImpl.getMetaData() call server API")
            AuthV4Network.Provision.getMetadataInitInteraction(forceReload) { resultAPI, result ->
                if (resultAPI.isSuccess) {
                    LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Success")
                    // A missing key or a JSON null turns into the string "null" from toString,
                    // which is mapped to "". Other values become their string form; for example 1
                    // becomes "1" and a nested object becomes its JSON text.
                    listener.onGetMetaData(
                        resultAPI,
                        result?.response?.dataJSONObject?.opt(key).toString().let { if (it == "null") "" else it }
                    )
                } else {
                    LoggerImpl.d("ConfigurationImpl.getMetaData() call server API : Failed")
                    // Every failed request is reported with a fixed ResultAPI, code -8 and
                    // AuthV4InvalidResponseData, rather than the request's own result, together
                    // with an empty value.
                    listener.onGetMetaData(ResultAPI(-8, ResultAPI.Code.AuthV4InvalidResponseData), "")
                }
            }
        } else {
            LoggerImpl.i("ConfigurationImpl.getMetaData() not call server API")
            // Applies the same null-to-empty mapping as the network path and answers with a
            // default ResultAPI.
            val value = (metaData.opt(key) as Any?).toString().let { if (it == "null") "" else it }
            listener.onGetMetaData(ResultAPI(), value)
        }
    }

    /**
     * Builds a new LinkedHashMap in a fixed order for export. The age gate, timeouts,
     * maxGameLogSize, systemUI and useLog are turned into strings; the other values keep their
     * Boolean, Int, enum, list, map or JSONArray type, so readers must handle both forms.
     */
    fun toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map[ConfigKeys.AGE_GATE_U13.value] = internalAgeGateU13.toString()
        map[ConfigKeys.APP_ID.value] = appId
        map[ConfigKeys.COMPANY.value] = internalCompany
        map[ConfigKeys.COMPANY_INDEX.value] = internalCompanyIndex
        map[ConfigKeys.CHANNEL.value] = internalChannel
        map[ConfigKeys.CROSS_PROMOTION_BANNER_SHOWING.value] = internalCrossPromotionBannerShowing
        map[ConfigKeys.FACEBOOK_PERMISSIONS.value] = _facebookPermissions
        // hiveLanguage reads gameLanguage from core Configuration, which is where setHiveLanguage
        // stores it.
        map[ConfigKeys.GAME_LANGUAGE.value] = hiveLanguage
        map[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] = _googleServerClientId
        map[ConfigKeys.HIVE_ORIENTATION.value] = internalHiveOrientation
        map[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] = _hivePermissionViewOn
        map[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] = internalHttpConnectTimeout.toString()
        map[ConfigKeys.HTTP_READ_TIMEOUT.value] = internalHttpReadTimeout.toString()
        map[ConfigKeys.MARKET.value] = internalMarket
        map[ConfigKeys.MAX_GAMELOG_SIZE.value] = _maxGameLogSize.toString()
        // The permissions map and the trackers array are put in as the same objects the fields
        // hold.
        map[ConfigKeys.PERMISSIONS.value] = getPermissions()
        map[ConfigKeys.QQAPP_ID.value] = _qqAppId
        map[ConfigKeys.SERVER_ID.value] = internalServerId
        map[ConfigKeys.SYSTEM_UI.value] = Util.getSystemUI().toString()
        map[ConfigKeys.TRACKERS.value] = trackersJsonArray
        map[ConfigKeys.USE_LOG.value] = internalUseLog.toString()
        map[ConfigKeys.VKAPP_ID.value] = _vkAppId
        map[ConfigKeys.WECHATAPP_ID.value] = _wechatAppId
        map[ConfigKeys.WECHATAPP_SECRET.value] = _wechatAppSecret
        map[ConfigKeys.WECHATPAYMENT_KEY.value] = _wechatPaymentKey
        // Exports the zone by enum name, the same form the XML parse builds by uppercasing and
        // passes to valueOf.
        map[ConfigKeys.ZONE.value] = internalZone.name
        map[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] = _signInAppleServiceId
        map[ConfigKeys.AUTH_V1_AGREEMENT.value] = _authV1Agreement
        map[ConfigKeys.HIVE_COMMUNITY_URL.value] = internalHiveCommunityUrl
        map[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] = internalAgreementDetermineBase
        return map
    }

    // hive_config.xml 의 properties 를 읽어 API 로 변경되지 않은 설정에 적용
    private fun parseXmlConfigurationFile(context: Context?, filename: String) : Boolean {
        // Without a context no resource can be opened, so the parse fails early and leaves every
        // setting as it was.
        if (context == null) {
            Log.e(
                "Hive",
                "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()"
            )
            return false
        }

        // A missing resource also fails early, before any setting is touched.
        val ins = Resource.openRawResource(context, filename)
        if (ins == null) {
            Log.e("Hive", "$filename file not found!")
            return false
        }

        val jsonXmlInfo = Resource.readXmlToJSON(ins)
        // A null conversion result is treated as a file in an invalid format, again before
        // anything is applied.
        if (jsonXmlInfo == null) {
            Log.e("Hive", "hive_config.xml file is invalid format!")
            return false
        }

        try {
            // getJSONObject throws when the root has no properties object, and the catch at the
            // end turns that into false before anything is applied.
            val jProperties = jsonXmlInfo.getJSONObject("properties")
            LoggerImpl.dL("Hive", "[hiveConfigProperties] : \n${jProperties.toString(4)}")

            // The new properties go in before the tracker rewrites below, because
            // setProvidersWithTracker writes into this object's providers element.
            hiveConfigProperties = jProperties

            // Writes the stored tracker settings for three services into the providers element. A
            // blank stored value leaves the file's entry for that service as it is.
            setProvidersWithTracker("Singular", Property.INSTANCE.getValue("trackerSDKV1Singular"))
            setProvidersWithTracker("Adjust", Property.INSTANCE.getValue("trackerSDKV1Adjust"))
            setProvidersWithTracker("AppsFlyer", Property.INSTANCE.getValue("trackerSDKV1AppsFlyer"))

            // API 에서 설정한 값이 있으면 API 설정이 우선
            if (mapChangedByAPI[ConfigKeys.APP_ID.value] == false) {
                // The current app id serves as the fallback, so a file without appId keeps the
                // existing value.
                internalAppId = jProperties.optString(ConfigKeys.APP_ID.value, internalAppId)
            }

            if (mapChangedByAPI[ConfigKeys.ZONE.value] == false) {
                LoggerImpl.w("[Configuration] From version 26.0.0, <zone> in hive_config.xml is no longer supported. Use Configuration.class setZone() API instead.")

                // The file value, or REAL's value string when the element is absent, is uppercased
                // and passed to valueOf; "sandbox", for example, becomes SANDBOX. A string that
                // names no constant makes valueOf throw, which ends the parse in the outer catch
                // with false and leaves every later setting in this pass unapplied.
                internalZone =
                    HiveZoneType.valueOf(
                        jProperties.optString(ConfigKeys.ZONE.value, HiveZoneType.REAL.value).uppercase(Locale.US)
                    )
            }

            if (mapChangedByAPI[ConfigKeys.USE_LOG.value] == false) {
                internalUseLog = jProperties.optBoolean(ConfigKeys.USE_LOG.value, false)
            }

            // core 에 저장된 값이 없는 경우에만 xml 값 적용
            if (mapChangedByAPI[ConfigKeys.AGE_GATE_U13.value] == false &&
                    (com.galvivo.core.Configuration.rawValueAgeGateU13 == null)) {
                // The file age gate applies only when the key was not set through the API and core
                // Configuration reports no stored raw value, so a persisted choice outranks the
                // file.
                internalAgeGateU13 = jProperties.optBoolean(ConfigKeys.AGE_GATE_U13.value, false)
            }

            if (mapChangedByAPI[ConfigKeys.SERVER_ID.value] == false) {
                // From here on, a missing element resets the setting to a fixed default rather
                // than keeping the current value: an empty server id, false for useLog above,
                // "C2S" for company and channel, 1 for companyIndex, an empty market, true for
                // authV1Agreement, 8 for both timeouts and 50 for maxGameLogSize.
                internalServerId = jProperties.optString(ConfigKeys.SERVER_ID.value, "")
            }

            // SDWRITE 기본값 false, xml 에 설정된 경우 해당 값 사용
            if (mapChangedByAPI[ConfigKeys.PERMISSIONS.value] == false) {
                // The new map is installed before it is filled, so the SDWRITE entry added next is
                // visible through _permissions. SDWRITE is true only when the permissions element
                // holds that key with the exact string "true"; "TRUE" or a missing element gives
                // false.
                val permissionMap = HashMap<Configuration.HIVEPermissionType, Any>()
                _permissions = permissionMap
                permissionMap[Configuration.HIVEPermissionType.SDWRITE] = false

                jProperties.optJSONObject(ConfigKeys.PERMISSIONS.value)?.let {
                    permissionMap[Configuration.HIVEPermissionType.SDWRITE] =
                        ("true" == it.optString(Configuration.HIVEPermissionType.SDWRITE.value, "false"))
                }
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY.value] == false) {
                internalCompany = jProperties.optString(ConfigKeys.COMPANY.value, "C2S")
            }

            if (mapChangedByAPI[ConfigKeys.COMPANY_INDEX.value] == false) {
                internalCompanyIndex = jProperties.optInt(ConfigKeys.COMPANY_INDEX.value, 1) // default는 1
            }

            if (mapChangedByAPI[ConfigKeys.CHANNEL.value] == false) {
                internalChannel = jProperties.optString(ConfigKeys.CHANNEL.value, "C2S")
            }

            if (mapChangedByAPI[ConfigKeys.MARKET.value] == false) {
                internalMarket = jProperties.optString(ConfigKeys.MARKET.value, "")
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_ORIENTATION.value] == false) {
                // getEnum gets the element's text, or an empty string when the element is absent,
                // and HiveOrientation decides what that maps to.
                internalHiveOrientation =
                    HiveOrientation.getEnum(jProperties.optString(ConfigKeys.HIVE_ORIENTATION.value))
            }

            if (mapChangedByAPI[ConfigKeys.AUTH_V1_AGREEMENT.value] == false) {
                _authV1Agreement = jProperties.optBoolean(ConfigKeys.AUTH_V1_AGREEMENT.value, true)
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_CONNECT_TIMEOUT.value] == false) {
                internalHttpConnectTimeout = jProperties.optInt(ConfigKeys.HTTP_CONNECT_TIMEOUT.value, 8)
            }

            if (mapChangedByAPI[ConfigKeys.HTTP_READ_TIMEOUT.value] == false) {
                internalHttpReadTimeout = jProperties.optInt(ConfigKeys.HTTP_READ_TIMEOUT.value, 8)
            }

            if (mapChangedByAPI[ConfigKeys.MAX_GAMELOG_SIZE.value] == false) {
                _maxGameLogSize = jProperties.optInt(ConfigKeys.MAX_GAMELOG_SIZE.value, 50)
            }

            if (mapChangedByAPI[ConfigKeys.FACEBOOK_PERMISSIONS.value] == false) {
                val json = jProperties.optJSONObject(ConfigKeys.FACEBOOK_PERMISSIONS.value)
                // There are three outcomes. No element sets the list to null. An element that is
                // not an object, or an object without "value", gives an empty list. Otherwise
                // "value" as an array gives each of its entries, and as a single value gives a
                // one-item list, so {"value":"email"} gives ["email"].
                if (!jProperties.has(ConfigKeys.FACEBOOK_PERMISSIONS.value)) {
                    _facebookPermissions = null
                } else {
                    val permissions = ArrayList<String>()
                    if (json != null) {
                        val permissionsArray = json.optJSONArray("value") ?: JSONArray().also {
                            if (json.has("value")) {
                                it.put(json.optString("value"))
                            }
                        }
                        for (index in 0..<permissionsArray.length()) {
                            permissions.add(permissionsArray.optString(index))
                        }
                    }
                    _facebookPermissions = permissions
                }
            }

            // tracker 가 배열 또는 단일 객체로 설정될 수 있음
            if (mapChangedByAPI[ConfigKeys.TRACKERS.value] == false) {
                // A tracker array is used as is, and a single tracker object is wrapped into a
                // one-element array. A trackers element with neither form keeps the current array,
                // and so does a file with no trackers element. This is separate from the
                // array-only tracker scan in getProvidersFromHiveConfig.
                val data = jProperties.optJSONObject(ConfigKeys.TRACKERS.value)
                data?.let {
                    val fromArray = it.optJSONArray(ConfigKeys.TRACKER.value)
                    if (fromArray != null) {
                        trackersJsonArray = fromArray
                    } else if (it.has(ConfigKeys.TRACKER.value)) {
                        val fromObject = it.optJSONObject(ConfigKeys.TRACKER.value)
                        val merge = JSONArray()
                        merge.put(fromObject)
                        trackersJsonArray = merge
                    }
                }
            }

            if (mapChangedByAPI[ConfigKeys.QQAPP_ID.value] == false) {
                // These string ids go through Android.jsonOptString with the current value as the
                // fallback.
                _qqAppId = Android.jsonOptString(jProperties, ConfigKeys.QQAPP_ID.value, getQQAppId())
            }

            if (mapChangedByAPI[ConfigKeys.VKAPP_ID.value] == false) {
                _vkAppId = Android.jsonOptString(jProperties, ConfigKeys.VKAPP_ID.value, getVKAppId())
            }

            if (mapChangedByAPI[ConfigKeys.WECHATAPP_ID.value] == false) {
                _wechatAppId = Android.jsonOptString(jProperties, ConfigKeys.WECHATAPP_ID.value, wechatAppId)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATAPP_SECRET.value] == false) {
                _wechatAppSecret = Android.jsonOptString(jProperties, ConfigKeys.WECHATAPP_SECRET.value, wechatAppSecret)
            }

            if (mapChangedByAPI[ConfigKeys.WECHATPAYMENT_KEY.value] == false) {
                _wechatPaymentKey = Android.jsonOptString(jProperties, ConfigKeys.WECHATPAYMENT_KEY.value, wechatPaymentKey)
            }

            if (mapChangedByAPI[ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value] == false) {
                _googleServerClientId = Android.jsonOptString(jProperties, ConfigKeys.GOOGLE_SERVER_CLIENT_ID.value, googleServerClientId)
            }

            if (mapChangedByAPI[ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value] == false) {
                _signInAppleServiceId = Android.jsonOptString(jProperties, ConfigKeys.SIGN_IN_APPLE_SERVICE_ID.value, signInAppleServiceId)
            }

            if (mapChangedByAPI[ConfigKeys.SYSTEM_UI.value] == false) {
                // systemUI is stored through Util and defaults to 0 when the file has none.
                Util.setSystemUI(jProperties.optInt(ConfigKeys.SYSTEM_UI.value, 0))
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value] == false) {
                // 설정 값이 없는 경우 default 를 true 로 놓음
                _hivePermissionViewOn = jProperties.optBoolean(ConfigKeys.HIVE_PERMISSSION_VIEW_ON.value, true)
            }

            if (mapChangedByAPI[ConfigKeys.HIVE_COMMUNITY_URL.value] == false) {
                internalHiveCommunityUrl = Android.jsonOptString(jProperties, ConfigKeys.HIVE_COMMUNITY_URL.value, hiveCommunityUrl)
            }

            if (mapChangedByAPI[ConfigKeys.AGREEMENT_DETERMINE_BASE.value] == false) {
                // Writes through the public setter, which does not flag the key, and nothing in
                // this object ever marks this key as true, so this branch runs on every parse.
                agreementDetermineBase = Android.jsonOptString(jProperties, ConfigKeys.AGREEMENT_DETERMINE_BASE.value, agreementDetermineBase)
            }

            if (mapChangedByAPI[ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value] == false) {
                // Accepts "value" either as an array or as a single string, and uppercases each
                // entry with the root locale, so "abc" becomes "ABC". A blank single value gives
                // an empty list that still replaces the core setting; when the element is absent,
                // the core setting is left alone.
                jProperties.optJSONObject(ConfigKeys.UNSUPPORTED_UA_SHARE_TYPE.value)?.also { json ->
                    val jsonArray = json.optJSONArray("value") ?: JSONArray().also {
                        val privateValue = json.optString("value")
                        if (!privateValue.isNullOrBlank()) {
                            it.put(privateValue)
                        }
                    }

                    val arrayList: ArrayList<String> = ArrayList()
                    for (i in 0..<jsonArray.length()) {
                        // 대소문자 모두 허용하기 위해 대문자로 변환
                        val data = jsonArray.optString(i).uppercase(Locale.ROOT)
                        arrayList.add(data)
                    }

                    com.galvivo.core.Configuration.unsupportedUAShareType = arrayList
                }
            }
        } catch (e: Exception) {
            // An exception stops the parse where it happened: settings applied before that point
            // stay applied, and those after it are not applied.
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * Public entry that parses the fixed hive_config resource with the context held in
     * Configuration, and rebuilds the providers for HiveLifecycle only when that parse succeeds.
     * It can be called again once a context is set; mapChangedByAPI is not reset here, so API-set
     * values still win.
     */
    fun parseXmlConfigurationFile(): Boolean {
        val result = parseXmlConfigurationFile(com.galvivo.Configuration.context, "hive_config")
        if (result) {
            HiveLifecycle.hiveConfigProviders = getProvidersFromHiveConfig()
        }
        return result
    }

    /**
     * Applies optional arguments through the same public setters an app would call, so each
     * applied value is flagged and protected from later XML parses. Keys that are absent or empty,
     * and a timeout that is not positive, leave the current setting alone.
     */
    fun parseArgConfigurationData(context: Context?, argJsonData: JSONObject): Boolean {
        Log.e("Hive", "ConfigurationImpl parseArgConfigurationData")
        if (context == null) {
            Log.e(
                "Hive",
                "context is null, Call to com.galvivo.Configuration.setContext() on Activity.onCreate()"
            )
            return false
        }

        try {
            Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, parse data start")

            // showLog
            if (argJsonData.has("showLog")) {
                // showLog can only switch logging on. false is ignored, only logEnable is set and
                // not coreLogEnable, and USE_LOG is not flagged, so an XML useLog parsed later can
                // still turn logging off.
                if (argJsonData.optBoolean("showLog")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, showLog true")
                    Logger.logEnable = true
                }
            }

            // useSandbox
            if (argJsonData.has("useSandbox")) {
                // true selects SANDBOX and false selects REAL; both go through setZone and so are
                // ignored once the SDK is set up.
                if (argJsonData.optBoolean("useSandbox")) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, useSandbox")
                    setZone(HiveZoneType.SANDBOX)
                } else {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, useLive")
                    setZone(HiveZoneType.REAL)
                }
            }

            // appId
            if (argJsonData.has("appId")) {
                val tempStr = argJsonData.optString("appId")
                if (tempStr != null && !tempStr.isEmpty()) {
                    Log.i("Hive", "ConfigurationImpl parseArgConfigurationData, appId")
                    appId = argJsonData.optString("appId")
                }
            }

            // permissionWriteExternalStorage
            if (argJsonData.has("permissionWriteExternalStorage")) {
                // This map is local to the branch. Its values are stored as booleans below.
                var tempArr = HashMap<Configuration.HIVEPermissionType, String>()

                if (argJsonData.optBoolean("permissionWriteExternalStorage")) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage true"
                    )
                    tempArr[Configuration.HIVEPermissionType.SDWRITE] = "true"
                } else {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, permissionWriteExternalStorage false"
                    )
                    tempArr[Configuration.HIVEPermissionType.SDWRITE] = "false"
                }
                // toBoolean turns the stored "true" or "false" back into a Boolean. setPermissions
                // then gets a map that holds only SDWRITE, which replaces any other permission
                // entries.
                setPermissions(tempArr.mapValues { it.value.toBoolean() })
            }

            // serverId
            if (argJsonData.has("serverId")) {
                val tempStr = argJsonData.optString("serverId")
                if (tempStr != null && !tempStr.isEmpty()) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, serverId : " + argJsonData.optString(
                            "serverId"
                        )
                    )
                    // Goes through the serverId setter, so after setup this also sends the
                    // analytics events.
                    serverId = argJsonData.optString("serverId")
                }
            }

            // language
            if (argJsonData.has("gameLanguage")) {
                val tempStr = argJsonData.optString("gameLanguage")
                if (tempStr != null && !tempStr.isEmpty()) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, gameLanguage : " + argJsonData.optString(
                            "gameLanguage"
                        )
                    )
                    // Passed with internalCalled false, so the language is flagged as set by the
                    // API.
                    setHiveLanguage(argJsonData.optString("gameLanguage"), false)
                }
            }

            // Notice show or not
            if (argJsonData.has("showNotice")) {
                if (!argJsonData.optBoolean("showNotice")) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showNotice false"
                    )
                    // The notice popup choice goes straight to AuthImpl; it has no ConfigKeys
                    // entry and no XML counterpart in this object.
                    AuthImpl.setShowsNoticePopup(false)
                } else {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showNotice true"
                    )
                    AuthImpl.setShowsNoticePopup(true)
                }
            }

            // channel
            if (argJsonData.has("channel")) {
                val tempStr = argJsonData.optString("channel")
                if (tempStr != null && !tempStr.isEmpty()) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, channel : " + argJsonData.optString(
                            "channel"
                        )
                    )
                    // Reads the same "channel" key again; the "C2S" fallback cannot apply because
                    // the value was already checked to be non-empty.
                    channel = argJsonData.optString(ConfigKeys.CHANNEL.value, "C2S")
                }
            }

            // httpConnectTimeout
            if (argJsonData.has("timeoutSeconds")) {
                if (argJsonData.optInt("timeoutSeconds") > 0) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, timeoutSeconds : " + argJsonData.optInt(
                            "timeoutSeconds"
                        )
                    )
                    // Sets only the connect timeout; the read timeout keeps its value. For
                    // example, 15 sets 15 seconds, while 0 or a negative number is skipped.
                    httpConnectTimeout = argJsonData.optInt("timeoutSeconds")
                }
            }

            // 약관동의 이후 유저 권한 안내 화면 표시 온/오프 처리
            // 표시하지 않는 경우 value에 false 설정
            if (argJsonData.has("showHivePermissionView")) {
                if (!argJsonData.optBoolean("showHivePermissionView")) {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showHivePermissionView false"
                    )
                    // A false here can still end up true if the permission page was already shown,
                    // because of the override in setHivePermissionViewOn.
                    setHivePermissionViewOn(false)
                } else {
                    Log.i(
                        "Hive",
                        "ConfigurationImpl parseArgConfigurationData, showHivePermissionView true"
                    )
                    setHivePermissionViewOn(true)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }

        return true
    }

    /**
     * Writes each value straight to the matching core Configuration field, with no change flag.
     * The fields of this object with similar names do not change; for example, the
     * wechatPaymentKey case here leaves the wechatPaymentKey property above unchanged.
     */
    fun setConfigurations(configType: Configuration.HiveConfigType, value: String) {
        when(configType) {
            Configuration.HiveConfigType.googleServerClientId -> {
                com.galvivo.core.Configuration.googleServerClientId = value
            }
            Configuration.HiveConfigType.googlePlayGamesServerClientId -> {
                com.galvivo.core.Configuration.googlePlayGamesServerClientId = value
            }
            Configuration.HiveConfigType.wechatSecret -> {
                com.galvivo.core.Configuration.wechatSecret = value
            }
            Configuration.HiveConfigType.wechatPaymentKey -> {
                com.galvivo.core.Configuration.wechatPaymentKey = value
            }
            Configuration.HiveConfigType.adjustKey -> {
                com.galvivo.core.Configuration.adjustKey = value
            }
            Configuration.HiveConfigType.singularKey -> {
                com.galvivo.core.Configuration.singularKey = value
            }
            Configuration.HiveConfigType.appsflyerKey -> {
                com.galvivo.core.Configuration.appsflyerKey = value
            }
            Configuration.HiveConfigType.airbridgeKey -> {
                com.galvivo.core.Configuration.airbridgeKey = value
            }
            Configuration.HiveConfigType.airbridgeAppName -> {
                com.galvivo.core.Configuration.airbridgeAppName = value
            }
            Configuration.HiveConfigType.airbridgeSecretId -> {
                com.galvivo.core.Configuration.airbridgeSecretId = value
            }
            Configuration.HiveConfigType.airbridgeSecret -> {
                com.galvivo.core.Configuration.airbridgeSecret = value
            }
        }
    }
}
