/*
 * Builds a table of library versions and reports it either as a text log or inside a JSON object.
 * Both public methods call getAppReferLibsVersionInfo, which merges three sources in a fixed
 * order. The sources are hard-coded core entries, version maps of modules found by reflecting over
 * HiveModuleName.Companion and looked up in HiveModuleManager, and versions read from META-INF
 * resource files on the app class loader. Later sources overwrite earlier ones on equal keys. Keys
 * containing "hive-" are treated as SDK modules, all others as external libraries.
 */
package com.galvivo.configuration

import com.galvivo.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName
import com.galvivo.module.ModuleCheckName
import org.json.JSONObject

object ModuleChecker {

    /**
     * Classpath resource paths; each file's trimmed text is taken as that library's version, and a
     * missing file simply leaves that library out of the map.
     */
    private const val META_INFO_ANDROIDX_APPCOMPAT = "META-INF/androidx.appcompat_appcompat.version"
    private const val META_INFO_ANDROIDX_CARDVIEW = "META-INF/androidx.cardview_cardview.version"
    private const val META_INFO_ANDROIDX_BROWSER = "META-INF/androidx.browser_browser.version"
    private const val META_INFO_ANDROIDX_CORE = "META-INF/androidx.core_core.version"
    private const val META_INFO_ANDROIDX_EMOJI2 = "META-INF/androidx.emoji2_emoji2.version"
    private const val META_INFO_ANDROIDX_STARTUP = "META-INF/androidx.startup_startup-runtime.version"
    private const val META_INFO_ANDROIDX_RECYCLERVIEW = "META-INF/androidx.recyclerview_recyclerview.version"
    private const val META_INFO_KOTLINX_COROUTINES_CORE = "META-INF/kotlinx_coroutines_core.version"
    private const val META_INFO_KOTLINX_COROUTINES_ANDROID = "META-INF/kotlinx_coroutines_android.version"
    private const val META_INFO_ANDROIDX_LIFECYCLE_RUNTIME = "META-INF/androidx.lifecycle_lifecycle-runtime-ktx.version"
    private const val META_INFO_ANDROIDX_LIFECYCLE_VIEWMODEL = "META-INF/androidx.lifecycle_lifecycle-viewmodel-ktx.version"
    private const val META_INFO_ANDROIDX_LIFECYCLE_LIVEDATA = "META-INF/androidx.lifecycle_lifecycle-livedata-ktx.version"

    /**
     * Reads each resource path below and stores the version under its ModuleCheckName key only
     * when the read succeeded, so an absent library produces no entry rather than an empty or null
     * value.
     */
    private fun getAndroidSupportLibsVersionInfo(): MutableMap<String, String>{
        LoggerImpl.d("ModuleChecker, getAndroidSupportLibsVersionInfo")
        val map = HashMap<String, String>()
        val appCompat = getMetaInfoFileVersion(META_INFO_ANDROIDX_APPCOMPAT)
        appCompat?.let {
            map[ModuleCheckName.androidx_Appcompat] = it
        }
        val cardview = getMetaInfoFileVersion(META_INFO_ANDROIDX_CARDVIEW)
        cardview?.let {
            map[ModuleCheckName.androidx_Cardview] = it
        }
        val browser = getMetaInfoFileVersion(META_INFO_ANDROIDX_BROWSER)
        browser?.let {
            map[ModuleCheckName.androidx_Browser] = it
        }
        val core = getMetaInfoFileVersion(META_INFO_ANDROIDX_CORE)
        core?.let {
            map[ModuleCheckName.androidx_Core] = it
        }
        val emoji2 = getMetaInfoFileVersion(META_INFO_ANDROIDX_EMOJI2)
        emoji2?.let {
            map[ModuleCheckName.androidx_Emoji2] = it
        }
        val startUp = getMetaInfoFileVersion(META_INFO_ANDROIDX_STARTUP)
        startUp?.let {
            map[ModuleCheckName.androidx_Startup] = it
        }
        val recyclerview = getMetaInfoFileVersion(META_INFO_ANDROIDX_RECYCLERVIEW)
        recyclerview?.let {
            map[ModuleCheckName.androidx_Recyclerview] = it
        }
        val coroutinesCore = getMetaInfoFileVersion(META_INFO_KOTLINX_COROUTINES_CORE)
        coroutinesCore?.let {
            map[ModuleCheckName.kotlinx_Coroutines_Core] = it
        }
        val coroutinesAndroid = getMetaInfoFileVersion(META_INFO_KOTLINX_COROUTINES_ANDROID)
        coroutinesAndroid?.let {
            map[ModuleCheckName.kotlinx_Coroutines_Android] = it
        }
        val runtimeKtx = getMetaInfoFileVersion(META_INFO_ANDROIDX_LIFECYCLE_RUNTIME)
        runtimeKtx?.let {
            map[ModuleCheckName.androidx_Lifecycle_Runtime] = it
        }
        val viewModelKtx = getMetaInfoFileVersion(META_INFO_ANDROIDX_LIFECYCLE_VIEWMODEL)
        viewModelKtx?.let {
            map[ModuleCheckName.androidx_Lifecycle_Viewmodel] = it
        }
        val liveDataKtx = getMetaInfoFileVersion(META_INFO_ANDROIDX_LIFECYCLE_LIVEDATA)
        liveDataKtx?.let {
            map[ModuleCheckName.androidx_Lifecycle_Livedata] = it
        }
        return map
    }

