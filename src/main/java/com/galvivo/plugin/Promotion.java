/*
 * Forwards promotion, review, offerwall and engagement requests to com.galvivo.Promotion. The
 * three names given to Route mark the methods whose value goes straight back to the caller. The
 * rest run on the UI thread through executeNative and answer later through reply, or not at all
 * when the API takes no listener. Requests that show a view share viewListener, so each view event
 * reaches targetObject with its promotionEventType.
 */
package com.galvivo.plugin;

import com.galvivo.Promotion.PromotionViewListener;

import org.json.JSONObject;

/**
 * Bridges engine requests to com.galvivo.Promotion. getOfferwallState, processURI and
 * setEngagementReady answer at once; the others run on the UI thread and reply through
 * callEngine. Enum parameters are given by constant name.
 */
public class Promotion extends Route {

    public Promotion(ICallEngine callEngine) {
        // These names must match the route methods exactly, because executeNative compares the
        // requested name against this list; a method missing here would return "" and run later on
        // the UI thread.
        super(callEngine, "getOfferwallState", "processURI", "setEngagementReady");
    }

    /**
     * Builds a fresh listener for each request, capturing its targetObject and jsonParam so that a
     * view's events reply against that request.
     */
    private PromotionViewListener viewListener(final String targetObject, final JSONObject jsonParam) {
        return (result, promotionEventType) -> reply(targetObject, jsonParam, result, "promotionEventType", promotionEventType);
    }

    public String getOfferwallState(final String targetObject, final JSONObject jsonParam) {
        // answer attaches no ResultAPI; the state is encoded by Route.json under offerwallState.
        return answer(jsonParam, "offerwallState", com.galvivo.Promotion.getOfferwallState());
    }

