/*
 * Builds and sends the two server requests the repayment flow uses. Each suspend function fills a
 * Protocol request with values from Configuration, Android, Platform and the account inside an
 * apply block, then calls request() and returns its response. refundInfo needs only account
 * identity and language settings. verifyRepayment also sends a purchase receipt and the refund
 * index of one repayment item. Both attach the account's OAuth token only when it is present.
 */
package com.galvivo.iapv4.repayment

import com.galvivo.IAPV4
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.HiveTime
import com.galvivo.core.Platform
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.iapv4.repayment.ui.model.RepaymentItem
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.iapv4.RefundInfo
import com.galvivo.protocol.iapv4verify.VerifyRepayment
import com.galvivo.standalone.HiveLifecycle

object RepaymentNetwork {

    /**
     * Parameters must be set inside the apply block, because request() is called on the configured
     * protocol right after the block ends.
     */
    suspend fun refundInfo(
        account: HiveLifecycle.HiveAccount
    ): RefundInfo.RefundInfoResponse {
        // The protocol creates its request instance reflectively through this factory
        return Protocol<RefundInfo> { RefundInfo::class.java.getDeclaredConstructor().newInstance() }.apply {
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_vid, account.vid)
            setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
            setParam(HiveKeys.KEY_language, Platform.getLanguage())
            // With a null token, the request is still sent, just without one.
            account.oauthToken?.also {
                setOauthToken(it)
            }
        }.request().response
    }

    /**
     * Combines receipt data (market, prices, currency, receipt strings, quantity, revenue) with
     * device and configuration fields. The item contributes only its refund index.
     */
    suspend fun verifyRepayment(
        account: HiveLifecycle.HiveAccount,
        item: RepaymentItem,
        receipt: IAPV4.IAPV4Receipt
    ): VerifyRepayment.VerifyRepaymentResponse {
        return Protocol<VerifyRepayment> { VerifyRepayment::class.java.getDeclaredConstructor().newInstance() }.apply {
            setParam(HiveKeys.KEY_market_id, receipt.type.value)
            setParam(HiveKeys.KEY_appid, Configuration.appId)
            setParam(HiveKeys.KEY_appversion, Android.appVersion)
            // The display version reuses appVersion, so both keys carry the same value.
            setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
            setParam(HiveKeys.KEY_did, account.did)
            setParam(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
            setParam(HiveKeys.KEY_country, Android.country)
            setParam(HiveKeys.KEY_language, Android.language)
            setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
            setParam(HiveKeys.KEY_vid, account.vid)
            setParam(HiveKeys.KEY_vid_type, account.vidType)
            setParam(HiveKeys.KEY_uid, account.uid)
            setParam(HiveKeys.KEY_server_id, Configuration.serverId)
            setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
            setParam(HiveKeys.KEY_os_version, Android.OSVersion)
            setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
            setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            setParam(HiveKeys.KEY_price, receipt.product.price)
            setParam(HiveKeys.KEY_original_price, receipt.product.originalPrice)
            setParam(HiveKeys.KEY_currency, receipt.product.currency)
            setParam(HiveKeys.KEY_market_pid, receipt.product.marketPid)
            setParam(HiveKeys.KEY_hiveiap_receipt, receipt.hiveiapReceipt)
            setParam(HiveKeys.KEY_receipt_level, receipt.receiptLevel)
            setParam(HiveKeys.KEY_hive_timezone, Configuration.timezone)
            // A receipt with isRestore true is sent as request type 2. Every other receipt is sent
            // as 1.
            setParam(HiveKeys.KEY_request_type, if (receipt.isRestore) 2 else 1)
            setParam(HiveKeys.KEY_refund_idx, item.refundIndex)
            setParam(HiveKeys.KEY_quantity, receipt.quantity)
            setParam(HiveKeys.KEY_revenue, receipt.revenue)
            // Milliseconds from HiveTime's clock, read when the request is built rather than when
            // it is sent.
            setParam(HiveKeys.KEY_request_time_ms, HiveTime.hiveTimeTimestamp.time)
            // Every zone other than REAL is reported as sandbox, so only the REAL zone sends
            // false.
            setParam(HiveKeys.KEY_is_sandbox, Configuration.zone != HiveZoneType.REAL)
            // Only HIVESTORE receipts add an order id, taken from the receipt's uniqueId. For
            // other markets the key is left out.
            if (receipt.type == IAPV4.IAPV4Type.HIVESTORE) {
                setParam(HiveKeys.KEY_order_id, receipt.uniqueId)
            }
            account.oauthToken?.also {
                setOauthToken(it)
            }
        }.request().response
    }
}
