/*
 * Builds the request objects for the login-center and active-user server calls. Each function
 * creates a Protocol around a new response type through its factory lambda, then fills request
 * parameters inside apply from the did, stored Property values, Android device data and
 * configuration. Most functions return the filled Protocol without calling request, while
 * getNotice, getWhiteListDomainByActiveUser and referrer send it at once and hand the outcome to a
 * callback. Parameters are set inside try or runCatching, so an exception stops the remaining
 * setParam calls but still yields a Protocol. The S256 code challenge sent by guestLogin, login
 * and update and the verifier sent by exchangeCodeToToken follow PKCE, so a caller must keep the
 * verifier behind each challenge until the code is exchanged.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceActionType
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceExtraButton
import com.galvivo.auth.AuthDataInterface.AuthMaintenanceInfo
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.configuration.ModuleChecker
import com.galvivo.core.put
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.core.Platform
import com.galvivo.core.StringUtil
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.activeuser.Agreement
import com.galvivo.protocol.activeuser.Download
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.protocol.activeuser.GetNotice
import com.galvivo.protocol.activeuser.GetWhiteListDomainByActiveUser
import com.galvivo.protocol.activeuser.Referrer
import com.galvivo.protocol.activeuser.SessionLog
import com.galvivo.protocol.activeuser.UpdateDid
import com.galvivo.protocol.logincenter.GetUid
import com.galvivo.protocol.logincenter.GetVid
import com.galvivo.protocol.logincenter.GuestLogin
import com.galvivo.protocol.logincenter.Login
import com.galvivo.protocol.logincenter.Logout
import com.galvivo.protocol.logincenter.PreLogin
import com.galvivo.protocol.logincenter.SignOut
import com.galvivo.protocol.logincenter.Update
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.appendQueryParameters
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Auth 네트워크 프로토콜 객체
 */
internal object AuthNetwork {

    object LoginCenter {
        /**
         * Builds the token request with grant_type authorization_code, sending the code together
         * with its verifier, so the verifier must match the S256 challenge that produced the code.
         */
        fun exchangeCodeToToken(
            vid: String,
            code: String,
            verifier: String
        ): Protocol<com.galvivo.protocol.logincenter.OauthToken> = Protocol {
            com.galvivo.protocol.logincenter.OauthToken()
        }.apply {
            val did = HiveLifecycle.getDid()
            runCatching {
                // Automatic token refresh is switched off for this request. Because it sits first
                // inside runCatching, any exception in this block is swallowed with no log and
                // leaves the later parameters unset.
                autoRefreshOauthToken = false
                // appid comes from ConfigurationImpl here and in most login-center builders, while
                // getUid, getVid, agreement, getAgreement, getNotice and sessionLog read
                // Configuration.appId instead.
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_grant_type, "authorization_code")
                setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                setParam(HiveKeys.KEY_authorization_code, code)
                setParam(HiveKeys.KEY_code_verifier, verifier)
            }
        }

