/*
 * Forwards social requests to com.galvivo.SocialHive.INSTANCE. Every method is asynchronous:
 * executeNative queues it on the UI thread, and the API's listener replies to targetObject.
 * Profile calls share profileListener and reply under profileList. The four socialRequest variants
 * differ only in which API method they call, so each passes a method reference to requestWith,
 * which reads service, apiName and jsonData once and replies under responseJsonData.
 */
package com.galvivo.plugin;

import com.galvivo.SocialHive.ProfileListener;
import com.galvivo.SocialHive.SocialRequestListener;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.SocialHive. Each call runs on the UI thread and replies
 * through callEngine; the request codes some calls return are not passed on. messageContent
 * travels as a JSON object with the fields of MessageContent.
 */
public class SocialHive extends Route {

    public SocialHive(ICallEngine callEngine) {
        super(callEngine);
    }

    /**
     * Builds one listener per request, so replies for getFriends, getMyProfile, getProfiles and
     * setMyProfile each go to the target of their own request.
     */
    private ProfileListener profileListener(final String targetObject, final JSONObject jsonParam) {
        return (result, profileList) -> reply(targetObject, jsonParam, result, "profileList", profileList);
    }

    private SocialRequestListener requestListener(final String targetObject, final JSONObject jsonParam) {
        return (result, responseJsonData) -> reply(targetObject, jsonParam, result, "responseJsonData", responseJsonData);
    }

    /** One of the socialRequest calls: a service's API called with data, answered through the listener. */
    private interface SocialRequestCall {
        /**
         * Declared to return int so that the API's socialRequest methods match it as method
         * references.
         */
        int request(String service, String apiName, JSONObject jsonData, SocialRequestListener listener);
    }

    /** Makes the socialRequest call with the request's service, API name and data; the answer goes to the engine. */
    private String requestWith(final String targetObject, final JSONObject jsonParam, SocialRequestCall call) {
        // service and apiName are "" when absent, and jsonData is null when it is absent or not an
        // object.
        call.request(jsonParam.optString("service"), jsonParam.optString("apiName"), jsonParam.optJSONObject("jsonData"),
                requestListener(targetObject, jsonParam));
        return "";
    }

    private static com.galvivo.SocialHive.MessageContent messageContent(JSONObject jsonParam) {
        JSONObject content = jsonParam.optJSONObject("messageContent");
        // Strings default to "" and usePush and invite to false when missing from messageContent;
        // they are passed in the constructor's order: vid, uid, message, imageUrl, thumbnailUrl,
        // usePush, invite.
        return new com.galvivo.SocialHive.MessageContent(content.optString("vid"), content.optString("uid"), content.optString("message"),
                content.optString("imageUrl"), content.optString("thumbnailUrl"), content.optBoolean("usePush"), content.optBoolean("invite"));
    }

    public String asyncRequest(final String targetObject, final JSONObject jsonParam) {
        // subPath is "" when absent; the reply uses responseJsonData like requestWith's listener,
        // written inline here.
        com.galvivo.SocialHive.INSTANCE.asyncRequest(jsonParam.optString("subPath"), jsonParam.optJSONObject("jsonData"),
                (result, responseJsonData) -> reply(targetObject, jsonParam, result, "responseJsonData", responseJsonData));
        return "";
    }

    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        // badge is encoded by Route.json under the key badge.
        com.galvivo.SocialHive.INSTANCE.getBadgeInfo((result, badge) -> reply(targetObject, jsonParam, result, "badge", badge));
        return "";
    }

    public String socialRequest(final String targetObject, final JSONObject jsonParam) {
        return requestWith(targetObject, jsonParam, com.galvivo.SocialHive.INSTANCE::socialRequest);
    }

    public String socialRequestChina(final String targetObject, final JSONObject jsonParam) {
        return requestWith(targetObject, jsonParam, com.galvivo.SocialHive.INSTANCE::socialRequestChina);
    }

    public String socialRequestFacebook(final String targetObject, final JSONObject jsonParam) {
        return requestWith(targetObject, jsonParam, com.galvivo.SocialHive.INSTANCE::socialRequestFacebook);
    }

    public String socialRequestGoogle(final String targetObject, final JSONObject jsonParam) {
        return requestWith(targetObject, jsonParam, com.galvivo.SocialHive.INSTANCE::socialRequestGoogle);
    }

    public String getFriends(final String targetObject, final JSONObject jsonParam) {
        // friendType must name a FriendType constant; enumOf runs before the call, so with a bad
        // name getFriends is never called.
        com.galvivo.SocialHive.INSTANCE.getFriends(enumOf(com.galvivo.SocialHive.FriendType.class, jsonParam, "friendType"),
                profileListener(targetObject, jsonParam));
        return "";
    }

    /**
     * param, when given, holds limit.
     */
    public String getInvitations(final String targetObject, final JSONObject jsonParam) {
        JSONObject param = jsonParam.optJSONObject("param");
        // An absent param passes null to the API instead of a GetFriendsParam; a param without
        // limit gives a limit of 0.
        com.galvivo.SocialHive.INSTANCE.getInvitations(param == null ? null : new com.galvivo.SocialHive.GetFriendsParam(param.optInt("limit")),
                (result, responseJsonData) -> reply(targetObject, jsonParam, result, "responseJsonData", responseJsonData));
        return "";
    }

    public String getMyProfile(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.getMyProfile(profileListener(targetObject, jsonParam));
        return "";
    }

    public String getProfiles(final String targetObject, final JSONObject jsonParam) {
        // orNull is unset, so an absent vidList becomes an empty list and getProfiles receives an
        // empty array.
        ArrayList<String> vidList = list(jsonParam, "vidList", false);
        com.galvivo.SocialHive.INSTANCE.getProfiles(vidList.toArray(new String[0]), profileListener(targetObject, jsonParam));
        return "";
    }

    public String setMyProfile(final String targetObject, final JSONObject jsonParam) {
        // displayName is "" when absent.
        com.galvivo.SocialHive.INSTANCE.setMyProfile(jsonParam.optString("displayName"), profileListener(targetObject, jsonParam));
        return "";
    }

    public String sendInvitationMessage(final String targetObject, final JSONObject jsonParam) {
        // Only the result is replied, both here and in sendMessage.
        com.galvivo.SocialHive.INSTANCE.sendInvitationMessage(messageContent(jsonParam), result -> reply(targetObject, jsonParam, result));
        return "";
    }

    public String sendMessage(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialHive.INSTANCE.sendMessage(messageContent(jsonParam), result -> reply(targetObject, jsonParam, result));
        return "";
    }

    /**
     * additionalInfo is null when absent, as in the overload without it.
     */
    public String showHiveDialog(final String targetObject, final JSONObject jsonParam) {
        // vid is "" when absent; hiveDialogType is looked up by constant name before the dialog
        // call.
        com.galvivo.SocialHive.INSTANCE.showHiveDialog(enumOf(com.galvivo.SocialHive.HiveDialogType.class, jsonParam, "hiveDialogType"),
                jsonParam.optString("vid"), jsonParam.optString("additionalInfo", null), result -> reply(targetObject, jsonParam, result));
        return "";
    }
}
