/*
 * Builds and sends two server requests: coupon consumption and deferred match. Each method gathers
 * account, configuration and device values inside a try block. A failure while gathering is only
 * logged, and the request is still sent with whatever parameters were set before the failure. The
 * caller's callback receives the response object that the request returns, so errors reach the
 * caller through that object rather than as exceptions.
 */
package com.galvivo.userengagement

import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Logger
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.DeferredMatch
import com.galvivo.protocol.userengagement.ConsumeCoupon
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

internal object UserEngagementNetwork {
    fun consumeCoupon(
        couponCode: String,
        additionalInfo: String = "",
        callback: (ConsumeCoupon) -> Unit
    ) {
        val protocol = Protocol { ConsumeCoupon() }

        try {
            // A missing vid becomes "", and any vid that is not a number becomes 0, so "12345"
            // sends 12345L while "abc" or "" sends 0L.
            val vid = HiveLifecycle.getAccount().vid ?: ""
            val userValue = vid.toLongOrNull() ?: 0L

            protocol.setParam(KEY_language, Platform.getLanguage())
            protocol.setParam(KEY_appid, Configuration.appId)
            protocol.setParam(KEY_server_id, Configuration.serverId)
            protocol.setParam(KEY_coupon, couponCode)
            protocol.setParam(KEY_user, userValue)
            protocol.setParam(KEY_additionalinfo, additionalInfo)

            // The OAuth token is attached only when the account has one; otherwise the request
            // goes out without it.
            HiveLifecycle.getAccount().oauthToken?.let {
                protocol.setOauthToken(it)
            }
        } catch (e: Exception) {
            Logger.w("Failed consumeCoupon()\nmessage: " + e.message)
        }
        // The request sits outside the try, so it is sent even after a gathering failure.
        protocol.request {
            callback(it)
        }
    }

    fun deferredMatch(width: Int, height: Int, callback: (DeferredMatch) -> Unit) {
        val protocol = Protocol { DeferredMatch() }

        try {
            // NOTE: Gathering account information.
            val vid = HiveLifecycle.getAccount().vid
            // A null, empty or whitespace-only vid is replaced by the fixed string "-703"; any
            // other vid is sent as the original string.
            val withDrawVid = (if (vid.isNullOrBlank()) "-703" else vid)
            val vidType = HiveLifecycle.getAccount().vidType
            val did = HiveLifecycle.getDid()

            // Process user model.
            val userObject = JSONObject().putCI()
            userObject.put(KEY_vid, withDrawVid)
            userObject.put(KEY_vid_type, vidType)
            userObject.put(KEY_uid, HiveLifecycle.getAccount().uid)
            userObject.put(KEY_world, Configuration.serverId)
            userObject.put(KEY_did, did)
            userObject.put(KEY_language, Configuration.gameLanguage)
            userObject.put(KEY_country, Android.country)
            // Width and height go out as strings; for example 1080 becomes "1080".
            userObject.put(KEY_width, width.toString())
            userObject.put(KEY_height, height.toString())
            userObject.put(KEY_device, Android.getDeviceModel())
            userObject.put(KEY_os_version, Android.OSVersion)
            userObject.put(KEY_advertising_id, Android.getAdvertisingId())
            // The boolean is encoded as 1 when limited ad tracking is on and 0 when it is off.
            userObject.put(KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking()) 1 else 0)

            // Process game model.
            val gameObject = JSONObject()
            gameObject.put(KEY_appid, Configuration.appId)
            gameObject.put(KEY_app_version, Android.appVersion)
            // JSONObject.NULL keeps the key present with an explicit null value; a plain Kotlin
            // null would remove it.
            gameObject.put(KEY_lib_version, JSONObject.NULL)
            gameObject.put(KEY_sdk_version, Configuration.sdkVersion)

            // User and game details are sent as two nested objects rather than as flat parameters.
            protocol.setParam(KEY_user, userObject)
            protocol.setParam(KEY_game, gameObject)

            HiveLifecycle.getAccount().oauthToken?.let {
                protocol.setOauthToken(it)
            }
        } catch (e: Exception) {
            Logger.w("Failed deferredMatch()\nmessage: " + e.message)
        }
        protocol.request { callback(it) }
    }
}
