/*
 * Exposes SDK settings to game code through one singleton whose members are all @JvmStatic, so
 * Java callers can reach them as static members. Almost every property only forwards reads and
 * writes to ConfigurationImpl; context is the exception and goes through HiveActivity and
 * HiveCoreInitializer. Several properties convert between the nested public enums and same-named
 * core enums by matching their string values. updateGameLanguage and updateServerId first store
 * the new value and then tell the push and promotion modules to refresh. Each nested getEnum scans
 * its constants for an exact string match and returns a fixed default when nothing matches.
 */
package com.galvivo

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.push.PushImpl
import org.json.JSONArray
import java.util.Locale

object Configuration {

    /**
     * Resolves to "Configuration" and is the log tag for the api logging calls in this object,
     * except setConfigurations, which logs under AuthV4.TAG.
     */
    @JvmStatic
    val TAG: String = Configuration::class.java.simpleName

    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun setHivePermissionViewOn(isOn: Boolean) {
        ConfigurationImpl.setHivePermissionViewOn(isOn)
    }

    @JvmStatic
    var ageGateU13: Boolean
        get(){
            return ConfigurationImpl.ageGateU13
        }
        set(value) {
            ConfigurationImpl.ageGateU13 = value
        }

    @JvmStatic
    var ageGateU16Agree: Boolean
        get(){
            return ConfigurationImpl.getAgeGateU16Agree()
        }
        // Read-only for callers; assignments are ignored.
        private set(value) {}

    @JvmStatic
    var analyticsQueueLimit: Int
        get(){
            return ConfigurationImpl.analyticsQueueLimit
        }
        set(value) {
            ConfigurationImpl.analyticsQueueLimit = value
        }

    @JvmStatic
    var analyticsSendCycleSeconds: Float
        get(){
            return ConfigurationImpl.analyticsSendCycleSeconds
        }
        set(value) {
            ConfigurationImpl.analyticsSendCycleSeconds = value
        }

    @JvmStatic
    var analyticsSendLimit: Int
        get(){
            return ConfigurationImpl.analyticsSendLimit
        }
        set(value) {
            ConfigurationImpl.analyticsSendLimit = value
        }

    @JvmStatic
    var appId: String
        get(){
            return ConfigurationImpl.appId
        }
        set(value) {
            ConfigurationImpl.appId = value
        }

    @JvmStatic
    var channel: String
        get(){
            return ConfigurationImpl.channel
        }
        set(value) {
            ConfigurationImpl.channel = value
        }

    @JvmStatic
    var chatConnectionTimeout: Int
        get(){
            return ConfigurationImpl.chatConnectionTimeout
        }
        set(value) {
            ConfigurationImpl.chatConnectionTimeout = value
        }

    @JvmStatic
    var company: String
        get(){
            return ConfigurationImpl.company
        }
        set(value) {
            ConfigurationImpl.company = value
        }

    @JvmStatic
    var companyIndex: Int
        get(){
            return ConfigurationImpl.companyIndex
        }
        set(value) {
            ConfigurationImpl.companyIndex = value
        }

    @JvmStatic
    val configuration: Map<String, Any?>?
        get(){
            // Calls parseXmlConfigurationFile on every read, so callers should cache the result
            // rather than read it in a loop; null means parsing reported failure, otherwise the
            // map comes from ConfigurationImpl.toMap().
            val result = ConfigurationImpl.parseXmlConfigurationFile()
            return if (result) ConfigurationImpl.toMap() else null
        }

    @JvmStatic
    var context: Context
        get(){
            // Prefers the most recent activity once HiveActivity reports it is initialized; before
            // that, the context stored by the setter or by HiveCoreInitializer is returned.
            return if (HiveActivity.isActivityInitialized) HiveActivity.recentActivity else HiveCoreInitializer.initContext
        }
        set(value) {
            // Stores the application context, so a passed Activity is not held beyond its
            // lifetime; the given context itself is kept only when applicationContext is null.
            HiveCoreInitializer.initContext = value.applicationContext ?: value
        }

    @JvmStatic
    var crossPromotionBannerShowing: Boolean
        get(){
            return ConfigurationImpl.crossPromotionBannerShowing
        }
        set(boole) {
            ConfigurationImpl.crossPromotionBannerShowing = boole
        }


