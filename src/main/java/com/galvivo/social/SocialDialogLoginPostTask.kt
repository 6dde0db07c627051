/*
 * Completes a social dialog login by reporting the uid and session to auth. It then loads the
 * redirect_uri on the social web server, runs a real-name check for some China providers, or
 * dismisses the dialog.
 */
package com.galvivo.social

import android.webkit.CookieSyncManager

import com.galvivo.auth.AuthImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter

import kotlin.jvm.internal.Ref

import org.json.JSONObject

internal class SocialDialogLoginPostTask(
    private val uid: Ref.ObjectRef<String>,
    private val sessionToken: Ref.ObjectRef<String>,
    private val params: JSONObject,
    private val dialog: SocialDialog,
) {
    fun invokeSuspend() {
        AuthImpl.onC2SModuleLogin(uid.element, sessionToken.element)
        // A missing or empty redirect_uri falls through to run. For example, "a/b" loads the
        // server address followed by "/a/b".
        params.optString("redirect_uri").takeIf { it.isNotEmpty() }?.also { redirectUri: String ->
            "${UrlManager.SocialWeb.getServer()}/$redirectUri".also { url: String ->
                LoggerImpl.d("SOCIAL_URL_TEST", url)

                dialog.loadUrl(url)
            }
        } ?: run {
            // A null provider maps to an empty name, which dismisses the dialog. For huawei, oppo
            // or vivo, checkRealName 0 is set before the check.
            when (SocialV4ProviderAdapter.getAddedChinaProvider()?.getServiceName() ?: "") {
                "huawei", "oppo", "vivo" -> {
                    dialog.closeParam?.also { closeParam: JSONObject ->
                        closeParam.put("checkRealName", 0)
                    }
                    dialog.handleSocialRequestCheckRealNameScheme(params)
                }
                else -> {
                    CookieSyncManager.getInstance().sync()
                    dialog.dismiss()
                }
            }
        }
    }
}