        /**
         * Asks for the uids behind the given vids. The caller's own identity comes from stored
         * properties, and vidList is sent in order as a JSON array, so an empty list sends an
         * empty array.
         */
        fun getUid(vidList: ArrayList<String>): Protocol<GetUid> = Protocol {
            GetUid()
        }.apply {
            val did             = HiveLifecycle.getDid()

            val guestVid        = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType    = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val accountVid      = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType  = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            // Each of the three values is chosen on its own: the account value when it is non-null
            // and non-blank, else the guest value when it is non-blank, else null. For example,
            // account vid "" and guest vid "g7" give vid "g7", while a stored account session key
            // still wins over the guest one.
            val vid    = if (!accountVid.isNullOrBlank()) accountVid else guestVid?.takeIf { it.isNotBlank() }
            val vidType = if (!accountVidType.isNullOrBlank()) accountVidType else guestVidType?.takeIf { it.isNotBlank() }
            val sessionkey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else guestSessionKey?.takeIf { it.isNotBlank() }

            try {
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                setParam(HiveKeys.KEY_did, did)
                // platform is the literal "hub" in the login-center calls that send it, whereas
                // the active-user calls use Platform.getPlatform().
                setParam(HiveKeys.KEY_platform, "hub")
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_vid_type, vidType)
                setParam(HiveKeys.KEY_sessionkey, sessionkey)
                val vid_list        = JSONArray(vidList)
                setParam(HiveKeys.KEY_vid_list, vid_list)
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getUid Exception: $e")
            }
        }

        /**
         * Works like getUid in the other direction: it resolves the caller identity the same
         * account-first way and sends uidList as the uid_list JSON array.
         */
        fun getVid(uidList: ArrayList<String>): Protocol<GetVid> = Protocol {
            GetVid()
        }.apply {
            val did             = HiveLifecycle.getDid()

            val guestVid        = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType    = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val accountVid      = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType  = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            val vid    = if (!accountVid.isNullOrBlank()) accountVid else guestVid?.takeIf { it.isNotBlank() }
            val vidType = if (!accountVidType.isNullOrBlank()) accountVidType else guestVidType?.takeIf { it.isNotBlank() }
            val sessionkey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else guestSessionKey?.takeIf { it.isNotBlank() }

            try {
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_platform, "hub")
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_vid_type, vidType)
                setParam(HiveKeys.KEY_sessionkey, sessionkey)
                val uid_list        = JSONArray(uidList)
                setParam(HiveKeys.KEY_uid_list, uid_list)
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getVid Exception: $e")
            }
        }

        //RxPkce
        fun guestLogin(challenge: String): Protocol<GuestLogin> = Protocol {
            GuestLogin()
        }.apply {
            // Guest login reads only the guest vid, vid type and session key, never the account
            // ones.
            val did             = HiveLifecycle.getDid()
            val vid             = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType         = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionkey      = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                setParam(HiveKeys.KEY_code_challenge, challenge)
                setParam(HiveKeys.KEY_code_challenge_method, "S256")
                // The stored guest identity is sent only when vid and session key are both
                // non-blank. A first guest login with nothing stored therefore goes out without
                // vid, vid_type or sessionkey, and vid_type is added with the pair even if it is
                // itself blank.
                if(vid.isNullOrBlank().not() && sessionkey.isNullOrBlank().not()) {
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionkey)
                }
                // Unlike login, guest login also sends the device country.
                setParam(HiveKeys.KEY_country, Android.country)
                // 추가 파라미터
                appendQueryParameters(this)
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] guestLogin Exception: $e")
            }
        }

        /**
         * Account login sends the stored social uid and its session token together with the PKCE
         * challenge, plus a vid, vid type and session key resolved account-first as in getUid.
         */
        fun login(challenge: String): Protocol<Login> = Protocol {
            Login()
        }.apply {
            val did             = HiveLifecycle.getDid()
            val guestVid        = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType    = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val accountVid      = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType  = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            val vid    = if (!accountVid.isNullOrBlank()) accountVid else guestVid?.takeIf { it.isNotBlank() }
            val vidType = if (!accountVidType.isNullOrBlank()) accountVidType else guestVidType?.takeIf { it.isNotBlank() }
            val sessionkey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else guestSessionKey?.takeIf { it.isNotBlank() }

            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_platform, "hub")
                setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                setParam(HiveKeys.KEY_code_challenge, challenge)
                setParam(HiveKeys.KEY_code_challenge_method, "S256")
                // Uses the same both-or-nothing rule as guestLogin: the three identity keys are
                // added only when the resolved vid and session key are both non-blank.
                if(vid.isNullOrBlank().not() && sessionkey.isNullOrBlank().not()) {
                    setParam(HiveKeys.KEY_vid, vid)
                    setParam(HiveKeys.KEY_vid_type, vidType)
                    setParam(HiveKeys.KEY_sessionkey, sessionkey)
                }
                // 추가 파라미터
                appendQueryParameters(this)
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] login Exception: $e")
            }
        }

        /**
         * Passes the resolved vid, vid type and session key to setParam unconditionally, so any of
         * them can be null when neither an account value nor a guest value exists. An exception
         * here only prints a stack trace instead of going through LoggerImpl.
         */
        fun logout(): Protocol<Logout> = Protocol {
            Logout()
        }.apply {
            val did             = HiveLifecycle.getDid()
            val guestVid        = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType    = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val accountVid      = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType  = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            val vid    = if (!accountVid.isNullOrBlank()) accountVid else guestVid?.takeIf { it.isNotBlank() }
            val vidType = if (!accountVidType.isNullOrBlank()) accountVidType else guestVidType?.takeIf { it.isNotBlank() }
            val sessionkey = if (!accountSessionKey.isNullOrBlank()) accountSessionKey else guestSessionKey?.takeIf { it.isNotBlank() }

            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_vid_type, vidType)
                setParam(HiveKeys.KEY_sessionkey, sessionkey)
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }

        /**
         * appid is always sent and did only when it is non-blank. No vid or session data is read.
         */
        fun preLogin(): Protocol<PreLogin> = Protocol {
            PreLogin()
        }.apply {
            val did = HiveLifecycle.getDid()
            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                if (!did.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_did, did)
                }
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] preLogin Exception: $e")
            }
        }

        /**
         * Sets exactly the same parameters as logout, with the same account-first resolution; only
         * the response type differs.
         */
        fun signOut(): Protocol<SignOut> = Protocol {
            SignOut()
        }.apply {

            val did = HiveLifecycle.getDid()
            val guestVid        = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val guestVidType    = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val guestSessionKey = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)
            val accountVid      = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            val accountVidType  = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID_TYPE)
            val accountSessionKey = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY)
            val vid         = if (accountVid.isNullOrBlank().not()) accountVid else guestVid?.takeIf { it.isNotBlank() }
            val vidType     = if (accountVidType.isNullOrBlank().not()) accountVidType else guestVidType?.takeIf { it.isNotBlank() }
            val sessionkey  = if (accountSessionKey.isNullOrBlank().not()) accountSessionKey else guestSessionKey?.takeIf { it.isNotBlank() }


            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_vid_type, vidType)
                setParam(HiveKeys.KEY_sessionkey, sessionkey)
            } catch (e : Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Unlike login, takes vid, vid type and session key only from the guest properties and
         * sends them unconditionally. It adds updateVid as update_vid alongside the social uid,
         * its token and a new PKCE challenge.
         */
        fun update(updateVid: String, challenge: String): Protocol<Update> = Protocol {
            Update()
        }.apply {

            val did = HiveLifecycle.getDid()
            //vid, vidType, sessionKey (guest)
            val vid         = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
            val vidType     = Property.INSTANCE.getValue(AuthKeys.GUEST_VID_TYPE)
            val sessionkey  = Property.INSTANCE.getValue(AuthKeys.GUEST_SESSION_KEY)

            try {
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_vid, vid)
                setParam(HiveKeys.KEY_vid_type, vidType)
                setParam(HiveKeys.KEY_sessionkey, sessionkey)
                setParam(HiveKeys.KEY_platform, "hub")
                setParam(HiveKeys.KEY_uid, Property.INSTANCE.getValue(SocialKeys.UID))
                setParam(HiveKeys.KEY_token, Property.INSTANCE.getValue(SocialKeys.UID_SESSION_TOKEN))
                setParam(HiveKeys.KEY_update_vid, updateVid)
                setParam(HiveKeys.KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                setParam(HiveKeys.KEY_code_challenge, challenge)
                setParam(HiveKeys.KEY_code_challenge_method, "S256")
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] update Exception: $e")
            }
        }
    }

    /**
     * Active-user requests, each naming its endpoint through the api parameter, such as
     * "agreement" or "download".
     */
    object ActiveUser {
        fun agreement(): Protocol<Agreement> = Protocol {
            Agreement()
        }.apply {
            val did = HiveLifecycle.getDid()
            // Stored agreement scheme strings are forwarded only when non-blank, so a blank
            // property leaves its key out instead of sending an empty value.
            val agreementSchemeData   = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_SCHEME_DATA)
            val agreementExSchemeData = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_SCHEME_DATA)

            try {
                setParam(HiveKeys.KEY_api, "agreement")
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_did, did)
                }
                setParam(HiveKeys.KEY_country, Android.country)

                if (!agreementSchemeData.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_agreement, agreementSchemeData)
                }
                if (!agreementExSchemeData.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_agreement_ex, agreementExSchemeData)
                }

                if (!AuthImpl.getCurrentLoginVid().isNullOrBlank()) {
                    setParam(HiveKeys.KEY_vid, AuthImpl.getCurrentLoginVid())
                }

                // The current account's OAuth token is attached only when one exists; otherwise
                // the request carries no token.
                val token: OauthToken? = HiveLifecycle.getAccount().oauthToken
                if (token != null) {
                    setOauthToken(token)
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] agreement Exception: $e")
            }
        }
        fun download(): Protocol<Download> = Protocol {
            Download()
        }.apply {

            val did = HiveLifecycle.getDid()
            // The cached referrer is read before any parameter is set and passed as is, even when
            // it is null.
            val cacheReferrer = AnalyticsReferrerSender.getReferrer()
            // versions is built first as its own JSON object. A failure while filling it only
            // prints a stack trace and keeps the keys put so far, and the object is still sent.
            val versions = JSONObject().apply {
                try {
                    // Fixed SDK version string. getWhiteListDomainByActiveUser sends the same
                    // literal as sdk_version, so the two must change together.
                    put(HiveKeys.KEY_hivev4, "4.26.4.0")
                    put(HiveKeys.KEY_interface_version, com.galvivo.core.Configuration.getInterfaceVersion())
                    put(HiveKeys.KEY_build_time, com.galvivo.core.Configuration.sdkBuildTime)
                    put(HiveKeys.KEY_track, com.galvivo.core.Configuration.trackVersion)
                    // Passes this same object to ModuleChecker, which writes further version
                    // entries into it.
                    ModuleChecker.includeJsonDataHiveModuleVersionInfo(this)
                } catch (e : Exception) {
                    e.printStackTrace()
                }
            }

            try {
                setParam(HiveKeys.KEY_api, "download")
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                setParam(HiveKeys.KEY_country, Android.country)
                // Rooting is encoded as the strings "1" or "0", while emulator passes the result
                // of isEmulator unchanged.
                setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) { "1" } else { "0" })
                setParam(HiveKeys.KEY_emulator, Android.isEmulator())
                setParam(HiveKeys.KEY_referrer, cacheReferrer)
                setParam(HiveKeys.KEY_versions, versions)

                setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                // zone is sent as the name string of its enum constant.
                setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] download Exception: $e")
            }
        }

        fun getAgreement(): Protocol<GetAgreement> = Protocol {
            GetAgreement()
        }.apply {

            val did = HiveLifecycle.getDid()
            val agreementExState = Property.INSTANCE.getValue(AuthKeys.AGREEMENT_EX_STATE)
            // AGREEMENT_EX_STATE is parsed as an Int, so "1" becomes 1. A non-numeric string
            // throws inside toInt and, like a missing property, becomes JSONObject.NULL, so
            // agreement_sms goes out as an explicit JSON null.
            val agreementExStateJson: Any? = agreementExState?.let { state ->
                try {
                   state.toInt()
                } catch (exception: Exception) {
                    JSONObject.NULL
                }
            } ?: kotlin.run {
               JSONObject.NULL
            }

            try {
                setParam(HiveKeys.KEY_api, "get_agreement")
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_did, did)
                }
                setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                setParam(HiveKeys.KEY_country, Android.country)
                // agreement_version is always 0 here.
                setParam(HiveKeys.KEY_agreement_version, 0)
                setParam(HiveKeys.KEY_agreement_sms, agreementExStateJson)
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getAgreement Exception: $e")
            }
        }

        /**
         * Sends the request at once and turns a successful reply into AuthMaintenanceInfo for the
         * callback. The function returns whatever request returns.
         */
        fun getNotice(callback: (GetNotice, AuthMaintenanceInfo?) -> Unit) = Protocol {
            GetNotice()
        }.apply {
            val did = HiveLifecycle.getDid()
            val currentTime = System.currentTimeMillis()
            // The timestamp is local wall-clock time: epoch millis plus the default zone's offset
            // at this moment, which follows daylight saving. At UTC+9 the offset is 32,400,000 ms,
            // so timezone_offset goes out as 32400 and timestamp as epoch seconds plus 32400. Both
            // divisions truncate.
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timeStamp = currentTime + timezoneOffset

            try {
                setParam(HiveKeys.KEY_api, "get_notice")
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                if (!did.isNullOrBlank()) {
                    setParam(HiveKeys.KEY_did, did)
                }
                setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                setParam(HiveKeys.KEY_country, Android.country)
                setParam(HiveKeys.KEY_timestamp, timeStamp / 1000)
                setParam(HiveKeys.KEY_timezone_offset, timezoneOffset / 1000)
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getNotice Exception: $e")
            }

        }.request { response ->
            if (!response.response.result.isSuccess || !response.response.isSuccess) {
                // The callback gets null maintenance info when either the transport result or the
                // server's own success flag reports failure. Both must succeed before the notice
                // is parsed.
                callback(response, null)
            } else {
                val actionCode      : Int = response.response.notice_action
                // notice_action maps 1 to OPEN_URL, 2 to EXIT and 3 to DONE. Any other code, such
                // as 0 or 7, falls back to EXIT.
                val actionType      : AuthMaintenanceActionType = when (actionCode) {
                    1    -> AuthMaintenanceActionType.OPEN_URL
                    2    -> AuthMaintenanceActionType.EXIT
                    3    -> AuthMaintenanceActionType.DONE
                    else -> AuthMaintenanceActionType.EXIT
                }
                val exButtonList            : ArrayList<AuthMaintenanceExtraButton> = arrayListOf()
                val exButtonListJsonArray   : JSONArray? = response.response.button_list

                // A missing button_list leaves exButtons empty. Each entry is parsed in its own
                // try, so one bad entry is logged and skipped without losing the rest. Non-object
                // entries are also skipped, because optJSONObject returns null for them.
                exButtonListJsonArray?.let {
                    val length = it.length()
                    for (i in 0 until length) {
                        try {
                            val buttonJson                              : JSONObject?                     = it.optJSONObject(i)
                            buttonJson?.let {
                                // A missing action makes optInt return 0, and findValue then
                                // decides. A null result becomes DONE, unlike the top-level
                                // action, whose fallback is EXIT. Missing url or button fields
                                // come back from optString as empty strings.
                                val exButtonActionType  : AuthMaintenanceActionType = AuthMaintenanceActionType.findValue(buttonJson.optInt("action")) ?: AuthMaintenanceActionType.DONE
                                val exButtonActionUrl   : String                    = buttonJson.optString("url")
                                val exButtonText        : String                    = buttonJson.optString("button")

                                exButtonList.add(AuthMaintenanceExtraButton(action = exButtonActionType, url = exButtonActionUrl, button = exButtonText))
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] getNotice exButtons parse Exception: $e")
                        }
                    }
                }

                // originResponse keeps the raw contentString next to the parsed fields.
                val maintenanceInfo = AuthMaintenanceInfo(
                    type            = response.response.notice_type,
                    title           = response.response.notice_title,
                    message         = response.response.notice_message,
                    button          = response.response.notice_button,
                    action          = actionType,
                    url             = response.response.notice_url,
                    remainingTime   = response.response.remaining_time,
                    exButtons       = exButtonList,
                    originResponse  = response.response.contentString
                )

                callback(response, maintenanceInfo)
            }
        }

        /**
         * Sends at once and passes the server errno with the whole response to the callback,
         * whether or not the call succeeded. This request uses the app_version, os and sdk_version
         * keys instead of the appversion and platform keys used elsewhere.
         */
        fun getWhiteListDomainByActiveUser(callback: (Int, GetWhiteListDomainByActiveUser) -> Unit) = Protocol {
            GetWhiteListDomainByActiveUser()
        }.apply {

            val currentTime = System.currentTimeMillis()
            val timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
            val timeStamp = currentTime + timezoneOffset
            val osVersionCode                   = Android.OSVersionCode
            // An OS version code of 0 is sent as JSON null and any other value as the number
            // itself; let only rebinds the value here.
            val osAPILevelJson: Any? = osVersionCode.let { code ->
                if (code == 0) JSONObject.NULL else code
            }


            try {
                setParam(HiveKeys.KEY_api, "get_whitelist_domain")
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_app_version, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_os, Platform.getPlatform())
                setParam(HiveKeys.KEY_sdk_version, "4.26.4.0")
                setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                setParam(HiveKeys.KEY_os_api_level, osAPILevelJson)
                setParam(HiveKeys.KEY_timestamp, timeStamp / 1000)
                setParam(HiveKeys.KEY_timezone_offset, timezoneOffset / 1000)
            } catch (e : Exception) {
                LoggerImpl.w(AuthV4.TAG, "[AuthNetwork] getWhiteListDomainWithActiveUser Exception: $e")
            }

        }.request { response ->
            callback(response.response.errno, response)
        }

        // Referrer 전송
        fun referrer(callback: (Referrer) -> Unit) = Protocol {
            Referrer()
        }.apply {

            // appid here is the package name, or an empty string when that is null, rather than
            // the configured app id the other requests send.
            val cacheReferrer = AnalyticsReferrerSender.getReferrer()
            try {
                setParam(HiveKeys.KEY_api, "referrer")
                setParam(HiveKeys.KEY_appid, Android.packageName ?: "")
                setParam(HiveKeys.KEY_appversion, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_referrer, cacheReferrer)
            } catch (e : Exception) {
                // This warning uses the one-argument form of LoggerImpl.w, with no tag.
                LoggerImpl.w("[AuthNetwork] referrer Exception: $e")
            }
        }.request { response ->
            if (response.response.isSuccess) {
                // Success or failure is only logged at debug level, and the callback receives the
                // response in both cases.
                LoggerImpl.d(AuthDataInterface.TAG, "[AuthNetwork] Send Referrer success")
            } else {
                LoggerImpl.d(AuthDataInterface.TAG, "[AuthNetwork] Send Referrer failed")
            }
            callback(response)
        }

        fun sessionLog(): Protocol<SessionLog> = Protocol {
            SessionLog()
        }.apply {
            val did = HiveLifecycle.getDid()

            // SESSION_DATA holds a stored JSON array string. A missing value, or one that fails to
            // parse as a JSON array, gives null, and the sessions key is then left out entirely.
            val headerArray : JSONArray? = try {
                Property.INSTANCE.getValue(AuthKeys.SESSION_DATA)?.let {
                    JSONArray(it)
                }
            } catch (e: Exception) {
                null
            }

            try {
                setParam(HiveKeys.KEY_api, "session_log")
                setParam(HiveKeys.KEY_appid, Configuration.appId)
                // did is added only when StringUtil.isEmptyString does not report it as empty.
                if (!StringUtil.isEmptyString(did)) {
                    setParam(HiveKeys.KEY_did, did)
                }
                headerArray?.let {
                    setParam(HiveKeys.KEY_sessions, it)
                }
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] sessionLog Exception: $e")
            }
        }

        /**
         * Carries much the same device profile as download, but without referrer and versions and
         * with android_id and os_api_level added. It also uses the app_version key rather than
         * appversion.
         */
        fun updateDid(): Protocol<UpdateDid> = Protocol {
            UpdateDid()
        }.apply {

            val did = HiveLifecycle.getDid()
            try {
                setParam(HiveKeys.KEY_api, "update_did")
                setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                setParam(HiveKeys.KEY_app_version, Android.appVersion)
                setParam(HiveKeys.KEY_app_version_display, Android.appVersion)
                setParam(HiveKeys.KEY_did, did)
                setParam(HiveKeys.KEY_platform, Platform.getPlatform())
                setParam(HiveKeys.KEY_mdn, Android.getMobileDeviceNumber())
                setParam(HiveKeys.KEY_android_id, Android.getAndroidId())
                setParam(HiveKeys.KEY_osversion, Android.OSVersion)
                setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                setParam(HiveKeys.KEY_hacking, if (Android.isRooting()) { "1" } else { "0" })
                setParam(HiveKeys.KEY_emulator, Android.isEmulator())

                setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                setParam(HiveKeys.KEY_is_limit_ad_tracking, Android.isLimitAdTracking())
                setParam(HiveKeys.KEY_zone, ConfigurationImpl.zone.name)
                setParam(HiveKeys.KEY_country, Android.country)
                // Here os_api_level is sent as a decimal string, so 0 becomes "0".
                // getWhiteListDomainByActiveUser instead sends a number or JSON null.
                setParam(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
            } catch (e : Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "[AuthNetwork] updateDid Exception: $e")
            }
        }
    }
}