    @JvmStatic
    var facebookPermissions: List<String>?
        get(){
            return ConfigurationImpl.facebookPermissions
        }
        set(value) {
            ConfigurationImpl.facebookPermissions = value
        }

    @JvmStatic
    var gameLanguage: String
        get() {
            // The getter reads hiveLanguage directly, while the setter goes through
            // setHiveLanguage; assigning here does not notify push or promotion, whereas
            // updateGameLanguage does.
            return ConfigurationImpl.hiveLanguage
        }
        set(value) {
            ConfigurationImpl.setHiveLanguage(value, false)
        }

    @JvmStatic
    var hiveCertificationKey: String
        get() {
            return ConfigurationImpl.hiveCertificationKey
        }
        set(value) {
            ConfigurationImpl.hiveCertificationKey = value
        }

    @JvmStatic
    var hiveCommunityUrl: String
        get() {
            return ConfigurationImpl.hiveCommunityUrl
        }
        set(value) {
            ConfigurationImpl.hiveCommunityUrl = value
        }

    @JvmStatic
    val hiveCountry: String
        get() {
            return ConfigurationImpl.hiveCountry
        }

    @JvmStatic
    var hiveOrientation: String
        get() {
            // Exposes the core orientation as its string value, and the setter parses strings with
            // HiveOrientation.getEnum, so callers work only with strings.
            return ConfigurationImpl.hiveOrientation.value
        }
        set(value) {
            ConfigurationImpl.hiveOrientation = HiveOrientation.getEnum(value)
        }

    // Resolved on first use; null when the promotion module is not available.
    private val hivePromotion: HivePromotion? by lazy {
        // The module lookup runs once on first access, and a null result is cached as well, so the
        // lookup is not retried later.
        HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
    }

    @JvmStatic
    val hiveSDKVersion: String
        get() {
            // Returned as a literal rather than read from ConfigurationImpl, unlike
            // referenceSDKVersion.
            return "4.26.4.0"
        }

    @JvmStatic
    var hiveTheme: HiveTheme
        get() {
            // Bridges the core theme enum and the nested HiveTheme by value string; a core value
            // "hiveDark" becomes HiveDark, and any unmatched value falls back to HiveLight.
            return HiveTheme.getEnum(ConfigurationImpl.hiveTheme.value)
        }
        set(value) {
            ConfigurationImpl.hiveTheme = com.galvivo.core.configuration.HiveTheme.getEnum(value.value)
        }

    @JvmStatic
    val hiveTimeZone: String
        get() {
            return ConfigurationImpl.hiveTimeZone.toString()
        }

    @JvmStatic
    var legalGuardianConsentAgree: Boolean
        get() {
            return ConfigurationImpl.getLegalGuardianConsentAgree()
        }
        // Read-only for callers; assignments are ignored.
        private set(value) {}

    @JvmStatic
    var httpConnectTimeout: Int
        get() {
            return ConfigurationImpl.httpConnectTimeout
        }
        set(value) {
            ConfigurationImpl.httpConnectTimeout = value
        }

    @JvmStatic
    var httpReadTimeout: Int
        get() {
            return ConfigurationImpl.httpReadTimeout
        }
        set(value) {
            ConfigurationImpl.httpReadTimeout = value
        }

    @JvmStatic
    var market: String
        get() {
            return ConfigurationImpl.market
        }
        set(value) {
            ConfigurationImpl.market = value
        }

    @JvmStatic
    var maxGameLogSize: Int
        get () {
            return ConfigurationImpl.maxGameLogSize
        }
        set(value) {
            ConfigurationImpl.maxGameLogSize = value

        }

