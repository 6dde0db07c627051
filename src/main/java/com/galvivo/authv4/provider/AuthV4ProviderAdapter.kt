/*
 * Defines the shared base for sign-in providers, and its companion acts as a registry and
 * dispatcher. Each subclass instance adds itself to providerMap from init, keyed by its
 * ProviderType. Companion login/logout look in that map first and fall back to getInstance, then
 * re-post every result to the main thread through mainThreadHandler. Activity lifecycle calls fan
 * out to every provider registered so far. Per-provider settings come lazily from the hive config,
 * and email-collection state comes from Configuration.metaData.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderInfo
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Module
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import java.util.ArrayList
import java.util.HashMap
import org.json.JSONObject

abstract class AuthV4ProviderAdapter(providerType: ProviderType) {

    open var isLogIn: Boolean = false
    /**
     * Computed on first access and then cached, null included, so a config that is missing at that
     * moment stays null for this instance.
     */
    val providerJsonObject: JSONObject? by lazy {
        getProviderFromHiveConfig()
    }

    open var userCode: String? = null
    open var userName: String? = null
    open var userProfileImage: String? = null
    open var userToken: String? = null

    /**
     * Declared before the init block, so it is already set when init reads its providerType,
     * because property initializers and init blocks run in source order.
     */
    val myProviderInfo: ProviderInfo = ProviderInfo(providerType)

    companion object {
        // One entry per ProviderType, so a later-constructed instance of the same type replaces
        // the earlier one.
        private val providerMap: HashMap<ProviderType, AuthV4ProviderAdapter> = HashMap()

        val mainThreadHandler: Handler = Handler(Looper.getMainLooper())

        // Any exception from Class.forName, such as ClassNotFoundException, is turned into false.
        private fun findClassForName(className: String): Boolean {
            return try {
                Class.forName(className)
                true
            } catch (e: Exception) {
                false
            }
        }

        // Calls logout on every resolvable provider with a listener that does nothing and logs any
        // exception instead of stopping the loop. It then posts success at once, without waiting
        // for the individual logouts to finish.
        fun allLogout(logoutListener: ProviderLogoutListener) {
            LoggerImpl.i(AuthV4.TAG, "AuthV4ProviderAdapter.allLogout()")

            for (providerType in ProviderType.values()) {
                try {
                    getInstance(providerType)?.logout(object : ProviderLogoutListener {
                        override fun onProviderLogoutListener(result: ResultAPI) {
                        }

                    })
                } catch (e: Throwable) {
                    LoggerImpl.w(AuthV4.TAG, "ProviderImpl all logout exception: " + e.message)
                }
            }

            toMainThread(ResultAPI(), logoutListener)
        }

        // Reading a Kotlin object here initializes it on first use, which runs the base init and
        // registers it. Module-backed types yield null when AuthV4Module has no such provider,
        // FACEBOOK resolves only if an instance already registered itself, and unlisted types give
        // null.
        fun getInstance(providerType: ProviderType): AuthV4ProviderAdapter? = when (providerType) {
            ProviderType.HIVE -> AuthV4ProviderHive
            ProviderType.FACEBOOK -> providerMap[ProviderType.FACEBOOK]
            ProviderType.GOOGLE -> AuthV4ProviderGoogle
            ProviderType.QQ -> AuthV4Module.getProvider(ProviderType.QQ)?.getProviderModuleInstance()

            ProviderType.VK -> AuthV4ProviderVk
            ProviderType.WECHAT -> AuthV4Module.getProvider(ProviderType.WECHAT)?.getProviderModuleInstance()

            ProviderType.APPLE -> AuthV4ProviderAppleGameCenter
            ProviderType.SIGNIN_APPLE -> AuthV4ProviderAppleSignIn

            ProviderType.LINE -> AuthV4Module.getProvider(ProviderType.LINE)?.getProviderModuleInstance()
            ProviderType.WEVERSE -> AuthV4ProviderWeverse
            ProviderType.GOOGLE_PLAY_GAMES -> AuthV4ProviderGooglePlayGames
            ProviderType.HUAWEI -> AuthV4Module.getProvider(ProviderType.HUAWEI)?.getProviderModuleInstance()
            ProviderType.FUNTAP -> AuthV4ProviderFuntap
            ProviderType.STEAM -> AuthV4ProviderSteam
            ProviderType.X -> AuthV4ProviderX
            ProviderType.TELEGRAM -> AuthV4ProviderTelegram
            ProviderType.XIAOMI -> AuthV4ProviderXiaomi
            else -> null
        }

        // A registered instance wins over getInstance. When no provider resolves, -13
        // CommonLibraryMissing is posted. Otherwise the provider's result is posted once more to
        // the main thread before it reaches the caller.
        fun login(providerType: ProviderType, loginListener: ProviderLoginListener) {
            val provider = providerMap[providerType] ?: getInstance(providerType)
            if (provider == null) {
                val msg = "[login] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, msg)
                toMainThread(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, msg), loginListener)
                return
            }

            provider.login(object : ProviderLoginListener {
                override fun onProviderLoginListener(result: ResultAPI) {
                    toMainThread(result, loginListener)
                }
            })
        }

        // Same lookup and failure path as login, with the logout listener.
        fun logout(providerType: ProviderType, logoutListener: ProviderLogoutListener) {
            val provider = providerMap[providerType] ?: getInstance(providerType)
            if (provider == null) {
                val msg = "[logout] this provider type is invalid. : $providerType"
                LoggerImpl.w(AuthV4.TAG, msg)
                toMainThread(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, msg), logoutListener)
                return
            }

            provider.logout(object : ProviderLogoutListener {
                override fun onProviderLogoutListener(result: ResultAPI) {
                    toMainThread(result, logoutListener)
                }
            })
        }

        // Only providers already in providerMap receive this. The activity argument is not passed
        // on.
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            providerMap.values.forEach {
                it.onCreate(savedInstanceState)
            }
        }

        fun onActivityResumed(activity: Activity) {
            providerMap.values.forEach {
                it.onResume()
            }
        }

        fun onActivityStarted() {
            providerMap.values.forEach {
                it.onStart()
            }
        }

        fun onActivityStopped() {
            providerMap.values.forEach {
                it.onStop()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) {
            providerMap.values.forEach {
                it.onSaveInstanceState(outState)
            }
        }

        fun onActivityDestroyed() {
            providerMap.values.forEach {
                it.onDestroy()
            }
        }

        fun onActivityNewIntent(intent: Intent?) {
            providerMap.values.forEach {
                it.onNewIntent(intent)
            }
        }

        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            providerMap.values.forEach {
                it.onResult(requestCode, resultCode, data)
            }
        }

        // Each overload is chosen by the listener's static type. A bare null literal would match
        // both, so it would not compile.
        fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?) = toMainThread(result, loginListener, null)

        fun toMainThread(result: ResultAPI, logoutListener: ProviderLogoutListener?) = toMainThread(result, null, logoutListener)

        // The same, called on the result: result.toMainThread(listener).
        @JvmName("loginToMainThread")
        fun ResultAPI.toMainThread(loginListener: ProviderLoginListener?) = toMainThread(this, loginListener)

        // JvmName is needed because an extension receiver becomes the first JVM parameter. Without
        // it, these would clash with the two-argument overloads above.
        @JvmName("logoutToMainThread")
        fun ResultAPI.toMainThread(logoutListener: ProviderLogoutListener?) = toMainThread(this, logoutListener)

        // onProviderLoginListener returns Unit, which is non-null, so the elvis branch runs only
        // when loginListener is null. If both listeners are null, nothing is called.
        private fun toMainThread(result: ResultAPI, loginListener: ProviderLoginListener?, logoutListener: ProviderLogoutListener?) {
            mainThreadHandler.post {
                loginListener?.onProviderLoginListener(result) ?: logoutListener?.onProviderLogoutListener(result)
            }
        }
    }

    /**
     * Runs while each subclass is constructed; for object providers that means their first access.
     */
    init {
        providerMap[myProviderInfo.providerType] = this
    }

    /**
     * Scans idp_email_collection for the first entry whose idp equals idpType.value. A state of
     * "1", "TRUE" or "true" gives true, and any other value gives false, so "yes" gives false. A
     * missing array or no matching entry also gives false.
     */
    private fun getProviderEmailState(): Boolean {
        val provider = Configuration.metaData?.optJSONArray("idp_email_collection")

        provider?.let {
            for (x in 0 until it.length()) {
                it.optJSONObject(x)?.let { item ->
                    if (item.optString("idp") == idpType.value) {
                        val state = when (item.optString("state")) {
                            "1", "TRUE", "true" -> true
                            "0", "FALSE", "false" -> false
                            else -> false
                        }
                        LoggerImpl.d("[Provider $idpType] getProviderEmailState: $state")
                        return state
                    }
                }
            }
            return false
        } ?: return false
    }

    // Sign in with Apple is stored under its own key in the hive config.
    private fun providerKeyChecker(providerName: String): String {
        return when (providerName) {
            ProviderType.SIGNIN_APPLE.value -> {
                "signinwithapple"
            }

            else -> providerName
        }
    }

    /**
     * Implementations report through the listener; the companion login wraps this to deliver on
     * the main thread.
     */
    abstract fun login(loginListener: ProviderLoginListener)

    open fun getProfile(getProfileListener: ProviderGetProfileListener?) {
        val result = if (userProfileImage.isNullOrBlank() || userProfileImage?.startsWith("http") != true) {
            val msg = "[Provider $idpType] - getProfile : userProfileImage is null or blank."
            LoggerImpl.w(msg)
            ResultAPI(-9, ResultAPI.Code.AuthV4ProfileResponseFail, msg)
        } else {
            ResultAPI()
        }
        mainThreadHandler.post { getProfileListener?.onProviderGetProfileListener(result) }
    }

    /**
     * Runs the same check without a listener, so a failure only shows up as a log warning.
     */
    open fun getProfile() {
        getProfile(null)
    }

    abstract fun logout(logoutListener: ProviderLogoutListener)

    abstract fun logout(logoutListener: ProviderLogoutListener, bRemoveProviderAlso: Boolean)

    abstract fun getFriends(friendsListener: ProviderFriendsListener)

    abstract fun isProvisionalKey(): Boolean

    /**
     * The key goes through providerKeyChecker first. Since providerJsonObject is lazy, an override
     * is consulted only once per instance.
     */
    open fun getProviderFromHiveConfig(): JSONObject? {
        return ConfigurationImpl.getProviderFromHiveConfig(providerKeyChecker(idpType.value))
    }

    /**
     * These lifecycle hooks do nothing by default and are driven by the companion's onActivity*
     * fan-out.
     */
    open fun onCreate(savedInstanceState: Bundle?) {
    }

    open fun onResume() {
    }

    open fun onStart() {
    }

    open fun onStop() {
    }

    open fun onSaveInstanceState(outState: Bundle?) {
    }

    open fun onDestroy() {
    }

    open fun onNewIntent(intent: Intent?) {
    }

    open fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    val idpType: ProviderType
        get() = myProviderInfo.providerType

    val idpAppId: String?
        get() = myProviderInfo.providerAppId

    /**
     * Not cached: each read scans the metadata array again.
     */
    val idpGetEmailState: Boolean
        get() = getProviderEmailState()

    interface ProviderLoginListener {
        fun onProviderLoginListener(result: ResultAPI)
    }

    interface ProviderLogoutListener {
        fun onProviderLogoutListener(result: ResultAPI)
    }

    interface ProviderFriendsListener {
        fun onProviderFriendsListener(result: ResultAPI, providerUserIds: ArrayList<String>?)
    }

    interface ProviderGetProfileListener {
        fun onProviderGetProfileListener(result: ResultAPI)
    }

    interface ProviderPlayerIdListener {
        fun onResult(resultAPI: ResultAPI, playerId: String?, authCode: String?)
    }

    /**
     * Reads providerUserId from myProviderInfo unless a subclass overrides it.
     */
    open val userId: String
        get() = this.myProviderInfo.providerUserId

    val isSetCheckProviderListener: Boolean
        get() = AuthV4Impl.checkProviderListener != null

    /**
     * Sends a success ResultAPI to AuthV4Impl.checkProviderListener on the caller's thread, not
     * the main thread. If no listener is set, it does nothing.
     */
    fun notifyChangedProviderInfo(providerInfo: ProviderInfo) {
        AuthV4Impl.checkProviderListener?.onDeviceProviderInfo(ResultAPI(), providerInfo)
    }
}
