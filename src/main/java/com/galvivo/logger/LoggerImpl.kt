/*
 * Routes SDK log messages to a local core Logger and to RemoteLoggerV2, choosing the outputs on
 * each call with HiveLogOutputTargetType. The short v/d/i/w/e methods and the API trace helpers
 * all end in the string-typed logBase. That method normalizes the tag and message, appends the
 * first stack frame outside the logger classes, then writes to each selected output. One adapter
 * listener, kept in shared state, forwards core log events to the public callback type. logFilter
 * reads and writes the core filter directly.
 */
package com.galvivo.logger

import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.core.Logger

internal object LoggerImpl {
    /**
     * The adapter currently registered with the core Logger, kept so removeLoggerListener can
     * unregister the same instance.
     */
    private var onLoggerListener: Logger.OnLoggerListener? = null

    /**
     * Selects which outputs logBase writes to: the core Logger, RemoteLoggerV2, or both.
     */
    enum class HiveLogOutputTargetType(val value: String) {
        LocalOnly("LocalOnly"),
        RemoteOnly("RemoteOnly"),
        Both("Both")
    }

    @JvmStatic
    fun getCallMethodName(deep: Int): String {
        val stackTrace = Throwable().fillInStackTrace().stackTrace
        // Reading index deep needs at least deep + 1 frames, so a shorter trace yields a
        // placeholder instead of an out-of-bounds error.
        if (stackTrace.size < deep + 1) {
            return "unknown.unknown()"
        }
        val className = stackTrace[deep].className
        // If there is no dot, lastIndexOf gives -1 and substring(0) keeps the whole name. For
        // example, "com.galvivo.Auth" becomes "Auth.signIn()".
        val lastDot = className.lastIndexOf('.')
        return StringBuilder(className.substring(lastDot + 1)).append(".")
            .append(stackTrace[deep].methodName)
            .append("()")
            .toString()
    }

    /**
     * Returns the first stack frame whose class is neither com.galvivo.Logger nor LoggerImpl,
     * formatted as "\r at <frame>\n", so log lines point at the code that asked to log. Only exact
     * class-name matches are skipped. If every frame matches, the result is " [unknown]".
     */
    fun getCallSourceInfo(): String {
        val iter = Throwable().fillInStackTrace().stackTrace.iterator()
        var element: StackTraceElement? = null
        while (iter.hasNext()) {
            val candidate = iter.next()
            if (com.galvivo.Logger::class.java.name == candidate.className) {
                continue
            } else if (LoggerImpl::class.java.name == candidate.className) {
                continue
            }
            element = candidate
            break
        }

        return element?.let { ("\r at $it\n") } ?: " [unknown]"
    }


    /**
     * There is no backing field: the filter lives in the core Logger and is converted between the
     * public and core filter types on every read and write.
     */
    var logFilter: com.galvivo.Logger.LogFilter
        get() = com.galvivo.Logger.LogFilter.fromCoreLogFilter(Logger.logFilter)
        set(value) {
            Logger.logFilter = value.toCoreLogFilter()
        }

    /**
     * Logs the caller's name and params as a Trace entry to both outputs and returns that name.
     * getCallMethodName(2) skips itself and this method, so it names whoever called apiCalledLog.
     */
    fun apiCalledLog(tag: String?, params: String?): String {
        val clsAndMethod = getCallMethodName(2)
        logBase(
            "Trace",
            tag,
            String.format("\n[API_CALL] === %s ===\n%s\n\n", clsAndMethod, params),
            HiveLogOutputTargetType.Both,
            true
        )
        return clsAndMethod
    }

    /**
     * Unlike the call and return helpers, this one takes the API name as a parameter instead of
     * reading it from the stack.
     */
    fun apiCallbackLog(tag: String?, apiName: String, result: String) {
        logBase(
            "Trace",
            tag,
            String.format("\n[API_CB] === %s ===\n%s\n\n", apiName, result),
            HiveLogOutputTargetType.Both,
            true
        )
    }

    /**
     * Same shape as apiCalledLog but tagged [API_RET], and it also returns the resolved caller
     * name.
     */
    fun apiReturnLog(tag: String?, result: String?): String {
        val clsAndMethod = getCallMethodName(2)
        logBase(
            "Trace",
            tag,
            String.format("\n[API_RET] === %s ===\n%s\n\n", clsAndMethod, result),
            HiveLogOutputTargetType.Both,
            true
        )
        return clsAndMethod
    }

    fun removeLoggerListener() {
        Logger.removeListener(onLoggerListener)
        onLoggerListener = null
    }

    /**
     * Removes any previous adapter first, so this object has at most one listener registered with
     * the core Logger at a time.
     */
    fun setLoggerListener(listener: (type: com.galvivo.Logger.LogType, tag: String, message: String) -> Unit) {
        removeLoggerListener()
        onLoggerListener = object : Logger.OnLoggerListener {
            override fun onLogEvent(type: Logger.LogType, tag: String, message: String) {
                // Maps each core level to the public level of the same name; None events are
                // dropped and never reach the callback.
                when (type) {
                    Logger.LogType.Verbose -> listener(
                        com.galvivo.Logger.LogType.Verbose,
                        tag,
                        message
                    )

                    Logger.LogType.Debug -> listener(
                        com.galvivo.Logger.LogType.Debug,
                        tag,
                        message
                    )

                    Logger.LogType.Info -> listener(
                        com.galvivo.Logger.LogType.Info,
                        tag,
                        message
                    )

                    Logger.LogType.Warning -> listener(
                        com.galvivo.Logger.LogType.Warning,
                        tag,
                        message
                    )

                    Logger.LogType.Error -> listener(
                        com.galvivo.Logger.LogType.Error,
                        tag,
                        message
                    )

                    Logger.LogType.None -> {}
                }
            }
        }
        Logger.addListener(onLoggerListener)
    }

