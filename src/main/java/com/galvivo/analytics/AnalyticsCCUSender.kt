/*
 * Reports concurrent-user play time to AnalyticsNetwork.concurrent every two minutes while
 * started. onStart and onStop run under a fair lock, toggle isStarted, and schedule or cancel one
 * repeating task on a single daemon thread. The task and its response callback update the same
 * fields as onStart without taking the lock. A second onStart only refreshes startTime, and onStop
 * without a prior onStart does nothing.
 */
package com.galvivo.analytics

import com.galvivo.core.HiveTime
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

object AnalyticsCCUSender {
    private val TAG = AnalyticsCCUSender::class.java.name

    private const val periodTime: Long = 2 * 60 * 1000

    private val executor = Executors.newSingleThreadScheduledExecutor {
        Thread(it).apply { isDaemon = true }
    }
    private var future: ScheduledFuture<*>? = null
    private val lock = ReentrantLock(true)

    /**
     * Time of the last report, so a restarted schedule keeps the two-minute cadence instead of
     * reporting at once.
     */
    private var lastTaskTime = 0L
    private var stopTime = 0L

    private var playTime = 0L
    private var playOutTime = 0L
    private var prevLatency = 0L

    /**
     * Ids confirmed by the last successful report; an empty string means none, which
     * checkChangedVid treats as no previous id.
     */
    private var beforeVid: String? = ""
    private var beforeUid: String? = ""

    private var isStarted = false
    private var startTime = 0L
    private val currentTime: Long get() = HiveTime.hiveTimeTimestamp.time

    fun onStart() {

        try {
            lock.lock()

            LoggerImpl.d(TAG, "onStart()")

            startTime = currentTime

            if (isStarted) {
                LoggerImpl.d(TAG, "already onStart()")
                return
            }
            isStarted = true

            // A vid takes precedence over uid; if it differs from the one last confirmed, all
            // counters start over, and with neither id set nothing is reset.
            if (HiveLifecycle.getAccount().vid != null) {
                if (beforeVid != HiveLifecycle.getAccount().vid)
                    reset()
            } else if (HiveLifecycle.getAccount().uid != null) {
                if (beforeUid != HiveLifecycle.getAccount().uid)
                    reset()
            }

            // Example: a report 30 s ago gives 120000 - 30000 = 90000 ms before the first run;
            // after more than a period the task runs at once.
            val startDelay = run {
                val delay = (lastTaskTime + periodTime) - currentTime
                if (delay < 0)
                    0
                else
                    delay
            }

            // Time elapsed since the last onStop(); the part beyond one period is counted as play-out time.
            var currentDelay = currentTime - stopTime

            if (stopTime != 0L) {
                playOutTime += (currentDelay / 1000)
            }

            // For a gap longer than a period, keep only the part of the last period before onStop.
            // Example: stopped 30 s after a report and resumed 5 min later gives 120000 - 30000 =
            // 90000, so the report counts 30 s played and playOutTime gains 300.
            if (currentDelay > periodTime) {
                currentDelay = periodTime - (stopTime - lastTaskTime)
            }

            val task = Runnable {
                // Seconds played in the current period, only accepted within 0..120.
                var currentSecond: Long? = ((periodTime - currentDelay) / 1000)

                // Values outside the range, such as a negative result when currentDelay exceeds
                // the period, count as 0 seconds.
                if (currentSecond in 0L..120L) {
                    currentSecond = currentSecond
                } else {
                    currentSecond = null
                }

                val playTimeCurrent: Long = currentSecond ?: 0

                currentDelay = 0L
                playTime += playTimeCurrent

                // Runs after playTime is updated and may overwrite it when the vid has changed.
                checkChangedVid()

                AnalyticsNetwork.concurrent(
                    playTimeCurrent,
                    playTime,
                    playOutTime,
                    prevLatency
                ) { response ->
                    if (response.isSuccess) {
                        // Only a successful response records the id and latency; prevLatency is
                        // sent with the next report.
                        if (HiveLifecycle.getAccount().vid != null) {
                            beforeVid = HiveLifecycle.getAccount().vid
                        } else if (HiveLifecycle.getAccount().uid != null) {
                            beforeUid = HiveLifecycle.getAccount().uid
                        }
                        prevLatency = response.responseLatency
                    } else {
                        LoggerImpl.wL(
                            TAG,
                            "AnalyticsNetwork.concurrent is failed. ${response.logContent}"
                        )
                        LoggerImpl.wR(TAG, "AnalyticsNetwork.concurrent is failed.")
                    }
                }

                lastTaskTime = currentTime
            }

            // Cancelling the old task first keeps a single repeating task.
            future?.cancel(true)
            future = executor.scheduleAtFixedRate(
                task,
                startDelay,
                periodTime,
                TimeUnit.MILLISECONDS
            )
        } catch (ex: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStart() exception: ${ex.message}")
        } finally {
            lock.unlock()
        }
    }

    fun onStop() {
        try {
            lock.lock()

            LoggerImpl.d(TAG, "onStop()")
            if (!isStarted) {
                LoggerImpl.d(TAG, "already onStop()")
                return
            }
            isStarted = false
            future?.cancel(true)
            stopTime = currentTime
        } catch (ex: Exception) {
            LoggerImpl.w(TAG, "AnalyticsCCUSender.onStop() exception: ${ex.message}")
        } finally {
            lock.unlock()
        }
    }

    private fun checkChangedVid() {
        // Applies only when a non-null vid differs from a recorded non-empty one; playTime then
        // becomes the seconds since the last onStart, or 0 once that reaches 120.
        if (HiveLifecycle.getAccount().vid != beforeVid && HiveLifecycle.getAccount().vid !== null && beforeVid != "" && beforeVid != null) {
            playOutTime = 0L
            var currentDelay = currentTime - startTime
            currentDelay /= 1000
            playTime = if (currentDelay >= 120) 0 else currentDelay
        }
    }

    private fun reset() {
        lastTaskTime = 0L
        stopTime = 0L

        playTime = 0L
        playOutTime = 0L

        beforeVid = ""
        beforeUid = ""
    }
}
