/*
 * Periodically sends queued analytics logs to the server in batches. The constructor creates the
 * persister and one daemon thread and schedules a fixed-rate tick at once, but each tick does
 * nothing until setIsReadyToSending(true). A tick takes up to maxSendLogCount logs as a
 * transaction and sends them in one request. It commits the batch on success and rolls it back
 * otherwise. A flag in the companion object is shared by every sender, so only one sends at a
 * time.
 */
package com.galvivo.analytics

import android.os.Build
import android.util.Log
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Request
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.analytics.AnalyticsLog
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

/**
 * sendingCycleSecond is both the initial delay and the period of the tick, in seconds.
 */
class AnalyticsLogSender internal constructor(path: String, private val maxSendLogCount: Int, private val maxSaveLogCount: Int, private var sendingCycleSecond: Float, isBlockLog: Boolean) {

    /**
     * The thread is a daemon, so a pending tick never keeps the process alive.
     */
    private val executor: ScheduledExecutorService
    private var future: ScheduledFuture<*>? = null
    private val isBlockLog: Boolean
    // Minimum free memory (MB) required before sending logs
    private val LIMIT_FREEMEM_SIZE = 2L

    /**
     * Ticks return at once while this is false, leaving logs queued.
     */
    private var isReadyToSending = false
    /**
     * Holds the number of logs in the request now in flight, and 0 otherwise; the transfer
     * object's queue-limit check adds it to the persisted count.
     */
    internal var currentSendingCount: Int = 0
    private set
    internal val logPersister: AnalyticsLogPersisterV2

    init {
		logPersister = AnalyticsLogPersisterV2(path)

        this.isBlockLog = isBlockLog

        executor = Executors.newSingleThreadScheduledExecutor { r ->
            val th = Thread(r)
            th.isDaemon = true
            th
        }

        execute()
    }

    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_channel, Configuration.channel)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.getPlatform())
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_interface_version, Configuration.getInterfaceVersion())
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.languageCode)
            analyticsLog.setParam(HiveKeys.KEY_model, Android.getDeviceModel())
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.CPUType)
            analyticsLog.setParam(HiveKeys.KEY_market, Configuration.market)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Replaces any earlier schedule; cancel(false) lets a running tick finish, which is what
     * allows a tick to call this on itself. Example: a 1.5 s cycle gives a 1500 ms delay and
     * period.
     */
    private fun execute() {
        if (future != null) {
            future!!.cancel(false)
        }

        future = executor.scheduleAtFixedRate({
            if (!isReadyToSending) return@scheduleAtFixedRate
            sendingLog()
            // Only the main analytics sender follows AnalyticsImpl.analyticsSendCycleSeconds. When
            // that value differs, it is copied and the tick reschedules itself, so the new period
            // applies from the next tick.
            if (this == AnalyticsLogTransfer.analyticsSender) {
                if (sendingCycleSecond == AnalyticsImpl.analyticsSendCycleSeconds)
                    return@scheduleAtFixedRate
                sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                execute()
            }
        }, (sendingCycleSecond * 1000).toLong(), (sendingCycleSecond * 1000).toLong(), TimeUnit.MILLISECONDS)
    }

    private fun sendingLog() {
        // A sender with nothing to send leaves the shared flag alone: both senders tick on the same
        // 1 s phase, so an idle one taking it would make the other skip every cycle.
        if (logPersister.getLogCount() == 0) return
        // When another sender holds the flag, this tick is skipped. Each early return below resets
        // the flag and ends any RemoteLoggerV2 process begun here.
        if (isSending.compareAndSet(false, true)) {

            if (this.isBlockLog) {
                RemoteLoggerV2.beginRemoteLoggerProcess()
            }

            val rt = Runtime.getRuntime()
            val maxMemory = rt.maxMemory()

            // Gives the heap still obtainable. Example: max 256 MB, total 200 MB and free 10 MB
            // give 66 MB. Integer division rounds down, and anything under 2 MB skips the send.
            val freeMemory = maxMemory - rt.totalMemory() + rt.freeMemory()
            val freeMemorySize = freeMemory / (1024 * 1024)

            if (LIMIT_FREEMEM_SIZE > freeMemorySize) {
                Log.w("HIVE", String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB", LIMIT_FREEMEM_SIZE, freeMemorySize))

                isSending.set(false)

                if (this.isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            val protocol = Protocol({ AnalyticsLog::class.java.getDeclaredConstructor().newInstance() })
            protocol.retryNetwork = false
            this.addLogHeader(protocol)

            // Takes the smaller of maxSendLogCount and the queued count, so with 1000 and 250
            // queued, 250 logs are taken.
            val logCount = if (maxSendLogCount < logPersister.getLogCount()) maxSendLogCount else logPersister.getLogCount()

            val snapshot = logPersister.getLogTransaction(logCount)

            if (snapshot.logs.size == 0) {

                isSending.set(false)

                if (this.isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            val logsJson = JSONArray()
            for (jsonLog in snapshot.logs) {
                logsJson.put(jsonLog)
            }

            if (logsJson.length() == 0) {
                isSending.set(false)

                if (this.isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }

            try {
                protocol.setParam(HiveKeys.KEY_logBody, logsJson)
            } catch (e: Exception) {
                e.printStackTrace()

                isSending.set(false)

                if (this.isBlockLog) {
                    RemoteLoggerV2.endRemoteLoggerProcess()
                }

                return
            }



            // Set just before the blocking request, so in-flight logs still count against the
            // queue limit.
            currentSendingCount = logsJson.length()
            protocol.setHeader("Accept", Request.ContentType.JSON.value)
            val acl = protocol.request()
            try {

                if (acl.response.isSuccess) {
                    snapshot.commit()
                } else {
                    snapshot.rollback()
                    Log.e("HIVE", String.format("Analytics Log Send Error : " + acl.response))
                }

                // Reached only when commit or rollback and logging finish without throwing.
                currentSendingCount = 0
            } catch (e: Exception) {
                e.printStackTrace()
            }

            isSending.set(false)

            if (this.isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }
        }
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }

    companion object {

        /**
         * One flag in the companion object guards all senders.
         */
        @Volatile
        private var isSending = AtomicBoolean(false)
    }
}
