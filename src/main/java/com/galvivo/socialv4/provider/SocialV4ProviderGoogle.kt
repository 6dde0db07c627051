/*
 * Answers the provider adapter's Google social schemes and requests by reading the signed-in
 * Google account and replying with JSONObject payloads through listeners. Most profile-based flows
 * go through getMyGoogleProfile, which uses the current account if one exists, otherwise tries
 * silent sign-in once and explicit sign-in after that, and then handleProfile wraps the account in
 * a one-element profile list. The sign-in module is resolved lazily on first use and cached, and
 * the silent-attempt flag is shared by every caller of this singleton. Status-only schemes such as
 * is-authorized and logout answer synchronously from isConnected.
 */
package com.galvivo.socialv4.provider

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.social.SocialHiveImpl
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * As a Kotlin object this is a single instance, so the cached module and the silent-sign-in flag
 * are shared across all requests in the process.
 */
object SocialV4ProviderGoogle : SocialV4ProviderAdapter(SocialV4.ProviderType.GOOGLE) {
    override fun getServiceName(): String {
        // Sent as "service" in scheme replies and as "service_type" in the social/connect request.
        return "googleplus"
    }

    /**
     * The reply is sent from the profile callback, which may arrive later, after a sign-in flow
     * finishes.
     */
    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        getMyGoogleProfile(object : SocialV4GoogleProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?) {
                val json = runCatching {
                    JSONObject().apply {
                        put("service", getServiceName())
                        put("type", "social/request_user_token")

                        // Only the first profile is used; a null or empty list falls into the
                        // error branch even when the result is a success.
                        val profile = profileList?.takeIf { it.isNotEmpty() }?.get(0)
                        if (resultAPI.isSuccess && profile != null) {
                            put("uid", profile.userId)
                            put("token", profile.userToken)
                            put("error_code", 0)
                        } else {
                            put("error_code", -101)
                        }
                    }
                }.getOrElse {
                    // If building the JSON throws, the partly filled object is dropped and an
                    // empty one is sent, so the listener still receives a reply.
                    JSONObject()
                }
                listener.onResult(json)
            }
        })
    }

    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        getMyGoogleProfile(object : SocialV4GoogleProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?) {
                val json = runCatching {
                    JSONObject().apply {
                        put("service", getServiceName())
                        put("type", "social/request_user_profile")

                        // Same first-profile rule as the token scheme; error -101 covers both a
                        // failed lookup and a missing profile.
                        val profile = profileList?.takeIf { it.isNotEmpty() }?.get(0)
                        if (resultAPI.isSuccess && profile != null) {
                            put("uid", profile.userId)
                            put("email", profile.email)
                            put("username", profile.displayName)
                            put("picture", profile.profileImageUrl)
                            put("error_code", 0)
                        } else {
                            put("error_code", -101)
                        }
                    }
                }.getOrElse {
                    JSONObject()
                }
                listener.onResult(json)
            }
        })
    }

    /**
     * Answers immediately without starting any sign-in; 1 means the module currently holds an
     * account.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", getServiceName())
            response.put("type", "social/is_authorized")
            response.put("error_code", 0)
            response.put("is_authorized", if (isConnected()) 1 else 0)
        } catch (e: Exception) {
            // On an exception the reply is still sent below, holding whatever fields were set
            // before the failure.
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:" + e.message)
        }
        listener.onResult(response)
    }

    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", getServiceName())
            response.put("type", "social/request_friends")
            // The friend list for this provider is always returned empty.
            response.put("friends", JSONArray())
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialRequestFriendsScheme e:" + e.message)
        }
        listener.onResult(response)
    }

    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        val response = JSONObject()
        try {
            response.put("service", getServiceName())
            response.put("type", "social/logout")
            response.put("error_code", 0)
            // A result of 1 means sign-out was started; disconnect works through a callback that
            // only logs, so the account may still be present right after this returns.
            if (isConnected()) {
                disconnect()
                response.put("result", 1)
            } else {
                response.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }
        listener.onResult(response)
    }

    /**
     * Returns getMyGoogleProfile's code, which is -9 on every path. A failed profile lookup is
     * passed to the listener with "{}" as its data.
     */
    override fun requestSocialConnect(listener: SocialV4RequestListener): Int {
        return getMyGoogleProfile(object : SocialV4GoogleProfileListener {
            override fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?) {
                if (resultAPI.isFailure) {
                    listener.onComplete(resultAPI, JSONObject().toString())
                    return
                }

                runCatching {
                    val hiveParams = JSONObject().apply {
                        put("service_type", getServiceName())
                        // User data is read again from the module's current account rather than
                        // from profileList, so it reflects whichever account the module holds at
                        // this moment.
                        put("user_data", getUserDataFromGoogleSignInApi())
                    }
                    SocialHiveImpl.asyncRequest("social/connect", hiveParams, object : SocialHive.AsyncRequestListener {
                        override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
                            // A null response body is sent as "{}".
                            listener.onComplete(result, (responseJsonData ?: JSONObject()).toString())
                        }
                    })
                }
            }
        })
    }

    /**
     * Synchronous: it reports a default ResultAPI with the current connection state and returns 0.
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        val json = runCatching {
            JSONObject().apply {
                put("is_authorized", if (isConnected()) 1 else 0)
                put("service", getServiceName())
                put("type", "social/is_authorized")
                put("error_code", 0)
            }
        }.getOrElse { JSONObject() }
        listener.onComplete(ResultAPI(), json.toString())
        return 0
    }

    /**
     * Decision trace: on the first call with no current account, the flag is set and silent
     * sign-in runs, falling back to explicit sign-in if that fails. On any later call with no
     * account, it goes straight to explicit sign-in. When an account already exists, the profile
     * is delivered at once.
     */
    override fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener): Int {
        val googleSignIn = getGoogleSignIn()
        if (googleSignIn == null) {
            // Without a usable sign-in module, the listener gets code -6 with
            // SocialGoogleCancelConnect and an empty list.
            listener.onProfile(
                ResultAPI(
                    -6,
                    ResultAPI.Code.SocialGoogleCancelConnect,
                    "Google Sign-In is not available"
                ),
                ArrayList()
            )
            // The same -9 is returned as on the normal path, so callers cannot tell this case
            // apart by the return value.
            return -9
        }
        val account = googleSignIn.currentAccount
        if (account != null) {
            LoggerImpl.d("[SocialV4ProviderGoogle] getMyGoogleProfile, getCurrentAccount exist.")
            handleProfile(listener, account)
        } else {
            if (hasTriedSilentSignIn) {
                signInExplicitly(listener)
            } else {
                // Set before the call, so silent sign-in is never retried, even if this attempt
                // succeeds and the account is later lost.
                hasTriedSilentSignIn = true
                signInSilently(listener)
            }
        }
        return -9
    }

    // Silent sign-in is attempted only once; later requests go straight to explicit sign-in.
    private var hasTriedSilentSignIn = false
    /**
     * Kotlin's lazy runs createGoogleSignIn once and caches the result, null included, so a
     * missing module is not looked up again.
     */
    private val googleSignInLazy: GoogleSignInModule? by lazy { createGoogleSignIn() }

    private fun getGoogleSignIn(): GoogleSignInModule? {
        return googleSignInLazy
    }

    // Prefers the credential sign-in module, falling back to the classic sign-in module.
    @Suppress("DEPRECATION")
    private fun createGoogleSignIn(): GoogleSignInModule? {
        // Each `as?` cast yields null if the registered module has another type, which moves on to
        // the next lookup.
        return HiveModuleManager.getHiveModule(ProviderGoogleCredentialSignIn::class.java.name) as? ProviderGoogleCredentialSignIn
            ?: HiveModuleManager.getHiveModule(ProviderGoogleSignIn::class.java.name) as? ProviderGoogleSignIn
    }

    private fun signInSilently(listener: SocialV4GoogleProfileListener) {
        // Reached only through getMyGoogleProfile, which has already confirmed the module exists.
        val googleSignIn = getGoogleSignIn() ?: return
        googleSignIn.silentSignIn { isSuccess, resultMsg, account ->
            if (isSuccess && account != null) {
                LoggerImpl.d("[SocialV4ProviderGoogle] silentSignIn Success.")
                handleProfile(listener, account)
            } else {
                LoggerImpl.w("[SocialV4ProviderGoogle] silentSignIn failed. : $resultMsg\n Try signIn.")
                // A silent failure always leads to an explicit sign-in, which may prompt the user.
                signInExplicitly(listener)
            }
        }
    }

    private fun signInExplicitly(listener: SocialV4GoogleProfileListener) {
        val googleSignIn = getGoogleSignIn() ?: return
        googleSignIn.signIn { isSuccess, resultMsg, account ->
            if (isSuccess && account != null) {
                LoggerImpl.d("[SocialV4ProviderGoogle] signIn Success.")
                handleProfile(listener, account)
            } else {
                LoggerImpl.w("[SocialV4ProviderGoogle] signIn failed. : $resultMsg")
                // Explicit sign-in failure reports -8 with SocialGoogleResponseFailConnect and the
                // module's own message.
                listener.onProfile(
                    ResultAPI(
                        -8,
                        ResultAPI.Code.SocialGoogleResponseFailConnect,
                        resultMsg
                    ), ArrayList()
                )
            }
        }
    }

    /**
     * Builds the user_data sent with social/connect: account fields when an account exists,
     * otherwise an error object with code 2003.
     */
    fun getUserDataFromGoogleSignInApi(): JSONObject {
        return JSONObject().apply {
            val account = getGoogleSignIn()?.currentAccount
            if (account != null) {
                runCatching {
                    // With org.json, putting a null value removes the key, so absent account
                    // fields are simply left out.
                    put("uid", account.openId)
                    put("email", account.email)
                    put("screen_name", account.displayName)
                    put("picture", account.photoUrl)
                }.onFailure { e ->
                    LoggerImpl.w("getUserDataFromGoogleSignInApi e:" + e.message)
                }
            } else {
                runCatching {
                    put("service", getServiceName())
                    put("type", "social/request_user_profile")
                    put("error_code", 2003)
                    put("error_msg", "Can not get current Person.")
                }.onFailure { e ->
                    LoggerImpl.w("getUserDataFromGoogleSignInApi e:" + e.message)
                }
            }
        }
    }

    /**
     * Delegates to the own-profile lookup, so the listener receives the signed-in user's single
     * profile and not a friend list.
     */
    override fun getGoogleFriends(listener: SocialV4GoogleProfileListener): Int {
        return getMyGoogleProfile(listener)
    }

    /**
     * A null account produces no callback; every shown caller passes a non-null account.
     */
    private fun handleProfile(listener: SocialV4GoogleProfileListener, account: GoogleSignInModule.GoogleAccount?) {
        if (account != null) {
            LoggerImpl.d("[SocialV4ProviderGoogle] handleProfile")
            val result = ResultAPI()
            val profiles = ArrayList<SocialV4GoogleProfile>()
            val profile = SocialV4GoogleProfile().apply {
                // Null account fields become empty strings, so profile fields are never null.
                userId = account.openId ?: ""
                userToken = account.openIdToken ?: ""
                email = account.email ?: ""
                displayName = account.displayName ?: ""
                profileImageUrl = account.photoUrl ?: ""
            }
            profiles.add(profile)
            listener.onProfile(result, profiles)
        }
    }

    override fun disconnect() {
        val googleSignIn = getGoogleSignIn() ?: return
        // The sign-out outcome is only logged and not reported to any caller.
        googleSignIn.signOut { isSuccess, message ->
            LoggerImpl.d("SocialV4ProviderGoogle disconnect: $isSuccess($message)")
        }
    }

    override fun isConnected(): Boolean {
        val googleSignIn = getGoogleSignIn() ?: return false
        // Being connected here means only that the module currently holds an account.
        return googleSignIn.currentAccount != null
    }
}
