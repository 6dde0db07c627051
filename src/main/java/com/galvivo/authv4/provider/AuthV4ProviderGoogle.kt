/*
 * Adapts a Google sign-in module to the provider adapter contract for GOOGLE, preferring the
 * credential-based module over the older sign-in module. login checks that a module exists and
 * that its server client id is non-blank, then signIn chooses between a silent attempt and an
 * interactive one. Either success path ends in signInSuccessful, which copies account fields into
 * the shared provider state. logout asks the module to sign out and clears that state only when
 * sign-out succeeds. Results are passed to the listener directly from the module callbacks, except
 * in getFriends, which posts to the main thread.
 */
package com.galvivo.authv4.provider

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn

object AuthV4ProviderGoogle : AuthV4ProviderAdapter(AuthV4.ProviderType.GOOGLE) {
    /**
     * Looked up once, lazily. ProviderGoogleCredentialSignIn wins when both modules are
     * registered, and the value stays null when neither is present.
     */
    private val googleSignIn : GoogleSignInModule? by lazy {
        HiveModuleManager.getHiveModule(ProviderGoogleCredentialSignIn::class.java.name) as? ProviderGoogleCredentialSignIn ?:
        HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
    }

    /**
     * Returns the resolved module whether or not a user is signed in.
     */
    fun getLoginSuccessObject(): GoogleSignInModule ? = googleSignIn

    /**
     * Set on the first signIn and never cleared in this object, not even by logout, so silent
     * sign-in is tried at most once per object lifetime.
     */
    private var hasSilentSignInRun = false

    override fun isProvisionalKey(): Boolean {
        return googleSignIn?.googleServerClientId?.isNotBlank() ?: false
    }

    override fun getFriends(listener: ProviderFriendsListener) {
        LoggerImpl.w("[AuthV4GoogleSignIn] getFriends() - Google is not supported provider.")
        mainThreadHandler.post {
            listener.onProviderFriendsListener(ResultAPI(-2, ResultAPI.Code.AuthV4ProviderNotSupportGetFriends, "[AuthV4GoogleSignIn] getFriends() - Google is not supported provider."), null)
        }
    }

    override fun login(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] login()")
        if (googleSignIn == null) {
            LoggerImpl.w("[AuthV4GoogleSignIn] login - Neither ProviderGoogleSignIn nor ProviderGoogleCredentialSignIn is available.")
            listener.onProviderLoginListener(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "GoogleSignIn does not exist."))
            return
        }

        //프로비젼널 키 체크
        if (!isProvisionalKey()) {
            // A missing key is reported synchronously, and no sign-in is attempted.
            listener.onProviderLoginListener(ResultAPI(-1, ResultAPI.Code.AuthV4ProviderMissingKey, "Provisional key does not exist"))
        } else {
            signIn(listener)
        }
    }

    override fun logout(listener: ProviderLogoutListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] logout()")
        // The run branch below handles a null module, which is reported as a failure to create the
        // API client.
        googleSignIn?.signOut { isSuccess, error ->
            if (isSuccess) {
                LoggerImpl.d("[AuthV4GoogleSignIn] signOut Success.")
                myProviderInfo.providerUserId = ""
                userToken = null
                userName = null
                userProfileImage = null
                myProviderInfo.providerAppId = null
                isLogIn = false
                listener.onProviderLogoutListener(ResultAPI(0, ResultAPI.Code.Success))
            } else {
                LoggerImpl.d("[AuthV4GoogleSignIn] signOut failed.")
                listener.onProviderLogoutListener(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLogout, error))
            }
        } ?: run {
            listener.onProviderLogoutListener(ResultAPI(-1, ResultAPI.Code.AuthV4GoogleNotSupported,"Create the Google Api Client failed."))
        }
    }

    override fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean) {
        logout(logoutListener)
    }

    /**
     * error carries the text of earlier failures so that one result can describe both attempts.
     * For example, silent failure A followed by interactive failure B yields "-processSilentSignIn
     * failed : A" and "-processSignIn failed : B" on two lines, with the trailing newline trimmed.
     */
    private fun processSignIn(error: StringBuilder, listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] processSignIn")
        googleSignIn?.signIn { isSuccess , signInError, account ->
            if (isSuccess && account != null) {
                LoggerImpl.d("[AuthV4GoogleSignIn] processSignIn Success.")
                signInSuccessful(account, listener)
            } else {
                LoggerImpl.w("[AuthV4GoogleSignIn] processSignIn failed. : $signInError")
                error.append("-processSignIn failed : $signInError").append('\n')
                listener.onProviderLoginListener(ResultAPI(-8, ResultAPI.Code.AuthV4GoogleResponseFailLogin, error.toString().trim()))
            }
        }
    }

    private fun processSilentSignIn(listener: ProviderLoginListener) {
        LoggerImpl.d("[AuthV4GoogleSignIn] processSilentSignIn")
        googleSignIn?.silentSignIn { isSuccess, silentSignInError, account ->
            if (isSuccess && account != null) {
                LoggerImpl.d("[AuthV4GoogleSignIn] processSilentSignIn Success.")
                signInSuccessful(account, listener)
            } else {
                LoggerImpl.w("[AuthV4GoogleSignIn] processSilentSignIn failed. : $silentSignInError")
                val error = StringBuilder().append("-processSilentSignIn failed : $silentSignInError").append('\n')

                // Silent SignIn 이 실패하면 바로 SignIn 을 시도한다.
                processSignIn( error, listener)
            }
        }
    }

    private fun signIn(listener: ProviderLoginListener) {
        // The first call runs silent sign-in with an interactive fallback. Every later call goes
        // straight to interactive sign-in, starting with an empty error buffer.
        if (!hasSilentSignInRun) {
            hasSilentSignInRun = true
            processSilentSignIn(listener)
        } else {
            processSignIn(StringBuilder(), listener)
        }
    }

    private fun signInSuccessful(account: GoogleSignInModule.GoogleAccount, listener: ProviderLoginListener) {
        // A null openId is stored as an empty user id. The app id comes from the module, not from
        // the account.
        myProviderInfo.providerUserId= account.openId ?: ""
        userToken = account.openIdToken
        userName = account.displayName
        userProfileImage = account.photoUrl
        myProviderInfo.providerAppId = googleSignIn?.googleAppId
        isLogIn = true
        listener.onProviderLoginListener(ResultAPI(0, ResultAPI.Code.Success))

        LoggerImpl.d("[AuthV4GoogleSignIn] signInSuccessful: $myProviderInfo")
    }
}
