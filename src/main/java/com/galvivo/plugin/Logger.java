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
        JSONObject filter = jsonParam.optJSONObject("logFilter");
        com.galvivo.Logger.LogFilter logFilter = new com.galvivo.Logger.LogFilter();
        logFilter.setCoreLog(enumOf(com.galvivo.Logger.LogType.class, filter, "coreLog"));
        logFilter.setServiceLog(enumOf(com.galvivo.Logger.LogType.class, filter, "serviceLog"));
        com.galvivo.Logger.setLogFilter(logFilter);
        return "";
    }

    public String apiCalledLog(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.apiCalledLog(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }

    public String d(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.d(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }

    public String i(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.i(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }

    public String v(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.v(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }

    public String w(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.w(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }

    public String e(String targetObject, JSONObject jsonParam) {
        com.galvivo.Logger.e(jsonParam.optString("tag", null), jsonParam.optString("message"));
        return "";
    }
}