    /**
     * The untagged overloads pass a null tag, which logBase turns into "Hive".
     */
    fun v(msg: String?) {
        v(null, msg)
    }

    fun vL(msg: String?) {
        vL(null, msg)
    }

    fun vR(msg: String?) {
        vR(null, msg)
    }

    fun d(msg: String?) {
        d(null, msg)
    }


    fun dL(msg: String?) {
        dL(null, msg)
    }

    fun dR(msg: String?) {
        dR(null, msg)
    }

    fun i(msg: String?) {
        i(null, msg)
    }

    fun iL(msg: String?) {
        iL(null, msg)
    }

    fun iR(msg: String?) {
        iR(null, msg)
    }


    fun w(msg: String?) {
        w(null, msg)
    }

    fun wL(msg: String?) {
        wL(null, msg)
    }

    fun wR(msg: String?) {
        wR(null, msg)
    }


    fun e(msg: String?) {
        e(null, msg)
    }

    fun eL(msg: String?) {
        eL(null, msg)
    }

    fun eR(msg: String?) {
        eR(null, msg)
    }


    /**
     * In the tagged overloads, no suffix writes to both outputs, L writes only locally and R only
     * remotely; every one marks the entry as an SDK log.
     */
    fun v(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Verbose,
            tag,
            msg,
            HiveLogOutputTargetType.Both,
            true
        )
    }

    fun vL(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Verbose,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    fun vR(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Verbose,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }


    fun d(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Debug,
            tag,
            msg,
            HiveLogOutputTargetType.Both, true
        )
    }

    fun dL(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Debug,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    fun dR(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Debug,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    fun i(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Info,
            tag,
            msg,
            HiveLogOutputTargetType.Both,
            true
        )
    }

    fun iL(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Info,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly, true
        )
    }

    fun iR(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Info,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    fun w(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Warning,
            tag,
            msg,
            HiveLogOutputTargetType.Both,
            true
        )
    }

    fun wL(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Warning,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    fun wR(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Warning,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly, true
        )
    }

    fun e(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Error,
            tag,
            msg,
            HiveLogOutputTargetType.Both,
            true
        )
    }

    fun eL(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Error,
            tag,
            msg,
            HiveLogOutputTargetType.LocalOnly,
            true
        )
    }

    fun eR(tag: String?, msg: String?) {
        logBase(
            com.galvivo.Logger.LogType.Error,
            tag,
            msg,
            HiveLogOutputTargetType.RemoteOnly,
            true
        )
    }

    /**
     * Maps level names to single-letter codes for RemoteLoggerV2; any unrecognized name is sent as
     * "V".
     */
    private fun toRemoteLoggerType(logType: String): String {
        return when (logType) {
            "Warning" -> "W"
            "Debug" -> "D"
            "Error" -> "E"
            "Info" -> "I"
            "Trace" -> "T"
            "Verbose" -> "V"
            else -> "V"
        }
    }

    /**
     * Dispatches on the enum's name, so each public LogType name must match a string case in the
     * overload below. A name that matches none is not written locally and goes remote as "V".
     */
    fun logBase(
        type: com.galvivo.Logger.LogType,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean
    ) {
        logBase(type.name, tag, message, targetType, isSdkLog)
    }

    fun logBase(
        type: String,
        tag: String?,
        message: String?,
        targetType: HiveLogOutputTargetType,
        isSdkLog: Boolean
    ) {
        // A missing or blank tag falls back to "Hive"
        var _tag = tag?.let { it.ifBlank { null } ?: "Hive" } ?: "Hive"
        var _message = if (message == null) "(null)" else message

        // The source info is appended once, so the local and remote outputs carry the same text.
        _message = _message + getCallSourceInfo()

        // Two separate whens let Both reach each output. Trace has no core level, so it is written
        // at Info with a "T/" tag prefix. For example, type "Trace" with tag " " gives
        // Logger.i("T/Hive", ...) locally and code "T" with tag "Hive" remotely. Any other
        // unmatched string writes nothing locally.
        when (targetType) {
            HiveLogOutputTargetType.LocalOnly, HiveLogOutputTargetType.Both -> when (type) {
                "Warning" -> Logger.w(_tag, _message)
                "Debug" -> Logger.d(_tag, _message)
                "Error" -> Logger.e(_tag, _message)
                "Info" -> Logger.i(_tag, _message)
                "Trace" -> Logger.i("T/$_tag", _message)
                "Verbose" -> Logger.v(_tag, _message)
            }

            else -> {}
        }
        when (targetType) {
            HiveLogOutputTargetType.RemoteOnly, HiveLogOutputTargetType.Both -> RemoteLoggerV2.log(
                toRemoteLoggerType(type),
                _tag,
                _message, isSdkLog
            )

            else -> {}
        }
    }
}
