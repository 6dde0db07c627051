/*
 * Builds and sends the app's social-server requests. Each method fills a new Protocol of one
 * request type with parameters, runs it, and gives the caller a ResultAPI together with the typed
 * protocol or parsed profiles. Most requests carry a cookies object built by getDefaultData, which
 * merges extra entries registered by callers with device, app and account fields and hashed device
 * identifiers. Server answers become ResultAPI through the private toResultAPI mapping, reached
 * through extension functions on the three response types. JSON rows become ProfileHive or
 * ProfileGetUser through two private converters. getFriends and getInvitations start a new thread
 * per call, while profileGetUser and profileGetUserEx call the returning request() and invoke the
 * callback before they return.
 */
package com.galvivo.social

import android.os.Build
import android.text.TextUtils

import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.SocialHive
import com.galvivo.SocialHive.HiveRelationRoute
import com.galvivo.SocialHive.ProfileHive
import com.galvivo.SocialHive.SocialBadge
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthKeys
import com.galvivo.base.Android
import com.galvivo.base.Crypto
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto.HashType
import com.galvivo.core.HiveKeys.*
import com.galvivo.core.Result
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaDeleteCookies
import com.galvivo.protocol.socialapi.AcaLoginMultiPrecheck
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.protocol.socialapi.AcaUserQuitRequest
import com.galvivo.protocol.socialapi.DeviceRegistered
import com.galvivo.protocol.socialapi.DeviceUsePgs
import com.galvivo.protocol.socialapi.GuestGenerate
import com.galvivo.protocol.socialapi.GuestKey
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.protocol.socialapi.GuestStatusSaveData
import com.galvivo.protocol.socialapi.ProfileGetUser
import com.galvivo.protocol.socialapi.SocialApi
import com.galvivo.protocol.socialapi.SocialConnect
import com.galvivo.protocol.socialapi.UndefinedRequest
import com.galvivo.protocol.socialapi.UserEx
import com.galvivo.protocol.socialapi.UserMe
import com.galvivo.protocol.socialapi.UserMeEx
import com.galvivo.protocol.socialapi.UserMeNotification
import com.galvivo.protocol.socialapi.UserModify
import com.galvivo.protocol.socialapi.Users
import com.galvivo.protocol.socialapi.UsersInfo
import com.galvivo.protocol.socialapi.WallWrite
import com.galvivo.protocol.socialfriendapi.FriendsAll
import com.galvivo.protocol.socialfriendapi.FriendsAllEx
import com.galvivo.protocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.protocol.socialfriendapi.FriendsInGame
import com.galvivo.protocol.socialfriendapi.FriendsInGameEx
import com.galvivo.protocol.socialfriendapi.FriendsInvite
import com.galvivo.protocol.socialfriendapi.FriendsOutGame
import com.galvivo.protocol.socialfriendapi.FriendsOutGameEx
import com.galvivo.protocol.socialfriendapi.FriendsReceiveList
import com.galvivo.protocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.protocol.socialfriendapi.FriendsRequest
import com.galvivo.protocol.socialfriendapi.MessageNotiCount
import com.galvivo.protocol.socialfriendapi.MessageWrite
import com.galvivo.protocol.socialfriendapi.SocialFriendApi
import com.galvivo.protocol.socialotherapi.SaveDataDelete
import com.galvivo.protocol.socialotherapi.SaveDataDownload
import com.galvivo.protocol.socialotherapi.SaveDataUpload
import com.galvivo.protocol.socialotherapi.SocialOtherApi
import com.galvivo.protocol.socialotherapi.UploadImage
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.userengagement.appendQueryParameters

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds no state except additionalDefaultData. Every method builds its own Protocol on each call,
 * so concurrent calls never share a request object.
 */
internal object HiveGraph {

    /**
     * Sends the app id and the given peppermint, with no cookies object. The callback gets the
     * response's peppermint result whether or not the call succeeds, so only the ResultAPI tells
     * the two apart: a default ResultAPI on success, or -8 with AuthServerResponseNotSuccessful
     * when isSuccess is false.
     */
    fun acaDeleteCookies(peppermint: String?,
                         callback: (ResultAPI, peppermintResult: JSONObject) -> Unit) {
        val acaDeleteCookies = Protocol<AcaDeleteCookies>().apply {
            // Exceptions from setParam are only printed. The request is still sent with whatever
            // parameters were set before the failure.
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_peppermint, peppermint)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        acaDeleteCookies.request {
            if (it.response.isSuccess) {
                callback.invoke(ResultAPI(), it.response.getPeppermintResult())
            } else {
                callback.invoke(ResultAPI(-8, Code.AuthServerResponseNotSuccessful), it.response.getPeppermintResult())
            }
        }
    }

