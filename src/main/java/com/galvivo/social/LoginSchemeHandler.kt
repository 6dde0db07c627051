/*
 * Exchanges an authorization code for OAuth tokens. On success it saves the uid, session token and
 * peppermint to Property and AuthImpl; on failure it blanks the uid and session refs and puts
 * error_code and error_msg into the dialog's closeParam. The refs are shared Ref holders, so these
 * changes reach the tasks that run afterwards. Those tasks run on the main thread:
 * SocialDialogLoginPostTask in most cases, or, in standalone mode with error code "2300",
 * SocialDialogLoginRepaymentTask after the HiveLifecycle account is filled in.
 */
package com.galvivo.social

import com.galvivo.auth.AuthImpl
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken
import com.galvivo.standalone.HiveLifecycle
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class LoginSchemeHandler(
    private val authorizationCode: String,
    private val dialog: SocialDialog,
    private val uidRef: Ref.ObjectRef<String>,
    private val sessionTokenRef: Ref.ObjectRef<String>,
    private val peppermint: String?,
    private val errorCode: String,
    private val params: JSONObject,
) {
    suspend fun handle() {
        Protocol<AcaGetAuthToken>().apply {
            autoRefreshOauthToken = false
            setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
            setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
            setParam(HiveKeys.KEY_grant_type, "authorization_code")
            setParam(HiveKeys.KEY_code, authorizationCode)
            // For an OAuth PKCE exchange, the verifier must match the challenge sent when the
            // authorization code was issued.
            setParam(HiveKeys.KEY_code_verifier, dialog.codeVerifier)
        }.request().response.let {
            // Success needs both isSuccess and a non-blank access token; a successful response
            // with a blank token takes the failure branch.
            if (it.isSuccess && it.accessToken.isNotBlank()) {
                SocialAccount.accessToken = it.accessToken
                SocialAccount.refreshToken = it.refreshToken
                Property.INSTANCE.apply {
                    setValue(SocialKeys.UID, uidRef.element)
                    setValue(SocialKeys.UID_SESSION_TOKEN, sessionTokenRef.element)
                    setValue(SocialKeys.PEPPERMINT, peppermint)

                    // The guest uid and guest entries are blanked whenever this account is stored.
                    setValue(SocialKeys.PEPPERMINT_GUEST_UID, "")
                    setValue(SocialKeys.PEPPERMINT_GUEST, "")

                    writeProperties()
                }

                AuthImpl.peppermintCurrentUid = uidRef.element
                AuthImpl.peppermintCurrentSession = sessionTokenRef.element
                // This path requires a non-null peppermint; the !! throws only after the
                // properties have been written.
                AuthImpl.peppermintCurrentPeppermint = peppermint!!

                LoggerImpl.dL("SocialDialog handleLoginScheme, uid : " + uidRef.element)
                // The session token is masked in the log, and a null or empty token is logged as
                // an empty string.
                LoggerImpl.dL("SocialDialog handleLoginScheme, sessionToken : " + if (sessionTokenRef.element.isNullOrEmpty()) "" else "****")
                LoggerImpl.dL("SocialDialog handleLoginScheme, peppermint : $peppermint")
            } else {
                // remove variable for save account data
                uidRef.element = ""
                sessionTokenRef.element = ""

                // If building the error object throws, runCatching drops the exception and
                // closeParam keeps its earlier value.
                runCatching {
                    dialog.closeParam = JSONObject().apply {
                        put("error_code", it.resCode)
                        put("error_msg", it.resMsg)
                    }
                }
            }
        }

        // Only standalone mode with error code "2300" falls through to update the lifecycle
        // account; every other case hands off to SocialDialogLoginPostTask on the main thread.
        if (HiveLifecycle.isStandAlone.not() || errorCode != "2300") {
            withContext(Dispatchers.Main) { SocialDialogLoginPostTask(uidRef, sessionTokenRef, params, dialog).invokeSuspend() }
            return
        }

        HiveLifecycle.getAccount().also { account ->
            account.vid = null
            account.uid = uidRef.element
            account.did = HiveLifecycle.getDid()
            account.vidSession = null
            // SocialAccount holds the access and refresh tokens set in the success branch.
            account.oauthToken = SocialAccount
            account.uidSession = sessionTokenRef.element

            withContext(Dispatchers.Main) { SocialDialogLoginRepaymentTask(account, dialog).invokeSuspend() }
        }
    }
}
