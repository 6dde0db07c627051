/*
 * Declares what other modules use from user engagement: coupon use, URI handling with its
 * readiness switches, query parameters for events, and one listener for engagement events. The
 * nested enums hold the strings for event types and states, and they map interwork URI paths to
 * the module that acts on them. getInterworkApi is the only logic here.
 */
package com.galvivo.module.interfaces

import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import org.json.JSONObject

/**
 * The user-engagement module: deep links ("interwork" URIs), coupons and the engagement events
 * reported to the game.
 */
interface HiveUserEngagement : HiveModule {

    fun consumeCoupon(couponCode: String, additionalInfo: String, listener: CouponListener)

    fun setEngagementListener(listener: UserEngagementListener)

    fun isEventValid(eventUrl: String): Boolean

    fun isReadyToProcess(): Boolean

    fun processUri(uri: String): Boolean

    fun isRunningHandleEvent(): Boolean

    fun appendEventQueryParameters(jsonObject: JSONObject?): JSONObject?

    fun setEngagementReady(isReady: Boolean): ResultAPI

    override fun getHiveModuleName(): String = HiveModuleName.UserEngagement

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String)
    }

    interface UserEngagementListener {
        /**
         * param may be null, so a handler must check it before reading event details.
         */
        fun onEngagement(result: ResultAPI, eventType: EventType, eventState: EventState, param: JSONObject?)
    }

    /**
     * The module's side of [Promotion.EngagementEventType]: the names must stay equal, since the
     * listener adapter maps one to the other by name.
     */
    enum class EventType(val value: String) {
        /**
         * EVENT_TYPE is the bare "engagement" that every other value starts from; for example,
         * COUPON adds "_coupon" to give "engagement_coupon".
         */
        EVENT_TYPE("engagement"),
        PROMOTION_VIEW("engagement_promotion_view"),
        OFFERWALL_VIEW("engagement_offerwall_view"),
        USERACQUISTION("engagement_useracquistion"),
        COUPON("engagement_coupon"),
        AUTH_LOGIN_VIEW("engagement_login"),
        SOCIAL_INQUIRY_VIEW("engagement_social_inquiry"),
        SOCIAL_MYINQUIRY_VIEW("engagement_social_myinquiry"),
        SOCIAL_PROFILE_VIEW("engagement_social_profile"),
        EVENT("engagement_event"),
        IAP_UPDATED("engagement_iapupdated"),
        IAP_PURCHASE("engagement_iappurchase"),
        IAP_PROMOTE("engagement_iappromote"),
        COMPANION("engagement_companion"),
        COMMUNITY_VIEW("engagement_community_view"),
        APPUPDATE_DOWNLOADED("engagement_appupdate_downloaded")
    }

    /**
     * The module's side of [Promotion.EngagementEventState], equal by name.
     */
    enum class EventState(val value: String) {
        /**
         * These values also start with "engagement_", so a string's prefix alone does not tell a
         * state from a type.
         */
        BEGIN("engagement_begin"),
        FINISH("engagement_finish"),
        START("engagement_start"),
        END("engagement_end")
    }

    /**
     * The module that handles an interwork API.
     */
    enum class InterworkTarget {
        AUTH, SOCIAL, IAP, USERENGAGEMENT, PROMOTION
    }

    /**
     * The APIs an "interwork://hive/..." URI can name. The URI path spells the name in lower case,
     * with or without '/' between its words, as in "/iapupdated".
     */
    enum class InterworkApi(val interworkTarget: InterworkTarget) {
        /**
         * PROMOTIONCOUPON is the one PROMOTION-named API routed to USERENGAGEMENT, this module,
         * rather than to PROMOTION.
         */
        AUTHLOGIN(InterworkTarget.AUTH),
        SOCIALINQUIRY(InterworkTarget.SOCIAL),
        SOCIALINQUERY(InterworkTarget.SOCIAL),
        SOCIALMYINQUIRY(InterworkTarget.SOCIAL),
        SOCIALPROFILE(InterworkTarget.SOCIAL),
        SOCIALCOMMUNITY(InterworkTarget.SOCIAL),
        COMMUNITYSHOW(InterworkTarget.SOCIAL),
        IAPPURCHASE(InterworkTarget.IAP),
        IAPPROMOTE(InterworkTarget.IAP),
        IAPUPDATED(InterworkTarget.IAP),
        PROMOTIONCOUPON(InterworkTarget.USERENGAGEMENT),
        PROMOTIONSHOW(InterworkTarget.PROMOTION),
        PROMOTIONOFFERWALL(InterworkTarget.PROMOTION),
        PROMOTIONCOMPANION(InterworkTarget.PROMOTION),
        OFFERWALLSHOW(InterworkTarget.PROMOTION);

        companion object {
            /**
             * The API a URI path names, or null when it names none.
             */
            fun getInterworkApi(path: String): InterworkApi? {
                // Removing every '/' first makes both "/iap/updated" and "/iapupdated" become
                // "iapupdated", which then matches IAPUPDATED ignoring case.
                val name = path.replace("/", "")
                // The whole name must match, so a partial path such as "/iap" gives null rather
                // than the first IAP entry.
                return entries.firstOrNull { it.name.equals(name, ignoreCase = true) }
            }
        }
    }
}
