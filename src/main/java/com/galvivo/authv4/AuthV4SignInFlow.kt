/*
 * Starts a sign-in for one provider type. It first lets AuthV4Impl sign out if needed, then marks
 * a sign-in as in progress, then branches by type. Guest sign-in needs a reCAPTCHA token: it uses
 * the web caller's token if one is given, otherwise the GoogleRecaptcha module, otherwise it
 * either fails or continues without a token depending on isRecaptchaEnable. AUTO signs in the
 * saved player, and every other type goes to signInProvider.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha

suspend fun signInFlow(
    reSignIn: Boolean,
    providerType: ProviderType,
    tokenFromWeb: String?,
    fApiName: String,
    listener: AuthV4SignInListener
) {
    // Runs before the in-progress flag is set, and is given both the re-sign-in request and the
    // saved auto-login setting.
    AuthV4Impl.handleSignOutNeeded(reSignIn, AuthV4Account.savedAutoLoginEnabled())
    AuthV4Impl.isInProgressSign = true
    // 2.ProviderType 별로 처리가 필요한 Case 분리
    when (providerType) {
        ProviderType.GUEST -> {
            // A non-blank token from the web skips the reCAPTCHA module entirely.
            if (tokenFromWeb.isNullOrBlank().not()) {
                LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] Exist reCAPTCHA web token.")
                AuthV4Impl.internalSignInGuest(fApiName, tokenFromWeb, listener)
            } else {
                "HiveRecaptcha".let { recaptchaModuleName ->
                    HiveModuleManager.getHiveModule<GoogleRecaptcha>(GoogleRecaptcha::class.java.name)?.let { recaptchaModule ->
                        recaptchaModule.executeRecaptcha { statusCode, message ->
                            AuthV4Impl.internalSignInGuest(fApiName, message, listener)
                            // The callback's message is what internalSignInGuest receives as the
                            // token, and the status code is only logged.
                            LoggerImpl.d(AuthV4.TAG, "[reCAPTCHA] status code: $statusCode")
                        }
                    } ?: if (AuthV4Impl.isRecaptchaEnable()) {
                        LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] v3_app enabled, but Hive GoogleBase not contained")
                        // The module is missing while reCAPTCHA is required, so the flag is
                        // cleared and the sign-in ends with -13 CommonLibraryMissing naming the
                        // missing module.
                        AuthV4Impl.isInProgressSign = false
                        AuthV4Impl.onSignInFinish(
                            ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, recaptchaModuleName), null, fApiName, listener
                        )
                    } else {
                        // The module is missing and reCAPTCHA is not required, so guest sign-in
                        // continues with a null token.
                        AuthV4Impl.internalSignInGuest(fApiName, null, listener)
                        LoggerImpl.w(AuthV4.TAG, "[reCAPTCHA] Google Provider is null.")
                    }
                }
            }
        }
        ProviderType.AUTO -> {
            AuthV4Impl.internalSignInPlayer(AuthV4Account.readPlayerInfo(), fApiName, reSignIn, listener)
        }
        ProviderType.HIVE, ProviderType.FACEBOOK, ProviderType.GOOGLE, ProviderType.QQ, ProviderType.VK, ProviderType.WECHAT, ProviderType.APPLE, ProviderType.SIGNIN_APPLE, ProviderType.HUAWEI, ProviderType.FUNTAP, ProviderType.STEAM -> {
            AuthV4Impl.signInProvider(fApiName, providerType, listener)
        }
        ProviderType.LINE -> {
            AuthV4Impl.signInProvider(fApiName, providerType, listener)
        }
        else -> {
            // LINE and any type not listed above take the same provider path.
            AuthV4Impl.signInProvider(fApiName, providerType, listener)
        }
    }
}
