/*
 * Forwards requests to com.galvivo.ProviderFuntap. Only isFunTapUnderGovernmentReview is
 * registered as synchronous, so the rest return "" and, where the API takes a listener, reply
 * later through callEngine.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.ProviderFuntap. isFunTapUnderGovernmentReview answers at
 * once; the others run on the UI thread.
 */
public class ProviderFuntap extends Route {

    public ProviderFuntap(ICallEngine callEngine) {
        super(callEngine, "isFunTapUnderGovernmentReview");
    }

    public String checkUserInfoComplete(final String targetObject, final JSONObject jsonParam) {
        // isCompleted is the listener's second argument and is replied beside the result.
        com.galvivo.ProviderFuntap.checkUserInfoComplete(jsonParam.optString("userId"),
                (result, isCompleted) -> reply(targetObject, jsonParam, result, "isCompleted", isCompleted));
        return "";
    }

    public String isFunTapUnderGovernmentReview(final String targetObject, final JSONObject jsonParam) {
        // The API's return value goes back at once under result, with no ResultAPI.
        return answer(jsonParam, "result", com.galvivo.ProviderFuntap.isFunTapUnderGovernmentReview());
    }

    public String saveCharacter(final String targetObject, final JSONObject jsonParam) {
        // saveCharacter takes no listener, so no reply is sent; both ids are "" when absent.
        com.galvivo.ProviderFuntap.saveCharacter(jsonParam.optString("roleId"), jsonParam.optString("areaId"));
        return "";
    }

    public String showUpdateUserInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderFuntap.showUpdateUserInfo(jsonParam.optString("userId"), result -> reply(targetObject, jsonParam, result));
        return "";
    }
}
