/*
 * Collects log lines as JSON records in an in-memory list, and a daemon thread polling every 10 ms
 * hands them one at a time to AnalyticsLogTransfer while the shared Logger flag is on. Logging is
 * switched on by a link whose host and path match; the link's token is stored, and a confirmation
 * dialog lets the user accept. Accepting sends a VerifyRemoteLogging request, and its answer sets
 * the flag and an expiry counted from when the token was caught. Once that expiry passes,
 * isActivate discards queued records and turns logging off. Object initialisation bumps a stored
 * launch counter and starts the polling thread.
 */
package com.galvivo.analytics.logger

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.galvivo.analytics.AnalyticsLogTransfer
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.provision.VerifyRemoteLogging
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.Resource
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONException
import org.json.JSONObject

/*
* Custom Logging Manager for 'Remote Logging' policy!
*/
object RemoteLoggerV2 {

    /**
     * Taken from the last matching link; if it is null or blank, remoteLoggingValidation discards
     * the logs instead of showing the dialog.
     */
    private var token: String? = null
    private var tokenCatchTime: Date? = null
    private var expiredDate : Date?=null
    private val tokenCatchTimeZone: Date
        get() {
            if (tokenCatchTime == null) {
                tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            }
            return tokenCatchTime!!
        }

    /**
     * Starts true, so records are collected before any server answer; only discardStackedLog
     * clears it and only saveTokenFromURI sets it again.
     */
    private var isTemporaryAllowRemoteLogging: Boolean = true
    private val isEnableRemoteLogging: Boolean
        get() {
            return Logger.remoteLogEnable
        }
    /**
     * sendStackedLog takes entries from the end, so queued records go out newest first.
     */
    private val logDeque = ArrayList<JSONObject>()
    private const val preferenceName = "hiveLogging"
    private var logOrder = 0L
    /**
     * IDs are added by beginRemoteLoggerProcess and removed by endRemoteLoggerProcess; while a
     * thread's ID is here, log returns without recording.
     */
    private val logBlockThreadsID = ArrayList<Long>()
    private val isThreadLock: Boolean
        get() {
            return logBlockThreadsID.contains(Thread.currentThread().id)
        }
    private var launchOrder = 0L

    init {
        // This launch uses the stored value and the next launch gets that value plus one, so the
        // first launch is 0, the second 1.
        val prefs = HiveCoreInitializer.initContext.getSharedPreferences(preferenceName, Context.MODE_PRIVATE)
        launchOrder = prefs.getLong(kLaunchOrder_StoreKey, 0)
        val editor = prefs.edit()
        editor.putLong(kLaunchOrder_StoreKey, launchOrder.plus(1))
        editor.apply()
        runLogProcess()
    }

    /*
    SDK 내부의 로그를 중지 할지 말지를 전역적으로 결정 할 수 있음
     */
    val isActivate : Boolean
        get() {
            // With no expiry set, this is just the two flags; with an expiry in the past, queued
            // logs are dropped, both flags cleared and false returned.
            val ret = isEnableRemoteLogging || isTemporaryAllowRemoteLogging
            if(ret) {
                var expSec = expiredDate ?: return ret
                val nowDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
                return if (expSec.before(nowDate)) {
                    discardStackedLog()
                    false
                } else ret
            }
            return ret
        }

    fun log(level: String, tag: String, msg: String, isSDKLog: Boolean) {
        if(isThreadLock) return
        if (!isActivate) return
        pushStackedLog(makeRemoteLog(level, tag, msg, isSDKLog))
    }

