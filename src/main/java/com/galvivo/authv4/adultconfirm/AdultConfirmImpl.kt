/*
 * Implements the AdultConfirm module. getHashedDi asks the server for the hashed DI of the current
 * account, and show runs the first-generation AdultConfirmView and maps its listener onto the
 * module's callback. Both answer through callbacks, not through a return value.
 */
package com.galvivo.authv4.adultconfirm

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.auth.AdultConfirmView
import com.galvivo.auth.AuthDataInterface
import com.galvivo.authv4.verificationResult
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.DiHash
import com.galvivo.standalone.HiveLifecycle

/**
 * The adult-confirmation module: the hashed DI of the signed-in player's verified identity, and the
 * adult confirmation of a sign-in (the server's adult check and, where it asks for one, its
 * confirmation page, as [AdultConfirmView] runs them).
 */
object AdultConfirmImpl : AdultConfirm {

    override fun getHashedDi(callback: (ResultAPI, String?) -> Unit) {
        // The request is made for whichever account HiveLifecycle holds at the time of the call;
        // its vid and vid type identify the player.
        val account = HiveLifecycle.getAccount()
        Protocol { DiHash() }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_vid, account.vid)
            .setParam(HiveKeys.KEY_vid_type, account.vidType)
            .request {
                val response = it.response
                // Success follows the server's isSuccess flag; otherwise the result carries -5 for
                // a request that never reached the server, or -8 with the server's message and
                // code.
                val result = verificationResult(response, response.isSuccess, response.resultCode, response.resultMsg)
                LoggerImpl.d("[AdultConfirm] getHashedDi: $result")
                // The hash is passed only with a successful result; a failure such as -5 arrives
                // as (result, null).
                Android.runOnMainThread { callback(result, response.diHash.takeIf { result.isSuccess }) }
            }
    }

    /**
     * The page confirms the person; it hands back no identity, so the callback gets none and the
     * sign-in goes on with the identity verified before it.
     */
    override fun show(activity: Activity, identity: IdentityVerification.Identity?, callback: (ResultAPI, IdentityVerification.Identity?) -> Unit) {
        AdultConfirmView(activity, object : AuthDataInterface.AuthAdultConfirmListener {
            override fun onAuthAdultConfirm(result: ResultAPI) = callback(result, null)
        }).show()
    }
}
