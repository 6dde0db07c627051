/*
 * Exchanges an authorization code for OAuth tokens and then finishes a guest bind in the social
 * dialog. On success it stores the tokens and identifiers and clears the guest entries. On failure
 * it blanks the uid and session refs, which the caller shares. It then shows repayment or logs in,
 * and dismisses the dialog on the main thread.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager

import com.galvivo.HiveActivity
import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal class SocialDialogGuestBindTask(
    private val authorizationCode: String,
    private val dialog: SocialDialog,
    private val uid: Ref.ObjectRef<String>,
    private val sessionToken: Ref.ObjectRef<String>,
    private val peppermint: String,
    private val did: String,
    private val errorCode: String,
) {
    suspend fun invokeSuspend() {
        val authToken = (Protocol(SocialDialogGuestBindAuthTokenFactory).also { protocol ->
            protocol.autoRefreshOauthToken = false
            protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
            protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
            protocol.setParam(HiveKeys.KEY_grant_type, "authorization_code")
            protocol.setParam(HiveKeys.KEY_code, authorizationCode)
            // The code_verifier must match the challenge that the dialog used when it requested
            // the authorization code.
            protocol.setParam(HiveKeys.KEY_code_verifier, dialog.codeVerifier)
        }.request() as AcaGetAuthToken).response

        // A blank access token counts as failure even when isSuccess is true.
        if (authToken.isSuccess && authToken.accessToken.isNotBlank()) {
            SocialAccount.accessToken = authToken.accessToken
            SocialAccount.refreshToken = authToken.refreshToken
            Property.INSTANCE.setValue(SocialKeys.UID, uid.element)
            Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, sessionToken.element)
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, peppermint)
            Property.INSTANCE.setValue(SocialKeys.DID, did)
            AuthImpl.peppermintCurrentUid = uid.element
            AuthImpl.peppermintCurrentSession = sessionToken.element
            // The guest uid and guest entries are emptied once the bound account's values are
            // stored.
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
            Property.INSTANCE.setValue(SocialKeys.PEPPERMINT_GUEST, "")
        } else {
            // After this, the repayment and login steps below receive empty uid and session
            // values.
            uid.element = ""
            sessionToken.element = ""

            // runCatching drops any exception from building the JSON, so the dismissal below still
            // happens.
            runCatching {
                dialog.closeParam = JSONObject().also { closeParam: JSONObject ->
                    closeParam.put("error_code", authToken.resCode)
                    closeParam.put("error_msg", authToken.resMsg)
                }
            }
        }

        // Repayment runs only in standalone mode with errorCode exactly "2300". Every other case
        // logs in directly.
        if (HiveLifecycle.isStandAlone && errorCode == "2300") {
            HiveLifecycle.getAccount().also { account ->
                account.vid = null
                account.uid = uid.element
                account.did = HiveLifecycle.getDid()
                account.vidSession = null
                account.oauthToken = SocialAccount
                account.uidSession = sessionToken.element

                // showRepayment and dismiss touch the UI, so they run on the main dispatcher.
                withContext(Dispatchers.Main) {
                    (HiveModuleManager.getHiveModule(Repayment::class.java.name)
                            as? Repayment)?.also { repayment: Repayment ->
                        repayment.showRepayment(HiveActivity.recentActivity, account) {
                            CookieSyncManager.getInstance().sync()
                            dialog.dismiss()
                        }
                    } ?: run {
                        // If no Repayment module is registered, -12000 is added only to close
                        // parameters that already exist. None are created when closeParam is null.
                        dialog.closeParam?.also { closeParam: JSONObject ->
                            closeParam.put("error_code", - 12000)
                        }
                        dialog.dismiss()
                    }
                }
            }
        } else {
            // The login is reported even when the token exchange failed and the refs are empty.
            withContext(Dispatchers.Main) {
                AuthImpl.onC2SModuleLogin(uid.element, sessionToken.element)
                CookieSyncManager.getInstance().sync()
                dialog.dismiss()
            }
        }
    }
}
