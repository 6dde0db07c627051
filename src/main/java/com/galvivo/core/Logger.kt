/*
 * Routes messages to Logcat and to registered listeners. Each entry point builds a tag and a
 * message. It then uses the debug system properties, the enable flags and logFilter to decide
 * whether printLog writes to Logcat, chunking long text. Separately, sendLogEvent passes every
 * message to listeners. It first hops to a shared background HandlerThread, then posts to each
 * listener's own Handler.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import java.util.concurrent.ConcurrentHashMap

object Logger {
    enum class LogType {
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
        None,
    }

    interface OnLoggerListener {
        @AnyThread
        fun onLogEvent(
            type: LogType,
            tag: String,
            message: String
        )
    }

    private const val TAG = "Hive"

    /**
     * Read once, on first access. It is true only when the debug.hive.app system property equals
     * Product.getAppIdentifier().
     */
    val debugEnable: Boolean by lazy { isDebugApp() }
    /**
     * Read once, on first access. It is true when debug.hive.networklog equals "true", ignoring
     * case.
     */
    val debugNetworkLog: Boolean by lazy { isDebugNetworkLog() }
    var logEnable = false
    var coreLogEnable = false
    var remoteLogEnable = false

    /**
     * These are minimum levels compared by enum ordinal. coreLog gates coreLog and protocolLog,
     * while serviceLog gates the i/v/w/d/e methods. The Verbose default lets every level through.
     */
    class LogFilter {
        var coreLog = LogType.Verbose
        var serviceLog = LogType.Verbose
    }

    var logFilter = LogFilter()
        set(value) {
            // This goes straight to printLog, so the change reaches Logcat whatever the enable
            // flags are.
            printLog(
                LogType.Debug,
                "HiveCore",
                "[HiveCore] logFilter core: ${value.coreLog}, service: ${value.serviceLog}"

            )
            field = value
        }

    /**
     * Maps each listener to the Handler its callback is posted on. Adding the same listener again
     * replaces its handler.
     */
    private val listenerMap = ConcurrentHashMap<OnLoggerListener, Handler>()
    /**
     * A daemon thread, created and started only on the first dispatch to listeners.
     */
    private val logThread by lazy {
        HandlerThread("logWorkerThread").apply {
            isDaemon = true
            start()
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("PrivateApi")
    private fun isDebugApp(): Boolean = kotlin.runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        clazz.getMethod(
            "get",
            String::class.java,
            String::class.java
        ).invoke(clazz, "debug.hive.app", "")
            .let {
                if (Product.getAppIdentifier() == it) {
                    Log.d(TAG, "debug.hive.app: ($it) enabled.")
                    return@runCatching true
                }
            }
        return@runCatching false

    }.onFailure {
        Log.d(TAG, "debug.hive.app: failed : $it")
    }.getOrDefault(false)

    @Suppress("DEPRECATION")
    @SuppressLint("PrivateApi")
    private fun isDebugNetworkLog(): Boolean = runCatching {
        val clazz = Class.forName("android.os.SystemProperties")
        clazz.getMethod(
            "get",
            String::class.java,
            String::class.java
        ).invoke(clazz, "debug.hive.networklog", "")
            ?.let {
                if ("true".equals(it.toString(), ignoreCase = true)) {
                    Log.d(TAG, "debug.hive.networklog enabled.")
                    return@runCatching true
                }
            }
        return@runCatching false

    }.onFailure {
        Log.d(TAG, "debug.hive.networklog: failed : $it")
    }.getOrDefault(false)


    /**
     * The tag becomes "Hive/<tag>", or plain "Hive" when the tag is null or blank, and a null
     * message becomes "(null)". Logcat output happens when debug or remote logging is on. It also
     * happens when logEnable or coreLogEnable is set and the level passes logFilter.serviceLog.
     * For example, with logEnable on and serviceLog Warning, an Info message (ordinal 2 < 3) is
     * not printed.
     */
    private fun log(
        type: LogType = LogType.Debug,
        tag: String?,
        message: String? = "(null)"
    ) {
        val logTag = tag?.takeIf { it.isNotBlank() }?.let {
            "$TAG/$it"
        } ?: TAG
        val resultMessage = message ?: "(null)"
        val serviceLog = (logEnable || coreLogEnable)
                && type.ordinal >= logFilter.serviceLog.ordinal

        if (debugEnable || remoteLogEnable || serviceLog) {
            printLog(type, logTag, resultMessage)
        }

        // Listeners receive the message even when the checks above kept it out of Logcat.
        sendLogEvent(type, logTag, resultMessage)
    }

    private fun outputLog(
        type: LogType,
        logTag: String,
        message: String
    ) {
        when (type) {
            LogType.Verbose -> Log.v(logTag, message)
            LogType.Debug -> Log.d(logTag, message)
            LogType.Info -> Log.i(logTag, message)
            LogType.Warning -> Log.w(logTag, message)
            // None falls through here and writes nothing.
            LogType.Error -> Log.e(logTag, message)
            else -> Unit
        }
    }

    private const val MAX_LOG_SIZE = 3072

    // 긴 메시지는 MAX_LOG_SIZE 단위로 나누어 출력함.
    private fun printLog(
        type: LogType,
        logTag: String,
        message: String
    ) {
        // A 7,000-character message prints as slices 0–3072, 3072–6144 and 6144–7000, all under
        // the same tag and level.
        if (message.length > MAX_LOG_SIZE) {
            val msgLength = message.length
            var startIdx = 0
            while (startIdx < msgLength) {
                val endIdx = (startIdx + MAX_LOG_SIZE).let {
                    if (it < msgLength) it else msgLength
                }
                val logMessage = message.slice(startIdx until endIdx)
                outputLog(type, logTag, logMessage)

                startIdx = endIdx
            }
        } else {
            outputLog(type, logTag, message)
        }
    }

    private fun sendLogEvent(
        type: LogType,
        tag: String,
        message: String
    ) {
        // 등록된 리스너가 없으면 처리할 필요 없음.
        if (listenerMap.isEmpty()) return

        // 백그라운드 쓰레드에서 작업하고, 등록된 핸들러 쓰레드에서 작동하도록 함.
        Handler(logThread.looper).post {
            // The outer guard keeps an exception from escaping on the log thread. The inner guard
            // isolates each handler's post so the rest still run.
            runCatching {
                // ConcurrentHashMap iteration is weakly consistent, so listeners added or removed
                // at the same moment may or may not be notified.
                listenerMap.forEach { (listener, handler) ->
                    runCatching {
                        handler.post {
                            listener.onLogEvent(
                                type,
                                tag,
                                message
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * 로그에 대한 이벤트 수신 리스너를 등록합니다.
     */
    @MainThread
    fun addListener(
        listener: OnLoggerListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        // A null listener is ignored.
        if (null != listener) {
            listenerMap[listener] = handler
        }
    }

    /**
     * Adds the "[HiveCore]" prefix. Logcat output needs coreLogEnable plus a level passing
     * logFilter.coreLog, unless debug or remote logging is on. Listeners always receive the
     * message tagged Verbose, whatever type was given.
     */
    internal fun coreLog(
        message: String,
        type: LogType = LogType.Debug
    ) {
        val logMessage = "[HiveCore] $message"
        val serviceLog = coreLogEnable
                && type.ordinal >= logFilter.coreLog.ordinal

        if (debugEnable || remoteLogEnable || serviceLog) {
            printLog(type, "HiveCore", logMessage)
        }

        sendLogEvent(LogType.Verbose, "HiveCore", logMessage)
    }

    /**
     * Same gating as coreLog, but with the "[HiveProtocol]" prefix and tag.
     */
    fun protocolLog(
        message: String,
        type: LogType = LogType.Debug
    ) {
        val logMessage = "[HiveProtocol] $message"
        val serviceLog = coreLogEnable
                && type.ordinal >= logFilter.coreLog.ordinal

        if (debugEnable || remoteLogEnable || serviceLog) {
            printLog(type, "HiveProtocol", logMessage)
        }

        sendLogEvent(LogType.Verbose, "HiveProtocol", logMessage)
    }

    /**
     * 등록된 로그 수신 리스너를 모두 제거합니다.
     */
    @MainThread
    fun removeAllListener() {
        listenerMap.clear()
    }

    /**
     * 로그에 대한 이벤트 수신 리스너를 제거합니다.
     */
    @MainThread
    fun removeListener(listener: OnLoggerListener?) {
        if (null != listener) {
            listenerMap.remove(listener)
        }
    }

    /**
     * The single-argument forms pass a null tag, so log uses the bare "Hive" tag.
     */
    fun i(message: String?) {
        this.i(null, message)
    }

    fun v(message: String?) {
        this.v(null, message)
    }

    fun w(message: String?) {
        this.w(null, message)
    }

    fun d(message: String?) {
        this.d(null, message)
    }

    fun e(message: String?) {
        this.e(null, message)
    }

    fun i(
        tag: String?,
        message: String?
    ) {
        log(LogType.Info, tag, message)
    }

    fun v(
        tag: String?,
        message: String?
    ) {
        log(LogType.Verbose, tag, message)
    }

    fun w(
        tag: String?,
        message: String?
    ) {
        log(LogType.Warning, tag, message)
    }

    fun d(
        tag: String?,
        message: String?
    ) {
        log(LogType.Debug, tag, message)
    }

    fun e(
        tag: String?,
        message: String?
    ) {
        log(LogType.Error, tag, message)
    }
}
