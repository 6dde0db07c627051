/*
 * Collects device, app and locale details for the rest of the program, hiding identifier-like
 * values behind an age gate, and supplies helpers for background work with timeouts, main-thread
 * dispatch, reflection-based conversion between objects, maps and JSON, hex serialization, and
 * checks for root and emulator environments. Every identifier getter consults getAgeGateU13, which
 * reads the shared hwIds map first and falls back to Configuration.ageGateU13. The advertising
 * values stay empty until updateAdvertisingId has been called. isEmulator memoizes its answer in
 * cachedEmulatorResult. jsonToList and jsonToMap recurse into each other, and mapToJSON turns
 * their output back into JSON.
 */
package com.galvivo.base

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import com.galvivo.HiveActivity
import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.Product
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.standalone.HiveLifecycle
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.lang.reflect.InvocationTargetException
import java.math.BigInteger
import java.util.Arrays
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.reflect.KProperty1
import kotlin.reflect.KVisibility
import kotlin.reflect.full.memberProperties
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Android {

    /**
     * Keys into hwIds; each names one gated value, and the matching getter passes the same string
     * to getAgeGateU13.
     */
    const val HW_IDS_DEVICE_TOKEN = "deviceToken"
    const val HW_IDS_ANDROID_ID = "androidId"
    const val HW_IDS_IMEI = "imei"
    const val HW_IDS_MCC = "mcc"
    const val HW_IDS_MNC = "mnc"
    const val HW_IDS_DEVICE_MODEL = "deviceModel"
    const val HW_IDS_VENDOR_ID = "vendorId"
    const val HW_IDS_MDN = "mdn"
    const val HW_IDS_ADVERTISING_ID = "advertisingId"
    const val HW_IDS_IS_LIMIT_AD_TRACKING = "isLimitAdTracking"

    /**
     * Per-key override of the age gate: a key mapped to true lets that value through, a key mapped
     * to false hides it, and an absent key defers to Configuration.ageGateU13.
     */
    val hwIds: HashMap<String, Boolean> = hashMapOf()

    /**
     * Stays null until updateAdvertisingId receives a non-null id; getAdvertisingId hands it out
     * only when the gate allows.
     */
    private var advertisingId: String? = null
    private var isLimitAdTracking: Boolean = false

    // Asynchronous
    var NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors()
    /**
     * The pool size is read from NUMBER_OF_CORES once, when the object is initialized, so
     * assigning NUMBER_OF_CORES later does not resize the pool.
     */
    private val mExecutorService = Executors.newFixedThreadPool(NUMBER_OF_CORES)
    /**
     * executeAsync posts its timeout checks here, so those checks and their onTimeout callbacks
     * run on the main thread.
     */
    private val mUiThreadHandler = Handler(Looper.getMainLooper())

    /**
     * Memo for isEmulator: null means not yet computed, an empty string means no emulator was
     * found or detection failed, and any other value is the detected name.
     */
    internal var cachedEmulatorResult: String? = null

    /**
     * Returns true when the value for hwIdsKey must be hidden. A non-blank key present in hwIds
     * decides alone, whatever the global setting: hwIds["androidId"] = false gives true (hidden),
     * and true gives false. A null, blank or absent key falls back to Configuration.ageGateU13.
     */
    private fun getAgeGateU13(hwIdsKey: String?): Boolean {
        hwIdsKey?.let {
            if (it.isNotBlank() && hwIds.containsKey(hwIdsKey)) {
                return hwIds[hwIdsKey] != true
            }
        }

        return Configuration.ageGateU13
    }

    /**
     * 구글 플레이 서비스 이용 가능 여부 확인
     * @param context
     * @param show Google Play 설치/업데이트 표시 여부 (default = false)
     * @param minApkVersion 필요한 최소 Google Play 버전 (default = 0)
     * @return Google Play 서비스 이용 가능여부 (Google-Base 모듈이 없으면 false)
     */
    fun isGooglePlayServicesAvailable(context: Context, show: Boolean = false, minApkVersion: Int = 0): Boolean {
        (HiveModuleManager.getHiveModule(GoogleBase::class.java.name) as? GoogleBase)?.let {
            // The safe cast yields null when the GoogleBase module is not registered or has
            // another type, and that null routes to the logged false branch.
            return it.isGooglePlayServicesAvailable(context, show, minApkVersion)
        } ?: run {
            Logger.e("[isGooglePlayServicesAvailable] Google-Base Missing Library.")
            return false
        }
    }

    val appVersion: String?
        get() = Product.getBuildVersion()

    val appVersionCode: Long
        get() = Product.getAppVersionCode()

    val applicationName: String?
        get() = Product.getApplicationName()

    val packageName: String?
        get() = Product.getAppIdentifier()

    val language: String?
        get() = Platform.getLanguage()

    /**
     * Always returns null and ignores context; the two deprecated properties below likewise always
     * return null.
     */
    @Deprecated("4.15.0")
    fun getNetworkCountryIso(context: Context): String? {
        return null
    }

    @Deprecated("4.15.0")
    val mobileCountryCode: String?
        get() = null

    @Deprecated("4.15.0")
    val mobileNetworkCode: String?
        get() = null

    /**
     * Maps a language code to a table value by trying the script first, then the region, then the
     * bare language. Example: with language "zh" and locale script "Hant", the key "zh-hant" is
     * found and returned. With no matching script but country "TW", "zh_TW" gives "zh-hant". With
     * country "US" both lookups miss, "zh" maps to "exception", and the exception table yields
     * "zh-hant". When nothing matches, the argument is returned unchanged.
     */
    fun getLanguageAddScriptCode(argLanguage: String?): String? {
        var languageCode = argLanguage

        // A value of "exception" marks a language that needs further resolution; the script and
        // country lookups ignore such entries, and only the final bare-language lookup consults
        // jsonExceptionLanguageTable.
        val jsonDataLanguageTable = "{" +
                "\"ko\":\"ko\"," +
                "\"en\":\"en\"," +
                "\"ja\":\"ja\"," +
                "\"zh-hans\":\"zh-hans\"," +
                "\"zh-hant\":\"zh-hant\"," +
                "\"ru\":\"ru\"," +
                "\"de\":\"de\"," +
                "\"fr\":\"fr\"," +
                "\"es\":\"es\"," +
                "\"id\":\"id\"," +
                "\"th\":\"th\"," +
                "\"tr\":\"tr\"," +
                "\"vi\":\"vi\"," +
                "\"it\":\"it\"," +
                "\"pt\":\"pt\"," +
                "\"zh\":\"exception\"," +
                "\"zh_HK\":\"zh-hant\"," +
                "\"zh_TW\":\"zh-hant\"," +
                "\"zh_MO\":\"zh-hant\"," +
                "\"zh_CN\":\"zh-hans\"," +
                "\"zh_SG\":\"zh-hans\"" +
                "}"

        var jsonDataExceptionLanguageTable = "{" +
                "\"zh\":\"zh-hant\"" +
                "}"

        var jsonLanguageTable: JSONObject? = null
        var jsonExceptionLanguageTable: JSONObject? = null
        try {
            jsonLanguageTable = JSONObject(jsonDataLanguageTable)
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() \ne: " + e.message)
            // If the main table cannot be parsed, the input is returned untouched; a parse failure
            // of the exception table below is only logged, leaving that table null.
            return languageCode
        }

        try {
            jsonExceptionLanguageTable = JSONObject(jsonDataExceptionLanguageTable)
        } catch (e: JSONException) {
            Logger.w("[Android] getLanguageAddScriptCode() jsonDataExceptionLanguageTable\ne: " + e.message)
        }

        // Lowercased so that "ZH" and "zh" hit the same table keys; a null argument stays null
        // here.
        val language = argLanguage?.lowercase(Locale.US)
        var scriptCode: String? = null
        try {
            scriptCode = Locale.getDefault().script
        } catch (ex: Exception) {
            ex.stackTrace
            scriptCode = null
        }

        // ISO 국가 코드가 아니면 스크립트 코드 대신 사용하고 국가 코드로는 사용하지 않는다.
        var countryCode: String? = Locale.getDefault().country.uppercase(Locale.US)
        // A country value that is not an ISO 3166 code is reused as the script code when Locale
        // gave none, and is dropped as a country so that the country lookup is skipped.
        if (!Arrays.asList(*Locale.getISOCountries()).contains(countryCode)) {
            if (scriptCode == null) {
                scriptCode = countryCode?.lowercase(Locale.US)
            }
            countryCode = null
        }

        // 스크립트 코드, 국가 코드, 언어 코드 순으로 언어 테이블에서 찾는다.
        if (scriptCode != null) {
            // The script key joins language and script with a hyphen and is lowercased, so "zh"
            // with "Hans" becomes "zh-hans".
            val scriptCodeStr = String.format("%s-%s", language, scriptCode).lowercase(Locale.US)
            try {
                val jsonDataLanguage = jsonLanguageTable!!.optString(scriptCodeStr, null)
                if (jsonDataLanguage != null && jsonDataLanguage != "exception") {
                    languageCode = jsonDataLanguage
                    return languageCode
                }
            } catch (ex: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() scriptCode\ne: " + ex.message)
            }
        }

        if (countryCode != null) {
            // The country key uses an underscore and keeps the country uppercase, matching table
            // keys such as "zh_CN".
            val countryCodeStr = String.format("%s_%s", language, countryCode)
            try {
                val jsonDataLanguage = jsonLanguageTable!!.optString(countryCodeStr, null)
                if (jsonDataLanguage != null && jsonDataLanguage != "exception") {
                    languageCode = jsonDataLanguage
                    return languageCode
                }
            } catch (ex: Exception) {
                Logger.w("[Android] getLanguageAddScriptCode() countryCode\ne: " + ex.message)
            }
        }

        var jsonDataLanguage: String? = null
        try {
            jsonDataLanguage = jsonLanguageTable!!.optString(language, null)
        } catch (ex: Exception) {
            Logger.w("[Android] getLanguageAddScriptCode() currentLanguage\ne: " + ex.message)
        }

        // A bare-language hit replaces the result. For "exception" it is replaced by the exception
        // table's value, and if that lookup gives null, the original argument is kept.
        if (jsonDataLanguage != null) {
            if (jsonDataLanguage == "exception") {
                try {
                    jsonDataLanguage = jsonExceptionLanguageTable?.optString(language, null)
                } catch (ex: Exception) {
                    jsonDataLanguage = null
                }

            }

            languageCode = jsonDataLanguage ?: languageCode
        }

        return languageCode
    }

    /**
     * Applies the same mapping to the platform's current language.
     */
    val languageCode: String?
        get() = getLanguageAddScriptCode(language)

    val country: String?
        get() = Platform.getCountry()

    @Deprecated("")
    val macAddress: String?
        get() = Platform.getMacAddress()

    /**
     * The identifier getters return null whenever getAgeGateU13 hides their key; the internal
     * variants skip the gate and read Platform directly.
     */
    fun getDeviceModel(): String? {
        return if (getAgeGateU13(HW_IDS_DEVICE_MODEL)) {
            null
        } else {
            Platform.deviceModel
        }
    }

    fun getAndroidId(): String? {
        return if (getAgeGateU13(HW_IDS_ANDROID_ID)) {
            null
        } else {
            internalGetAndroidId()
        }
    }

    internal fun internalGetAndroidId(): String? {
        return Platform.getAndroidId()
    }

    fun getMobileDeviceNumber(): String? {
        return if (getAgeGateU13(HW_IDS_MDN)) {
            null
        } else {
            internalGetMobileDeviceNumber()
        }
    }

    fun internalGetMobileDeviceNumber(): String? {
        return Platform.getMdn()
    }

    @Deprecated("4.15.0")
    val deviceID: String?
        get() = null

    val CPUType: String?
        get() = Platform.getCpuType()

    val OSVersion: String?
        get() = Platform.osVersion

    val OSVersionCode: Int
        get() = Platform.osAPILevel

    /**
     * Returns null when hidden, and also before updateAdvertisingId has stored an id.
     */
    fun getAdvertisingId(): String? {
        return if (getAgeGateU13(HW_IDS_ADVERTISING_ID)) {
            null
        } else {
            advertisingId
        }
    }

    /**
     * Each argument updates its field only when it is non-null, so callers can change one value
     * without touching the other, and the stored id cannot be reset to null through this method.
     * Synchronization on the object keeps concurrent updates from interleaving.
     */
    @Synchronized
    fun updateAdvertisingId(advertisingId: String?, isLimitAdTracking: Boolean?) {
        advertisingId?.let {
            this.advertisingId = it
        }

        isLimitAdTracking?.let {
            this.isLimitAdTracking = it
        }
    }

    /**
     * Reports false, not the stored flag, when the age gate hides this key.
     */
    fun isLimitAdTracking(): Boolean {
        return if (getAgeGateU13(HW_IDS_IS_LIMIT_AD_TRACKING)) {
            false
        } else {
            isLimitAdTracking
        }
    }

    fun isGrantedPermission(permission: String): Boolean {
        return Platform.isGrantedPermission(permission)
    }

    val executorService: ExecutorService
        get() = mExecutorService

    // maxTimeout의 95%가 지나도 끝나지 않은 작업은 취소하고 onTimeout을 실행한다.
    fun <T> executeAsync(callable: Callable<T>, maxTimeout: Long, onTimeout: Runnable?): Future<T>? {
        // For example, a maxTimeout of 1000 gives a delay of 950 ms. If submission throws, null is
        // returned and no check is scheduled. The check runs on the main thread, so onTimeout does
        // too, and cancel(true) interrupts the worker.
        val timeout = (maxTimeout * 0.95).toLong()
        val future: Future<T>
        try {
            future = executorService.submit(callable)
        } catch (e: Exception) {
            return null
        }
        mUiThreadHandler.postDelayed({
            // The check is posted unconditionally, so this test is what keeps a task that finished
            // in time from triggering onTimeout.
            if (!future.isDone && !future.isCancelled) {
                future.cancel(true)
                onTimeout?.run()
            }
        }, timeout)
        return future
    }

    /**
     * 리플렉션을 이용해 입력된 클래스명과 메소드명으로 해당 static 메서드를 실행 합니다.
     *
     * @param className 클래스명
     * @param methodName 메소드명
     * @param objList 인자값 리스트 (하나의 인자로 전달됨)
     * @return 실행된 메소드의 값 리턴. (void면 null) 에러 시 빈 스트링 ("") 리턴.
     */
    // args Reflection Object Array,  can not use primitive type.(JAVA reflection)
    fun invokeStaticMethod(className: String, methodName: String, objList: Array<Any?>?): Any? {
        // Scans the public methods of the class, including inherited ones, and takes the first
        // whose name matches, whatever its parameters; with overloads, the one chosen follows the
        // order of getMethods. Invocation is on null, so the target must be static. A missing
        // class, no matching name and any exception from the invocation all end in the
        // empty-string return.
        try {
            val targetClass = Class.forName(className)
            val methodlist = targetClass.methods
            for (i in methodlist.indices) {
                if (methodlist[i].name == methodName) {
                    if (methodlist[i].returnType.name == "void") {
                        // objList is passed as one argument, so the target must take a single
                        // array parameter; void targets yield null.
                        methodlist[i].invoke(null, objList)
                        return null
                    } else {
                        return methodlist[i].invoke(null, objList)
                    }
                }
            }
        } catch (e: Exception) {
        }
        return ""
    }

    /**
     * getSize reports the area available to the app, while getRealDisplaySize below uses
     * getRealSize for the full display; both return a fresh Point.
     */
    fun getDisplaySize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val screenSize = Point()

        display.getSize(screenSize)
        return Point(screenSize.x, screenSize.y)
    }

    fun getRealDisplaySize(activity: Activity): Point {
        val display = activity.windowManager.defaultDisplay
        val screenSize = Point()

        display.getRealSize(screenSize)
        return Point(screenSize.x, screenSize.y)
    }

    /**
     * main-thread line에서 실행되지 않는 메소드 등록에 사용되어야 한다.
     */
    fun runOnMainThread(r: Runnable) {
        // On the main thread the runnable executes synchronously before this returns. Otherwise it
        // is queued and runs later, so callers must not assume it has completed.
        if (Looper.getMainLooper().thread == Thread.currentThread())
            r.run()
        else {
            val mainHandler = Handler(Looper.getMainLooper())
            mainHandler.post(r)
        }
    }

    /**
     * Java-serializes obj and renders the bytes as one base-16 integer; obj must be Serializable,
     * or the exception is logged and null is returned. The bytes are read as a signed
     * two's-complement number, so the text can begin with a minus sign, and deserialize reverses
     * the same conversion.
     */
    fun serialize(obj: Any): String? {
        try {
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)
            val bi = BigInteger(byteArrayOutputStream.toByteArray())
            return bi.toString(16)
        } catch (e: Exception) {
            Logger.w("[Android] serialize()\ne: " + e.message)
        }

        return null
    }

    /**
     * Parses the hex text back to bytes and reads one object. Malformed hex, unknown classes or a
     * corrupt stream are logged and give null, and the caller must cast the result.
     */
    fun deserialize(hexString: String): Any? {
        try {
            val bi = BigInteger(hexString, 16)
            val byteArrayInputStream = ByteArrayInputStream(bi.toByteArray())
            val objectInputStream = ObjectInputStream(byteArrayInputStream)
            return objectInputStream.readObject()
        } catch (e: Exception) {
            Logger.w("[Android] deserialize()\ne: " + e.message)
        }

        return null
    }

    /**
     * Google Play Games PC(HPE_EXPERIENCE) 환경에서 실행 중인지 확인한다.
     */
    fun isGPGEmulator(): Boolean {
        // isActivityInitialized guards the read of recentActivity, so before any activity is
        // available this reports false instead of touching it.
        return if (HiveActivity.isActivityInitialized) {
            HiveActivity.recentActivity.packageManager.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")
        } else {
            false
        }
    }

    /**
     * 루팅 여부 검사 대상
     * 1. 주요 su 파일 경로에 존재 하는 경우
     * 2. 루팅 관련 앱이 시스템에 존재 하는 경우
     * 3. 입력(su)에 의해 오류가 발생 하지 않는 경우
     */
    fun isRooting(): Boolean {
        // Every path in roots is checked even after a hit, and the results are combined with or.
        // Only when no path exists does it try to launch su, and a launch that does not throw
        // counts the device as rooted.
        var isRoot = false

        val roots = arrayOf (
            "/system/bin/su",
            "/system/xbin/su",
            "/system/app/Superuser.apk",
            "/data/data/com.noshufou.android.su",
            "/sbin/su",
            "/system/bin/failsafe/su",
            "/system/sd/xbin/su",
            "/data/local/su",
            "/data/local/bin/su",
            "/data/local/xbin/su")

        for (root in roots) {
            isRoot = isRoot or File(root).exists()
        }

        if (!isRoot) {
            try {
                Runtime.getRuntime().exec("su")
                isRoot = true
            } catch (e: Exception) {
            }
        }

        return isRoot
    }

    fun copyToClipboard(context: Context, label: String, text: String) {
        // Replaces whatever the primary clip holds with a plain-text clip carrying label and text.
        val clipBoardM = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val data = ClipData.newPlainText(label, text)
        clipBoardM.setPrimaryClip(data)
    }

    @Throws(NoSuchMethodException::class, InvocationTargetException::class)
    fun <T> fromMap(mapData: Map<String, Any?>, returnType: Class<T>): T? {
        // Builds the instance with the no-argument constructor and fills only the fields declared
        // directly in returnType, matching field names to map keys; absent keys keep their
        // constructor values. String arrays accept an array or comma-separated text, so "a,b"
        // becomes ["a","b"]. Enums accept an instance or a constant name. Primitive booleans
        // accept a Boolean or text parsed by toBoolean, so "TRUE" gives true and "yes" gives
        // false.
        var result: T? = null
        val fields = returnType.declaredFields


        try {
            // A class without a no-argument constructor makes getDeclaredConstructor throw
            // NoSuchMethodException, which is declared and left to the caller.
            result = returnType.getDeclaredConstructor().newInstance()
            for (field in fields) {
                try {
                    // Lets private fields be set. The access, argument and cast failures below are
                    // caught per field, so one bad value is logged and skipped without stopping
                    // the rest.
                    field.isAccessible = true
                    val key = field.name
                    if (!mapData.containsKey(key)) {
                        continue
                    }
                    val value = mapData[key]

                    val type = field.type
                    if (type.isArray && type == Array<String>::class.java) {
                        if (value is Array<*>) {
                            field.set(result, value)
                        } else if (value is String) {
                            field.set(result, TextUtils.split(value, ","))
                        }
                    } else if (type.isEnum) {
                        if (type.isInstance(value)) {
                            field.set(result, value)
                        } else if (value is String) {
                            // An unknown name matches no constant and leaves the field unchanged.
                            type.enumConstants?.firstOrNull { (it as Enum<*>).name == value }?.let { field.set(result, it) }
                        }
                    } else if (Boolean::class.javaPrimitiveType == type) {
                        if (value is Boolean) {
                            field.set(result, value)
                        } else if (value is String) {
                            field.set(result, value.toBoolean())
                        }
                    } else {
                        // Any other type is assigned as is; a value of the wrong type throws
                        // IllegalArgumentException, which is logged.
                        field.set(result, value)
                    }
                } catch (ex: IllegalAccessException) {
                    Logger.e("[Android] fromMap()\ne: " + ex.message)
                } catch (ex: IllegalArgumentException) {
                    Logger.e("[Android] fromMap()\ne: " + ex.message)
                } catch (ex: ClassCastException) {
                    Logger.e("[Android] fromMap()\ne: " + ex.message)
                }
            }
        } catch (ex: IllegalAccessException) {
            Logger.e("[Android] fromMap()\ne: " + ex.message)
        } catch (ex: InstantiationException) {
            Logger.e("[Android] fromMap()\ne: " + ex.message)
        }

        return result
    }

    /**
     * JSON counterpart of fromMap. It creates the instance with the no-argument constructor,
     * returning null if that fails with an access or instantiation error, then fills declared
     * fields whose names are keys in json. Values arrive as raw org.json types, so nested objects
     * stay JSONObject and numbers keep whatever numeric class the parser produced. A mismatch with
     * the field type is logged and that field is skipped.
     */
    fun <T> fromJSON(json: JSONObject, returnType: Class<T>): T? {
        var result: T? = null
        val fields = returnType.declaredFields

        try {
            result = returnType.getDeclaredConstructor().newInstance()
        } catch (ex: IllegalAccessException) {
            Logger.e("[Android] fromJSON()\ne: " + ex.message)
            return result
        } catch (ex: InstantiationException) {
            Logger.e("[Android] fromJSON()\ne: " + ex.message)
            return result
        }

        for (field in fields) {
            try {
                field.isAccessible = true
                val key = field.name
                val value = json.opt(key)

                val type = field.type
                if (!json.has(key)) {
                    continue
                }
                // For arrays, an empty or non-array value leaves the field untouched. Otherwise a
                // typed array of the same length is filled, and elements that do not fit the
                // component type keep the array default, such as null or 0.
                if (type.isArray) {
                    val arrValue = json.optJSONArray(key)
                    var array: Any? = null
                    if (arrValue != null && arrValue.length() > 0) {
                        array = java.lang.reflect.Array.newInstance(field.type.componentType, arrValue.length())
                        for (idx in 0 until arrValue.length()) {
                            try {
                                java.lang.reflect.Array.set(array, idx, arrValue[idx])
                            } catch (e: Exception) {
                            }

                        }

                        field.set(result, array)
                    }
                } else if (type.isAssignableFrom(List::class.java) || type.isAssignableFrom(ArrayList::class.java)) {
                    // This branch covers fields declared as List, ArrayList or any supertype of
                    // them. Elements are stored without conversion, and an empty or missing array
                    // leaves the field unchanged.
                    val arrValue = json.optJSONArray(key)
                    var list: MutableList<Any?>? = null
                    if (arrValue != null && arrValue.length() > 0) {
                        list = ArrayList()
                        for (idx in 0 until arrValue.length()) {
                            try {
                                list.add(arrValue[idx])
                            } catch (e: JSONException) {
                            }

                        }
                        field.set(result, list)
                    }
                } else if (type.isEnum) {
                    if (type.isInstance(value)) {
                        field.set(result, value)
                    } else if (value is String) {
                        type.enumConstants?.firstOrNull { (it as Enum<*>).name == value }?.let { field.set(result, it) }
                    }
                } else if (Boolean::class.javaPrimitiveType == type) {
                    // optBoolean accepts true or the text "true" in any case and gives false for
                    // anything else.
                    field.set(result, json.optBoolean(key))
                } else {
                    // A JSON null arrives as JSONObject.NULL, which most field types cannot take;
                    // the resulting exception is logged and the field is skipped.
                    field.set(result, value)
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fromJSON()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fromJSON()\ne: " + ex.message)
            } catch (ex: ClassCastException) {
                Logger.e("[Android] fromJSON()\ne: " + ex.message)
            }

        }

        return result
    }

    /**
     * Returns 0 on extra-large screen layouts and when the platform dimension cannot be found;
     * otherwise returns the status bar height in pixels.
     */
    fun getStatusBarHeight(context: Context): Int {
        var result = 0

        if (context.resources.configuration.screenLayout and android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK != android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            val resourceId = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            if (resourceId > 0) {
                result = context.resources.getDimensionPixelSize(resourceId)
            }
        }

        return result
    }

    fun isEmulator(): String? {
        // While the memo is set, detection is skipped and its value is returned. This includes the
        // empty string stored after a failure, and nothing in this method clears it.
        cachedEmulatorResult?.let { return it }

        try {
            // Detection needs HiveActivity.recentActivity; any exception, including one raised
            // while reading it, yields the empty string.
            val emulationDetector = EmulatorDetector(HiveActivity.recentActivity)
            val emulator = emulationDetector.checkEmulator()
            if (emulator == null) {
                cachedEmulatorResult = ""
                return ""
            } else {
                cachedEmulatorResult = emulator.emulatorName
                return emulator.emulatorName
            }
        } catch (e: Exception) {
            cachedEmulatorResult = ""
            Logger.w(e.toString())
            return ""
        }
    }

    /**
     * Reads public Kotlin properties, including inherited ones, through Kotlin reflection. Arrays,
     * lists and other iterables are stored unchanged, enums become their name, and null values are
     * left out, so a null property has no key at all.
     */
    fun fieldToMap(obj: Any): Map<String, Any?> {
        val mapResult = HashMap<String, Any?>()
        val publicProps = obj::class.memberProperties.filter { prop -> prop.visibility == KVisibility.PUBLIC }
        for (prop in publicProps) {
            try {
                val key = prop.name
                @Suppress("UNCHECKED_CAST")
                val value = (prop as KProperty1<Any, *>).get(obj)

                when (value) {
                    is Array<*> -> mapResult[key] = value
                    is List<*> -> mapResult[key] = value
                    is Iterable<*> -> mapResult[key] = value
                    is Enum<*> -> mapResult[key] = value.name
                    else -> value?.let { mapResult[key] = value }
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fieldToMap()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fieldToMap()\ne: " + ex.message)
            }
        }

        return mapResult
    }

    /**
     * Walks properties the same way as fieldToMap, but collections become JSONArray: null elements
     * are dropped, and DataModel elements are written through their toJSON. Enums become their
     * name. For other values, JSONObject.put with null removes the key, so null properties are
     * absent, and a value put rejects is skipped silently instead of failing the whole object.
     */
    fun fieldToJSON(obj: Any): JSONObject {
        val jsonObject = JSONObject()
        val publicProps = obj::class.memberProperties.filter { prop -> prop.visibility == KVisibility.PUBLIC }

        for (prop in publicProps) {
            try {
                val key = prop.name
                @Suppress("UNCHECKED_CAST")
                val value = (prop as KProperty1<Any, *>).get(obj)
                when (value) {
                    is Array<*> -> {
                        val jsonArray = JSONArray()
                        for (data in value) {
                            data?.let {
                                if (it is DataModel) {
                                    jsonArray.put(it.toJSON())
                                } else {
                                    jsonArray.put(it)
                                }
                            }
                        }
                        try {
                            jsonObject.put(key, jsonArray)
                        } catch (e: JSONException) {
                        }
                    }
                    is List<*> -> {
                        val jsonArray = JSONArray()
                        for (data in value) {
                            data?.let {
                                if (it is DataModel) {
                                    jsonArray.put(it.toJSON())
                                } else {
                                    jsonArray.put(it)
                                }
                            }
                        }
                        try {
                            jsonObject.put(key, jsonArray)
                        } catch (e: JSONException) {
                        }
                    }
                    is Iterable<*> -> {
                        val jsonArray = JSONArray()
                        for (data in value) {
                            data?.let {
                                if (it is DataModel) {
                                    jsonArray.put(it.toJSON())
                                } else {
                                    jsonArray.put(it)
                                }
                            }
                        }
                        try {
                            jsonObject.put(key, jsonArray)
                        } catch (e: JSONException) {
                        }
                    }
                    is Enum<*> -> {
                        try {
                            jsonObject.put(key, value.name)
                        } catch (e: JSONException) {
                        }
                    }
                    else -> {
                        try {
                            jsonObject.put(key, value)
                        } catch (e: JSONException) {
                        }
                    }
                }
            } catch (ex: IllegalAccessException) {
                Logger.e("[Android] fieldToJSON()\ne: " + ex.message)
            } catch (ex: IllegalArgumentException) {
                Logger.e("[Android] fieldToJSON()\ne: " + ex.message)
            }
        }

        return jsonObject
    }

    private var isUpdating = false

    /**
     * True when at least one permission requested in the manifest belongs to one of the listed
     * permission groups; the loop keeps going after a hit. Missing package info, no requested
     * permissions, or lookups that all fail give false. Example: a request for
     * android.permission.CAMERA whose group resolves to the camera group makes this true.
     */
    fun hasDangerousPermissions(context: Context): Boolean {
        val packageInfo = try {
            context.applicationContext.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
        } catch (e: Exception) {
            Logger.w("[Android] hasDangerousPermissions()\ne: " + e.message)
            return false
        }
        val requestedPermissions = packageInfo.requestedPermissions ?: return false
        var isDangerous = false

        for (permissionName in requestedPermissions) {
            try {
                val permissionInfo = context.packageManager.getPermissionInfo(permissionName, 0)
                // Permissions without a group are skipped, and a failure for one permission is
                // logged while the rest are still checked.
                permissionInfo?.group?.let { groupName ->
                    val permissionGroupInfo = context.packageManager.getPermissionGroupInfo(groupName, 0)
                    permissionGroupInfo?.let { group ->
                        if (group.name == "android.permission-group.PHONE" ||
                            group.name == "android.permission-group.STORAGE" ||
                            group.name == "android.permission-group.CONTACTS" ||
                            group.name == "android.permission-group.MICROPHONE" ||
                            group.name == "android.permission-group.LOCATION" ||
                            group.name == "android.permission-group.CAMERA" ||
                            group.name == "android.permission-group.CALENDAR" ||
                            group.name == "android.permission-group.SMS" ||
                            group.name == "android.permission-group.SENSORS"
                        ) {
                            isDangerous = true
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.w("[Android] hasDangerousPermissions()\ne: " + e.message)
            }
        }

        return isDangerous
    }

    /**
     * The order matters: lifecycle state is reset first, then every activity sharing the affinity
     * of recentActivity is finished, pending finalizers run, and the process exits with status 0,
     * so this call does not return.
     */
    fun finish() {
        HiveLifecycle.onReset()
        ActivityCompat.finishAffinity(HiveActivity.recentActivity)
        System.runFinalization()
        exitProcess(0)
    }

    /**
     * Returns defaultValue when jsonObject is null, the key is missing, or the value's text is
     * "{}", so {"a":{}} read with key "a" gives defaultValue. Any other value comes back as its
     * string form.
     */
    fun jsonOptString(jsonObject: JSONObject?, key: String, defaultValue: String): String {
        if (jsonObject != null) {
            var target = jsonObject.optString(key, defaultValue)
            // optString is a platform call, so its result is checked for null before use.
            if (target == null) {
                target = ""
            }

            if ("{}" != target) {
                return target
            }
        }
        return defaultValue
    }

    /**
     * 입력된 JSONArray를 기반으로 List형태의 Array를 반환 합니다.
     *
     * 리스트 구성시 원래 JSONArray 및 JSONObject는 각각 List와 Map형태로 재생성됩니다.
     * 따라서, 원래대로의 캐스팅을 위해서 추가 처리를 해야합니다.
     *
     * @param array JSONArray객체
     * @return List<Any?>
     */
    fun jsonToList(array: JSONArray?): List<Any?> {
        // Recursively turns nested arrays into lists and objects into maps via jsonToMap. Slots
        // for which opt returns null are skipped, while JSON null values come back as
        // JSONObject.NULL and are kept; a null input yields an empty list.
        val targetList = arrayListOf<Any?>()

        array?.let{
            val size = array.length()

            for (idx in 0 until size) {
                var data = array.opt(idx)

                data?.let {
                    if (data is JSONArray) {
                        data = jsonToList(data)
                    } else if (data is JSONObject) {
                        data = jsonToMap(data)
                    }
                    targetList.add(data)
                }

            }
        }

        return targetList
    }

    /**
     * 입력된 JSONObject에 저장된 데이터를 Map으로 반환 합니다.
     *
     * 맵 구성 시 JSONArray 및 JSONObject는 각각 List와 Map형태로 재생성됩니다.
     * 따라서, 원래대로의 캐스팅을 위해서 추가 처리를 해야합니다.
     *
     * @param inputObj JSONObject
     * @return Object 클래스 형태의 value를 가지는 Map 객체
     */
    fun jsonToMap(inputObj: JSONObject?): Map<String, Any?> {
        // Mirrors jsonToList for objects: a null input yields an empty map, and keys are visited
        // in the order of the JSONObject key iterator.
        val resultMap = mutableMapOf<String, Any?>()

        inputObj?.let {
            val lstArg = inputObj.keys()

            while (lstArg.hasNext()) {
                val curKey = lstArg.next()
                var curObj: Any? = inputObj.opt(curKey)

                curObj?.let {
                    if (curObj is JSONArray) {
                        curObj = jsonToList(curObj)
                    } else if (curObj is JSONObject) {
                        curObj = jsonToMap(curObj)
                    }

                    resultMap[curKey] = curObj
                }
            }
        }

        return resultMap
    }

    /**
     * Inverse of jsonToMap and jsonToList: maps become JSONObject with keys converted by toString,
     * iterables become JSONArray, and everything else, including Kotlin arrays, is returned as is.
     * A failure at one level is logged and that level becomes an empty JSONObject, so a bad nested
     * value turns into {} inside an otherwise complete result.
     */
    fun mapToJSON(mapObject: Any?): Any? {
        try {
            when(mapObject) {
                is Map<*, *> -> {
                    val jsonObject = JSONObject()

                    for(key in mapObject.keys){
                        // A null map value is put as null, which removes the key, so such entries
                        // do not appear in the result.
                        jsonObject.put(key.toString(), mapToJSON(mapObject[key]))
                    }

                    return jsonObject
                }
                is Iterable<*> -> {
                    val jsonArray = JSONArray()

                    mapObject.forEachIndexed { _, any ->
                        jsonArray.put(mapToJSON(any))
                    }

                    return jsonArray
                }
                else -> {
                    return mapObject
                }
            }
        } catch (e: Exception){
            Logger.e("[Android] mapToJSON()\ne: " + e.message)
            return JSONObject()
        }
    }
}
