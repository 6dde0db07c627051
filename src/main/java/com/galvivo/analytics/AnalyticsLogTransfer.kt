/*
 * Owns the two log senders and is the entry point for queuing logs into them. Each log is first
 * stamped with times, a time zone, a random GUID, account ids and the server id. Hive and debug
 * logs then go to the front of their persister, and ordinary analytics logs go to the back.
 * Ordinary logs are refused once queued plus in-flight logs reach the queue limit. Both senders
 * start ticking when this object is first used, but send nothing until setSenderReadyState(true).
 */
package com.galvivo.analytics

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.put
import com.galvivo.standalone.HiveLifecycle
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

internal object AnalyticsLogTransfer {

    internal val analyticsSender: AnalyticsLogSender
    internal val debugLogSender: AnalyticsLogSender

    /**
     * Changes the caller's JSON object in place; a JSONException stops the stamping but keeps the
     * fields already added.
     */
    private fun addLogBody(loggingData: JSONObject) {
        try {
            //DateTime
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

            val c = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US)

            // dateTime uses the hive clock when a base time is set, while device_dateTime always
            // uses the device clock. The format has no zone set, so both print in the default
            // zone, not in the calendar's GMT.
            var date = c.time
            if(HiveTime.isSetBaseTime) {
                date = HiveTime.hiveTime
            }

            var dateString = format.format(date)
            loggingData.put(HiveKeys.KEY_dateTime, dateString)

            dateString = format.format(c.time)
            loggingData.put(HiveKeys.KEY_device_dateTime, dateString)

            //TimeZone
            val tz = SimpleDateFormat("Z", Locale.US)
            val offset = tz.format(date)
            // Turns the Z pattern into GMT form, taken at the chosen date: +0900 becomes GMT+09:00
            // and -0530 becomes GMT-05:30.
            val offsetHours = offset.substring(0, 3)
            val offsetMinutes = offset.substring(3, 5)
            val timeZone = "GMT$offsetHours:$offsetMinutes"

            loggingData.put(HiveKeys.KEY_timezone, timeZone)
            loggingData.put(HiveKeys.KEY_is_hive_time, if (HiveTime.isSetBaseTime) "Y" else "N")

            //GUID
            val guid = UUID.randomUUID().toString().replace("-", "")
            loggingData.put(HiveKeys.KEY_guid.value, guid)

            //VGuid
            val account = HiveLifecycle.getAccount()
            var vid = account.vid
            if (vid == null) vid = ""

            var uid = account.uid
            if (uid == null) uid = ""

            var did = account.did
            // A blank id, as well as a null one, falls back to the lifecycle device id and then to
            // an empty string.
            if (did.isNullOrBlank()) did = HiveLifecycle.getDid() ?: ""

            loggingData.put(HiveKeys.KEY_vid, vid)
            loggingData.put(HiveKeys.KEY_vid_type, account.vidType)
            loggingData.put(HiveKeys.KEY_uid, uid)
            loggingData.put(HiveKeys.KEY_did, did)

            if (!loggingData.has("category"))
                loggingData.put(HiveKeys.KEY_category, "test")

            loggingData.put(HiveKeys.KEY_server_id, Configuration.serverId)
        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }

    fun initialize() {

    }

    fun loadSavedLog() {
        // Only the main analytics persister is reloaded; the debug sender's is not touched here.
        analyticsSender.logPersister.loadLogFile(true)
    }

    fun saveAndClearLog() {

        // 저장될 로그가 있을 경우에만 저장한다.
        if (analyticsSender.logPersister.getLogCount() > 0) {
            analyticsSender.logPersister.saveLogFile(true)
        }
    }

    fun sendAnalyticsHiveLog(jsonLogData: JSONObject): Boolean {
        return sendAnalyticsLog(jsonLogData, true, analyticsSender.logPersister)
    }

    fun sendAnalyticsLog(jsonLogData: JSONObject): Boolean {
        // Example: with a limit of 1000, 200 logs in flight and 800 queued add up to 1000, so the
        // log is refused with false. Hive and debug logs skip this check.
        return if (analyticsSender.currentSendingCount + analyticsSender.logPersister.getLogCount() >= AnalyticsImpl.analyticsQueueLimit) {
            false
        } else sendAnalyticsLog(jsonLogData, false, analyticsSender.logPersister)

    }

    fun sendDebugLog(jsonLogData: JSONObject): Boolean {
        return sendAnalyticsLog(jsonLogData, true, debugLogSender.logPersister)
    }

    fun setSenderReadyState(isReadyToSending: Boolean) {
        analyticsSender.setIsReadyToSending(isReadyToSending)

        debugLogSender.setIsReadyToSending(isReadyToSending)
    }

    fun remainLogCount(): Int {
        return analyticsSender.logPersister.getLogCount()
    }

    fun sendAnalyticsLog(logData: Map<String, *>): Boolean {
        // The as cast throws if mapToJSON does not return a JSONObject.
        return sendAnalyticsLog(Android.mapToJSON(logData) as JSONObject)
    }

    fun sendAnalyticsLog(jsonLogData: JSONObject, isHiveLog: Boolean, logPersister: AnalyticsLogPersisterV2): Boolean {
        addLogBody(jsonLogData)

        if (isHiveLog)
            // Returns whatever the persister's push reports.
            return logPersister.pushFrontLogs(jsonLogData)
        else
            return logPersister.pushBackLogs(jsonLogData)
    }

    // region ::: VALUES
    private const val DEBUG_MAX_SEND_LOG_COUNT = 1000
    private const val DEBUG_MAX_SAVE_COUNT = 10000
    private const val DEBUG_DEFAULT_TIMER_SECONDS = 1.0f
    // endregion
    init {
        // The main sender takes its batch size, queue size and cycle from AnalyticsImpl. The debug
        // sender uses the constants above and the RemoteLoggerV2 bracket.
        analyticsSender = AnalyticsLogSender("/hive_analytics/", AnalyticsImpl.analyticsSendLimit, AnalyticsImpl.analyticsQueueLimit, AnalyticsImpl.analyticsSendCycleSeconds, false)
        debugLogSender = AnalyticsLogSender("/hive_log/", DEBUG_MAX_SEND_LOG_COUNT, DEBUG_MAX_SAVE_COUNT,
                DEBUG_DEFAULT_TIMER_SECONDS, true)
    }
}