    public String getBadgeInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.getBadgeInfo((result, badgeInfoList) -> reply(targetObject, jsonParam, result, "badgeInfoList", badgeInfoList));
        return "";
    }

    public String getBannerInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.getBannerInfo(enumOf(com.galvivo.Promotion.PromotionCampaignType.class, jsonParam, "campaignType"),
                enumOf(com.galvivo.Promotion.PromotionBannerType.class, jsonParam, "bannerType"),
                (result, bannerInfoList) -> reply(targetObject, jsonParam, result, "bannerInfoList", bannerInfoList));
        return "";
    }

    public String getBannerInfoString(final String targetObject, final JSONObject jsonParam) {
        // The campaign and banner types are passed on as raw strings, so unlike getBannerInfo no
        // enum lookup happens here, and an absent value goes on as "".
        com.galvivo.Promotion.getBannerInfoString(jsonParam.optString("campaignType"), jsonParam.optString("bannerType"),
                (result, bannerInfoList) -> reply(targetObject, jsonParam, result, "bannerInfoList", bannerInfoList));
        return "";
    }

    public String getViewInfo(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.getViewInfo(enumOf(com.galvivo.Promotion.PromotionCustomType.class, jsonParam, "promotionCustomType"),
                jsonParam.optString("contentKey"), (result, viewInfo) -> reply(targetObject, jsonParam, result, "viewInfo", viewInfo));
        return "";
    }

    public String processURI(final String targetObject, final JSONObject jsonParam) {
        // processURI's return value goes back at once under the key result; an absent uri is read
        // as "".
        return answer(jsonParam, "result", com.galvivo.Promotion.processURI(jsonParam.optString("uri")));
    }

    public String setAdditionalInfo(final String targetObject, final JSONObject jsonParam) {
        // No listener is given, so the engine gets no reply for this request.
        com.galvivo.Promotion.setAdditionalInfo(jsonParam.optString("additionalInfo"));
        return "";
    }

    /**
     * Every engagement event goes to targetObject, with the handler fields of this request.
     */
    public String setEngagementListener(final String targetObject, final JSONObject jsonParam) {
        // Each call hands the API a new listener bound to this request, and param is encoded by
        // Route.json like the other values.
        com.galvivo.Promotion.setEngagementListener((result, engagementEventType, engagementEventState, param) ->
                reply(targetObject, jsonParam, result, "engagementEventType", engagementEventType,
                        "engagementEventState", engagementEventState, "param", param));
        return "";
    }

    public String setEngagementReady(final String targetObject, final JSONObject jsonParam) {
        // Unlike answer, this passes the ResultAPI returned by setEngagementReady into the
        // response, so the caller receives that result synchronously; bReady is false when absent.
        return response(com.galvivo.Promotion.setEngagementReady(jsonParam.optBoolean("bReady")), jsonParam).toString();
    }

    public String showCustomContents(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showCustomContents(enumOf(com.galvivo.Promotion.PromotionCustomType.class, jsonParam, "promotionCustomType"),
                jsonParam.optString("contentsKey"), viewListener(targetObject, jsonParam));
        return "";
    }

    public String showCustomContentsOnGameWindow(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showCustomContentsOnGameWindow(enumOf(com.galvivo.Promotion.PromotionCustomType.class, jsonParam,
                "promotionCustomType"), jsonParam.optString("contentsKey"), viewListener(targetObject, jsonParam));
        return "";
    }

    public String showExit(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showExit(viewListener(targetObject, jsonParam));
        return "";
    }

    public String showNativeReview(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showNativeReview();
        return "";
    }

    public String showNews(final String targetObject, final JSONObject jsonParam) {
        // giftPidList is passed as null when absent, not as an empty list, because list is called
        // with orNull set.
        com.galvivo.Promotion.showNews(jsonParam.optString("menu"), Route.<Integer>list(jsonParam, "giftPidList", true),
                viewListener(targetObject, jsonParam));
        return "";
    }

    public String showOfferwall(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showOfferwall(viewListener(targetObject, jsonParam));
        return "";
    }

    public String showPromotion(final String targetObject, final JSONObject jsonParam) {
        // promotionType must name a PromotionViewType constant; isForced is false when absent.
        com.galvivo.Promotion.showPromotion(enumOf(com.galvivo.Promotion.PromotionViewType.class, jsonParam, "promotionType"),
                jsonParam.optBoolean("isForced"), viewListener(targetObject, jsonParam));
        return "";
    }

    public String showReview(final String targetObject, final JSONObject jsonParam) {
        com.galvivo.Promotion.showReview(viewListener(targetObject, jsonParam));
        return "";
    }

    public String showUAShare(final String targetObject, final JSONObject jsonParam) {
        // Only the result is replied; inviteMessage and inviteLink are "" when absent.
        com.galvivo.Promotion.showUAShare(jsonParam.optString("inviteMessage"), jsonParam.optString("inviteLink"),
                result -> reply(targetObject, jsonParam, result));
        return "";
    }

    public String updatePromotionData(final String targetObject, final JSONObject jsonParam) {
        // The refresh reports nothing back, so the engine receives no reply.
        com.galvivo.Promotion.updatePromotionData();
        return "";
    }

    public String getAppInvitationData(final String targetObject, final JSONObject jsonParam) {
        // A null appInvitationData stays null, which leaves the key out of the reply; otherwise
        // its own toJson output is sent.
        com.galvivo.Promotion.getAppInvitationData((result, appInvitationData) -> reply(targetObject, jsonParam, result,
                "appInvitationData", appInvitationData == null ? null : appInvitationData.toJson()));
        return "";
    }

    public String getAppInvitationSenderInfo(final String targetObject, final JSONObject jsonParam) {
        // Uses the same null handling as getAppInvitationData.
        com.galvivo.Promotion.getAppInvitationSenderInfo((result, appInvitationSenderInfo) -> reply(targetObject, jsonParam, result,
                "appInvitationSenderInfo", appInvitationSenderInfo == null ? null : appInvitationSenderInfo.toJson()));
        return "";
    }
}
