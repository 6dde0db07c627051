/*
 * Defines the base type that social provider adapters extend, plus a shared registry mapping each
 * provider type to one adapter instance. Constructing an adapter registers it, and getInstance
 * looks adapters up for callers such as SocialV4Impl. The companion forwards activity lifecycle
 * and result events to every registered adapter. Each operation has a default that does nothing or
 * returns a fixed value, so a subclass overrides only what its provider supports. The nested data
 * classes and listener interfaces carry profile, message and request results.
 */
package com.galvivo.socialv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ResultAPI
import com.galvivo.SocialV4.ProviderType
import com.galvivo.SocialV4.ViewType
import com.galvivo.base.DataModel
import org.json.JSONObject

/**
 * Subclasses pass their provider type to this constructor, and that is what puts them in the
 * registry; there is no separate register call.
 */
abstract class SocialV4ProviderAdapter(providerType: ProviderType) {

    interface SharePhotoListener {
        fun onShare(result: ResultAPI)
    }

    interface ShowCommunityListener {
        fun onShowCommunity(result: ResultAPI)
    }

    val providerType: ProviderType
    abstract fun  getServiceName() : String
    abstract fun isConnected() : Boolean
    abstract fun disconnect() : Unit

    /**
     * Lifecycle hooks default to no-ops; the companion's onActivity* forwarders call them on each
     * registered adapter.
     */
    open fun onCreate(savedInstanceState: Bundle?) : Unit {}
    open fun onNewIntent(intent: Intent?) : Unit {}
    open fun onResume() : Unit {}
    open fun onStart() : Unit {}
    open fun onStop() : Unit {}
    open fun onDestroy() : Unit {}
    open fun onSaveInstanceState(outState: Bundle?) : Unit {}
    open fun onResult(requestCode: Int, responseCode: Int, intent: Intent?) : Unit {}

    /**
     * Both defaults return without calling the listener, so the listener is never answered unless
     * the subclass overrides the method.
     */
    open fun sharePhoto(listener: SharePhotoListener) {}
    open fun showCommunity(viewType: ViewType, url: String?, listener: ShowCommunityListener) {}

