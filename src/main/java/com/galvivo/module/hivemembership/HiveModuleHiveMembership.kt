/*
 * Keeps a membership login state (uid, hive session, member session, profile name and image) in
 * the shared Property store, and the getters read it back. login builds a JSON body describing the
 * app, device and player, then opens a HiveUiActivity that hosts an AuthV4MembershipView posting
 * that body to the membership login URL. The view's callbacks store or clear the five values. When
 * the web view finishes, the listener gets the uid and sessions read back from Property, so
 * onLogin must store them before onWebViewFinish runs. logout clears the same keys, and getSession
 * refreshes both sessions through a GetSession protocol request.
 */
package com.galvivo.module.hivemembership

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4MembershipView
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.membership.GetSession
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import java.util.HashMap

import org.json.JSONObject

class HiveModuleHiveMembership : ProviderHiveMembership {
    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    /**
     * These keys are shared by the getters, the login callbacks, logout and getSession. Renaming
     * one would orphan values already written by writeProperties.
     */
    private val HIVE_UID = "authv4.hive_uid"
    private val HIVE_SESSION = "authv4.hive_session"
    private val HIVE_MEMBER_SESSION = "authv4.hive_member_session"
    private val HIVE_PROFILE_NAME = "authv4.hive_profile_name"
    private val HIVE_PROFILE_IMG = "authv4.hive_profile_img"

    //uid
    override fun getUid(): String? {
        // Each getter reads Property directly, so it reflects whichever of onLogin, onLogout,
        // logout or getSession wrote last.
        return Property.INSTANCE.getValue(HIVE_UID)
    }

    //hiveSession 세션 키
    override fun getHiveSession(): String? {
        return Property.INSTANCE.getValue(HIVE_SESSION)
    }

    //memberSession 세션 정보
    override fun getMemberSession(): String? {
        return Property.INSTANCE.getValue(HIVE_MEMBER_SESSION)
    }

    //profileImg 프로필 이미지 주소
    override fun getProfileImg(): String? {
        return Property.INSTANCE.getValue(HIVE_PROFILE_IMG)
    }

    //profileName 닉네임 정보
    override fun getProfileName(): String? {
        return Property.INSTANCE.getValue(HIVE_PROFILE_NAME)
    }

    //getVersionInfo
    override fun getVersionInfo(): Map<String, String> {
        // Returns a single-entry map keyed by the module check name.
        val map = HashMap<String, String>()
        map[ModuleCheckName.hive_Authv4_Hive_Membership] = "26.4.0"
        return map
    }

