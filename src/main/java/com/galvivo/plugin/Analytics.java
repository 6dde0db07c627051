/*
 * Maps each engine request onto one com.galvivo.Analytics call, pulling arguments out of jsonParam
 * with org.json opt getters so missing keys take defaults instead of throwing. Fire-and-forget
 * calls return "" at once, reads return their value through answer under a named key, and the two
 * consent screens return "" and send their outcome later through replyConsent. Any new route must
 * keep the shared (String, JSONObject) signature.
 */
package com.galvivo.plugin;

import com.galvivo.ResultAPI;
import com.galvivo.analytics.provider.attributes.AnalyticsAttributes;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.Analytics. HivePlugin reaches these methods by reflection
 * on the calling thread; the consent screens are shown on the UI thread and reply through
 * callEngine.
 */
public class Analytics extends Route {

    public Analytics(ICallEngine callEngine) {
        super(callEngine);
    }

    /**
     * Takes nothing from jsonParam and always answers with an empty string.
     */
    public String sendTutorialComplete(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.sendTutorialComplete();
        return "";
    }

    public String setEnableTracker(String targetObject, JSONObject jsonParam) {
        // enumOf maps trackingType onto TrackingType; a missing isEnable becomes false through
        // optBoolean, so a request without it passes false.
        com.galvivo.Analytics.setEnableTracker(enumOf(com.galvivo.Analytics.TrackingType.class, jsonParam, "trackingType"),
                jsonParam.optBoolean("isEnable"));
        return "";
    }

    public String setEnableTrackerWithName(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.setEnableTrackerWithName(jsonParam.optString("name"), jsonParam.optBoolean("isEnable"));
        return "";
    }

    public String getRemainAnalyticsLogCount(String targetObject, JSONObject jsonParam) {
        // Read synchronously at call time; the count goes back through answer under
        // remainAnalyticsLogCount.
        return answer(jsonParam, "remainAnalyticsLogCount", com.galvivo.Analytics.getRemainAnalyticsLogCount());
    }

    /**
     * analyticsAdRevenue holds revenue, adPlatform, adUnitId, adType, adPlacement and currency
     * (USD when absent).
     */
    public String sendAdRevenueEvent(String targetObject, JSONObject jsonParam) {
        // A missing or non-object analyticsAdRevenue falls back to an empty object, so the event
        // is still sent with every field at its default.
        JSONObject adRevenue = jsonParam.optJSONObject("analyticsAdRevenue");
        if (adRevenue == null) {
            adRevenue = new JSONObject();
        }
        // Example: {"revenue":1.5,"adType":"banner"} sends revenue 1.5, adType banner, currency
        // USD and optString defaults for adPlatform, adUnitId and adPlacement.
        com.galvivo.Analytics.sendAdRevenueEvent(new com.galvivo.Analytics.AnalyticsAdRevenue(adRevenue.optDouble("revenue", 0.0),
                adRevenue.optString("adPlatform"), adRevenue.optString("adUnitId"), adRevenue.optString("adType"),
                adRevenue.optString("adPlacement"), adRevenue.optString("currency", "USD")));
        return "";
    }

    public String sendAdStandardEvent(String targetObject, JSONObject jsonParam) {
        // adData is forwarded untouched; when absent or not an object, optJSONObject yields null,
        // which reaches sendAdStandardEvent as is.
        com.galvivo.Analytics.sendAdStandardEvent(jsonParam.optJSONObject("adData"));
        return "";
    }

    public String sendEvent(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.sendEvent(jsonParam.optString("event"));
        return "";
    }

    /**
     * attributes holds moduleSpecificAttributes and customAttributes, as AnalyticsAttributes.toJson
     * writes them.
     */
    public String sendEventWithAttributes(String targetObject, JSONObject jsonParam) {
        // Without attributes an empty AnalyticsAttributes is sent; with them, either inner object
        // may still be null when its key is absent.
        JSONObject attributes = jsonParam.optJSONObject("attributes");
        com.galvivo.Analytics.sendEventWithAttributes(jsonParam.optString("event"), attributes == null ? new AnalyticsAttributes()
                : new AnalyticsAttributes(attributes.optJSONObject("moduleSpecificAttributes"), attributes.optJSONObject("customAttributes")));
        return "";
    }

    public String sendAnalyticsLog(String targetObject, JSONObject jsonParam) {
        // Unlike the other send routes, the Analytics return value is passed back to the engine
        // under result.
        return answer(jsonParam, "result", com.galvivo.Analytics.sendAnalyticsLog(jsonParam.optJSONObject("logData")));
    }

    public String sendUserEntryFunnelsLogs(String targetObject, JSONObject jsonParam) {
        com.galvivo.Analytics.sendUserEntryFunnelsLogs(jsonParam.optString("funnelTrack"), jsonParam.optString("optionTag"));
        return "";
    }

    public String setConsent(String targetObject, JSONObject jsonParam) {
        // settings is converted to a map with String values through Route.map before the call.
        com.galvivo.Analytics.setConsent(jsonParam.optString("providerName"), Route.<String>map(jsonParam, "settings"));
        return "";
    }

    public String getConsent(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "consent", com.galvivo.Analytics.getConsent(jsonParam.optString("providerName")));
    }

    public String showConsentMode(final String targetObject, final JSONObject jsonParam) {
        // Returns "" before the screen appears; the consent mode is parsed and shown on the UI
        // thread, and the user's outcome later reaches replyConsent with the same targetObject and
        // jsonParam.
        onUiThread(() -> com.galvivo.Analytics.showConsentMode(
                com.galvivo.Analytics.ConsentMode.Companion.fromJson(jsonParam.optJSONObject("consentMode")),
                (result, statusList) -> replyConsent(targetObject, jsonParam, result, statusList)));
        return "";
    }

    /**
     * checkCmp is true when absent, as in the API.
     */
    public String showConsentModeIfRequire(final String targetObject, final JSONObject jsonParam) {
        // jsonParam is read inside the UI-thread task, after this method has returned, so the
        // caller must not change that object meanwhile.
        onUiThread(() -> com.galvivo.Analytics.showConsentModeIfRequire(jsonParam.optBoolean("checkCmp", true),
                com.galvivo.Analytics.ConsentMode.Companion.fromJson(jsonParam.optJSONObject("consentMode")),
                (result, statusList) -> replyConsent(targetObject, jsonParam, result, statusList)));
        return "";
    }

    /**
     * Builds the statusList array in list order from each status's toJson; an empty list sends an
     * empty array alongside the result.
     */
    private void replyConsent(String targetObject, JSONObject jsonParam, ResultAPI result,
                              List<com.galvivo.Analytics.ConsentMode.ConsentStatus> statusList) {
        JSONArray statuses = new JSONArray();
        for (com.galvivo.Analytics.ConsentMode.ConsentStatus status : statusList) {
            statuses.put(status.toJson());
        }
        reply(targetObject, jsonParam, result, "statusList", statuses);
    }
}
