/*
 * Implements the HiveUserEngagement interface by delegating each call to UserEngagement or
 * UserEngagementEvent. Construction creates a UserEngagementLifecycle, which registers itself for
 * lifecycle callbacks.
 */
package com.galvivo.userengagement

import com.galvivo.ResultAPI
import com.galvivo.module.interfaces.HiveUserEngagement
import org.json.JSONObject

class UserEngagementModular : HiveUserEngagement {
    init {
        // The instance is not stored; it stays reachable through the listener registrations made
        // in its own init.
        UserEngagementLifecycle()
    }

    override fun consumeCoupon(
        couponCode: String,
        additionalInfo: String,
        listener: HiveUserEngagement.CouponListener
    ) {
        // Adapts the internal coupon listener to the interface listener, forwarding result, code
        // and message unchanged.
        UserEngagement.consumeCoupon(couponCode, additionalInfo, object : UserEngagementCoupon.CouponListener {
            override fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String) {
                listener.onCouponConsume(result, resultCode, resultMessage)
            }
        })
    }

    override fun setEngagementListener(listener: HiveUserEngagement.UserEngagementListener) {
        UserEngagement.engagementListener = listener
    }

    override fun isEventValid(eventUrl: String): Boolean {
        // An event is valid only when parsing the URL yields ValidationResult.OK; every other
        // result returns false.
        return UserEngagementEvent(eventUrl).validationResult == UserEngagementEvent.ValidationResult.OK
    }

    override fun isReadyToProcess(): Boolean {
        return UserEngagement.isReadyToProcess
    }

    override fun processUri(uri: String): Boolean {
        return UserEngagement.processUri(uri)
    }

    override fun isRunningHandleEvent(): Boolean {
        return UserEngagement.isRunningHandleEvent
    }

    override fun appendEventQueryParameters(jsonObject: JSONObject?): JSONObject? {
        return UserEngagementEvent.appendQueryParameters(jsonObject)
    }

    override fun setEngagementReady(isReady: Boolean): ResultAPI {
        return UserEngagement.setEngagementReady(isReady)
    }
}
