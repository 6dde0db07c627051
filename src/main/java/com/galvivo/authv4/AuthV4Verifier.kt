/*
 * Detects whether the device or the installed app version has changed since values were last
 * saved. checkDeviceChanged reads device, locale, configuration and app-version values into this
 * object's public read-only fields, then compares each one with its copy stored through Property
 * and returns true on any difference. saveDeviceInfo later stores that same snapshot on a
 * background thread, and takes a fresh snapshot first only if none has been taken in this process.
 * checkDownload and saveCheckDownloadResult are a separate pair that track the app version under a
 * prepare key and a normal key; call the check first, because the save writes whatever curVersion
 * the check last read.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.auth.AuthVerifier
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal object AuthV4Verifier {
    /**
     * Keys for the saved snapshot, one per field below: saveDeviceInfo writes each one and
     * checkDeviceChanged reads each back, so renaming a key makes the next comparison see an empty
     * saved value and report a change.
     */
    private const val PROPERTY_DEVICE_CHANGE_COUNTRY = "authv4.devicecheck_country"
    private const val PROPERTY_DEVICE_CHANGE_LANGUAGE = "authv4.devicecheck_language"
    private const val PROPERTY_DEVICE_CHANGE_GAME_LANGUAGE = "authv4.devicecheck_game_language"
    private const val PROPERTY_DEVICE_CHANGE_MODEL = "authv4.devicecheck_device_model"
    private const val PROPERTY_DEVICE_CHANGE_OS_VERSION = "authv4.devicecheck_os_version"
    private const val PROPERTY_DEVICE_CHANGE_OS_API_LEVEL = "authv4.devicecheck_os_api_level"
    private const val PROPERTY_DEVICE_CHANGE_ROOTING = "authv4.devicecheck_is_rooting"
    private const val PROPERTY_DEVICE_CHANGE_AD = "authv4.devicecheck_advertising_id"
    private const val PROPERTY_DEVICE_CHANGE_ANDROID_ID = "authv4.devicecheck_android_id"
    private const val PROPERTY_DEVICE_CHANGE_MDN = "authv4.devicecheck_mdn"
    private const val PROPERTY_DEVICE_CHANGE_EMULATOR = "authv4.devicecheck_emulator"
    private const val PROPERTY_DEVICE_CHANGE_DID = "authv4.devicecheck_did"
    private const val PROPERTY_DOWNLOAD_APP_VERSION = "authv4.devicecheck_app_version"
    /**
     * These two keys are read only by checkDownload and written only by saveCheckDownloadResult,
     * independent of the snapshot keys above.
     */
    private const val PROPERTY_PREPARE_DOWNLOAD_CHECK = "authv4.prepare_download_check_app_ver"
    private const val PROPERTY_DOWNLOAD_CHECK = "authv4.download_check_app_ver"
    private const val PROPERTY_DEVICE_CHANGE_ZONE = "authv4.devicecheck_zone"

    /**
     * Set by the first checkDeviceChanged call and never reset, so saveDeviceInfo takes its own
     * snapshot only when none exists yet.
     */
    @Deprecated("")
    private var isCheckDeviceChangedExecuted: Boolean = false

    /**
     * Snapshot values that callers can read but only this object can assign; they stay null until
     * checkDeviceChanged (or checkDownload, for curVersion) fills them, and booleans and the API
     * level are kept as their toString() text.
     */
    var country: String? = null
        private set
    var language: String? = null
        private set
    var gameLanguage: String? = null
        private set
    var deviceModel: String? = null
        private set
    var osVersion: String? = null
        private set
    var osApiLevel: String? = null
        private set
    var isRooting: String? = null
        private set
    var advertisingId: String? = null
        private set
    var androidId: String? = null
        private set
    var mdn: String? = null
        private set
    var emulator: String? = null
        private set
    var did: String? = null
        private set
    var zone: String? = null
        private set
    var curVersion: String? = null
        private set
    var deviceId: String? = null
        private set

    /**
     * Null and empty count as equal, so a missing saved key matches an empty current value:
     * isNotEquals(null, "") is false, while isNotEquals(null, "x") is true.
     */
    private fun isNotEquals(s1: String?, s2: String?) = s1.orEmpty() != s2.orEmpty()

    /**
     * Returns true when the app version or any device value differs from the saved one.
     */
    @Deprecated("")
    @Synchronized
    fun checkDeviceChanged(): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged()")
        // All current values are read before any comparison, so saveDeviceInfo can later store
        // exactly the snapshot this check used.
        country = Android.country
        language = Android.language
        gameLanguage = ConfigurationImpl.hiveLanguage
        deviceModel = Android.getDeviceModel()
        osVersion = Android.OSVersion
        osApiLevel = Android.OSVersionCode.toString()
        isRooting = Android.isRooting().toString()
        advertisingId = Android.getAdvertisingId()
        androidId = Android.getAndroidId()
        mdn = Android.getMobileDeviceNumber()
        emulator = Android.isEmulator()
        zone = ConfigurationImpl.zone.name
        did = HiveLifecycle.getDid()
        curVersion = Android.appVersion
        isCheckDeviceChangedExecuted = true

        val savedCountry = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_COUNTRY)
        val savedLanguage = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_LANGUAGE)
        val savedGameLanguage = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_GAME_LANGUAGE)
        val savedDeviceModel = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_MODEL)
        val savedOsVersion = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_OS_VERSION)
        val savedOsApiLevel = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_OS_API_LEVEL)
        val savedIsRooting = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_ROOTING)
        val savedAdvertisingId = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_AD)
        val savedAndroidId = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_ANDROID_ID)
        val savedMdn = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_MDN)
        val savedEmulator = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_EMULATOR)
        val savedZone = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_ZONE)
        val savedDid = Property.INSTANCE.getValue(PROPERTY_DEVICE_CHANGE_DID)
        val savedCurVersion = Property.INSTANCE.getValue(PROPERTY_DOWNLOAD_APP_VERSION)
        // checkDownload(false) reads the normal download-check key and returns true when that key
        // has never been saved; it also reassigns curVersion from Android.appVersion.
        val isUpdated = checkDownload(false)

        var newAccountNeeded = false
        // A single mismatch is enough. On a first run nothing is saved, so every non-empty current
        // value differs from its empty saved value and the result is true.
        if (isUpdated
            || isNotEquals(country, savedCountry)
            || isNotEquals(language, savedLanguage)
            || isNotEquals(gameLanguage, savedGameLanguage)
            || isNotEquals(deviceModel, savedDeviceModel)
            || isNotEquals(osVersion, savedOsVersion)
            || isNotEquals(osApiLevel, savedOsApiLevel)
            || isNotEquals(isRooting, savedIsRooting)
            || isNotEquals(advertisingId, savedAdvertisingId)
            || isNotEquals(androidId, savedAndroidId)
            || isNotEquals(mdn, savedMdn)
            || isNotEquals(emulator, savedEmulator)
            || isNotEquals(zone, savedZone)
            || isNotEquals(did, savedDid)
            || isNotEquals(curVersion, savedCurVersion)
        ) {
            newAccountNeeded = true
        }

        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDeviceChanged() : $newAccountNeeded")
        return newAccountNeeded
    }

    /**
     * Compares the version saved under the prepare key or the normal key with the current app
     * version. It returns true when they differ or when nothing is saved, and it refreshes
     * curVersion, which saveCheckDownloadResult writes next.
     */
    fun checkDownload(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] checkDownload(), isPrepare: $isPrepare")

        val value = if (isPrepare) {
            Property.INSTANCE.getValue(PROPERTY_PREPARE_DOWNLOAD_CHECK)
        } else {
            Property.INSTANCE.getValue(PROPERTY_DOWNLOAD_CHECK)
        }

        var isUpdatedVersion = true
        curVersion = Android.appVersion

        // Both sides are trimmed, so a saved value that differs only by surrounding spaces counts
        // as unchanged; a null curVersion never equals the trimmed saved text, which gives true.
        if (value != null) {
            // If the comparison throws, the version is treated as unchanged and false is returned.
            isUpdatedVersion = try {
                value.trim() != curVersion?.trim()
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
        } else if (isPrepare) {
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NEW_INSTALL)
        }

        if (isUpdatedVersion) {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion true : updated app had been installed. $curVersion")
        } else {
            LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier][checkDownload] isUpdatedVersion false : current version is $curVersion")
        }
        return isUpdatedVersion

    }

    /**
     * Stores curVersion under the key that matches isPrepare and returns the result of
     * writeProperties; curVersion holds whatever the last checkDownload or checkDeviceChanged
     * read.
     */
    @Synchronized
    fun saveCheckDownloadResult(isPrepare: Boolean): Boolean {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveCheckDownloadResult(), isPrepare: $isPrepare")
        if (isPrepare) {
            Property.INSTANCE.setValue(PROPERTY_PREPARE_DOWNLOAD_CHECK, curVersion)
        } else {
            Property.INSTANCE.setValue(PROPERTY_DOWNLOAD_CHECK, curVersion)
        }
        return Property.INSTANCE.writeProperties()
    }

    /**
     * The lock covers only starting the thread. The reads and writes inside run after this method
     * returns and, apart from checkDeviceChanged, without the lock.
     */
    @Synchronized
    @Deprecated("")
    fun saveDeviceInfo() {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4Verifier] saveDeviceInfo()")
        Thread {
            // An existing snapshot is reused, so the stored values match the ones the last
            // comparison used.
            if (!isCheckDeviceChangedExecuted) {
                checkDeviceChanged()
            }
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_COUNTRY, country)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_LANGUAGE, language)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_GAME_LANGUAGE, gameLanguage)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_MODEL, deviceModel)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_OS_VERSION, osVersion)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_OS_API_LEVEL, osApiLevel)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_ROOTING, isRooting)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_AD, advertisingId)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_ANDROID_ID, androidId)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_MDN, mdn)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_EMULATOR, emulator)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_DID, did)
            Property.INSTANCE.setValue(PROPERTY_DEVICE_CHANGE_ZONE, zone)
            Property.INSTANCE.setValue(PROPERTY_DOWNLOAD_APP_VERSION, curVersion)
            // Every key is set before one write, so the whole snapshot is flushed together.
            Property.INSTANCE.writeProperties()
        }.start()
    }

    fun startSession() {
        AuthVerifier.startSession(true)
    }
}
