/*
 * Implements the DeviceManagement module over the authv4 device requests. show hosts a
 * verification screen that lists the devices and removes one per button, reloading the list after
 * each removal. checkDevice looks this device up by its did and, if it is unknown, asks the server
 * to add it. Every request goes through send, which attaches the account's identity and delivers
 * the result on the main thread.
 */
package com.galvivo.authv4.devicemanagement

import android.app.Activity
import android.os.Build
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Network
import com.galvivo.authv4.showVerificationScreen
import com.galvivo.authv4.verificationView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.authv4.AuthV4
import com.galvivo.protocol.authv4.DeviceAdd
import com.galvivo.protocol.authv4.DeviceDelete
import com.galvivo.protocol.authv4.DeviceGet
import com.galvivo.protocol.authv4.DeviceGetSeq
import com.galvivo.standalone.HiveLifecycle.HiveAccount

/**
 * The device-management module: the devices a player has registered, and the check that a sign-in
 * comes from one of them. A player restricted to sign-ins without an account of their own (a guest,
 * or under the age gate: addAfterPasswordOnly) keeps no device list.
 */
object DeviceManagementImpl : DeviceManagement {

    /**
     * A screen with the player's registered devices, each with a button that removes it; going back
     * closes it with success.
     */
    override fun show(activity: Activity, account: HiveAccount, addAfterPasswordOnly: Boolean, callback: (ResultAPI) -> Unit) {
        if (addAfterPasswordOnly) {
            // The screen is never opened for such a player; the caller gets -9 straight away.
            callback(ResultAPI(-9, ResultAPI.Code.AuthV4NeedSignIn, "Device management needs a player signed in with an account."))
            return
        }
        // The close function is ignored, so the screen ends only by going back or being taken
        // down, and both answer with the success result given as canceled.
        showVerificationScreen(activity, "hive_device_management", ResultAPI(), callback) { screen, _ -> list(screen, account) }
    }

    private fun list(screen: Activity, account: HiveAccount) {
        val rows = screen.verificationView<LinearLayout>("hive_device_management_list")
        val message = screen.verificationView<TextView>("hive_device_management_message")
        // Each call reloads the whole list from the server, which is also how a removal is shown.
        send(Protocol { DeviceGet() }, account, { it.response }) { result, request ->
            message.text = if (result.isFailure) result.errorMessage else ""
            // The rows are cleared before the device array is read, so a response without one
            // leaves an empty list under the message.
            rows.removeAllViews()
            val devices = request.response.device ?: return@send
            for (i in 0 until devices.length()) {
                // Entries that are not JSON objects are skipped.
                val device = devices.optJSONObject(i) ?: continue
                rows.addView(LinearLayout(screen).apply {
                    // Missing fields read as empty text; device_name "tab" with device_model "X1"
                    // shows "tab (X1)".
                    addView(TextView(screen).apply { text = "${device.optString("device_name")} (${device.optString("device_model")})" })
                    addView(Button(screen).apply {
                        text = "Remove"
                        setOnClickListener {
                            // A failed removal only shows the error and keeps the rows; a
                            // successful one reloads the list.
                            send(Protocol { DeviceDelete() }.setParam(HiveKeys.KEY_seq, device.optString("seq")), account, { it.response }) { removed, _ ->
                                if (removed.isFailure) message.text = removed.errorMessage else list(screen, account)
                            }
                        }
                    })
                })
            }
        }
    }

    /**
     * Answers success where this device is registered for the player, or the server adds it: as the
     * player's first device, or with the signature of the player's verified identity.
     */
    override fun checkDevice(activity: Activity, account: HiveAccount, addAfterPasswordOnly: Boolean, phoneCode: String?, phoneNumber: String?, signature: String?, callback: (ResultAPI) -> Unit) {
        // Such a player passes the check with success, and no request is sent.
        if (addAfterPasswordOnly) return callback(ResultAPI())
        send(Protocol { DeviceGetSeq() }.setParam(HiveKeys.KEY_device_key, account.did), account, { it.response }) { result, request ->
            if (result.isFailure || request.response.seq.isNotBlank()) return@send callback(result)
            val add = Protocol { DeviceAdd() }
                .setParam(HiveKeys.KEY_signature, signature)
                .setParam(HiveKeys.KEY_device_key, account.did)
                .setParam(HiveKeys.KEY_os, Platform.getPlatform())
                .setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                .setParam(HiveKeys.KEY_device_name, Build.DEVICE)
            send(add, account, { it.response }) { added, _ -> callback(added) }
        }
    }

    /** Sends an authv4 request as [account]'s player and answers on the main thread. */
    private fun <T : AuthV4> send(protocol: Protocol<T>, account: HiveAccount, response: (T) -> AuthV4.AuthV4Response, callback: (ResultAPI, T) -> Unit) {
        // A vid that is not a number becomes a null player id, and a missing session sends an
        // empty Authorization header.
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_player_id, account.vid?.toLongOrNull())
            .setParam(HiveKeys.KEY_did, account.did)
            .setHeader(HiveKeys.KEY_Authorization, account.vidSession ?: "")
        // The OAuth token is set only when the account has one.
        account.oauthToken?.let { protocol.setOauthToken(it) }
        protocol.request {
            val result = AuthV4Network.toResultAPI(response(it))
            LoggerImpl.d("[DeviceManagement] ${it.javaClass.simpleName}: $result")
            // Callbacks run on the main thread because they touch views, as list does.
            Android.runOnMainThread { callback(result, it) }
        }
    }
}
