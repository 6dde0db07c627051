/*
 * Wraps one coupon code and sends it through UserEngagementNetwork.consumeCoupon when consume is
 * called, reporting to an optional listener. A failed request gives the listener an error
 * ResultAPI with NetworkError (501); otherwise the server's code and message are passed through
 * unchanged.
 */
package com.galvivo.userengagement

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.userengagement.ConsumeCoupon

class UserEngagementCoupon(private val couponCode: String, private val listener: CouponListener?) {

    /**
     * The numeric codes group by hundreds: 1xx success, 2xx request checks, 3xx coupon state, 4xx
     * payment, 5xx server and network.
     */
    enum class CouponConsumeResult(val value: Int) {
        Success(100),
        InvalidParameter(200),
        HashError(201),
        AccountLimit(202),
        GroupLimit(203),
        MissingAppID(204),
        InvalidCoupon(205),
        CouponLength(300),
        NoMatching(301),
        Unregistered(302),
        Using(303),
        Used(304),
        QuantitiesExcess(305),
        Expiration(306),
        AUSystemError(307),
        ExistingUserOnly(308),
        NewbieOnly(309),
        TargetNotFound(310),

        DiscontinuedCoupon(311),

        ExpiredCoupon(312),

        AllPaymentFailed(400),
        SomePaymentFailed(401),
        DBError(500),
        NetworkError(501)
    }

    interface CouponListener {
        fun onCouponConsume(result: ResultAPI, resultCode: Int, resultMessage: String)
    }

    fun consume(additionalInfo: String = "") {
        UserEngagementNetwork.consumeCoupon(
            couponCode = couponCode,
            additionalInfo = additionalInfo
        ) { resultCoupon: ConsumeCoupon ->
            if (resultCoupon.response.result.isFailure) {
                LoggerImpl.w("[Coupon::consume] request failed")
                val resultAPI = ResultAPI(
                    -5,
                    ResultAPI.Code.UserEngagementResponseFail,
                    "request failed : $resultCoupon"
                )
                // With a null listener the outcome is dropped, apart from the log line.
                listener?.onCouponConsume(resultAPI, CouponConsumeResult.NetworkError.value, "Network error")
                return@consumeCoupon
            }
            // A default ResultAPI is sent for any response that reached the server, even when its
            // code is not Success, so callers must check resultCode.
            listener?.onCouponConsume(
                ResultAPI(),
                resultCoupon.response.code,
                resultCoupon.response.msg
            )

        }
    }

    enum class PlatformType(val value: String) {
        NONE(""), K("k"), H("h")
    }
}