    //login
    override fun login(
        activity: Activity,
        playerInfo: AuthV4.PlayerInfo?,
        did: String?,
        listener: (String?, String?, String?) -> Unit
    ) {

        LoggerImpl.dL("[HiveModuleHiveMembership] login: $playerInfo, did: $did")

        LoggerImpl.dR("[HiveModuleHiveMembership] login")

        // The elvis turns a missing value into "", so the check below only has to handle blank. A
        // null, "" or whitespace-only stored session sends "init"; any other stored value is sent
        // unchanged.
        val memberSession = Property.INSTANCE.getValue(HIVE_MEMBER_SESSION) ?: ""
        val member =
            if (memberSession.isNullOrBlank()) "init" else memberSession

        // If any put throws, the listener receives three nulls and the non-local return exits
        // login before any activity is launched.
        val post = JSONObject().putCI().also {
            try {
                it.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                it.put(HiveKeys.KEY_did, did) // did
                // The same SDK version literal is repeated in getSession, so the two must be
                // changed together.
                it.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
                it.put(HiveKeys.KEY_os_version, Android.OSVersion)
                // The API level is sent as a string here, while getSession passes it unconverted.
                it.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                it.put(HiveKeys.KEY_os, Platform.getPlatform())
                it.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                it.put(HiveKeys.KEY_country, Android.country)
                it.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                // With no playerInfo the key is still sent, holding an explicit JSON null rather
                // than being omitted.
                it.put(HiveKeys.KEY_player_id, playerInfo?.playerId ?: JSONObject.NULL) // player id
                it.put(HiveKeys.KEY_member, member)

                LoggerImpl.dL("[HiveModuleHiveMembership] Login, post data. \n\n${it.toString(4)}\n\n")
                LoggerImpl.dR("[HiveModuleHiveMembership] Login, post data.")
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("[HiveModuleHiveMembership] Login, invalid post data. $e")
                listener(null, null, null)
                return
            }
        }.toString()

        val intent = Intent()

        // The anonymous lifecycle object owns the membership view for the life of the hosting
        // activity.
        HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
            // lateinit means onBackPressed and onDestroy rely on onCreate having run first;
            // otherwise they throw UninitializedPropertyAccessException.
            private lateinit var authV4MembershipView: AuthV4MembershipView

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                authV4MembershipView = AuthV4MembershipView(activity,
                    UrlManager.Membership.login,
                    post,
                    "hive",
                    object : AuthV4MembershipView.HiveMembershipListener {
                        override fun onLogin(
                            uid: String?,
                            hiveSession: String?,
                            memberSession: String?,
                            profileName: String?,
                            profileImg: String?,
                        ) {
                            LoggerImpl.d("[HiveModuleHiveMembership] onLogin")

                            // onLogin only persists the values and does not call the listener. The
                            // result reaches the caller later through onWebViewFinish, which reads
                            // these entries back.
                            Property.INSTANCE.setValue(HIVE_UID, uid)
                            Property.INSTANCE.setValue(HIVE_SESSION, hiveSession)
                            Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, memberSession)
                            Property.INSTANCE.setValue(HIVE_PROFILE_NAME, profileName)
                            Property.INSTANCE.setValue(HIVE_PROFILE_IMG, profileImg)
                            Property.INSTANCE.writeProperties()
                        }

                        // This clears the stored state during the web flow, so a later
                        // onWebViewFinish reports the values as they stand after the clear.
                        override fun onLogout() {
                            LoggerImpl.d("[HiveModuleHiveMembership] onLogout")

                            // init Hive Session
                            Property.INSTANCE.setValue(HIVE_UID, "")
                            Property.INSTANCE.setValue(HIVE_SESSION, "")
                            Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, "")
                            Property.INSTANCE.setValue(HIVE_PROFILE_NAME, "")
                            Property.INSTANCE.setValue(HIVE_PROFILE_IMG, "")
                            Property.INSTANCE.writeProperties()
                        }

                        override fun onReceivedError(
                            errorCode: Int,
                            description: String?,
                            failingUrl: String?,
                        ) {
                            LoggerImpl.w("[HiveModuleHiveMembership] onReceivedError : errorCode : $errorCode description : $description failingURL : $failingUrl")
                            // A page error ends the flow with an all-null result and closes the
                            // hosting activity.
                            listener(null, null, null)
                            activity.finish()
                        }

                        override fun onWebViewFinish(scheme: String?) {

                            LoggerImpl.dL("[HiveModuleHiveMembership] onWebViewFinish : $scheme")
                            LoggerImpl.dR("[HiveModuleHiveMembership] onWebViewFinish")

                            // These reads come from Property rather than from onLogin's arguments.
                            // If onLogin never fired, the listener gets whatever an earlier
                            // session left stored.
                            val uid = Property.INSTANCE.getValue(HIVE_UID)
                            val hiveSession = Property.INSTANCE.getValue(HIVE_SESSION)
                            val memberSession = Property.INSTANCE.getValue(HIVE_MEMBER_SESSION)
                            listener(uid, hiveSession, memberSession)
                            activity.finish()
                        }
                    })
                // The view is shown only once the host activity exists, which is why construction
                // happens inside onCreate.
                authV4MembershipView.show()
            }

            override fun onBackPressed(): Boolean {
                // Back handling is delegated to the view, and its Boolean decides whether the
                // press is consumed.
                return authV4MembershipView.onBackPressed()
            }

            override fun onDestroy(activity: Activity) {
                // The view is dismissed only when the activity is being destroyed and
                // isCalledFinish is false. The error and finish callbacks call activity.finish
                // themselves.
                if (!isCalledFinish) {
                    authV4MembershipView.dismiss()
                }
                super.onDestroy(activity)
            }
        })
    }

    /**
     * This clears the same five keys as onLogout. Unlike that callback, it reports the
     * writeProperties result to the caller.
     */
    override fun logout(): Boolean {
        LoggerImpl.dR("[HiveModuleHiveMembership] logout")

        Property.INSTANCE.setValue(HIVE_UID, "")
        Property.INSTANCE.setValue(HIVE_SESSION, "")
        Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, "")
        Property.INSTANCE.setValue(HIVE_PROFILE_NAME, "")
        Property.INSTANCE.setValue(HIVE_PROFILE_IMG, "")

        return Property.INSTANCE.writeProperties()
    }

    override fun getSession(
        playerInfo: AuthV4.PlayerInfo,
        callback: (request: GetSession, hiveSession: String, memberSession: String) -> Unit,
    ) {
        // An exception while setting parameters is only logged. The request below is still sent
        // with whatever parameters were set before the failure.
        val protocol = Protocol { GetSession() }.apply {
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, HiveLifecycle.getDid()) // did
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_device_model, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)

                setParam(HiveKeys.KEY_player_id, playerInfo.playerId) // player id
                setParam(HiveKeys.KEY_player_token, playerInfo.playerToken) // player token
                // The player token goes out twice, as a body parameter and as the Authorization
                // header.
                setHeader(HiveKeys.KEY_Authorization, playerInfo.playerToken) // player token

                // The OAuth token is attached only when the current account has one.
                HiveLifecycle.getAccount().oauthToken?.let { setOauthToken(it) }
            } catch (ae: Exception) {
                LoggerImpl.w("[HiveModuleHiveMembership] getSession Exception: $ae")
            }
        }

        protocol.request { it ->
            val hiveSession = it.response.hiveSession
            val memberSession = it.response.memberSession
            // A null or blank hive session leaves all stored values untouched. A non-blank one
            // stores both sessions, even when the member session is blank.
            if (!hiveSession.isNullOrBlank()) {
                Property.INSTANCE.setValue(HIVE_SESSION, hiveSession)
                Property.INSTANCE.setValue(HIVE_MEMBER_SESSION, memberSession)
                Property.INSTANCE.writeProperties()
            }

            // The callback always fires with the raw response values, whether or not they were
            // stored.
            callback(it, hiveSession, memberSession)
        }
    }
}
