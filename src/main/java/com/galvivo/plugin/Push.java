/*
 * Forwards push requests to com.galvivo.Push. No method is registered as synchronous, so all of
 * them run on the UI thread through executeNative. The getters, the setters and registerLocalPush
 * reply with the resulting setting or push object, while requestPushPermission and the unregister
 * calls send no reply. Settings that arrive from the engine are rebuilt into API objects from
 * their JSON fields before the call.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.Push. localPush, pushSetting and remotePush travel as
 * JSON objects with the fields of their classes.
 */
public class Push extends Route {

    public Push(ICallEngine callEngine) {
        super(callEngine);
    }

    public String getForegroundPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.getForegroundPush((result, pushSetting) -> reply(targetObject, jsonParam, result, "pushSetting", pushSetting));
        return "";
    }

    public String getRemotePush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.getRemotePush((result, remotePush) -> reply(targetObject, jsonParam, result, "remotePush", remotePush));
        return "";
    }

    public String registerLocalPush(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.LocalPush localPush = new com.galvivo.Push.LocalPush();
        // The whole localPush object is handed to LocalPush.setData rather than being read field
        // by field here.
        localPush.setData(jsonParam.optJSONObject("localPush"));
        // The reply carries the registered push that the API hands back, encoded by Route.json,
        // under the same localPush key the request used.
        com.galvivo.Push.registerLocalPush(localPush, (result, registered) -> reply(targetObject, jsonParam, result, "localPush", registered));
        return "";
    }

    public String requestPushPermission(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.requestPushPermission();
        return "";
    }

    public String setForegroundPush(final String targetObject, final JSONObject jsonParam) {
        JSONObject setting = jsonParam.optJSONObject("pushSetting");
        // Both flags default to false when absent from pushSetting.
        com.galvivo.Push.setForegroundPush(new com.galvivo.Push.PushSetting(setting.optBoolean("isRemotePushEnabledWhileRunning"),
                        setting.optBoolean("isLocalPushEnabledWhileRunning")),
                (result, pushSetting) -> reply(targetObject, jsonParam, result, "pushSetting", pushSetting));
        return "";
    }

    /**
     * Without remotePush, null is passed on. isAgreeNotice is true when absent, as in RemotePush().
     */
    public String setRemotePush(final String targetObject, final JSONObject jsonParam) {
        JSONObject push = jsonParam.optJSONObject("remotePush");
        com.galvivo.Push.setRemotePush(push == null ? null : new com.galvivo.Push.RemotePush(push.optBoolean("isAgreeNotice", true),
                        push.optBoolean("isAgreeNight")),
                (result, remotePush) -> reply(targetObject, jsonParam, result, "remotePush", remotePush));
        return "";
    }

    public String unregisterAllLocalPushes(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Push.unregisterAllLocalPushes();
        return "";
    }

    public String unregisterLocalPush(final String targetObject, final JSONObject jsonParam) {
        // noticeID is read as 0 when absent.
        com.galvivo.Push.unregisterLocalPush(jsonParam.optInt("noticeID"));
        return "";
    }

    public String unregisterLocalPushes(final String targetObject, final JSONObject jsonParam) {
        // noticeIDs is passed as null when absent, since list is called with orNull set; each
        // element that is present is cast unchecked.
        com.galvivo.Push.unregisterLocalPushes(Route.<Integer>list(jsonParam, "noticeIDs", true));
        return "";
    }
}