    private fun makeRemoteLog(logLevel: String, logTag: String, msg: String, isSDKLog: Boolean): JSONObject {
        val maxMessageLength = 4096
        // A 5000-character message keeps only its first 4096 characters.
        val msgContent = if(msg.length > maxMessageLength) msg.substring(0, maxMessageLength) else msg
        val locale = Locale.US
        // getOrThrow rethrows any formatting failure to the caller of log.
        val timePrint = runCatching {
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", locale)
            val calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), locale).time
            fmt.format(calendar)
        }.getOrThrow()
        val jsonObject = JSONObject()
        try {
            jsonObject.put("category", "hive_client_remote_logging_log")
            jsonObject.put(kMessage, msgContent)
            jsonObject.put(kTag, logTag)
            jsonObject.put(kLevel, logLevel)
            jsonObject.put(kTime, timePrint)
            val logTypeCode = if(isSDKLog) 1 else 0
            jsonObject.put(kIsSDKLog, logTypeCode)
            jsonObject.put(kOrder, logOrder)
            jsonObject.put(kLaunchOrder, launchOrder)
            // The counter only advances when every put succeeded, so records are numbered in
            // creation order within one launch.
            logOrder++
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Shares the object lock with sendStackedLog and discardStackedLog, so adds never interleave
     * with a send loop or a clear.
     */
    @Synchronized
    private fun pushStackedLog(jsonObj: JSONObject) {
        logDeque.add(jsonObj)
    }

    @Synchronized
    private fun sendStackedLog() {
        // While the flag is off, records stay queued until logging is enabled or they are
        // discarded.
        if (isEnableRemoteLogging) {
            while (logDeque.isNotEmpty()) {
                // Marks the sending thread so any log call made inside sendDebugLog is ignored
                // rather than queued again.
                beginRemoteLoggerProcess()
                AnalyticsLogTransfer.sendDebugLog(logDeque.last())
                logDeque.removeAt(logDeque.size - 1)
                endRemoteLoggerProcess()
            }
        }
    }

    fun beginRemoteLoggerProcess() {
        logBlockThreadsID.add(Thread.currentThread().id)
    }

    fun endRemoteLoggerProcess() {
        logBlockThreadsID.remove(Thread.currentThread().id)
    }

    /**
     * The comment's meaning: a constant thread checks the stack every 10 ms and sends if it is not
     * empty.
     */
    private fun runLogProcess() {
        // 상시 쓰레드를 동작시키고 10 밀리초에 한번씩 스택을 보고 비어있지 않으면 전송
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r).apply {
                // A daemon thread does not keep the process alive.
                isDaemon = true
            }
        }
        executor.scheduleAtFixedRate({
            // This check is made without the lock; sendStackedLog rechecks emptiness under it.
            if (!logDeque.isEmpty()) {
                sendStackedLog()
            }
        }, 10, 10, TimeUnit.MILLISECONDS)
    }

    private fun setEnableRemoteLogging(enable: Boolean) {
        // isEnableRemoteLogging reads this same Logger flag back.
        Logger.remoteLogEnable = enable
    }

    @Synchronized
    fun discardStackedLog() {
        // Clearing both flags keeps isActivate false until a new link calls saveTokenFromURI.
        isTemporaryAllowRemoteLogging = false
        setEnableRemoteLogging(false)
        logDeque.clear()
    }

    /** The link comes as the "action" extra, or as the intent's data when a browser or a message opens it. */
    fun onNewIntent(activity: Activity, intent: Intent?) {
        intent?.let {
            // The extra takes priority; the intent's data is used only when the extra is absent.
            val action: String? = it.getStringExtra("action") ?: it.dataString
            if (action != null) {
                if (saveTokenFromURI(action)) {
                    remoteLoggingValidation(activity)
                    // Removing the extra keeps the same intent from showing the dialog again,
                    // though a link that came as data remains.
                    it.removeExtra("action")
                }
            }
        }
    }

    fun onResume(activity: Activity) {
        val intent = activity.intent

        intent?.let {
            // Only reads the extra and stores the token; unlike onNewIntent, no dialog is shown.
            val action: String? = intent.getStringExtra("action")
            if (action != null) {
                if (saveTokenFromURI(action)) activity.intent?.removeExtra("action")
            }
        }
    }


    fun remoteLoggingValidation(activity: Activity) {
        if(token.isNullOrBlank()) {
            discardStackedLog()
            LoggerImpl.w("HiveRemoteLoggerV2's token is empty.")
            return
        }
        showRemoteLogginAgreementAlert(activity)
    }

    private fun remoteLoggingAgreementAccept() {
        val token = token
        if (token == null || token.isBlank()) {
            LoggerImpl.e("remoteLoggingValidation token is not exist!")
            return
        }
        // Falls back to the current account when there is no recent one.
        val hiveAccount = HiveLifecycle.getRecentHiveAccount() ?: HiveLifecycle.getAccount()
        verifyRemoteLogging(
            hiveAccount, token
        ) { result: VerifyRemoteLogging ->
            if (result.response.isSuccess) {
                try {
                    // A null verify or remainMinutes throws here; the catch logs it and leaves the
                    // flag and expiry unchanged.
                    setEnableRemoteLogging(result.response.verify!!)
                    val sessionTime = result.response.remainMinutes!!
                    // A remaining time of 0 or less becomes 10 minutes; 30 gives an expiry 30
                    // minutes after the token was caught.
                    val finalTime = if(sessionTime <= kSESSION_TIME_INVALIDED) kSESSION_DEFAULT_MINUTES else sessionTime
                    val expDate = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).apply {
                        time = tokenCatchTimeZone
                        add(Calendar.MINUTE, finalTime)
                    }.time
                    expiredDate = expDate
                } catch (e: Exception) {
                    LoggerImpl.e("remoteLoggingValidation parsing boolean exception is occurred!")
                }
            }
            // Runs after both success and failure, so a failed request or a false verify discards
            // the queue.
            if (!isEnableRemoteLogging) discardStackedLog()
        }
    }

    private fun remoteLoggingAgreementReject() {
        discardStackedLog()
    }

    private fun showRemoteLogginAgreementAlert(activity: Activity) {
        val builder = AlertDialog.Builder(activity)
        builder.setTitle(Resource.getString("hive_remotelogging_validation_title")).setMessage(Resource.getString("hive_remotelogging_validation_content"))
        builder.setPositiveButton(android.R.string.ok) { _: DialogInterface, _: Int ->
            remoteLoggingAgreementAccept()
        }
        builder.setNegativeButton(android.R.string.cancel) { _: DialogInterface, _: Int ->
            remoteLoggingAgreementReject()
        }

        // The builder is set up on the calling thread; create and show run on the UI thread.
        activity.runOnUiThread {
            val alert = builder.create()
            alert.show()
        }
    }

    fun saveTokenFromURI(strUri: String): Boolean {
        // For a link whose host is "hive" and path "/debug/remoteloging" with token=abc, the token
        // becomes "abc" and true is returned; any other host or path leaves state untouched and
        // returns false.
        val hiveUri = Uri.parse(strUri)
        val host = hiveUri.host
        val path = hiveUri.path
        val params = hiveUri.queryParameterNames
        var ret = false

        if ("hive" == host && "/debug/remoteloging" == path) {
            val map = HashMap<String, String?>()
            // Every query parameter is copied, but only "token" is read; without it the token
            // becomes null while true is still returned.
            for (pKey in params) {
                map[pKey] = hiveUri.getQueryParameter(pKey)
            }
            token = map["token"]
            isTemporaryAllowRemoteLogging = true
            tokenCatchTime = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.US).time
            ret = true
        }

        return ret
    }

    fun verifyRemoteLogging(account: HiveLifecycle.HiveAccount, token: String, callback: (VerifyRemoteLogging) -> Unit) {
        val protocol = Protocol { VerifyRemoteLogging::class.java.getDeclaredConstructor().newInstance() }
        var did = account.did
        // Uses the lifecycle's device ID when the account has none.
        if (did == null) did = HiveLifecycle.getDid()
        try {
            protocol.setParam(HiveKeys.KEY_appid, Configuration.appId ?: "")
            protocol.setParam(HiveKeys.KEY_token, token)
            protocol.setParam(HiveKeys.KEY_did, did)
            // The player ID and Authorization header are sent only when both vid and vidSession
            // are present.
            if (account.vid != null) {
                val vidSession = account.vidSession
                if (vidSession != null) {
                    protocol.setParam(HiveKeys.KEY_player_id, account.vid)
                    protocol.setHeader(HiveKeys.KEY_Authorization, vidSession)
                }
            }
            val token = account.oauthToken
            if (token != null) protocol.setOauthToken(token)

            protocol.setParam(HiveKeys.KEY_hive_certification_key, Configuration.hiveCertificationKey)
        } catch (e: Exception) {
            // A failure while setting parameters is only logged; the request is still sent with
            // whatever was set.
            LoggerImpl.w("[AuthV4Network] connect Exception: $e")
        }
        protocol.request { result ->
            callback(result)
        }
    }

    /**
     * Remaining-minute values at or below this are replaced by kSESSION_DEFAULT_MINUTES.
     */
    private const val kSESSION_TIME_INVALIDED = 0
    private const val kSESSION_DEFAULT_MINUTES = 10
    /**
     * JSON field names for each record built by makeRemoteLog.
     */
    private const val kMessage = "baseData"
    private const val kTag = "logTag"
    private const val kLevel = "logLevel"
    private const val kTime = "logTime"
    private const val kOrder = "logOrder"
    private const val kLaunchOrder = "launchOrder"
    private const val kIsSDKLog = "isSDKLog"
    /**
     * SharedPreferences key holding the next launch number.
     */
    private const val kLaunchOrder_StoreKey = "RemoteLogger_launchOrder"
}
