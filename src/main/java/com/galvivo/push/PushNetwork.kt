/*
 * Builds and sends the push-related server requests: reading agreement info, reading FCM info,
 * reporting push opens, fetching sender ids and registering push tokens. Each method wraps a
 * Protocol around a new payload object and sets its params inside apply. It then calls request,
 * which hands the result to the caller's callback. Account data comes from the passed account or
 * from HiveLifecycle.getAccount(), and a device id found through HiveLifecycle.getDid() is written
 * back onto that account object. Most building steps catch and log their own exceptions, so a
 * partial payload still goes out. Only tokens can stop before sending, and it reports that by
 * returning false.
 */
package com.galvivo.push

import android.os.Bundle
import android.text.format.DateUtils

import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.pushv4.AgreementInfo
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.protocol.pushv4.Opens
import com.galvivo.protocol.pushv4.SenderId
import com.galvivo.protocol.pushv4.Tokens
import com.galvivo.standalone.HiveLifecycle

import java.util.ArrayList

import org.json.JSONObject

/**
 * 푸시 처리를 위한 네트워크 클래스
 */
internal object PushNetwork {
    /**
     * 푸시 동의 정보 조회 프로토콜
     */
    @Deprecated(message = "4.14.0")
    fun agreementInfo(account: HiveLifecycle.HiveAccount?, callback: (AgreementInfo) -> Unit) {
        Protocol { AgreementInfo() }.apply {
            val identifier = JSONObject()
            try {
                // With a null account, the current lifecycle account is used, so the identifier
                // describes whoever is signed in now.
                val me = (account ?: HiveLifecycle.getAccount())
                // The vid goes under the vid key for v1 accounts and under playerId for v4
                // accounts. Any other vidType adds no id at all.
                if (me.vidType == "v1") identifier.put(HiveKeys.KEY_vid, me.vid)
                else if (me.vidType == "v4") identifier.put(HiveKeys.KEY_playerId, me.vid)

                if (!me.uid.isNullOrBlank()) identifier.put(HiveKeys.KEY_uid, me.uid)
                // When the account has no did, the lifecycle did is used and stored back on the
                // account, so later identifier builds find it directly.
                if (!me.did.isNullOrBlank()) identifier.put(HiveKeys.KEY_did, me.did)
                else HiveLifecycle.getDid()?.takeIf { it.isNotBlank() }?.also {
                    identifier.put(HiveKeys.KEY_did, it)
                    me.did = it
                }
            }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e") }

            val app = JSONObject()
            try {
                // The same app block is built again in tokens, so a field added here likely
                // belongs there too.
                app.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                app.put(HiveKeys.KEY_app_version_display, Android.appVersion)
                app.put(HiveKeys.KEY_version, Android.appVersion)
                app.put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                app.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                app.put(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
            }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e") }

            try {
                setParam(HiveKeys.KEY_identifier, identifier)
                setParam(HiveKeys.KEY_app, app)
                // The OAuth token is always read from the current lifecycle account, even when a
                // different account was passed in.
                HiveLifecycle.getAccount().oauthToken?.let { setOauthToken(it) }
            } catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] agreementInfo Exception: $e") }

        }.request { callback.invoke(it) }
    }

    /**
     * FCM 정보 조회 프로토콜
     */
    fun fcmInfo(callback: (FcmInfo) -> Unit) {
        Protocol { FcmInfo() }.apply {
            // Only the OAuth token is set, so the server has to work out which app and user from
            // the token alone.
            HiveLifecycle.getAccount().oauthToken?.let { setOauthToken(it) }
        }.request { callback.invoke(it) }
    }

