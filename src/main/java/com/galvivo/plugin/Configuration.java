/*
 * Each route pulls one typed value out of jsonParam with an org.json opt getter or a Route helper
 * and hands it to the matching com.galvivo.Configuration call, so for the opt getters missing or
 * mistyped keys become defaults rather than errors. Enum values go through enumOf, lists and maps
 * through Route.list and Route.map. Only getMetaData is asynchronous; every other route finishes
 * inside the call.
 */
package com.galvivo.plugin;

import com.galvivo.Permission;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.Configuration. HivePlugin reaches these methods by
 * reflection on the calling thread: getters and the other synchronous calls return their response
 * (the value under the property's name), setters return "", and getMetaData replies through
 * callEngine. The context property has no route: a Context cannot travel in JSON.
 */
public class Configuration extends Route {

    public Configuration(ICallEngine callEngine) {
        super(callEngine);
    }

    public String setHivePermissionViewOn(String targetObject, JSONObject jsonParam) {
        // optBoolean turns a missing isOn into false, so an empty request passes false.
        com.galvivo.Configuration.setHivePermissionViewOn(jsonParam.optBoolean("isOn"));
        return "";
    }

    public String getAgeGateU13(String targetObject, JSONObject jsonParam) {
        // Answers under ageGateU13, the same key setAgeGateU13 reads, so a value can round-trip
        // between the two routes.
        return answer(jsonParam, "ageGateU13", com.galvivo.Configuration.getAgeGateU13());
    }

    public String setAgeGateU13(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setAgeGateU13(jsonParam.optBoolean("ageGateU13"));
        return "";
    }

    public String getAgeGateU16Agree(String targetObject, JSONObject jsonParam) {
        // Read-only here: this class routes no setter for ageGateU16Agree.
        return answer(jsonParam, "ageGateU16Agree", com.galvivo.Configuration.getAgeGateU16Agree());
    }

    public String getAnalyticsQueueLimit(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "analyticsQueueLimit", com.galvivo.Configuration.getAnalyticsQueueLimit());
    }

    public String setAnalyticsQueueLimit(String targetObject, JSONObject jsonParam) {
        // optInt coerces numeric strings, so "50" becomes 50; a missing or non-numeric value
        // becomes 0 and is still passed on.
        com.galvivo.Configuration.setAnalyticsQueueLimit(jsonParam.optInt("analyticsQueueLimit"));
        return "";
    }

    public String getAnalyticsSendCycleSeconds(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "analyticsSendCycleSeconds", com.galvivo.Configuration.getAnalyticsSendCycleSeconds());
    }

    public String setAnalyticsSendCycleSeconds(String targetObject, JSONObject jsonParam) {
        // optDouble yields NaN for a missing key, which the cast keeps as Float.NaN; 2.5 arrives
        // as 2.5f.
        com.galvivo.Configuration.setAnalyticsSendCycleSeconds((float) jsonParam.optDouble("analyticsSendCycleSeconds"));
        return "";
    }

    public String getAnalyticsSendLimit(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "analyticsSendLimit", com.galvivo.Configuration.getAnalyticsSendLimit());
    }

    public String setAnalyticsSendLimit(String targetObject, JSONObject jsonParam) {
        // Fractions are truncated by optInt, so 10.9 is sent as 10.
        com.galvivo.Configuration.setAnalyticsSendLimit(jsonParam.optInt("analyticsSendLimit"));
        return "";
    }

    public String getAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "appId", com.galvivo.Configuration.getAppId());
    }

    public String setAppId(String targetObject, JSONObject jsonParam) {
        // A missing appId is sent as optString's default, not as null; the same holds for every
        // other string setter in this class.
        com.galvivo.Configuration.setAppId(jsonParam.optString("appId"));
        return "";
    }

    public String getChannel(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "channel", com.galvivo.Configuration.getChannel());
    }

    public String setChannel(String targetObject, JSONObject jsonParam) {
        // channel is sent as a raw string with no enum check.
        com.galvivo.Configuration.setChannel(jsonParam.optString("channel"));
        return "";
    }

    public String getChatConnectionTimeout(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "chatConnectionTimeout", com.galvivo.Configuration.getChatConnectionTimeout());
    }

    public String setChatConnectionTimeout(String targetObject, JSONObject jsonParam) {
        // Passed on without any range check in this route, so 0 or a negative number reaches the
        // setter unchanged.
        com.galvivo.Configuration.setChatConnectionTimeout(jsonParam.optInt("chatConnectionTimeout"));
        return "";
    }

    public String getCompany(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "company", com.galvivo.Configuration.getCompany());
    }

    public String setCompany(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setCompany(jsonParam.optString("company"));
        return "";
    }

    public String getCompanyIndex(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "companyIndex", com.galvivo.Configuration.getCompanyIndex());
    }

    public String setCompanyIndex(String targetObject, JSONObject jsonParam) {
        // companyIndex is an integer kept apart from the company string that setCompany sends.
        com.galvivo.Configuration.setCompanyIndex(jsonParam.optInt("companyIndex"));
        return "";
    }

    public String getConfiguration(String targetObject, JSONObject jsonParam) {
        // No matching setter exists here; the whole configuration is answered as one value.
        return answer(jsonParam, "configuration", com.galvivo.Configuration.getConfiguration());
    }

    public String getCrossPromotionBannerShowing(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "crossPromotionBannerShowing", com.galvivo.Configuration.getCrossPromotionBannerShowing());
    }

    public String setCrossPromotionBannerShowing(String targetObject, JSONObject jsonParam) {
        // optBoolean makes a missing crossPromotionBannerShowing false.
        com.galvivo.Configuration.setCrossPromotionBannerShowing(jsonParam.optBoolean("crossPromotionBannerShowing"));
        return "";
    }

    public String getFacebookPermissions(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "facebookPermissions", com.galvivo.Configuration.getFacebookPermissions());
    }

    public String setFacebookPermissions(String targetObject, JSONObject jsonParam) {
        // The list is read through Route.list with String elements and its flag argument set to
        // true.
        com.galvivo.Configuration.setFacebookPermissions(Route.<String>list(jsonParam, "facebookPermissions", true));
        return "";
    }

    public String getGameLanguage(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "gameLanguage", com.galvivo.Configuration.getGameLanguage());
    }

    public String setGameLanguage(String targetObject, JSONObject jsonParam) {
        // Sets the value directly; updateGameLanguage is the separate route with its own key.
        com.galvivo.Configuration.setGameLanguage(jsonParam.optString("gameLanguage"));
        return "";
    }

    public String getHiveCertificationKey(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveCertificationKey", com.galvivo.Configuration.getHiveCertificationKey());
    }

    public String setHiveCertificationKey(String targetObject, JSONObject jsonParam) {
        // Passed as read; an empty or missing certification key is not rejected here.
        com.galvivo.Configuration.setHiveCertificationKey(jsonParam.optString("hiveCertificationKey"));
        return "";
    }

    public String getHiveCommunityUrl(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveCommunityUrl", com.galvivo.Configuration.getHiveCommunityUrl());
    }

    public String setHiveCommunityUrl(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setHiveCommunityUrl(jsonParam.optString("hiveCommunityUrl"));
        return "";
    }

    public String getHiveCountry(String targetObject, JSONObject jsonParam) {
        // getHiveCountry, getHiveSDKVersion, getHiveTimeZone and getReferenceSDKVersion are
        // read-only in this class.
        return answer(jsonParam, "hiveCountry", com.galvivo.Configuration.getHiveCountry());
    }

    public String getHiveOrientation(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveOrientation", com.galvivo.Configuration.getHiveOrientation());
    }

    public String setHiveOrientation(String targetObject, JSONObject jsonParam) {
        // hiveOrientation is passed as a raw string, not through enumOf, so any text reaches the
        // setter.
        com.galvivo.Configuration.setHiveOrientation(jsonParam.optString("hiveOrientation"));
        return "";
    }

    public String getHiveSDKVersion(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveSDKVersion", com.galvivo.Configuration.getHiveSDKVersion());
    }

    public String getHiveTheme(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveTheme", com.galvivo.Configuration.getHiveTheme());
    }

    public String setHiveTheme(String targetObject, JSONObject jsonParam) {
        // Unlike hiveOrientation, hiveTheme goes through enumOf into a HiveTheme value.
        com.galvivo.Configuration.setHiveTheme(enumOf(com.galvivo.Configuration.HiveTheme.class, jsonParam, "hiveTheme"));
        return "";
    }

    public String getHiveTimeZone(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "hiveTimeZone", com.galvivo.Configuration.getHiveTimeZone());
    }

    public String getLegalGuardianConsentAgree(String targetObject, JSONObject jsonParam) {
        // Read-only here, like getAgeGateU16Agree.
        return answer(jsonParam, "legalGuardianConsentAgree", com.galvivo.Configuration.getLegalGuardianConsentAgree());
    }

    public String getHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "httpConnectTimeout", com.galvivo.Configuration.getHttpConnectTimeout());
    }

    public String setHttpConnectTimeout(String targetObject, JSONObject jsonParam) {
        // Same optInt rule as the other timeouts: a missing value means 0.
        com.galvivo.Configuration.setHttpConnectTimeout(jsonParam.optInt("httpConnectTimeout"));
        return "";
    }

    public String getHttpReadTimeout(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "httpReadTimeout", com.galvivo.Configuration.getHttpReadTimeout());
    }

    public String setHttpReadTimeout(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setHttpReadTimeout(jsonParam.optInt("httpReadTimeout"));
        return "";
    }

    public String getMarket(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "market", com.galvivo.Configuration.getMarket());
    }

    public String setMarket(String targetObject, JSONObject jsonParam) {
        // market is a raw string; its allowed values are not checked in this route.
        com.galvivo.Configuration.setMarket(jsonParam.optString("market"));
        return "";
    }

    public String getMaxGameLogSize(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "maxGameLogSize", com.galvivo.Configuration.getMaxGameLogSize());
    }

    public String setMaxGameLogSize(String targetObject, JSONObject jsonParam) {
        // maxGameLogSize follows the optInt rules: 0 when missing, truncated when fractional.
        com.galvivo.Configuration.setMaxGameLogSize(jsonParam.optInt("maxGameLogSize"));
        return "";
    }

    public String getPermissions(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "permissions", com.galvivo.Configuration.getPermissions());
    }

    public String setPermissions(String targetObject, JSONObject jsonParam) {
        // Builds an enum-keyed map because setPermissions takes HIVEPermissionType keys while JSON
        // keys are strings.
        Map<com.galvivo.Configuration.HIVEPermissionType, Object> permissions = new HashMap<>();
        for (Map.Entry<String, Object> entry : Route.<Object>map(jsonParam, "permissions").entrySet()) {
            // Keys must equal a HIVEPermissionType constant name exactly; any other key makes
            // valueOf throw IllegalArgumentException before setPermissions runs. Example:
            // {"permissions":{"SDWRITE":true}} yields one entry, SDWRITE to true, with values kept
            // untyped.
            permissions.put(com.galvivo.Configuration.HIVEPermissionType.valueOf(entry.getKey()), entry.getValue());
        }
        com.galvivo.Configuration.setPermissions(permissions);
        return "";
    }

    public String getQqAppId(String targetObject, JSONObject jsonParam) {
        // qqAppId and the wechat ids and key below are only readable through these routes; nothing
        // in this class sets them.
        return answer(jsonParam, "qqAppId", com.galvivo.Configuration.getQqAppId());
    }

    public String getReferenceSDKVersion(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "referenceSDKVersion", com.galvivo.Configuration.getReferenceSDKVersion());
    }

    public String getServerId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "serverId", com.galvivo.Configuration.getServerId());
    }

    public String setServerId(String targetObject, JSONObject jsonParam) {
        // Sets the value directly; updateServerId is a separate route that reads the same key.
        com.galvivo.Configuration.setServerId(jsonParam.optString("serverId"));
        return "";
    }

    public String getSystemUI(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "systemUI", com.galvivo.Configuration.getSystemUI());
    }

    public String setSystemUI(String targetObject, JSONObject jsonParam) {
        // systemUI is read as an int through optInt, 0 when absent.
        com.galvivo.Configuration.setSystemUI(jsonParam.optInt("systemUI"));
        return "";
    }

    public String getTrackers(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "trackers", com.galvivo.Configuration.getTrackers());
    }

    public String setTrackers(String targetObject, JSONObject jsonParam) {
        // optJSONArray passes null when trackers is absent or not an array; otherwise the array
        // goes through untouched.
        com.galvivo.Configuration.setTrackers(jsonParam.optJSONArray("trackers"));
        return "";
    }

    public String getUseHercules(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "useHercules", com.galvivo.Configuration.getUseHercules());
    }

    public String setUseHercules(String targetObject, JSONObject jsonParam) {
        // A missing useHercules becomes false through optBoolean.
        com.galvivo.Configuration.setUseHercules(jsonParam.optBoolean("useHercules"));
        return "";
    }

    public String getUseLog(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "useLog", com.galvivo.Configuration.getUseLog());
    }

    public String setUseLog(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setUseLog(jsonParam.optBoolean("useLog"));
        return "";
    }

    public String getVkAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "vkAppId", com.galvivo.Configuration.getVkAppId());
    }

    public String setVkAppId(String targetObject, JSONObject jsonParam) {
        com.galvivo.Configuration.setVkAppId(jsonParam.optString("vkAppId"));
        return "";
    }

    public String getWechatAppId(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "wechatAppId", com.galvivo.Configuration.getWechatAppId());
    }

    public String getWechatAppSecret(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "wechatAppSecret", com.galvivo.Configuration.getWechatAppSecret());
    }

    public String getWechatPaymentKey(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "wechatPaymentKey", com.galvivo.Configuration.getWechatPaymentKey());
    }

    public String getZone(String targetObject, JSONObject jsonParam) {
        return answer(jsonParam, "zone", com.galvivo.Configuration.getZone());
    }

    public String setZone(String targetObject, JSONObject jsonParam) {
        // zone is mapped onto ZoneType by enumOf, as the theme is.
        com.galvivo.Configuration.setZone(enumOf(com.galvivo.Configuration.ZoneType.class, jsonParam, "zone"));
        return "";
    }

    public String getMetaData(final String targetObject, final JSONObject jsonParam) {
        // The only asynchronous route: it returns "" at once and the callback later sends the
        // result with the fetched value under data. No thread switch happens here.
        com.galvivo.Configuration.getMetaData(jsonParam.optString("key"), jsonParam.optBoolean("forceReload"),
                (result, data) -> reply(targetObject, jsonParam, result, "data", data));
        return "";
    }

    public String getPermissionViewData(String targetObject, JSONObject jsonParam) {
        // language goes through enumOf into HiveLanguage before the lookup.
        Permission.PermissionViewData data = com.galvivo.Configuration.getPermissionViewData(
                enumOf(com.galvivo.Configuration.HiveLanguage.class, jsonParam, "language"));
        // A null lookup answers null; otherwise contents, permissions and commons are packed into
        // a new JSONObject.
        return answer(jsonParam, "permissionViewData", data == null ? null
                : object(new JSONObject(), "contents", data.getContents(), "permissions", data.getPermissions(), "commons", data.getCommons()));
    }

    public String isTestZone(String targetObject, JSONObject jsonParam) {
        // Answers the current test-zone state; setTestZone below takes no argument.
        return answer(jsonParam, "isTestZone", com.galvivo.Configuration.isTestZone());
    }

    public String setConfigurations(String targetObject, JSONObject jsonParam) {
        // configType picks the HiveConfigType, and value always travels as a string whatever the
        // type.
        com.galvivo.Configuration.setConfigurations(
                enumOf(com.galvivo.Configuration.HiveConfigType.class, jsonParam, "configType"), jsonParam.optString("value"));
        return "";
    }

    public String setTestZone(String targetObject, JSONObject jsonParam) {
        // Ignores jsonParam entirely.
        com.galvivo.Configuration.setTestZone();
        return "";
    }

    public String updateGameLanguage(String targetObject, JSONObject jsonParam) {
        // The key here is language, not gameLanguage as in setGameLanguage; a request using the
        // setter's key sends optString's default.
        com.galvivo.Configuration.updateGameLanguage(jsonParam.optString("language"));
        return "";
    }

    public String updateServerId(String targetObject, JSONObject jsonParam) {
        // Reads serverId, the same key as setServerId.
        com.galvivo.Configuration.updateServerId(jsonParam.optString("serverId"));
        return "";
    }
}
