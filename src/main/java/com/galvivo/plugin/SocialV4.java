/*
 * Forwards share-photo and show-community requests to the SocialV4 singleton. Each method reads
 * its enum arguments from the JSON by constant name, and passes reply, bound to the caller's
 * target and parameters, as the listener.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.SocialV4. providerType and viewType are given by
 * constant name; each call runs on the UI thread and replies through callEngine.
 */
public class SocialV4 extends Route {

    public SocialV4(ICallEngine callEngine) {
        super(callEngine);
    }

    public String sharePhoto(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialV4.INSTANCE.sharePhoto(enumOf(com.galvivo.SocialV4.ProviderType.class, jsonParam, "providerType"),
                result -> reply(targetObject, jsonParam, result));
        // The call returns at once, and the engine gets the outcome later, when the listener runs
        // reply.
        return "";
    }

    /**
     * With a url the page opens at that url (FullScreen); otherwise in viewType, FullScreen when
     * absent.
     */
    public String showCommunity(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.SocialV4.ProviderType providerType = enumOf(com.galvivo.SocialV4.ProviderType.class, jsonParam, "providerType");
        com.galvivo.SocialV4.SocialV4ShowCommunityListener listener = result -> reply(targetObject, jsonParam, result);
        // The presence of the url key decides the branch, so a url wins even when viewType is also
        // sent.
        if (jsonParam.has("url")) {
            com.galvivo.SocialV4.INSTANCE.showCommunity(providerType, jsonParam.optString("url"), listener);
        } else {
            // valueOf needs an exact, case-sensitive constant name, so any other viewType throws
            // IllegalArgumentException before showCommunity is reached.
            com.galvivo.SocialV4.INSTANCE.showCommunity(providerType, com.galvivo.SocialV4.ViewType.valueOf(
                    jsonParam.optString("viewType", "FullScreen")), listener);
        }
        return "";
    }
}