    /**
     * Request defaults that return Int return 0, except isAuthorized, which returns -101; the Unit
     * ones do nothing, and none of them calls the listener.
     */
    open fun requestConnect(listener: SocialV4RequestListener): Int { return 0 }
    open fun requestSocialConnect(listener: SocialV4RequestListener): Int { return 0 }
    open fun requestPlayerId(listener: SocialV4RequestListener) : Unit {}
    open fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener) : Int { return 0 }
    open fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener) : Int { return 0 }
    open fun requestInvitationList(listener: SocialV4RequestListener) : Unit {}
    open fun requestReceivedInvite(params: JSONObject?, listener: SocialV4RequestListener) : Int { return 0 }
    open fun logout(listener: SocialV4RequestListener) : Int { return 0 }
    open fun isLogin() : Boolean { return false }
    open fun isAuthorized(listener: SocialV4RequestListener) : Int { return -101 }
    open fun getPlayerName() : String { return "" }
    open fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) : Unit {}
    open fun sendBusinessModel(listener: SocialV4RequestListener) : Unit {}
    open fun isGamesV2() : Boolean {return false }
    open fun isRunningInCloud() : Boolean { return false }

    /**
     * Scheme handlers report through SocialSchemeListener with a JSONObject; the defaults never
     * call it.
     */
    open fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) : Unit {}
    open fun handleSocialLogoutScheme(listener: SocialSchemeListener) : Unit {}
    open fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) : Unit {}
    open fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) : Unit {}
    open fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) : Unit {}
    open fun handleSocialRequestAppExitScheme(listener: SocialSchemeListener): Unit {}
    open fun handleSocialRequestUserAgree() : Unit {}
    open fun handleSocialRequestCheckRealName(optionJsonObject: JSONObject, listener: SocialSchemeListener) : Unit {}

    /**
     * Registration runs in the base initializer, so the instance is already in the map before any
     * subclass property or init block has run.
     */
    init {
        this.providerType = providerType
        // HashMap.put replaces an existing entry, so if two adapters of the same type are
        // constructed, lookups, lifecycle forwarding and allDisconnect reach only the later one.
        providerMap.put(providerType, this)
    }

    companion object {
        /**
         * Holds at most one adapter per provider type; entries are added only by the base init
         * block and never removed here.
         */
        private val providerMap = HashMap<ProviderType, SocialV4ProviderAdapter>()

        /**
         * HIVE, GOOGLE and GOOGLE_PLAY_GAMES are answered with fixed instances without consulting
         * the map. The six other listed types come from the map and are null until an adapter of
         * that type is constructed. Any other type yields null.
         */
        fun getInstance(providerType: ProviderType): SocialV4ProviderAdapter? {
            when (providerType) {
                ProviderType.HIVE -> return SocialV4ProviderHive
                ProviderType.GOOGLE -> return SocialV4ProviderGoogle
                ProviderType.GOOGLE_PLAY_GAMES -> return SocialV4ProviderGooglePlayGames
                ProviderType.FACEBOOK,
                ProviderType.QQ,
                ProviderType.HUAWEI,
                ProviderType.XIAOMI,
                ProviderType.OPPO,
                ProviderType.VIVO -> return providerMap[providerType]
                else -> return null
            }
        }

        /**
         * Disconnects only what is in the registry, so a provider type whose adapter was never
         * constructed is skipped.
         */
        fun allDisconnect() : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.disconnect()
            }
        }

        /**
         * Checks HUAWEI, OPPO, VIVO, then XIAOMI and returns the first registered one; with only
         * OPPO and XIAOMI registered it returns the OPPO adapter, and with none it returns null.
         */
        fun getAddedChinaProvider() : SocialV4ProviderAdapter? {
            var providerAdapter = providerMap[ProviderType.HUAWEI]
            if(providerAdapter == null) providerAdapter = providerMap[ProviderType.OPPO]
            if(providerAdapter == null) providerAdapter = providerMap[ProviderType.VIVO]
            if(providerAdapter == null) providerAdapter = providerMap[ProviderType.XIAOMI]
            return providerAdapter
        }

        /**
         * Each forwarder loops over the registry's values, whose order HashMap leaves unspecified,
         * so adapters must not depend on being notified before or after one another.
         */
        fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onCreate(savedInstanceState)
            }
        }

        fun onActivityNewIntent(intent: Intent?) : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onNewIntent(intent)
            }
        }

        fun onActivityResumed(activity: Activity) : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onResume()
            }
        }

        fun onActivityStarted() : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onStart()
            }
        }

        fun onActivityStopped() : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onStop()
            }
        }

        fun onActivityDestroyed() : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onDestroy()
            }
        }

        fun onActivitySaveInstanceState(outState: Bundle?) : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onSaveInstanceState(outState)
            }
        }

        /**
         * Every registered adapter receives every activity result, so each must check requestCode
         * itself to pick out its own results.
         */
        fun onActivityResult(requestCode: Int, responseCode: Int, intent: Intent?) : Unit {
            for (ProviderAdapter in providerMap.values) {
                ProviderAdapter.onResult(requestCode, responseCode, intent)
            }
        }
    }

    //facebook
    open fun sendMessageFacebook(messageContents: SocialV4FacebookMessage, listener: SendMessageFacebookListener) : Unit {}
    /**
     * Facebook-specific operations default to doing nothing, and setFacebookPermissions returns 0,
     * so only an adapter that overrides them acts.
     */
    open fun showInvitationDialog(inviteContents: SocialV4FacebookMessage, listener: ShowInvitationDialogListener) : Unit {}
    open fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) : Unit {}
    open fun getFacebookFriends(listener: SocialV4FacebookProfileListener) : Unit {}
    open fun setFacebookPermissions(jsonObject : JSONObject?, listener: SocialV4RequestListener) :Int { return 0 }
    open fun postFacebookWithContentURL(contentURL: String, listener: PostFacebookListener) : Unit {}

    /**
     * Message payload for send and invite calls: recipients may be null or hold null entries, and
     * the text fields default to empty strings.
     */
    class SocialV4FacebookMessage constructor(
        var recipients: Array<String?>? = null,
        var dialogTitle: String = "",
        var message: String = "",
        var data: String = ""
    ) : DataModel()

    class SocialV4FacebookProfile(
        var uid: String = "",
        var email: String = "",
        var username: String = "",
        var profileImageUrl: String = ""
    ) : DataModel()

    interface SocialV4FacebookProfileListener {
        /**
         * profileList is nullable, so receivers must tell a null list apart from an empty one.
         */
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4FacebookProfile>?): Unit
    }

    interface SendMessageFacebookListener {
        fun onSendMessageFacebook(resultAPI: ResultAPI): Unit
    }

    interface ShowInvitationDialogListener {
        fun onShowInvitationDialog(resultAPI: ResultAPI, invitedUserList: List<String>?): Unit
    }

    interface PostFacebookListener {
        fun onPostFacebook(resultAPI: ResultAPI): Unit
    }
    //google
    open fun getMyGoogleProfile(listener: SocialV4GoogleProfileListener) : Int { return 0 }
    /**
     * Google profile, friends and token requests share SocialV4GoogleProfileListener and return 0
     * by default without calling it.
     */
    open fun getGoogleFriends(listener: SocialV4GoogleProfileListener) : Int { return 0 }
    open fun getGoogleUserToken(listener: SocialV4GoogleProfileListener) : Int { return 0 }
    /**
     * Profile record for those requests, including the user token; every field defaults to an
     * empty string.
     */
    class SocialV4GoogleProfile constructor(
        var userId : String = "",
        var userToken  : String = "",
        var email  : String = "",
        var displayName  : String = "",
        var profileImageUrl  : String = ""
    ) : DataModel()
    interface SocialV4GoogleProfileListener {
        fun onProfile(resultAPI: ResultAPI, profileList: ArrayList<SocialV4GoogleProfile>?): Unit
    }

    /**
     * General request callback that carries the outcome in the ResultAPI and always passes a
     * non-null responseData String.
     */
    interface SocialV4RequestListener {
        fun onComplete(resultAPI: ResultAPI, responseData: String) : Unit
    }

    /**
     * Callback for the handleSocial*Scheme methods, each of which reports a single JSONObject.
     */
    interface SocialSchemeListener {
        fun onResult(jsonObject: JSONObject)
    }
}