    @JvmStatic
    fun getMetaData(key: String, forceReload: Boolean, listener: Configuration.GetMetaDataListener) {
        // Only the listener's string form is logged; key and forceReload are passed on without
        // being logged.
        LoggerImpl.apiCalledLog(TAG, String.format("listener = %s", listener))
        // The outcome reaches the caller later through listener.onGetMetaData with a ResultAPI and
        // the data string.
        ConfigurationImpl.getMetaData(key, forceReload, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    @JvmStatic
    fun getPermissionViewData(language: HiveLanguage): Permission.PermissionViewData? {
        // Converts the nested language to the core enum by its value string, for example
        // LanguageKO becomes the core constant whose value is "ko".
        return ConfigurationImpl.getPermissionViewData(com.galvivo.core.configuration.HiveLanguage.getEnum(language.value))
    }

    @JvmStatic
    var permissions: Map<HIVEPermissionType, Any>
        get() {
            return ConfigurationImpl.getPermissions()
        }
        set(value) {
            ConfigurationImpl.setPermissions(value)
        }

    @JvmStatic
    val qqAppId: String?
        get() {
            return ConfigurationImpl.getQQAppId()
        }

    @JvmStatic
    val referenceSDKVersion: String
        get() {
            return ConfigurationImpl.referenceSDKVersion
        }

    @JvmStatic
    var serverId: String
        get() {
            return ConfigurationImpl.serverId
        }
        set(value) {
            ConfigurationImpl.serverId = value
        }

    @JvmStatic
    var systemUI: Int
        get() {
            return ConfigurationImpl.systemUI
        }
        set(boole) {
            ConfigurationImpl.systemUI = boole
        }

    @JvmStatic
    var trackers: JSONArray
        get() {
            return ConfigurationImpl.getTrackers()
        }
        set(value) {
            ConfigurationImpl.setTrackers(value)
        }

    @JvmStatic
    var useHercules: Boolean
        get() {
            return ConfigurationImpl.useHercules
        }
        set(boole) {
            ConfigurationImpl.useHercules = boole
        }

    @JvmStatic
    var useLog: Boolean
        get() {
            return ConfigurationImpl.useLog
        }
        set(boole) {
            ConfigurationImpl.useLog = boole
        }

    @JvmStatic
    var vkAppId: String
        get() {
            return ConfigurationImpl.getVKAppId()
        }
        set(value) {
            ConfigurationImpl.setVKAppId(value)
        }

    @JvmStatic
    val wechatAppId: String?
        get() {
            return ConfigurationImpl.wechatAppId
        }

    @JvmStatic
    val wechatAppSecret: String?
        get() {
            return ConfigurationImpl.wechatAppSecret
        }

    @JvmStatic
    val wechatPaymentKey: String?
        get() {
            return ConfigurationImpl.wechatPaymentKey
        }

    @JvmStatic
    var zone: ZoneType
        get() {
            // An unmatched core zone value maps to REAL through ZoneType.getEnum.
            return ZoneType.getEnum(ConfigurationImpl.zone.value)
        }
        set(value) {
            // Goes through setZone rather than a plain assignment, so any logic in
            // ConfigurationImpl.setZone runs on each change.
            ConfigurationImpl.setZone(HiveZoneType.getEnum(value.value))
        }

    @JvmStatic
    fun isTestZone(): Boolean {
        // Logs the call but, unlike most api methods here, writes no return log.
        LoggerImpl.apiCalledLog(TAG, "")
        return ConfigurationImpl.isTestZone
    }

    @JvmStatic
    fun setConfigurations(configType: HiveConfigType, value: String) {
        // Only the config type is logged; the value string, which can be a key or secret, is not
        // written to the log.
        LoggerImpl.apiCalledLog(AuthV4.TAG, "configType: ${configType.value}")
        ConfigurationImpl.setConfigurations(configType, value)
        LoggerImpl.apiReturnLog(AuthV4.TAG, "")
    }

    @JvmStatic
    fun setTestZone() {
        LoggerImpl.apiCalledLog(TAG, "")
        ConfigurationImpl.setTestZone()
    }

    @JvmStatic
    fun updateGameLanguage(language: String) {
        LoggerImpl.apiCalledLog(TAG, language)
        // Stores the language before the notifications below, so push and promotion read the new
        // value when they refresh.
        gameLanguage = language
        PushImpl.onUpdateGameLanguage()
        // Skipped without error when the promotion module is not registered.
        hivePromotion?.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    @JvmStatic
    fun updateServerId(serverId: String) {
        LoggerImpl.apiCalledLog(TAG, serverId)
        // this selects the object's property, since the parameter has the same name; it must be
        // set before the notifications so they see the new id.
        this.serverId = serverId
        PushImpl.onUpdateServerId()
        hivePromotion?.updatePromotionData()
        LoggerImpl.apiReturnLog(TAG, "")
    }

    enum class GoogleSignInMethod(val value: String) {
        GoogleSignIn("googleSignIn"),
        GoogleCredentialSignIn("googleCredentialSignIn");

        companion object {
            /**
             * The match is exact and case-sensitive, so "googlesignin" or an empty string returns
             * GoogleSignIn, the default.
             */
            fun getEnum(value: String): GoogleSignInMethod {
                for (v in values()) {
                    if (value == v.value) return v
                }
                return GoogleSignIn
            }
        }
    }

    /**
     * Unlike the other enums here, this one has no getEnum, so a string has to be matched against
     * value by the caller.
     */
    enum class HIVECustomUIType(val value: String) {
        SIGN_IN("signIn"),
        CONNECT("connect"),
        ACHIEVEMENT("achievement"),
        SYNC_ACCOUNT("syncAccount")
    }

    @Deprecated("4.16.2, GCPSDK4-906")
    enum class HIVEPermissionType(val value: String) {
        SDWRITE("sdwrite"), // storage(R/W)
    }

    /**
     * Selects which setting setConfigurations writes; each constant's name equals its value
     * string.
     */
    enum class HiveConfigType(val value: String) {
        googleServerClientId("googleServerClientId"),
        googlePlayGamesServerClientId("googlePlayGamesServerClientId"),
        wechatSecret("wechatSecret"),
        wechatPaymentKey("wechatPaymentKey"),
        adjustKey("adjustKey"),
        singularKey("singularKey"),
        appsflyerKey("appsflyerKey"),
        airbridgeKey("airbridgeKey"),
        airbridgeAppName("airbridgeAppName"),
        airbridgeSecretId("airbridgeSecretId"),
        airbridgeSecret("airbridgeSecret")
    }

    enum class HiveLanguage(val value: String) {
        LanguageAR("ar"),
        LanguageDE("de"),
        LanguageEN("en"),
        LanguageES("es"),
        LanguageFR("fr"),
        LanguageIN("in"),
        LanguageIT("it"),
        LanguageJA("ja"),
        LanguageKO("ko"),
        LanguagePT("pt"),
        LanguageRU("ru"),
        LanguageTH("th"),
        LanguageTR("tr"),
        LanguageVI("vi"),
        LanguageZHS("zh-hans"),
        LanguageZHT("zh-hant");

        companion object {
            /**
             * The match is exact, so "zh-hans" gives LanguageZHS, but "zh", "ZH-HANS" or "en-US"
             * all fall back to LanguageEN.
             */
            fun getEnum(value: String): HiveLanguage {
                for (v in values()) {
                    if (v.value == value) return v
                }
                return LanguageEN
            }
        }
    }

    enum class HiveTheme(val value: String) {
        HiveLight("hiveLight"),
        HiveDark("hiveDark");

        /**
         * Uses Locale.US so the result does not depend on the device locale; "hiveDark" becomes
         * "hivedark" even under locales with special casing rules, such as Turkish.
         */
        fun getLowerCaseValue(): String = value.lowercase(Locale.US)

        companion object {
            // An exact, case-sensitive match; for example "HiveDark" does not match "hiveDark" and
            // returns HiveLight.
            fun getEnum(value: String): HiveTheme {
                for (v in values()) {
                    if (v.value == value) return v
                }
                return HiveLight
            }
        }
    }

    /**
     * Implemented by callers of getMetaData to receive the result and the fetched string.
     */
    interface GetMetaDataListener {
        fun onGetMetaData(result: ResultAPI, data: String)
    }

    enum class ZoneType(val value: String) {
        REAL("real"),
        SANDBOX("sandbox");

        companion object {
            /**
             * Case-sensitive, so "Sandbox" or an empty string resolves to REAL, never to SANDBOX
             * by accident.
             */
            fun getEnum(value: String): ZoneType {
                for (v in values()) {
                    if (value == v.value) return v
                }
                return REAL
            }
        }
    }
}
