package com.galvivo

import com.galvivo.logger.LoggerImpl

/**
 * Public logging facade. Level settings live in LoggerImpl, and every call is written through it.
 */
object Logger {

    /**
     * Whether log output is enabled.
     *
     * @return Whether enable or disable.
     */
    @JvmStatic
    val isActivateLogging: Boolean
        get() = com.galvivo.core.Logger.logEnable

    /**
     * Set the log level to output.
     *
     * @return what log-level set. please refer to {@link LogType}
     */
    @JvmStatic
    var logFilter: LogFilter
        get() = LoggerImpl.logFilter
        set(value) {
            // No local copy is kept. The getter reads the value back from LoggerImpl.
            LoggerImpl.logFilter = value
        }

    /**
     * Log level class.
     * If you set the log level, all logs of that log level are output.
     *
     * DEBUG: Output a log at HiveDebug level.
     * VERBOSE: Output a log at a HiveVerbose level.
     * INFO: Output a log at HiveInfo level.
     * WARNING: Output a log at a HiveWarn level.
     * ERROR: Output a log at a HiveError level.
     * NONE: No log at all log.
     */
    enum class LogType {
        /**
         * Names must match com.galvivo.core.Logger.LogType exactly, because LogFilter converts
         * between the two by name.
         */
        Verbose,
        Debug,
        Info,
        Warning,
        Error,
        None
    }

    /**
     * log level class.
     * You can set a different log level for log type coreLog and serviceLog.
     * the default value of coreLog and serviceLog is {@link com.galvivo.Logger.LogType.Verbose}.
     */
    class LogFilter {
        /**
         * Both default to Verbose, so every level is output until changed.
         */
        var coreLog = LogType.Verbose
        var serviceLog = LogType.Verbose

        companion object {

            internal fun fromCoreLogFilter(coreLogFilter: com.galvivo.core.Logger.LogFilter): LogFilter {
                return LogFilter().also {
                    // valueOf matches by name and throws IllegalArgumentException if the core enum
                    // has a constant missing here.
                    it.coreLog = LogType.valueOf(coreLogFilter.coreLog.name)
                    it.serviceLog = LogType.valueOf(coreLogFilter.serviceLog.name)
                }
            }
        }

        internal fun toCoreLogFilter(): com.galvivo.core.Logger.LogFilter {
            return com.galvivo.core.Logger.LogFilter().also {
                it.coreLog = com.galvivo.core.Logger.LogType.valueOf(coreLog.name)
                it.serviceLog = com.galvivo.core.Logger.LogType.valueOf(serviceLog.name)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun apiCalledLog(tag: String? = null, message: String) {
        // Uses the "Trace" label instead of a LogType, so it sits outside the levels listed above.
        LoggerImpl.logBase("Trace", tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }

    /**
     * Output a log at a HiveDebug level.
     *
     * @param  tag log tag.
     * @param  message log message.
     */
    @JvmStatic
    @JvmOverloads
    fun d(tag: String? = null, message: String) {
        log(type = LogType.Debug, tag, message)
    }

    /**
     * Output a log at HiveInfo level.
     *
     * @param  tag log tag.
     * @param  message log message.
     */
    @JvmStatic
    @JvmOverloads
    fun i(tag: String? = null, message: String) {
        log(type = LogType.Info, tag, message)
    }

    @JvmStatic
    @JvmOverloads
    fun v(tag: String? = null, message: String) {
        log(type = LogType.Verbose, tag, message)
    }

    /**
     * Output a log at a HiveWarn level.
     *
     * @param  tag log tag.
     * @param  message log message.
     */
    @JvmStatic
    @JvmOverloads
    fun w(tag: String? = null, message: String) {
        log(type = LogType.Warning, tag, message)
    }

    /**
     * Output a log at a HiveError level.
     *
     * @param  tag log tag.
     * @param  message log message.
     */
    @JvmStatic
    @JvmOverloads
    fun e(tag: String? = null, message: String) {
        log(type = LogType.Error, tag, message)
    }

    /**
     * Every level helper writes to both output targets through the same LoggerImpl call.
     */
    private fun log(type: LogType = LogType.Verbose, tag: String?, message: String) {
        LoggerImpl.logBase(type, tag, message, LoggerImpl.HiveLogOutputTargetType.Both, false)
    }
}
