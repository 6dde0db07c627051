/*
 * Forwards achievement and leaderboard requests to com.galvivo.ProviderGoogle. No method is
 * registered as synchronous, so each one returns "" while the API call is made on the UI thread.
 * Every API callback, including the ones that take only the result, ends in a reply to
 * targetObject.
 */
package com.galvivo.plugin;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.ProviderGoogle (Play Games achievements and
 * leaderboards). Every call runs on the UI thread and replies through callEngine.
 */
public class ProviderGoogle extends Route {

    public ProviderGoogle(ICallEngine callEngine) {
        super(callEngine);
    }

    public String getGooglePlayerId(final String targetObject, final JSONObject jsonParam) {
        // googlePlayerId and authCode are each left out of the reply when null, since Route.json
        // keeps null and put then drops the key.
        com.galvivo.ProviderGoogle.getGooglePlayerId((resultAPI, googlePlayerId, authCode) ->
                reply(targetObject, jsonParam, resultAPI, "googlePlayerId", googlePlayerId, "authCode", authCode));
        return "";
    }

    public String showAchievements(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.showAchievements(resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }

    public String achievementsIncrement(final String targetObject, final JSONObject jsonParam) {
        // An absent value is read as 0, so the increment call still goes to the API.
        com.galvivo.ProviderGoogle.achievementsIncrement(jsonParam.optString("incrementalAchievementId"), jsonParam.optInt("value"),
                resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }

    public String achievementsReveal(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.achievementsReveal(jsonParam.optString("achievementId"), resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }

    public String achievementsUnlock(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.achievementsUnlock(jsonParam.optString("achievementId"), resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }

    public String showLeaderboards(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.ProviderGoogle.showLeaderboards(resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }

    public String leaderboardsSubmitScore(final String targetObject, final JSONObject jsonParam) {
        // optLong keeps the score as a 64-bit value; an absent score is read as 0.
        com.galvivo.ProviderGoogle.leaderboardsSubmitScore(jsonParam.optString("leaderboardId"), jsonParam.optLong("score"),
                resultAPI -> reply(targetObject, jsonParam, resultAPI));
        return "";
    }
}
