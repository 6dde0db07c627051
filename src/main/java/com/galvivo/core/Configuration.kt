/*
 * Holds the SDK's process-wide settings in one singleton, and keeps many of them in the
 * PropertyManager store named by CORE_CONFIG so they survive a restart. Most persisted properties
 * write through on assignment: a blank, null or non-positive value removes the key, and any other
 * value stores it. Their getters fall back to the stored value while the in-memory field is unset.
 * A few properties accept only their first real value. gameLanguage passes every value through
 * processLanguage, which maps the device locale to a standard code, saves it and updates
 * HiveContext's locale. analyticsId creates and saves a random UUID once, then Base64-encodes it.
 */
package com.galvivo.core

import android.util.Base64
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.configuration.HiveLanguage
import com.galvivo.core.configuration.HiveOrientation
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.core.configuration.HiveZoneType
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * Property initializers run when the object is first touched, so several of them read the store at
 * that moment. The gameLanguage initializer may also call processLanguage, which writes to the
 * store.
 */
object Configuration {

    private val HIVE_LANGUAGE_DEFAULT: HiveLanguage = HiveLanguage.LanguageEN
    /**
     * Besides being the default, this exact string tells hiveCountry's setter that no country has
     * been set yet.
     */
    const val HIVE_COUNTRY_DEFAULT = "UNKNOWN"

    /**
     * Name passed to PropertyManager.getInstance by every persisted property, so they all share
     * one store.
     */
    private const val CORE_CONFIG = "hivecoreconfig.dat"

    /**
     * Store keys; changing any of them orphans values already saved under the old key.
     */
    private const val COMPANY = "coreconfig.company"
    private const val COMPANY_NAME = "coreconfig.company_name"
    private const val COMPANY_INDEX = "coreconfig.company_index"
    private const val APP_INDEX = "coreconfig.app_index"
    private const val GAME_ID = "coreconfig.game_id"
    private const val GAME_INDEX = "coreconfig.game_index"
    private const val HIVE_ANALYTICS_ID = "coreconfig.hive_analytics_id"
    private const val HIVE_LANGUAGE = "coreconfig.hive_language"
    private const val HIVE_AGE_GATE_U13 = "coreconfig.hive_age_gate_u13"
    private const val MIRROR_URL = "coreconfig.mirror_url"
    private const val WHITELIST_DOMAIN = "coreconfig.whitelist_domain"

    // ccu 비활성화 여부 로컬 저장 키
    private const val IS_CCU_DEACTIVATE = "coreconfig.is_ccu_deactivate"

    // 오프라인 모드 일 경우 true
    private const val IS_OFFLINE_MODE = "coreconfig.is_offline_mode"

    var zone: HiveZoneType = HiveZoneType.REAL

    /** Hive Interface Type V1, V4, C2S */
    var hiveInterfaceType: HiveInterfaceType? = null
        get() {
            // Never returns null: an unset value reads as V4.
            return field ?: HiveInterfaceType.V4
        }
        set(value) {
            // Only the first non-null assignment takes effect and later ones are ignored.
            // Assigning null first leaves the field null, so a later value can still be set.
            if (field == null) {
                field = value
            }
        }

    /** Running in the Facebook Cloud Gaming Environment */
    val isRunningInFacebookCloud: Boolean by lazy {
        // True only if a class with this name can be loaded; it is checked once, on first access.
        kotlin.runCatching { Class.forName("com.galvivo.FacebookCloud") }.isSuccess
    }

    /** Company Name */
    var company: String = ""
        get() {
            // After a restart the field is "" again, so the saved value is returned, or "" if none
            // was saved. A non-blank field always wins over the store.
            if (field.isBlank()) {
                return PropertyManager.getInstance(CORE_CONFIG).get(COMPANY) ?: ""
            }
            return field
        }
        set(param) {
            // Updates memory first, then the store, and writes the store on every assignment, even
            // when the value is unchanged.
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (param.isBlank()) {
                propertyManager.remove(COMPANY)
            }
            else {
                propertyManager.set(COMPANY, param)
            }
            propertyManager.write()
        }