    /**
     * Follows the same pattern as acaDeleteCookies, adding the session key and hive country. The
     * callback receives the response's content JSON on success and on failure alike, with -8 and
     * AuthServerResponseNotSuccessful in the failing case.
     */
    fun acaLoginMultiPrecheck(peppermint: String?, sessionKey: String?,
                              callback: (ResultAPI, content: JSONObject) -> Unit) {
        val acaLoginMultiPrecheck = Protocol<AcaLoginMultiPrecheck>().apply {
            try {
                setParam(KEY_appid, ConfigurationImpl.appId)
                setParam(KEY_peppermint, peppermint)
                setParam(KEY_sessionkey, sessionKey)
                setParam(KEY_hiveCountry, ConfigurationImpl.hiveCountry)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        acaLoginMultiPrecheck.request {
            if (it.response.isSuccess) {
                callback.invoke(ResultAPI(), it.response.contentJSONObject)
            } else {
                callback.invoke(ResultAPI(-8, Code.AuthServerResponseNotSuccessful), it.response.contentJSONObject)
            }
        }
    }

    val PEPPERMINT_QPYOU_COOKIE_URL = ".cookie.example"

    /**
     * Extra cookie entries registered through addDefaultData. getDefaultData copies them first and
     * then writes its own keys, so a fixed key always overrides an extra entry of the same name.
     */
    var additionalDefaultData: HashMap<String, String> = hashMapOf()

    /**
     * Stores the value under the key, replacing any earlier value for that key. A null key is
     * ignored, and the elvis branch makes the expression yield Unit in both cases.
     */
    @Synchronized
    fun addDefaultData(key: String?, value: String) = key?.let { additionalDefaultData[it] = value } ?: Unit

    @Synchronized
    fun removeDefaultData(key: String?) {
        // A null key, or a key that was never added, leaves the map unchanged.
        key?.let { additionalDefaultData.remove(it) }
    }

    /**
     * Builds a new map on every call, so callers can change the result without touching
     * additionalDefaultData. It shares the object's monitor with addDefaultData and
     * removeDefaultData, so the copy never overlaps a change made through them. Example: after
     * addDefaultData("platform", "x") and addDefaultData("tag", "y"), the result holds tag=y but
     * platform=android.
     */
    @Synchronized
    fun getDefaultData(): Map<String, String> = HashMap<String, String>().apply {
        this.putAll(additionalDefaultData)
        this["peppermint_version"] = ConfigurationImpl.peppermintNativeVersion
        // appid is peppermintInitAppId when that value is non-empty, and Configuration.appId
        // otherwise. TextUtils.isEmpty also treats null as empty, so a null value takes the
        // fallback too.
        this["appid"] = (if (TextUtils.isEmpty(ConfigurationImpl.peppermintInitAppId)) null
        else ConfigurationImpl.peppermintInitAppId)
                ?: Configuration.appId
        // device and did fall back to "" when their getters return null, so these two entries
        // always hold a string.
        this["device"] = Android.getDeviceModel() ?: ""
        this["platform"] = "android"
        this["os_version"] = Build.VERSION.RELEASE
        this["did"] = HiveLifecycle.getDid() ?: ""
        this["enable_cookie"] = "no"

        // peppermint is added only when the stored value is non-null and not blank. A null value
        // gives null == false, which is false, and "  " gives true == false, so neither is added.
        // The guest peppermint below follows the same rule.
        val peppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        if (peppermint?.isBlank() == false) {
            this["peppermint"] = peppermint
        }
        val currentPeppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT_GUEST)
        if (currentPeppermint?.isBlank() == false) {
            this["peppermint_guest"] = currentPeppermint
        }

        // One timestamp is the key for every hashed field below, so hub_ck3, hub_ck4 and
        // android_id in one map all use the same value. A missing id is hashed as the literal text
        // "null".
        val timestamp = System.currentTimeMillis().toString()
        val androidId = Android.getAndroidId()
        val advertisingId = Android.getAdvertisingId()
        // Both puts come after both encodeHashAES calls, so if either call throws, neither hub_ck3
        // nor hub_ck4 is set. The separate try below still attempts android_id.
        try {
            val hubCk3 = encodeHashAES(timestamp, androidId ?: "null")
            val hubCk4 = encodeHashAES(timestamp, advertisingId ?: "null")
            this["hub_ck3"] = hubCk3
            this["hub_ck4"] = hubCk4
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            this["android_id"] = encodeHashAES(timestamp, androidId ?: "null")
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }

        // vid_type and vid are added only when the current account has a non-null value for them.
        HiveLifecycle.getAccount().vidType?.let { this["vid_type"] = it }
        HiveLifecycle.getAccount().vid?.let { this["vid"] = it }

        LoggerImpl.dL("androidId=$androidId")
    }

    /**
     * Returns the MD5 of enKey, followed by the MD5 of plainText, followed by the result of
     * Crypto.encryptAES over plainText decoded as a UTF-8 String. If encryptAES returns null, the
     * early return inside the elvis yields only the two hashes. The same HashType is passed to
     * both createHash and encryptAES.
     */
    fun encodeHashAES(enKey: String, plainText: String): String {
        val shaOrMd5Spec = HashType.MD5
        return Crypto.createHash(shaOrMd5Spec, enKey.toByteArray()) + Crypto.createHash(shaOrMd5Spec,
                plainText.toByteArray()) +
                String(Crypto.encryptAES(shaOrMd5Spec, enKey, plainText.toByteArray(),
                        2) ?: return Crypto.createHash(shaOrMd5Spec,
                        enKey.toByteArray()) + Crypto.createHash(shaOrMd5Spec, plainText.toByteArray()))
    }

    /**
     * Sends the vid type, app id, retry count and cookies. Besides the mapped ResultAPI and the
     * protocol, the callback gets usePgs and maxRetryPgs read directly off the response, whatever
     * the result.
     */
    fun deviceUsePgs(callback: (ResultAPI, deviceUsePgs: DeviceUsePgs, usePgs: Boolean, maxRetryPgs: Int) -> Unit) {
        val deviceUsePgs = Protocol<DeviceUsePgs>().apply {
            // The stored RETRY_PGS value must parse as a decimal integer, and it defaults to "0"
            // when nothing is stored. This read sits outside the try block, so a
            // NumberFormatException would leave deviceUsePgs before any request is sent.
            val retryPgs = Integer.parseInt(Property.INSTANCE.getValue(SocialKeys.RETRY_PGS, "0"))
            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
            setParam(KEY_appid, ConfigurationImpl.appId)
            setParam(KEY_retrypgs, retryPgs)
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        deviceUsePgs.request {
            callback.invoke(it.response.toResultAPI(), it, it.response.usePgs, it.response.maxRetryPgs)
        }
    }

    /**
     * Takes every parameter from the param object under plain string keys. The "appid" sent here
     * is the param's facebookAppId, not ConfigurationImpl.appId.
     */
    fun friendsFacebookRequest(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam,
                               callback: (ResultAPI, friendsFacebookRequest: FriendsFacebookRequest) -> Unit) {
        val friendsFacebookRequest = Protocol<FriendsFacebookRequest>().apply {
            // If reading a field or building the cookies throws, the remaining params are skipped,
            // but the request is still sent with those set so far.
            try {
                setParam("token", friendsFacebookRequestParam.token)
                setParam("appid", friendsFacebookRequestParam.facebookAppId)
                setParam("service", friendsFacebookRequestParam.service)
                setParam("type", friendsFacebookRequestParam.type)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        friendsFacebookRequest.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends only the requested count plus cookies. The callback gets the mapped ResultAPI and the
     * protocol, from which the caller reads the list.
     */
    fun friendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam,
                           callback: (ResultAPI, friendsReceiveList: FriendsReceiveList) -> Unit) {
        val friendsReceiveList = Protocol<FriendsReceiveList>().apply {
            try {
                setParam("count", friendsReceiveListParam.count)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        friendsReceiveList.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends the friend's uid and the show_status flag from the param object, plus cookies.
     */
    fun friendsRequest(friendsRequestParam: SocialHive.FriendsRequestParam,
                       callback: (ResultAPI, friendsRequest: FriendsRequest) -> Unit) {
        val friendsRequest = Protocol<FriendsRequest>().apply {
            try {
                setParam("friend_uid", friendsRequestParam.friendUid)
                setParam("show_status", friendsRequestParam.showStatus)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        friendsRequest.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }


    /**
     * The badge carries only messageCount, which is copied from the response even when the
     * ResultAPI reports a failure.
     */
    fun messageNotiCount(callback: (ResultAPI, messageNotiCount: MessageNotiCount,
                                    badge: SocialBadge) -> Unit) {
        val messageNotiCount = Protocol<MessageNotiCount>().apply {
            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        messageNotiCount.request {
            val badge = SocialBadge().apply {
                messageCount = it.response.messageCount
            }
            callback.invoke(it.response.toResultAPI(), it, badge)
        }
    }

    /**
     * Unlike the other methods, this one starts the request from inside the apply block, after
     * appendQueryParameters has received the fully built protocol. retryNetwork is set to false
     * before anything else, so that setting is in place when the request runs.
     */
    fun messageWrite(messageContent: SocialHive.MessageContent,
                     invite: Boolean,
                     callback: (ResultAPI, messageWrite: MessageWrite) -> Unit) {
        val messageWrite = Protocol<MessageWrite>().apply {
            retryNetwork = false
            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
            setParam(KEY_uid, messageContent.uid)
            setParam(KEY_text, messageContent.message)
            setParam(KEY_picture, messageContent.imageUrl)
            setParam(KEY_thumbnail, messageContent.thumbnailUrl)
            setParam(KEY_push, messageContent.usePush)
            setParam(KEY_invite, invite)
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            appendQueryParameters(this)
            this@apply.request {
                callback.invoke(it.response.toResultAPI(), it)
            }
        }
    }

    /**
     * On success the profile is parsed from the content JSON, and its vid is then overwritten with
     * the stored ACCOUNT_VID. On failure the callback gets a null profile alongside the mapped
     * ResultAPI.
     */
    fun userMe(callback: (ResultAPI, userMe:UserMe, ProfileHive?)->Unit){
        val userMe = Protocol<UserMe>().apply {
            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        userMe.request {
            var profileHive:ProfileHive? = null

            if (it.response.isSuccess) {
                profileHive = it.response.contentJSONObject.toProfileHive()

                profileHive.vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            }

            callback.invoke(it.response.toResultAPI(), it, profileHive)
        }
    }

    /**
     * Sends only the cookies object. No vid type is added here, unlike userMe and userModify.
     */
    fun userMeNotification(callback: (resultAPI: ResultAPI, userMeNotification: UserMeNotification) -> Unit) {
        val userMeNotification = Protocol<UserMeNotification>().apply {
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        userMeNotification.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends the vid type, the new comment text and cookies, and passes the mapped result and the
     * protocol back unchanged.
     */
    fun userModify(comment: String, callback: (resultAPI:ResultAPI, userModify: UserModify)->Unit) {
        val userModify = Protocol<UserModify>().apply {
            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
            setParam(KEY_comment, comment)
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        userModify.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends the uid of the request to reject, plus cookies, under a plain "uid" key.
     */
    fun rejectRequest(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam,
                      callback: (resultAPI:ResultAPI,friendsRejectRequest: FriendsRejectRequest)->Unit) {
        val friendsRejectRequest = Protocol<FriendsRejectRequest>().apply {
            try {
                setParam("uid", friendsRejectRequestParam.uid)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        friendsRejectRequest.request {
            callback.invoke(it.response.toResultAPI(), it)
        }

    }

    /**
     * Sends the uid from the param object plus cookies, and passes the mapped result and the
     * protocol back.
     */
    @Deprecated("")
    fun guestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam,
                            callback: (resultAPI:ResultAPI,guestStatusSaveData: GuestStatusSaveData)->Unit) {
        val guestStatusSaveData = Protocol<GuestStatusSaveData>().apply {
            try {
                setParam("uid", guestStatusSaveDataParam.uid)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        guestStatusSaveData.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends only cookies; the callback gets the mapped result and the protocol holding the
     * response.
     */
    @Deprecated("")
    fun downloadSaveData(callback: (resultAPI: ResultAPI, saveDataDownload: SaveDataDownload) -> Unit) {
        val saveDataDownload = Protocol<SaveDataDownload>().apply {
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        saveDataDownload.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends the param's image value under "image" as given, with no conversion here, plus cookies.
     */
    fun uploadImage(uploadImageParam: SocialHive.UploadImageParam,
                    callback: (resultAPI:ResultAPI,uploadImage: UploadImage)->Unit) {

        val uploadImage = Protocol<UploadImage>().apply {
            try {
                setParam("image", uploadImageParam.image)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        uploadImage.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * data and hash are forwarded exactly as the caller supplied them; this method computes no
     * hash of its own.
     */
    @Deprecated("")
    fun uploadSaveData(uploadSaveDataParam: SocialHive.UploadSaveDataParam,
                       callback: (resultAPI:ResultAPI,SaveDataUpload)->Unit) {

        val saveDataUpload = Protocol<SaveDataUpload>().apply {
            try {
                setParam("data", uploadSaveDataParam.data)
                setParam("hash", uploadSaveDataParam.hash)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        saveDataUpload.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends only cookies and reports the mapped result.
     */
    @Deprecated("")
    fun deleteSaveData(callback:(resultAPI:ResultAPI,saveDataDelete:SaveDataDelete)->Unit){
        val saveDataDelete = Protocol<SaveDataDelete>().apply {
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        saveDataDelete.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Only the last "/"-separated segment of subPath becomes the protocol's subPath. guest_uid and
     * did are sent only when params is non-null.
     */
    fun userEx(subPath: String,
               params: JSONObject?,
               callback:(resultAPI:ResultAPI,userEx: UserEx,profile:ProfileHive?)->Unit){
        val userEx = Protocol<UserEx>().apply {
            // Example: "user/ex/guest" gives "guest", a string with no slash is used whole, and a
            // trailing slash gives "".
            val path = subPath.split("/")
            protocol.subPath = path.last()
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
                if (params!=null){
                    // optString returns "" for missing keys, so when params is non-null both
                    // parameters are always sent, possibly as empty strings.
                    setParam(KEY_guest_uid,params.optString("guest_uid"))
                    setParam(KEY_did,params.optString("did"))
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        userEx.request {
            // Unlike userMe and userMeEx, the parsed profile here keeps whatever vid the JSON gave
            // it and is not set from the stored ACCOUNT_VID.
            val profile = if (it.response.isSuccess) it.response.contentJSONObject.toProfileHive() else null
            callback.invoke(it.response.toResultAPI(),it,profile)
        }
    }

    /**
     * Works like userMe but without a vid type parameter. On success the profile's vid is replaced
     * with the stored ACCOUNT_VID, and on failure the profile is null.
     */
    fun userMeEx(callback:(resultAPI: ResultAPI,userMeEx: UserMeEx,profile:ProfileHive?)->Unit){
        val userMeEx = Protocol<UserMeEx>().apply {
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        userMeEx.request {
            val profile = if (it.response.isSuccess) it.response.contentJSONObject.toProfileHive().apply {
                vid = Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID)
            } else null
            callback.invoke(it.response.toResultAPI(),it,profile)
        }
    }

    /**
     * Fields read with plain optString (uid, id, assnet) become "" when missing, while those read
     * with a null fallback become null. testAccount is true for any non-zero is_test_account and
     * false when the key is missing.
     */
    private fun JSONObject.toProfileHive(): ProfileHive {
        val profile = ProfileHive()
        profile.uid = this.optString("uid")
        profile.identifier = this.optString("id")
        profile.userName = this.optString("name", null)
        profile.email = this.optString("email", null)
        profile.facebookId = this.optString("fbid", null)
        profile.profileImageUrl = this.optString("picture", null)
        profile.country = this.optString("country", null)
        profile.birthday = this.optString("birthday", null)
        profile.gender = this.optString("gender", null)
        profile.comment = this.optString("comment", null)
        profile.testAccount = this.optInt("is_test_account") != 0
        profile.cached = this.optBoolean("cached")
        profile.assnet = this.optString("assnet")

        // When game_friend is absent, gameFriend keeps its initial value. getFriends checks for
        // null and fills it in that case.
        if (this.has("game_friend")) {
            profile.gameFriend = this.optBoolean("game_friend")
        }

        // The first true flag in this order wins. Example: is_facebook and is_game both true gives
        // FACEBOOK, and no true flag gives DEFAULT.
        profile.relationRoute = when {
            this.optBoolean("is_hive") -> HiveRelationRoute.HIVE
            this.optBoolean("is_facebook") -> HiveRelationRoute.FACEBOOK
            this.optBoolean("is_game") -> HiveRelationRoute.GAME
            this.optBoolean("is_contact") -> HiveRelationRoute.CONTACT
            else -> HiveRelationRoute.DEFAULT
        }

        return profile
    }

    /**
     * Sends the text, picture and video link from the param object plus cookies; null fields are
     * passed to setParam as they are.
     */
    @Deprecated("")
    fun wallWrite(wallWriteParam: SocialHive.WallWriteParam,
                  callback: (resultAPI: ResultAPI,wallWrite: WallWrite)->Unit){
        val wallWrite = Protocol<WallWrite>().apply {
            try {
                setParam("text", wallWriteParam.text)
                setParam("picture", wallWriteParam.picture)
                setParam("video_link", wallWriteParam.videoLink)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        wallWrite.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Calls the returning request(), so the callback runs on the caller's thread before this
     * method returns. Rows that are not JSON objects are skipped, and a missing data list gives an
     * empty list.
     */
    fun profileGetUser(uidList: Collection<String>,
                       callback: (resultAPI:ResultAPI,profileGetUser: ProfileGetUser,list: ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val profileGetUserProtocol = Protocol<ProfileGetUser>().apply {
            try {
                // user_id is always sent as an array here, even for a single uid, unlike
                // profileGetUserEx.
                setParam("user_id", JSONArray(uidList))
                setParam(KEY_cookies, JSONObject(getDefaultData()))
                // Uses peppermintInitAppId when it is non-empty, otherwise the configured appId.
                if (ConfigurationImpl.peppermintInitAppId.isNotEmpty()) {
                    setParam(KEY_appid, ConfigurationImpl.peppermintInitAppId)
                } else {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        val profileGetUser = profileGetUserProtocol.request()
        val list = ArrayList<SocialHive.ProfileGetUser>()
        val dataList = profileGetUser.response.dataListJsonArray

        if (dataList != null) {
            val dataListLength = dataList.length()
            for (i in 0 until dataListLength) {
                val getUserJson = dataList.optJSONObject(i)

                if (getUserJson != null) {
                    list.add(getUserJson.toProfileGetUser())
                }
            }
        }
        callback.invoke(profileGetUser.response.toResultAPI(), profileGetUser, list)
    }

    /**
     * Differs from profileGetUser in three ways: the callback gets the raw response resultCode
     * instead of a ResultAPI, exceptions are logged as warnings, and a single uid is sent
     * unwrapped.
     */
    fun profileGetUserEx(uidList: Collection<String>,
                         callback: (resultCode:Int,profileGetUser: ProfileGetUser,list: ArrayList<SocialHive.ProfileGetUser>) -> Unit) {
        val profileGetUserProtocol = Protocol<ProfileGetUser>().apply {
            try {
                // With exactly one uid, JSONArray(uidList)[0] yields that lone element, which is
                // sent as a plain value. An empty collection takes the else branch and sends [].
                if (uidList.size == 1) {
                    setParam("user_id", JSONArray(uidList)[0])
                } else {
                    setParam("user_id", JSONArray(uidList))
                }
                if (ConfigurationImpl.peppermintInitAppId.isNotEmpty()) {
                    setParam(KEY_appid, ConfigurationImpl.peppermintInitAppId)
                } else {
                    setParam(KEY_appid, ConfigurationImpl.appId)
                }
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                LoggerImpl.w("profileGetUserEx, JSONException : $e")
            } catch (e: Exception) {
                LoggerImpl.w("profileGetUserEx, Exception : $e")
            }
        }

        val profileGetUser = profileGetUserProtocol.request()
        val list = ArrayList<SocialHive.ProfileGetUser>()
        val dataList = profileGetUser.response.dataListJsonArray

        if (dataList != null) {
            val dataListLength = dataList.length()
            for (i in 0 until dataListLength) {
                val getUserJson = dataList.optJSONObject(i)

                if (getUserJson != null) {
                    list.add(getUserJson.toProfileGetUser())
                }
            }
        }
        callback.invoke(profileGetUser.response.resultCode, profileGetUser, list)
    }

    /**
     * Every field falls back to null when its key is missing, so callers must allow for null on
     * each one.
     */
    private fun JSONObject.toProfileGetUser(): SocialHive.ProfileGetUser {
        val profile = SocialHive.ProfileGetUser()
        profile.playerId = this.optString("player_id", null)
        profile.userId = this.optString("user_id", null)
        profile.publisherId = this.optString("publisher_id", null)
        profile.idpIndex = this.optString("idp_index", null)
        profile.profileName = this.optString("profile_name", null)
        profile.defaultImg = this.optString("default_img", null)
        profile.profileImg = this.optString("profile_img", null)
        profile.imageType = this.optString("image_type", null)
        profile.status = this.optString("status", null)
        profile.adddate = this.optString("adddate", null)
        profile.moddate = this.optString("moddate", null)
        profile.idpId = this.optString("idp_id", null)
        return profile
    }

    /**
     * Sends the uid list as a JSON array plus cookies, with no vid type. Entries of the response
     * array that are not objects are skipped, and a missing array gives an empty list.
     */
    fun usersInfo(uidList: Collection<String>,
                  callback: (resultAPI:ResultAPI,users:UsersInfo, list:java.util.ArrayList<ProfileHive>)->Unit){

        val usersInfo = Protocol<UsersInfo>().apply {
            try {
                setParam(KEY_uid_list, JSONArray(uidList))
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }

        usersInfo.request {
            val list = ArrayList<ProfileHive>()
            val uidListJsonArray = it.response.uidListJsonArray
            if (uidListJsonArray != null) {
                val length = uidListJsonArray.length()
                for (i in 0 until length) {
                    val userJson = uidListJsonArray.optJSONObject(i)
                    if (userJson != null) {
                        val profileHive = userJson.toProfileHive()
                        list.add(profileHive)
                    }
                }
            }
            callback.invoke(it.response.toResultAPI(), it, list)
        }
    }

    /**
     * The same as usersInfo, except that the vid type is also sent and the request type is Users.
     */
    fun users(uidList: Collection<String>,
              callback: (resultAPI:ResultAPI,users:Users, list:java.util.ArrayList<ProfileHive>)->Unit){

        val users = Protocol<Users>().apply {
            try {
                setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                setParam(KEY_uid_list, JSONArray(uidList))
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
        users.request {
            val list = ArrayList<ProfileHive>()
            val uidListJsonArray = it.response.uidListJsonArray
            if (uidListJsonArray != null) {
                val length = uidListJsonArray.length()
            for (i in 0 until length) {
                val userJson = uidListJsonArray.optJSONObject(i)
                if (userJson != null) {
                    val profileHive = userJson.toProfileHive()
                    list.add(profileHive)
                }
            }
            }
            callback.invoke(it.response.toResultAPI(), it, list)
        }
    }

    /**
     * Copies every key of nativeOptions into the request verbatim, with no app id or cookies
     * added. A null nativeOptions sends a request with no parameters at all.
     */
    fun requestAcaLoginPlayGamesService(nativeOptions:JSONObject?,
                                 callback: (resultAPI:ResultAPI,acaLoginPlayGamesService:AcaLoginPlayGamesService)->Unit){
        val acaLoginPlayGamesService = Protocol<AcaLoginPlayGamesService>().apply {
            nativeOptions?.let {
                val keys = nativeOptions.keys()
                while (keys.hasNext()){
                    val key = keys.next()
                    this.setParam(key, nativeOptions.opt(key))
                }
            }
        }

        acaLoginPlayGamesService.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Copies nativeOptions into the request the same way as requestAcaLoginPlayGamesService, but
     * for the Set request type.
     */
    fun requestAcaLoginPlayGamesServiceSet(nativeOptions:JSONObject?,
                                 callback: (resultAPI:ResultAPI,
                                            acaLoginPlayGamesServiceSet:
                                            AcaLoginPlayGamesServiceSet) -> Unit) {
        val acaLoginPlayGamesService = Protocol<AcaLoginPlayGamesServiceSet>()
                .apply { nativeOptions?.let { method ->
                    val keys = method.keys()
                    while (keys.hasNext()) {
                        val key = keys.next()
                        this.setParam(key, method.opt(key))
                    }
                }
        }
        acaLoginPlayGamesService.request{
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Again forwards each key and value of nativeOptions unchanged, and nothing else.
     */
    fun requestSocialConnect(nativeOptions: JSONObject?, callback: (resultAPI:ResultAPI, socialConnect: SocialConnect) -> Unit) {
        val request = Protocol<SocialConnect>().apply {
            nativeOptions?.let { method ->
                val keys = method.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    this.setParam(key, method.opt(key))
                }
            }
        }

        request.request {
            callback.invoke(it.response.toResultAPI(), it)
        }

    }

    /**
     * Sets the protocol's request type, an empty subPath and the caller's public key before adding
     * params. The appid sent is peppermintInitAppId, with no fallback to appId.
     */
    fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam,
                             callback: (resultAPI: ResultAPI, guestGenerate: GuestGenerate) -> Unit) {
        val guestGenerate = Protocol<GuestGenerate>().apply {
            protocol.apply {
                requestType = 1
                subPath = ""
                publicKey = guestGenerateParam.publicKey
            }
            setParam("signature", guestGenerateParam.signature)
            setParam("appid", ConfigurationImpl.peppermintInitAppId)
            setParam("did", AuthImpl.getDID())
            setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
            setParam("hive_country", ConfigurationImpl.hiveCountry)
            // expiry is sent in seconds
            setParam("expire_time", (System.currentTimeMillis() / 1000).toString())
        }

        guestGenerate.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * With an empty guestUid, none of the params are set, and the request is sent without
     * parameters.
     */
    fun requestGuestKey(guestUid: String, challenge: String,
                        callback: (resultAPI: ResultAPI, guestKey: GuestKey) -> Unit) {
        val guestKey = Protocol<GuestKey>().apply {
            if (!TextUtils.isEmpty(guestUid)) {
                setParam("guest_uid", guestUid)
                setParam(KEY_client_id, com.galvivo.core.Configuration.primaryClientId)
                setParam(KEY_code_challenge, challenge)
                // S256 tells the server that the challenge was made from a verifier with SHA-256,
                // so the caller must pass a challenge derived that way.
                setParam(KEY_code_challenge_method, "S256")
            }
        }

        guestKey.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Builds the same protocol setup and params as requestGuestGenerate, adding the guest uid.
     */
    fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam,
                          callback: (resultAPI: ResultAPI, guestLogin: GuestLogin) -> Unit) {
        val guestLogin = Protocol<GuestLogin>().apply {
            protocol.apply {
                requestType = 1
                subPath = ""
                publicKey = guestLoginParam.publicKey
            }
            setParam("signature", guestLoginParam.signature)
            setParam("appid", ConfigurationImpl.peppermintInitAppId)
            setParam("did", AuthImpl.getDID())
            setParam("native_version", ConfigurationImpl.peppermintNativeVersion)
            setParam("hive_country", ConfigurationImpl.hiveCountry)
            // expiry is sent in seconds
            setParam("expire_time", (System.currentTimeMillis() / 1000).toString())
            setParam("guest_uid", guestLoginParam.guestUid)
        }
        // This assignment runs before the request is sent, whatever the login's outcome turns out
        // to be.
        AuthImpl.peppermintCurrentUid = guestLoginParam.guestUid

        guestLogin.request {
            // Code 1, a login with an existing guest id, is a success as well.
            callback.invoke(if (it.response.errorCode == 1) ResultAPI() else it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends peppermintInitAppId, with no fallback, together with the current account's did and uid
     * and cookies.
     */
    fun requestUserDelete(callback: (resultAPI:ResultAPI,deviceRegistered:AcaUserQuitRequest)->Unit) {
        val acaUserQuitRequest = Protocol<AcaUserQuitRequest>().apply {
            try {
                setParam(KEY_appid,ConfigurationImpl.peppermintInitAppId)
                setParam(KEY_did,HiveLifecycle.getAccount().did)
                setParam(KEY_uid,HiveLifecycle.getAccount().uid)
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        acaUserQuitRequest.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Sends only cookies and reports the mapped result.
     */
    fun requestDeviceRegistered(callback: (resultAPI:ResultAPI,deviceRegistered:DeviceRegistered)->Unit) {
        val deviceRegistered = Protocol<DeviceRegistered>().apply {
            try {
                setParam(KEY_cookies, JSONObject(getDefaultData()))
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        deviceRegistered.request {
            callback.invoke(it.response.toResultAPI(), it)
        }
    }

    /**
     * Uses request type 2 with the caller's subPath taken as it stands, and sends no params or
     * cookies.
     */
    fun requestUndefinedRequest(subPath: String,
                                callback: (resultAPI: ResultAPI, undefinedRequest:UndefinedRequest)-> Unit) {

        val undefinedRequest = Protocol<UndefinedRequest>().apply {
            protocol.apply {
                requestType = 2
                this.subPath = subPath
            }
        }

        undefinedRequest.request {
            callback.invoke(it.response.toResultAPI(), it)
        }

    }

    /**
     * Runs on a new thread started for each call, so the callback runs on that thread. limit is
     * sent only when it is greater than 0; a null param, 0 or a negative value sends no limit.
     */
    fun getInvitations(param: SocialHive.GetFriendsParam?,
                       callback: (ResultAPI, content: JSONObject) -> Unit) {
        Thread {
            val content = JSONObject()

            val friendsInvite = Protocol<FriendsInvite>().apply {
                param?.let {
                    if (param.limit > 0) {
                        setParam("limit", param.limit)
                    }
                }

                try {
                    setParam(KEY_cookies, JSONObject(getDefaultData()))
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }.request()
            // The content JSON is passed to the callback even when the ResultAPI reports a
            // failure.
            callback.invoke(friendsInvite.response.toResultAPI(), friendsInvite.response.contentJSONObject)
        }.start()
    }

    /**
     * Runs on its own new thread, like getInvitations. isGame picks the Ex variant of each friend
     * request, while friendType picks the request itself. Each branch stores the returned array in
     * friendsList and yields that response's ResultAPI.
     */
    fun getFriends(isGame: Boolean,
                   friendType: SocialHive.FriendType,
                   param: SocialHive.GetFriendsParam?,
                   callback: (ResultAPI, contents: ArrayList<ProfileHive>) -> Unit) {
        Thread {
            val list = arrayListOf<ProfileHive>()

            var friendsList: JSONArray? = null

            val resultAPI = when (friendType) {
                SocialHive.FriendType.ALL_GAME -> {

                    if (!isGame) {
                        val friendsAll = Protocol<FriendsAll>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsAll.response.friendJsonArray
                        friendsAll.response.toResultAPI()
                    } else {
                        val friendsAll = Protocol<FriendsAllEx>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsAll.response.friendJsonArray
                        friendsAll.response.toResultAPI()
                    }
                }
                SocialHive.FriendType.IN_GAME -> {

                    if (!isGame) {
                        val friendsInGame = Protocol<FriendsInGame>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsInGame.response.friendJsonArray
                        friendsInGame.response.toResultAPI()
                    } else {
                        val friendsInGame = Protocol<FriendsInGameEx>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsInGame.response.friendJsonArray
                        friendsInGame.response.toResultAPI()
                    }
                }
                SocialHive.FriendType.OUT_GAME -> {

                    if (!isGame) {
                        val friendsOutGame = Protocol<FriendsOutGame>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsOutGame.response.friendJsonArray
                        friendsOutGame.response.toResultAPI()
                    } else {
                        val friendsOutGame = Protocol<FriendsOutGameEx>().apply {
                            setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                            try {
                                setParam(KEY_cookies, JSONObject(getDefaultData()))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }.request()
                        friendsList = friendsOutGame.response.friendJsonArray
                        friendsOutGame.response.toResultAPI()
                    }
                }
                // For INVITED, a negative limit is replaced with 50, while 0 and positive values
                // are sent as they are. A null param sends no limit. This differs from
                // getInvitations, which drops 0.
                SocialHive.FriendType.INVITED -> {
                    val friendsInvite = Protocol<FriendsInvite>().apply {
                        param?.let {
                            if (param.limit < 0) {
                                setParam("limit", 50)
                            } else {
                                setParam("limit", param.limit)
                            }
                        }
                        setParam(KEY_vid_type, HiveLifecycle.getAccount().vidType)
                        try {
                            setParam(KEY_cookies, JSONObject(getDefaultData()))
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                    }.request()
                    friendsList = friendsInvite.response.friendJsonArray
                    friendsInvite.response.toResultAPI()
                }
            }

            // Array entries that are not objects are skipped. A null array leaves the list empty,
            // and the callback still gets the result.
            friendsList?.let {
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let { friend ->

                        val isInGame = (friendType == SocialHive.FriendType.IN_GAME)

                        friend.toProfileHive().run profile@{
                            // Fills gameFriend only when the JSON lacked game_friend. Example:
                            // IN_GAME with no such key gives true, ALL_GAME gives false, and an
                            // explicit value is kept.
                            if (gameFriend == null) gameFriend = isInGame
                            list.add(this@profile)
                        }
                    }
                }
            }

            callback.invoke(resultAPI, list)
        }.start()
    }

    /**
     * Each of the three response types maps its result, errorCode and errorMsg through the single
     * private toResultAPI, so all requests share one error mapping.
     */
    fun SocialApi.SocialApiResponse.toResultAPI(): ResultAPI {
        return this@HiveGraph.toResultAPI(this.result, this.errorCode, this.errorMsg)
    }

    fun SocialOtherApi.SocialOtherApiResponse.toResultAPI(): ResultAPI {
        return this@HiveGraph.toResultAPI(this.result, this.errorCode, this.errorMsg)
    }

    fun SocialFriendApi.SocialFriendApiResponse.toResultAPI(): ResultAPI {
        return this@HiveGraph.toResultAPI(this.result, this.errorCode, this.errorMsg)
    }

    /**
     * A failed core result is checked first and returns -5 with its own message, before any server
     * code is looked at.
     */
    private fun toResultAPI(coreResult: Result, responseCode: Int, responseMsg: String?): ResultAPI {

        if (coreResult.isFailure) {
            return ResultAPI(-5, Code.SocialHIVEResponseFail, coreResult.message)
        }

        var resultCode = 0
        // Code 0 gives result code 0 with Success and the server message. Codes 1101, 1201 and
        // 1300 return -8 at once with a fixed message, ignoring responseMsg.
        val resultValue = when (responseCode) {
            0 -> {
                Code.Success
            }
            1101 -> {
                resultCode = -8
                return ResultAPI(resultCode, Code.SocialHIVEResponseFail, "hive-DB ERROR Failed")
            }
            1201 -> {
                resultCode = -8
                return ResultAPI(resultCode, Code.SocialHIVEResponseFail, "hive-Server ERROR failed")
            }
            1300 -> {
                resultCode = -8
                return ResultAPI(resultCode, Code.SocialHIVEResponseFail, "hive-Authorization Failed")
            }
            // 2300 leaves resultCode at 0 but returns RefundUser with the server's message.
            2300 -> {
                Code.RefundUser
            }
            else -> {
                resultCode = -8
                Code.SocialHIVEResponseFail
            }
        }

        return ResultAPI(resultCode, resultValue, responseMsg)
    }

}
