/*
 * Forwards log and log-filter requests to com.galvivo.Logger. isActivateLogging and getLogFilter
 * build their answers with Route.answer, so the value goes straight back to the caller with no
 * result attached. setLogFilter and the level methods return "" and send nothing through
 * callEngine. The five level methods and apiCalledLog differ only in the Logger method reference
 * they hand to log.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.Logger. HivePlugin reaches these methods by reflection
 * on the calling thread. The log calls take tag and message; logFilter is given and answered as
 * {"coreLog": LogType name, "serviceLog": LogType name}.
 */
public class Logger extends Route {

    public Logger(ICallEngine callEngine) {
        super(callEngine);
    }

    public String isActivateLogging(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "isActivateLogging", com.galvivo.Logger.isActivateLogging());
    }

    public String getLogFilter(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "logFilter", com.galvivo.Logger.getLogFilter());
    }

    public String setLogFilter(String targetObject, JSONObject jsonParam) {
        // The filter is read by key name: {"coreLog": A, "serviceLog": B} becomes a LogFilter with
        // both levels set through enumOf. If either name is not a LogType constant, enumOf throws
        // before setLogFilter runs.
        JSONObject filter = jsonParam.optJSONObject("logFilter");
        com.galvivo.Logger.LogFilter logFilter = new com.galvivo.Logger.LogFilter();
        logFilter.setCoreLog(enumOf(com.galvivo.Logger.LogType.class, filter, "coreLog"));
        logFilter.setServiceLog(enumOf(com.galvivo.Logger.LogType.class, filter, "serviceLog"));
        com.galvivo.Logger.setLogFilter(logFilter);
        return "";
    }

    public String apiCalledLog(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::apiCalledLog);
    }

    public String d(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::d);
    }

    public String i(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::i);
    }

    public String v(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::v);
    }

    public String w(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::w);
    }

    public String e(String targetObject, JSONObject jsonParam) {
        return log(jsonParam, com.galvivo.Logger::e);
    }

    /** Writes the request's message under its tag (none when absent) at the level of [log]. */
    private static String log(JSONObject jsonParam, java.util.function.BiConsumer<String, String> log) {
        // optString with a null default lets the tag be null when it is absent, while an absent
        // message is read as "".
        log.accept(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }
}