    /** Company Display Name */
    var companyName: String = ""
        get() {
            if (field.isBlank()) {
                return PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_NAME) ?: ""
            }
            return field
        }
        set(param) {
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (param.isBlank()) {
                propertyManager.remove(COMPANY_NAME)
            }
            else {
                propertyManager.set(COMPANY_NAME, param)
            }
            propertyManager.write()
        }

    /** Company Index */
    var companyIndex: Int = -1
        get() {
            // Any value of 0 or less counts as unset. The saved text is parsed with toInt, which
            // throws NumberFormatException if the stored text is not an integer.
            if (field > 0) {
                return field
            }
            return PropertyManager.getInstance(CORE_CONFIG).get(COMPANY_INDEX)?.toInt() ?: -1
        }
        set(param) {
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            // Assigning 0 or a negative number removes the key, so the getter then returns -1.
            if (param <= 0) {
                propertyManager.remove(COMPANY_INDEX)
            }
            else {
                propertyManager.set(COMPANY_INDEX, param.toString())
            }
            propertyManager.write()
        }

    /** Application Index */
    var appindex: Int = -1
        get() {
            // Uses the same positive-means-set scheme as companyIndex, under its own key.
            if (field > 0) {
                return field
            }
            return PropertyManager.getInstance(CORE_CONFIG).get(APP_INDEX)?.toInt() ?: -1
        }
        set(param) {
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (param <= 0) {
                propertyManager.remove(APP_INDEX)
            }
            else {
                propertyManager.set(APP_INDEX, param.toString())
            }
            propertyManager.write()
        }

    var gameId: String = ""
        get() {
            if (field.isBlank()) {
                return PropertyManager.getInstance(CORE_CONFIG).get(GAME_ID) ?: ""
            }
            return field
        }
        set(param) {
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (param.isBlank()) {
                propertyManager.remove(GAME_ID)
            }
            else {
                propertyManager.set(GAME_ID, param)
            }
            propertyManager.write()
        }

    /**
     * Unlike companyIndex this index is a String, so it uses the blank check rather than a sign
     * check.
     */
    var gameIndex: String = ""
        get() {
            if (field.isBlank()) {
                return PropertyManager.getInstance(CORE_CONFIG).get(GAME_INDEX) ?: ""
            }
            return field
        }
        set(param) {
            field = param
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (param.isBlank()) {
                propertyManager.remove(GAME_INDEX)
            }
            else {
                propertyManager.set(GAME_INDEX, param)
            }
            propertyManager.write()
        }

    /** Bundle Identifier */
    var appId : String = Product.getAppIdentifier()?:""

    /** Hive certification key */
    var hiveCertificationKey : String = ""

    /** Channel id */
    var channel: String = "C2S"

    /** Market */
    var market: String = ""

    /** Primary Client ID.  */
    var primaryClientId: String = ""

    /** Google Server Client ID.  */
    var googleServerClientId: String = ""

    /** Google Play Games Server Client ID. */
    var googlePlayGamesServerClientId: String = ""

    /** WeChat Secret.  */
    var wechatSecret: String = ""

    /** WeChat payment key.  */
    var wechatPaymentKey: String = ""

    /** TrackingIDs: AppToken - Adjust  */
    var adjustKey: String = ""

    /** TrackingIDs: ApiKey - Singular  */
    var singularKey: String = ""

    /** TrackingIDs: DevKey - AppsFlyer  */
    var appsflyerKey: String = ""

    /** TrackingIDs: AppToken - airbridge  */
    var airbridgeKey: String = ""
    /** TrackingIDs: AppName - airbridge  */
    var airbridgeAppName: String = ""
    /** Facebook permission list  */
    var facebookPermissionList: List<String>? = null

    /** 지원하지 않는 UA 공유 타입 목록 */
    var unsupportedUAShareType: List<String>? = null

    /** TrackingIDs: AppSecretId - airbridge  */
    var airbridgeSecretId: String = ""
    /** TrackingIDs: AppSecret - airbridge  */
    var airbridgeSecret: String = ""

    /** Community Url  */
    var hiveCommunityUrl: String = ""

    /** Sets whether use hercules  */
    var useHercules = true

    var isEEACountry: Boolean = false

    /** EEA 또는 영국(GB) 국가 여부. */
    val isGDPRCountry: Boolean
        get() {
            // Exact, case-sensitive match on "GB". While hiveCountry is still "UNKNOWN", only the
            // EEA flag counts.
            return isEEACountry || hiveCountry == "GB"
        }

    /** 크로스 프로모션 배너 노출 여부 */
    var crossPromotionBannerShowing = true

    /** 중국 서브마켓 vivo */
    var chinaMarketVivoOpenId: String = ""
    /** 중국 서브마켓 vivo */
    var chinaMarketVivoAppId: String = ""

    /** hive game language code.  */
    var gameLanguage: String = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_LANGUAGE)
        ?.takeIf { it.isNotBlank() } ?: processLanguage(null) // 예제 "en"
        set(value) {
            // Every assignment is normalized, and a null or blank value falls back to the device
            // language. Each call also saves the result and updates HiveContext's locale. Example:
            // assigning "zh" on a device set to Taiwan stores "zh-hant".
            field = processLanguage(value)
        }

    var hiveTheme: HiveTheme = HiveTheme.HiveLight

    var isUrlEncode = "Y"

    var hiveOrientation : HiveOrientation = HiveOrientation.UNDEFINED

    /** hive country code.  */
    var hiveCountry = HIVE_COUNTRY_DEFAULT
        //set only once if country code is unknown
        set(country) {
            // Example: assigning "KR" and then "US" leaves "KR". Assigning "UNKNOWN" keeps the
            // property open for a later value.
            if (field == HIVE_COUNTRY_DEFAULT) {
                field = country
            }
        }

    /** Current timezone.  */
    var timezone: JSONObject = JSONObject()
        //set only once if timezone is empty
        set(timezone) {
            // Replaced only while the current object has no keys, so assigning an empty JSONObject
            // keeps it open for a later value.
            if (field.length() <= 0) {
                field = timezone
            }
        }

    /** hive Analytics ID(UUID) <br></br>
     * Base64 Encoded
     */
    val analyticsId: String by lazy {
        // Computed once, on first access. The lazy delegate's default mode is synchronized, so
        // concurrent first reads still produce one value.
        val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
        var uuid: UUID? = null
        propertyManager.get(HIVE_ANALYTICS_ID)?.let {
            // If the stored text is not a valid UUID, the error is logged and uuid stays null, so
            // a new UUID is generated and overwrites the stored one.
            try {
                uuid = UUID.fromString(it)
            } catch (e: Exception) {
                Logger.coreLog("load AnalyticsId exception : $e", Logger.LogType.Warning)
            }
        }
        // Saves the new UUID before encoding so that later launches return the same ID.
        if (uuid == null) {
            uuid = UUID.randomUUID()
            propertyManager.set(HIVE_ANALYTICS_ID, uuid.toString())
            PropertyManager.getInstance(CORE_CONFIG).write()
        }
        // Bytes are written little-endian with the least significant half first, so they do not
        // follow the UUID's canonical byte order. The 16 bytes always encode to 24 Base64
        // characters ending in "==".
        val buf = ByteBuffer.wrap(ByteArray(16))
        buf.order(ByteOrder.LITTLE_ENDIAN)
        buf.putLong(uuid!!.getLeastSignificantBits())
        buf.putLong(uuid!!.getMostSignificantBits())
        Base64.encodeToString(buf.array(), Base64.NO_WRAP)
    }

    /**
     * Read once at initialization and left as raw text. It may be null when nothing is stored, and
     * ageGateU13's setter does not update it.
     */
    var rawValueAgeGateU13 : String? = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13)

    /**
     * Age_U13
     */
    var ageGateU13: Boolean = PropertyManager.getInstance(CORE_CONFIG).get(HIVE_AGE_GATE_U13, "false").toBoolean()
        set(value) {
            // Stores only on an actual change. The value is read back with toBoolean, so only
            // "true" in any letter case counts as true.
            if (field != value) {
                field = value
                val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
                propertyManager.set(HIVE_AGE_GATE_U13, value.toString())
                propertyManager.write()
            }
        }

    /**
     * Age range effective status
     */
    var effectiveStatusAgeRange = -1000

    var mirrorUrl: String? = PropertyManager.getInstance(CORE_CONFIG).get(MIRROR_URL)
        set(value: String?) {
            // Writes only when the value changes. Assigning null removes the stored key, so the
            // next launch starts with null.
            if (field != value) {
                field = value
                val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
                if (value == null) {
                    propertyManager.remove(MIRROR_URL)
                } else {
                    propertyManager.set(MIRROR_URL, value)
                }
                propertyManager.write()
            }
        }

    var isMirrorUrlDirect: Boolean = false

    var whiteListDomains: String? = PropertyManager.getInstance(CORE_CONFIG).get(WHITELIST_DOMAIN)
        set(whiteListDomains: String?) {
            // Unlike mirrorUrl, this writes the store on every assignment, even when the value is
            // unchanged.
            field = whiteListDomains
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            if (whiteListDomains == null) {
                propertyManager.remove(WHITELIST_DOMAIN)
            } else {
                propertyManager.set(WHITELIST_DOMAIN, whiteListDomains)
            }
            propertyManager.write()
        }

    /** Age_U13 AgreementDetermine Base  */
    var agreementDetermineBase: String = "device"

    /**
     * Timeouts are in seconds.
     */
    var readTimeoutSeconds = 8

    var connectTimeoutSeconds = 8

    var retryNetwork = true

    var chatConnectionTimeout = 60

    var isUsedAgeRange = false

    /**
     * Verification mode
     */
    var verificationMode:String = ""

    //sessionId: hive time in seconds
    val sessionId by lazy {
        // Fixed at first access for the rest of the process. Integer division by 1000 drops the
        // remainder.
        HiveTime.hiveTime.time / 1000
    }

    /** Meta Data  */
    var metaData : JSONObject? = null

    var minGooglePlayServices: Int = 0
    /**hive server id */
    var serverId: String = ""

    var isFunTapUnderGovernmentReview = false

    fun getInterfaceVersion(): String = when(hiveInterfaceType){
        HiveInterfaceType.C2S -> "C2S.26.4.0"
        HiveInterfaceType.V1 -> "1.26.4.0"
        HiveInterfaceType.V4, null -> "4.26.4.0"
    }

    var googleLegacySupport : Boolean = false

    /**
     * A separate value that is not derived from getInterfaceVersion; it matches only the V4
     * string.
     */
    var sdkVersion = "4.26.4.0"
    var trackVersion = "Release"
    var sdkBuildTime = "202605281104"

    /**
     * Also true when the type was never set, because the getter then returns V4.
     */
    val isExitEventEnabled : Boolean
        get() = hiveInterfaceType == HiveInterfaceType.V4


    // region country language value mapping

    /**
     * process passed gameLanguage param (from user)
     * country code 를 사전에 정의된 표준 언어 코드로 변환
     * 해당 하는 언어 코드가 없으면 사전에 정의된 기본 언어 코드 처리
     */
    private fun processLanguage(inputLanguage: String?): String {

        // The input is chosen in this order: the caller's non-blank value, then
        // Platform.getLanguage(), then the default language's value.
        val passedLanguage = if (inputLanguage.isNullOrBlank()) {
            Platform.getLanguage() ?: HIVE_LANGUAGE_DEFAULT.value
        }
        else {
            inputLanguage
        }

        // contain all standard language
        val jsonDataStandardLanguageTable = try {
            // Plain codes map to themselves, and "zh" maps to the marker "exception". Keys with an
            // underscore pair a language with a country, and hyphenated keys pair it with a
            // script. If parsing fails, the table is empty, every lookup misses and the default
            // language is used.
            JSONObject("{\"ko\":\"ko\",\"en\":\"en\",\"ja\":\"ja\",\"zh-hans\":\"zh-hans\",\"zh-hant\":\"zh-hant\",\"ru\":\"ru\",\"de\":\"de\",\"fr\":\"fr\",\"es\":\"es\",\"id\":\"id\",\"th\":\"th\",\"tr\":\"tr\",\"vi\":\"vi\",\"it\":\"it\",\"pt\":\"pt\",\"ar\":\"ar\",\"zh\":\"exception\",\"zh_HK\":\"zh-hant\",\"zh_TW\":\"zh-hant\",\"zh_MO\":\"zh-hant\",\"zh_CN\":\"zh-hans\",\"zh_SG\":\"zh-hans\"}")
        }
        catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataStandardLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        // 특정 표준 언어 코드 처리가 필요한 경우 사전 정의
        val jsonDataExceptionLanguageTable = try {
            // Used only when "zh" matched neither a script key nor a country key, so a bare "zh"
            // becomes "zh-hant".
            JSONObject("{\"zh\":\"zh-hant\"}")
        }
        catch (e: JSONException) {
            Logger.coreLog("[Configuration] processLanguage() jsonDataExceptionLanguageTable e: ${e.message}", Logger.LogType.Warning)
            JSONObject()
        }

        // Locale script 코드 조회 (reflection)
        val currentLocaleScript = try {
            // getScript is called by reflection. Any failure gives null, which skips the script
            // step.
            val defaultLocaleClass: Class<*> = Locale.getDefault().javaClass
            val method = defaultLocaleClass.getMethod("getScript")
            val scriptValue = method.invoke(Locale.getDefault()) as String
            scriptValue.lowercase(Locale.US)
        }
        catch (e: Exception) {
            e.stackTrace
            null
        }

        // Lowercasing with Locale.US avoids locale-specific case rules, such as the Turkish dotted
        // and dotless i, when building the keys.
        val lowerGameLanguageParameter = passedLanguage.lowercase(Locale.US)

        // script 코드 기준 언어 코드 처리
        var standardLanguageCode: String? = null
        if (currentLocaleScript != null) {
            // Builds "<language>-<script>". Example: "zh" with script "hans" gives "zh-hans",
            // which maps to "zh-hans". "en-latn" is not a key and gives null, as does an empty
            // script, which produces "en-".
            val currentString = String.format("%s-%s", lowerGameLanguageParameter, currentLocaleScript)
            val currentLanguage = currentString.lowercase(Locale.US)

            // check condition if currentLanguage key exist
            standardLanguageCode = try {
                jsonDataStandardLanguageTable.opt(currentLanguage) as? String
            }
            catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() scriptCode e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }

        // 국가 코드 기준 언어 코드 처리
        val countryCode = Locale.getDefault().country.uppercase(Locale.US)
        // Reached only when the script step found nothing.
        if (standardLanguageCode == null) {
            // Builds "<language>_<COUNTRY>" with a lowercase language and an uppercase country to
            // match keys such as "zh_TW". Example: "zh" in TW gives "zh-hant".
            val currentLanguage = String.format("%s_%s", lowerGameLanguageParameter, countryCode)

            // check condition if currentLanguage key exist
            standardLanguageCode = try {
                jsonDataStandardLanguageTable.opt(currentLanguage) as? String
            }
            catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() countryCode e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }

        // 사전에 정의된 표준 언어 코드로 변환(에외처리 포함)
        var currentLanguage: String? = null
        // Last lookup, on the bare code. A known code maps to itself, the "exception" marker
        // redirects to the exception table, and an unknown code such as "pl" gives null.
        if (standardLanguageCode == null) {
            // check condition if standardLanguageCode key exist
            val exceptionString = lowerGameLanguageParameter
            currentLanguage = try {
                val exception = jsonDataStandardLanguageTable.opt(exceptionString) as? String
                if (exception == "exception") {
                    jsonDataExceptionLanguageTable.opt(exceptionString) as? String
                }
                else {
                    exception
                }
            }
            catch (e: Exception) {
                Logger.coreLog("[Configuration] processLanguage() currentLanguage e: ${e.message}", Logger.LogType.Warning)
                null
            }
        }
        else {
            // script 또는 국가 코드로 찾은 표준 언어 코드 사용
            currentLanguage = standardLanguageCode
        }

        // default language(en) 처리 = currentLanguage 처리 불가 시
        if (currentLanguage == null) {
            // Any code not found in the tables falls back to the default language.
            currentLanguage = HIVE_LANGUAGE_DEFAULT.value
        }

        // 프로세스 후 로컬 저장
        val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
        // Every call saves its result, including the call made by gameLanguage's initializer, so
        // the stored language always reflects the last normalization.
        propertyManager.set(HIVE_LANGUAGE, currentLanguage)
        propertyManager.write()

        // context locale 갱신(update)
        HiveContext.updateLocale(currentLanguage)

        return currentLanguage
    }

    // endregion

    /**
     * ccu 비활성화 여부. 로컬에 저장된 값을 읽고, 설정 시 로컬에 저장한다.
     */
    var isCcuDeactivate: Boolean = false
        get() {
            // The getter never reads the backing field, so the value always comes from the store
            // and survives a restart.
            return PropertyManager.getInstance(CORE_CONFIG).get(IS_CCU_DEACTIVATE, "false").toBoolean()
        }
        set(value) {
            // Writes the store on every assignment, even when the value is unchanged.
            field = value
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            propertyManager.set(IS_CCU_DEACTIVATE, value.toString())
            propertyManager.write()
        }

    /**
     * 오프라인 모드 여부. 로컬에 저장된 값을 읽고, 설정 시 로컬에 저장한다.
     */
    var isOfflineMode: Boolean = false
        get() {
            // Reads the store on every access, the same way isCcuDeactivate does.
            return PropertyManager.getInstance(CORE_CONFIG).get(IS_OFFLINE_MODE, "false").toBoolean()
        }
        set(value) {
            field = value
            val propertyManager = PropertyManager.getInstance(CORE_CONFIG)
            propertyManager.set(IS_OFFLINE_MODE, value.toString())
            propertyManager.write()
        }

}