    /**
     * 푸시 오픈 데이터 전송 프로토콜
     */
    fun opens(data: Bundle, callback: (Opens) -> Unit) {
        Protocol { Opens() }.apply {
            try {
                // The "open" extra must hold a JSON object, and each top-level key becomes a
                // request param with its value unchanged. With the extra missing, the request is
                // sent with no params. With malformed JSON, the error is logged and the request is
                // still sent.
                data.getString("open")?.also {
                    JSONObject(it).apply {
                        keys().forEach { key -> setParam(key, get(key)) }
                    }
                }
            }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] opens Exception: $e") }
        }.request { callback.invoke(it) }
    }

    /**
     * sender id 조회 프로토콜
     */
    fun senderId(callback: (SenderId, ArrayList<String>) -> Unit) {
        Protocol { SenderId() }.apply {
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] sender Exception: $e") }
        }.request {
            // The callback receives the protocol object and, as its second argument, the senderIds
            // list taken from the response.
            callback.invoke(it, it.response.senderIds)
        }
    }

    /**
     * 토큰 전송 프로토콜
     */
    fun tokens(account: HiveLifecycle.HiveAccount?, push: Push.RemotePush?, remotePushType: PushImpl.RemotePushType, logMessage: String, callback: (Tokens) -> Unit): Boolean {
        Protocol { Tokens() }.apply {
            try {

                val me = account ?: HiveLifecycle.getAccount()
                // With no agreement passed, the stored flags are used. An unset flag defaults to
                // "false", and any stored string other than "true" (ignoring case) also reads as
                // false.
                val myAgreement = push ?: Push.RemotePush(
                    Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean(),
                    Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
                )

                var market = ""
                var token: String? = null
                var senderId: String? = null
                // The market name and token key follow the push type. Only FCM also reads a stored
                // sender id.
                when(remotePushType) {
                    PushImpl.RemotePushType.FCM -> {
                        market = "google"
                        token = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                        senderId = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)
                    }
                    PushImpl.RemotePushType.ADM -> {
                        market = "amazon"
                        token = Property.INSTANCE.getValue(PushKeys.REGID_AMAZON)
                    }
                    PushImpl.RemotePushType.FA2U -> {
                        market = "facebook"
                        token = Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK)
                    }
                }

                // apply is inline, so this return leaves tokens itself and request never runs. For
                // example, ADM with no stored Amazon regId returns false and the callback is never
                // invoked.
                if (token.isNullOrBlank()) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) regId is empty.")
                    return false
                }

                val device = JSONObject()
                try {
                    device.put(HiveKeys.KEY_country, Android.country)
                    device.put(HiveKeys.KEY_language, Android.language)
                    device.put(HiveKeys.KEY_model, Android.getDeviceModel())
                }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (device) Exception: $e") }

                val identifier = JSONObject()
                try {
                    if (me.vidType == "v1") identifier.put(HiveKeys.KEY_vid, me.vid)
                    else if (me.vidType == "v4") identifier.put(HiveKeys.KEY_playerId, me.vid)

                    if (!me.uid.isNullOrBlank()) identifier.put(HiveKeys.KEY_uid, me.uid)
                    if (!me.did.isNullOrBlank()) identifier.put(HiveKeys.KEY_did, me.did)
                    else HiveLifecycle.getDid()?.takeIf { it.isNotBlank() }?.also {
                        identifier.put(HiveKeys.KEY_did, it)
                        me.did = it
                    }
                }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (identifier) Exception: $e") }

                // Must come after the identifier block, which may have filled did from
                // HiveLifecycle.getDid(). Only null is checked, so blank values still pass.
                if (me.vid == null && me.uid == null && me.did == null) {
                    LoggerImpl.w(Push.TAG, "[PushNetwork.tokens] Push ($remotePushType) identifier is empty.")
                    return false
                }

                val agreementInfo = JSONObject()
                try {
                    // Booleans are sent as 1 or 0, so agreeing to notices but not to night pushes
                    // gives notice=1, night=0.
                    agreementInfo.put(HiveKeys.KEY_notice, if (myAgreement.isAgreeNotice) 1 else 0)
                    agreementInfo.put(HiveKeys.KEY_night, if (myAgreement.isAgreeNight) 1 else 0)
                }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (agreement) Exception: $e") }

                val app = JSONObject()
                try {
                    app.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    app.put(HiveKeys.KEY_app_version_display, Android.appVersion)
                    app.put(HiveKeys.KEY_version, Android.appVersion)
                    app.put(HiveKeys.KEY_sdk_version, Configuration.hiveSDKVersion)
                    app.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                    app.put(HiveKeys.KEY_server_id, ConfigurationImpl.serverId)
                }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (app) Exception: $e") }

                // The timezone is read once here and sent as its own top-level param, not inside
                // app.
                val timezone = ConfigurationImpl.hiveTimeZone

                val log = JSONObject()
                try {
                    log.put(HiveKeys.KEY_msg, logMessage)
                    // Integer division turns milliseconds into whole seconds, so 12,345 ms becomes
                    // 12.
                    log.put(HiveKeys.KEY_timestamp, System.currentTimeMillis() / DateUtils.SECOND_IN_MILLIS)
                }catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens (log) Exception: $e") }

                setParam(HiveKeys.KEY_os, "android")
                setParam(HiveKeys.KEY_market, market)
                setParam(HiveKeys.KEY_token, token)
                // A null or blank sender id is left out rather than sent empty, which is always
                // the case for ADM and FA2U.
                if (!senderId.isNullOrBlank()) setParam(HiveKeys.KEY_senderId, senderId)
                setParam(HiveKeys.KEY_device, device)
                setParam(HiveKeys.KEY_identifier, identifier)
                setParam(HiveKeys.KEY_agreement, agreementInfo)
                setParam(HiveKeys.KEY_app, app)
                setParam(HiveKeys.KEY_timezone, timezone)
                setParam(HiveKeys.KEY_log, log)
                // An exception anywhere in this block is only logged. The request is still sent
                // with whatever params were set before the failure.
                HiveLifecycle.getAccount().oauthToken?.let { setOauthToken(it) }

            } catch (e: Exception) { LoggerImpl.w(Push.TAG, "[PushNetwork] tokens Exception: $e") }

        }.request { callback.invoke(it) }
        // True means the request was handed off, not that the server accepted it. The outcome
        // arrives only through the callback.
        return true
    }
}