    /**
     * Merge order decides which value wins for a shared key: core literals go in first, then each
     * registered module's getVersionInfo, then META-INF versions, with each putAll overwriting
     * earlier entries.
     */
    private fun getAppReferLibsVersionInfo(): MutableMap<String, String>{
        LoggerImpl.d("ModuleChecker, getAppReferLibsVersionInfo")
        val map = HashMap<String, String>()
        map.putAll(getCoreLevelLibsVersionInfo())
        // Each field of the companion holds a module name; collect versions of the registered modules
        HiveModuleName.Companion::class.java.declaredFields.forEach { field ->
            field.isAccessible = true
            // A field that is not a String, or any exception from the lookup, is logged as a
            // warning and only that field is skipped; the loop goes on with the remaining fields.
            runCatching {
                val moduleName = field.get(HiveModuleName.Companion) as String
                val hiveModule = HiveModuleManager.getHiveModule(moduleName)
                hiveModule?.let {
                    map.putAll(it.getVersionInfo())
                }
            }.onFailure {
                LoggerImpl.w("ModuleChecker, getAppReferLibsVersionInfo failure: $it")
            }
        }
        map.putAll(getAndroidSupportLibsVersionInfo())
        return map
    }

    /**
     * Fixed literals, not read at runtime; these three entries are always present in the merged
     * map unless a later source reuses the same key.
     */
    private fun getCoreLevelLibsVersionInfo(): MutableMap<String, String> {
        return mutableMapOf<String, String>().apply {
            put(ModuleCheckName.hive_Core, "26.4.0")
            put(ModuleCheckName.hive_Protocol, "26.4.0")
            put(ModuleCheckName.hive_Ui, "26.4.0")
        }
    }

    /**
     * Returns null when the resource is missing: getResourceAsStream yields null, the
     * bufferedReader call then throws, and runCatching turns that into null. trimEnd drops a
     * trailing newline from the file text.
     */
    private fun getMetaInfoFileVersion(name: String): String? {
        return runCatching {
            Configuration.context.classLoader.getResourceAsStream(name)
                .bufferedReader().use { reader ->
                    reader.readText().trimEnd().toString()
                }
        }.getOrNull()
    }

    fun getLogHiveModuleVersionInfo(): String {
        LoggerImpl.d("ModuleChecker, getLogHiveModuleVersionInfo")
        val map = HashMap<String, String>()
        map.putAll(getAppReferLibsVersionInfo())
        var sdkInfo = "=== using HiveSDK module ===\n"
        var externalInfo =  "=== using External Libs ===\n"
        // Sorted by natural String order so the output is stable from run to run, unlike HashMap
        // iteration order.
        val sortedMap = map.toSortedMap { k1, k2 -> k1.compareTo(k2) }
        sortedMap.forEach {
            // Both headers are always emitted, even when a section is empty; an entry with key
            // hive-a and value 1 adds the line "hive-a : 1" under the first header.
            if (it.key.contains("hive-")) {
                sdkInfo += "${it.key} : ${it.value}\n"
            } else {
                externalInfo += "${it.key} : ${it.value}\n"
            }
        }
        return sdkInfo + externalInfo
    }

    fun includeJsonDataHiveModuleVersionInfo(jsonData: JSONObject) {
        LoggerImpl.d("ModuleChecker, includeJsonDataHiveModuleVersionInfo")
        val map = HashMap<String, String>()
        map.putAll(getAppReferLibsVersionInfo())
        val sortedMap = map.toSortedMap { k1, k2 -> k1.compareTo(k2) }
        sortedMap.forEach {
            // Only hive- keys are written, overwriting any existing value under the same name;
            // external libraries are left out, and a failing put is silently skipped.
            runCatching {
                if (it.key.contains("hive-")) {
                    jsonData.put(it.key, it.value)
                }
            }
        }
    }
}
