/*
 * Decides at startup whether to report an app install or update, or a change in device identity,
 * to the server. It also records foreground time as start/length session records and sends them
 * once a count or time limit is reached. verifier is the entry point: checkDownload compares the
 * stored app version, and checkDID compares fourteen device and configuration values against a
 * stored snapshot. A successful server reply rewrites that snapshot, and each branch then calls
 * startSession and posts the listener. After startSession, onActivityStarted and onActivityStoped
 * drive the session state kept in the private vars below, which are mirrored into Property keys so
 * it survives process restarts.
 */
package com.galvivo.auth

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object AuthVerifier {

    /**
     * Gate that only startSession sets. Until then onActivityStarted and onActivityStoped only
     * log, so lifecycle events that arrive before verifier finishes are ignored.
     */
    private var isSessionExecuted = false
    /**
     * Completed sessions waiting to be sent, each a JSONObject holding a start time and a length
     * in seconds. Persisted as the SESSION_DATA string and emptied after a send.
     */
    private var sessions: JSONArray = JSONArray()
    /**
     * The session in progress. It stays empty until loadSessions fills it, and saveSessions
     * rewrites its length on every stop.
     */
    private var lastSession: JSONObject = JSONObject()
    /**
     * Epoch seconds of the last onActivityStoped. -1 means "not loaded", which makes loadSessions
     * read it from Property. It is reset to -1 after a session is archived.
     */
    private var lastStopTime: Long = -1
    /**
     * Epoch seconds of the last flush. -1 means "not loaded yet", as with lastStopTime.
     */
    private var lastSendTime: Long = -1
    /**
     * A flush is due once this many completed sessions are queued. The default of 1 makes every
     * archived session trigger a send.
     */
    private var sessionMaxNum: Int = 1
    /**
     * Seconds since the last send after which a flush is due. With the default 0, the check now -
     * lastSendTime > 0 passes in any later second.
     */
    private var sessionMaxTime: Int = 0
    /**
     * When true, sendSessions skips the sessionLog request and clears the queue locally after
     * reporting through AnalyticsImpl.
     */
    private var isAuthV4 = false

    /**
     * Gap in seconds: if the app is away longer than this, the current session ends and a new one
     * begins. A shorter gap continues the same session.
     */
    private const val SESSION_DEFAULT_ONE_LIMIT_TIME = 10

    /**
     * Treats null and empty as the same value, so a value that is missing both locally and in
     * storage is not seen as a change. Example: source null and target "" both become "", so the
     * result is true.
     */
    private fun isEquals(source: String?, target: String?): Boolean {
        val src = if (TextUtils.isEmpty(source)) "" else source
        val dst = if (TextUtils.isEmpty(target)) "" else target

        return TextUtils.equals(src, dst)
    }

    /**
     * Returns true if any of the fourteen local values differs from the snapshot that verifier
     * stored after a successful server call. With nothing stored, any non-empty local value counts
     * as a change.
     */
    private fun checkDID(): Boolean {
        LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier] checkDID()")
        val localMdn = Android.getMobileDeviceNumber()
        val localAndroidId = Android.getAndroidId()
        val localOSVersion = Android.OSVersion
        // The Boolean is turned into text because the stored snapshot holds strings, so "true"
        // against "false" is a textual mismatch.
        val localIsRooting = Android.isRooting().toString()
        val localZone = ConfigurationImpl.zone.name

        val localDid = HiveLifecycle.getDid()
        val localCountry = Android.country
        val localLanguage = Android.language
        val localGameLanguage = ConfigurationImpl.hiveLanguage

        val localDeviceModel = Android.getDeviceModel()
        val localOSAPILevel = Android.OSVersionCode.toString()
        val localIsEmulator = Android.isEmulator()
        val localAdvertisingId = Android.getAdvertisingId()
        val localAppVersion = Android.appVersion

        val savedMdn = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_MDN)
        val savedIsEmulator = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_EMULATOR)
        val savedDeviceID = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_ID)
        val savedAndroidId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ANDROID_ID)
        val savedOSVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_VERSION)
        val savedIsRooting = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_IS_ROOTING)
        val savedCountry = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_COUNTRY)
        val savedDid = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DID)
        val savedLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_LANGUAGE)
        val savedGameLanguage = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_GAME_LANGUAGE)
        val savedAPILevel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_OS_API_LEVEL)
        val savedDeviceModel = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_DEVICE_MODEL)
        val savedZone = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ZONE)
        val savedAdvertisingId = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_ADVERTISING_ID)
        val savedAppVersion = Property.INSTANCE.getValue(AuthKeys.DIDCHECK_APP_VERSION)


        // Values are OR-ed in, so once one mismatch sets result, the remaining isEquals calls are
        // skipped. All values have already been read above.
        var result = false
        result = result || !isEquals(localMdn, savedMdn)
        result = result ||!isEquals(localAndroidId, savedAndroidId)
        result = result ||!isEquals(localOSVersion, savedOSVersion)
        result = result ||!isEquals(localIsRooting, savedIsRooting)
        result = result ||!isEquals(localZone, savedZone)
        result = result ||!isEquals(localDid, savedDid)
        result = result ||!isEquals(localCountry, savedCountry)
        result = result ||!isEquals(localLanguage, savedLanguage)
        result = result ||!isEquals(localGameLanguage, savedGameLanguage)
        result = result ||!isEquals(localDeviceModel, savedDeviceModel)
        result = result ||!isEquals(localOSAPILevel, savedAPILevel)
        result = result ||!isEquals(localIsEmulator, savedIsEmulator)
        result = result ||!isEquals(localAdvertisingId, savedAdvertisingId)
        result = result ||!isEquals(localAppVersion, savedAppVersion)

        LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier] checkDID() : $result")
        return result
    }

    /**
     * Returns true when the current app version differs from the one stored after the last
     * successful download report, or when none is stored. Values are trimmed first. Example:
     * stored " 1.2.0 " against local "1.2.0" gives false, while "1.2.0" against "1.2.1" gives
     * true.
     */
    private fun checkDownload(): Boolean {
        LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier] checkDownload()")
        val savedAppVersion = Property.INSTANCE.getValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION)
        val localAppVersion = Android.appVersion ?: ""

        var result = true
        if (savedAppVersion != null) {
            try {
                result = !TextUtils.equals(savedAppVersion.trim(), localAppVersion.trim())
            } catch (ex: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthVerifier] checkDownload() Exception : $ex")
                // On an exception the method returns false, so verifier falls through to the DID
                // check instead of sending a download report.
                result = false
            }
        }else{
            // The new-install funnel event is sent only when the stored version is null, that is,
            // before any download report has been saved.
            AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.NEW_INSTALL)
        }
        if(result) {
            LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion true : updated app had been installed")
        }else {
            LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier][checkDownload] isUpdatedVersion false : current version is ${localAppVersion}")
        }
        return result
    }

    /**
     * Entry point. It sends a download report, sends a DID update, or sends nothing, then starts
     * session tracking and posts listener to the main looper. The listener runs whether or not the
     * server call succeeded; only the stored snapshot depends on success. startSession runs before
     * the post, so tracking is already active when listener runs.
     */
    fun verifier(listener: () -> Unit) {
        LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier] verifier()")
        if (checkDownload()) {
            AuthNetwork.ActiveUser.download().request {
                if(it.response.isSuccess) {
                    // Storing the current version makes checkDownload return false on later
                    // launches until the app version changes.
                    Property.INSTANCE.setValue(AuthKeys.DOWNLOAD_CHECK_APP_VERSION, Android.appVersion)
                    // Save check params
                    val localMdn = Android.getMobileDeviceNumber()
                    val localAndroidId = Android.getAndroidId()
                    val localOSVersion = Android.OSVersion
                    val localIsRooting = Android.isRooting().toString()
                    val localDid = HiveLifecycle.getDid()
                    val localZone = ConfigurationImpl.zone.name

                    val localCountry = Android.country
                    val localLanguage = Android.language
                    val localGameLanguage = ConfigurationImpl.hiveLanguage
                    val localDeviceModel = Android.getDeviceModel()
                    val localOSAPILevel = Android.OSVersionCode.toString()
                    val localIsEmulator = Android.isEmulator()
                    val localAdvertisingId = Android.getAdvertisingId()
                    val localAppVersion = Android.appVersion

                    // Empty values are skipped in this branch, so an older stored value stays in
                    // place. Example: stored MDN "x" and local MDN now empty makes isEquals("",
                    // "x") false, so the next checkDID reports a change.
                    if(!TextUtils.isEmpty(localMdn))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_MDN, localMdn)
                    if(!TextUtils.isEmpty(localAndroidId))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ANDROID_ID, localAndroidId)
                    if(!TextUtils.isEmpty(localOSVersion))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_VERSION, localOSVersion)
                    if(!TextUtils.isEmpty(localIsRooting))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_IS_ROOTING, localIsRooting)
                    if(!TextUtils.isEmpty(localDid))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DID, localDid)
                    if(!TextUtils.isEmpty(localZone))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ZONE, localZone)
                    if(!TextUtils.isEmpty(localDeviceModel))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_DEVICE_MODEL, localDeviceModel)
                    if(!TextUtils.isEmpty(localCountry))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_COUNTRY, localCountry)
                    if(!TextUtils.isEmpty(localLanguage))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_LANGUAGE, localLanguage)
                    if(!TextUtils.isEmpty(localGameLanguage))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_GAME_LANGUAGE, localGameLanguage)
                    if(!TextUtils.isEmpty(localOSAPILevel))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_OS_API_LEVEL, localOSAPILevel)
                    if(!TextUtils.isEmpty(localIsEmulator))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_EMULATOR, localIsEmulator)
                    if(!TextUtils.isEmpty(localAdvertisingId))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_ADVERTISING_ID, localAdvertisingId)
                    if(!TextUtils.isEmpty(localAppVersion))
                        Property.INSTANCE.setValue(AuthKeys.DIDCHECK_APP_VERSION, localAppVersion)

                    // Save session params
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, it.response.session_max_num.toString())
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, it.response.session_max_time.toString())

                    // Called once after the batch of setValue calls, as on every other write path
                    // in this object.
                    Property.INSTANCE.writeProperties()

                    // This runs after the snapshot above, so DIDCHECK_DID keeps the DID read
                    // before this call. If the server returns a different DID, the next checkDID
                    // sees it as a change.
                    if((it.response.did ?: "").isNotBlank()) {
                        HiveLifecycle.setDid(it.response.did)
                    }
                }
                startSession()
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        } else {
            // device info or DID changed since the last check
            if (checkDID()) {
                // Sent only when checkDID found a difference. On success the whole snapshot is
                // rewritten. Session limits are not refreshed on this path.
                AuthNetwork.ActiveUser.updateDid().request {
                    if(it.response.isSuccess) {
                        val localMdn = Android.getMobileDeviceNumber()
                        val localAndroidId = Android.getAndroidId()
                        val localOSVersion = Android.OSVersion
                        val localIsRooting = Android.isRooting().toString()
                        val localZone = ConfigurationImpl.zone.name
                        val localDid = HiveLifecycle.getDid()
                        val localCountry = Android.country
                        val localLanguage = Android.language
                        val localGameLanguage = ConfigurationImpl.hiveLanguage
                        val localDeviceModel = Android.getDeviceModel()
                        val localOSAPILevel = Android.OSVersionCode.toString()
                        val localIsEmulator = Android.isEmulator()
                        val localAdvertisingId = Android.getAdvertisingId()
                        val localAppVersion = Android.appVersion
                        // Unlike the download branch, an empty value is stored as "". A value that
                        // was cleared therefore overwrites the old one, and isEquals treats "" and
                        // null alike afterwards.
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_MDN,
                            if (TextUtils.isEmpty(localMdn)) "" else localMdn
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_ANDROID_ID,
                            if (TextUtils.isEmpty(localAndroidId)) "" else localAndroidId
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_OS_VERSION,
                            if (TextUtils.isEmpty(localOSVersion)) "" else localOSVersion
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_IS_ROOTING,
                            if (TextUtils.isEmpty(localIsRooting)) "" else localIsRooting
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_ZONE,
                            if (TextUtils.isEmpty(localZone)) "" else localZone
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_DID,
                            if (TextUtils.isEmpty(localDid)) "" else localDid
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_COUNTRY,
                            if (TextUtils.isEmpty(localCountry)) "" else localCountry
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_LANGUAGE,
                            if (TextUtils.isEmpty(localLanguage)) "" else localLanguage
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_GAME_LANGUAGE,
                            if (TextUtils.isEmpty(localGameLanguage)) "" else localGameLanguage
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_DEVICE_MODEL,
                            if (TextUtils.isEmpty(localDeviceModel)) "" else localDeviceModel
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_OS_API_LEVEL,
                            if (TextUtils.isEmpty(localOSAPILevel)) "" else localOSAPILevel
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_EMULATOR,
                            if (TextUtils.isEmpty(localIsEmulator)) "" else localIsEmulator
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_ADVERTISING_ID,
                            if (TextUtils.isEmpty(localAdvertisingId)) "" else localAdvertisingId
                        )
                        Property.INSTANCE.setValue(
                            AuthKeys.DIDCHECK_APP_VERSION,
                            if (TextUtils.isEmpty(localAppVersion)) "" else localAppVersion
                        )
                        Property.INSTANCE.writeProperties()

                        // As in the download branch, DIDCHECK_DID was stored before this update,
                        // so a new DID from the server is seen as a change on the next check.
                        if((it.response.did ?: "").isNotBlank()) {
                            HiveLifecycle.setDid(it.response.did)
                        }
                    }
                    startSession()
                    Handler(Looper.getMainLooper()).post {
                        listener()
                    }
                }
            } else {
                // Nothing changed, so no request is made. The listener is still posted rather than
                // called inline, so it runs later on the main thread.
                startSession()
                Handler(Looper.getMainLooper()).post {
                    listener()
                }
            }
        }
    }

    /**
     * Epoch seconds. Every session timestamp, length and limit in this object uses seconds.
     */
    private fun getCurrentTime(): Long {
        return System.currentTimeMillis() / 1000L
    }


    /**
     * First archives lastSession if the app was away longer than SESSION_DEFAULT_ONE_LIMIT_TIME,
     * then decides whether a flush is due. Example: lastStopTime 1000 and now 1015 gives a 15 s
     * gap, so the session is queued and a new one starts at 1015. Returns true if either limit is
     * reached, but false whenever the DID is empty.
     */
    private fun lastSendSessionTimeCheck(): Boolean {
        LoggerImpl.d(AuthDataInterface.TAG, "lastSendSessionTimeCheck")
        var isAfterInterval = false
        var isOverSession = false

        // lastSession is empty only if loadSessions could not build one.
        if (lastSession.length() > 0) {
            if (getCurrentTime() - lastStopTime > SESSION_DEFAULT_ONE_LIMIT_TIME) {
                LoggerImpl.d(AuthDataInterface.TAG, "after one session limit time (${SESSION_DEFAULT_ONE_LIMIT_TIME}sec)")
                sessions.put(lastSession)
                lastSession = JSONObject().apply {
                    this.put(HiveKeys.KEY_start, getCurrentTime())
                    this.put(HiveKeys.KEY_length, 0)
                }
                // The stored last session and stop time are cleared as well, so a later process
                // start builds a fresh session instead of reloading, and archiving again, the one
                // just queued.
                lastStopTime = -1
                Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, sessions.toString())
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, "")
                Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, "")
                Property.INSTANCE.writeProperties()

            } else {
                LoggerImpl.d(AuthDataInterface.TAG, "before one session limit time (${SESSION_DEFAULT_ONE_LIMIT_TIME}sec)")
            }
        }

        // Example: sessionMaxTime 3600, lastSendTime 1000 and now 4700 gives 3700 > 3600, so the
        // interval has passed.
        if (getCurrentTime() - lastSendTime > sessionMaxTime) {
            LoggerImpl.d(AuthDataInterface.TAG, "after interval time (${sessionMaxTime}sec)")
            isAfterInterval = true
        } else {
            LoggerImpl.d(AuthDataInterface.TAG, "before interval time (${sessionMaxTime}sec)")
            isAfterInterval = false
        }

        // Example: with sessionMaxNum 1, a single archived session is enough to flush.
        if (sessions.length() >= sessionMaxNum) {
            LoggerImpl.d(AuthDataInterface.TAG, "sessions over : ${sessions.length()} / $sessionMaxNum")
            isOverSession = true
        } else {
            LoggerImpl.d(AuthDataInterface.TAG, "sessions not over : ${sessions.length()} / $sessionMaxNum")
            isOverSession = false
        }
        // The DID test comes after the archiving above, so sessions still queue and persist while
        // the DID is empty. They are only held back from sending.
        if(HiveLifecycle.getDid().isNullOrEmpty()) {
            LoggerImpl.d(AuthDataInterface.TAG, "DID is Empty")
            return false
        }
        return isAfterInterval || isOverSession
    }

    /**
     * Restores each field from Property only while it still has its unloaded form (an empty array
     * or object, or -1). Repeated starts in the same process therefore keep the in-memory values.
     * Each part has its own try, so a corrupt value resets only that part. Example: a stored stop
     * time "abc" makes toLong throw, and the stop time is reset to now and persisted.
     */
    private fun loadSessions() {
        LoggerImpl.d(AuthDataInterface.TAG, "loadSessions")
        try {
            if (sessions.length() <= 0) {
                val data = Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)
                // Malformed text makes JSONArray throw. The catch below then starts an empty
                // queue, dropping any sessions that were stored.
                sessions = if (data.isNullOrEmpty()) JSONArray() else JSONArray(data)
            }

            LoggerImpl.d(AuthDataInterface.TAG, "loaded Sessions : $sessions")
        } catch (e: Exception) {
            LoggerImpl.w(AuthDataInterface.TAG, "load Sessions failed ${e.message}")
            sessions = JSONArray()
        }

        try {
            if (lastSession.length() <= 0) {
                val data = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SESSION)
                // With nothing persisted, a new session begins now with length 0.
                lastSession = if (data.isNullOrEmpty()) {
                    JSONObject().apply {
                        this.put(HiveKeys.KEY_start, getCurrentTime())
                        this.put(HiveKeys.KEY_length, 0)
                    }
                } else JSONObject(data)
            }
            LoggerImpl.d(AuthDataInterface.TAG, "loaded lastSession : $lastSession")
        } catch (e: Exception) {
            try {
                LoggerImpl.d(AuthDataInterface.TAG, "load lastSession create")
                lastSession = JSONObject().apply {
                    this.put(HiveKeys.KEY_start, getCurrentTime())
                    this.put(HiveKeys.KEY_length, 0)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LoggerImpl.d(AuthDataInterface.TAG, "load lastSession failed")
            }
        }

        try {
            // A missing stop time counts as "stopped just now", so the gap check that follows sees
            // about 0 s and does not archive.
            if (lastStopTime == -1L) {
                val stopTime = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_STOP_TIME)
                if(stopTime.isNullOrBlank()) {
                    lastStopTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    lastStopTime = stopTime.toLong()
                }
            }

            LoggerImpl.d(AuthDataInterface.TAG, "loaded lastStopTime : $lastStopTime")
        } catch (e: Exception) {
            LoggerImpl.w(AuthDataInterface.TAG, "load lastStopTime failed : $e")
            lastStopTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        }

        try {
            if (lastSendTime == -1L) {
                val sendTime = Property.INSTANCE.getValue(AuthKeys.SESSION_LAST_SEND_TIME)
                // A missing send time counts from now, so the first interval flush waits a full
                // sessionMaxTime.
                if(sendTime.isNullOrBlank()) {
                    lastSendTime = getCurrentTime()
                    Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, getCurrentTime().toString())
                    Property.INSTANCE.writeProperties()
                } else {
                    lastSendTime = sendTime.toLong()
                }
            }
            LoggerImpl.d(AuthDataInterface.TAG, "loaded lastSendTime : $lastSendTime")
        } catch (e: Exception) {
            LoggerImpl.w(AuthDataInterface.TAG, "load lastSendTime failed : $e")
            lastSendTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
            Property.INSTANCE.writeProperties()
        }
    }

    /**
     * On stop, sets length to now minus the session start and persists it, so a killed process
     * keeps it. The length is always measured from the first start, so a resumed session includes
     * its short background gaps. Example: start 1000, stop 1100, resume 1105, stop 1200 gives
     * length 200.
     */
    private fun saveSessions() {
        LoggerImpl.d(AuthDataInterface.TAG, "[AuthVerifier] saveSessions")
        lastStopTime = getCurrentTime()
        try {
            lastSession.put(HiveKeys.KEY_length, lastStopTime - lastSession.getLong("start"))
            LoggerImpl.d(AuthDataInterface.TAG,"saved last session : $lastSession")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SESSION, lastSession.toString())
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_STOP_TIME, lastStopTime.toString())
            Property.INSTANCE.writeProperties()
        } catch (e: Exception) {
            // If the start cannot be read, lastStopTime has still been updated in memory but is
            // not persisted.
            LoggerImpl.w(AuthDataInterface.TAG, "[AuthVerifier] save Sessions failed : $e")
        }
    }

    /**
     * Reports each queued session on its own through AnalyticsImpl. Entries that are not objects
     * are skipped, and malformed ones are logged and skipped.
     */
    private fun sendSessions() {
        LoggerImpl.d(AuthDataInterface.TAG, "sendSessions")
        if (sessions.length() <= 0) {
            LoggerImpl.d(AuthDataInterface.TAG, "non-exist session data")
            return
        }
        for (i in 0 until sessions.length()) {
            try {
                val session = sessions.optJSONObject(i) ?: continue
                AnalyticsImpl.sendSessionTimespan(session.getLong("start"), session.getLong("length"))
            } catch (ex: JSONException) {
                LoggerImpl.w(AuthDataInterface.TAG, "sendSessions Exception: $ex")

            }
        }
        // In this mode the queue is cleared only when the result and the response both report
        // success, and the server's new limits are adopted at the same time. Otherwise the queue
        // stays and its sessions are reported through AnalyticsImpl again on the next flush.
        if(!isAuthV4) {
            AuthNetwork.ActiveUser.sessionLog().request {
                if (it.response.result.isSuccess) {
                    LoggerImpl.w(AuthDataInterface.TAG, "[AuthVerifier] [sendSessions] request success.")
                    if (it.response.isSuccess) {
                        sessions = JSONArray()
                        lastSendTime = getCurrentTime()
                        sessionMaxNum = it.response.session_max_num
                        sessionMaxTime = it.response.session_max_time
                        Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_NUM, sessionMaxNum.toString())
                        Property.INSTANCE.setValue(AuthKeys.SESSION_LIMIT_TIME, sessionMaxTime.toString())
                        Property.INSTANCE.writeProperties()
                    }
                }
            }
        } else {
            // In V4 mode no request is made. The queue is cleared and the send time reset right
            // after the AnalyticsImpl reports.
            sessions = JSONArray()
            lastSendTime = getCurrentTime()
            Property.INSTANCE.setValue(AuthKeys.SESSION_DATA, "")
            Property.INSTANCE.setValue(AuthKeys.SESSION_LAST_SEND_TIME, lastSendTime.toString())
            Property.INSTANCE.writeProperties()
        }

    }

    /**
     * Must be paired with onActivityStoped. The order matters: load state first, then the check
     * (which may archive lastSession), then send.
     */
    fun onActivityStarted() {
        if (isSessionExecuted) {
            LoggerImpl.d(AuthDataInterface.TAG, "SessionCheck Started")
            loadSessions()
            if (lastSendSessionTimeCheck()) {
                sendSessions()
            }
        } else {
            LoggerImpl.d(AuthDataInterface.TAG, "SessionCheck not Started : isExecuted false")
        }
    }

    /**
     * Only stamps and persists the current session; sending happens on the next start.
     */
    fun onActivityStoped() {
        if (isSessionExecuted) {
            LoggerImpl.d(AuthDataInterface.TAG, "SessionCheck Stoped")
            saveSessions()
        } else {
            LoggerImpl.d(AuthDataInterface.TAG, "SessionCheck not Stoped : isExecuted false")
        }
    }

    /**
     * Used by verifier. It always resets isAuthV4 to false and returns true.
     */
    fun startSession(): Boolean? {
        startSession(false)
        return true
    }

    /**
     * Reads the limits persisted by verifier or sendSessions. A missing or non-numeric value falls
     * back to 1 session and 0 seconds. isSessionExecuted is set before onActivityStarted so this
     * first start is processed immediately. Calling it again re-reads the limits and runs another
     * start check.
     */
    fun startSession(isAuthV4: Boolean): Boolean? {
        AuthVerifier.isAuthV4 = isAuthV4

        sessionMaxNum = try {
            (Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_NUM) ?: "1").toInt()
        } catch (e: Exception) {
            1
        }

        sessionMaxTime = try {
            (Property.INSTANCE.getValue(AuthKeys.SESSION_LIMIT_TIME) ?: "0").toInt()
        } catch (e: Exception) {
            0
        }

        LoggerImpl.d(AuthDataInterface.TAG, "SessionCheck initialize")
        isSessionExecuted = true
        onActivityStarted()

        return true
    }
}
