/*
 * Provides a deprecated, stateless facade for social features: enums, listener interfaces and
 * DataModel parameter classes, plus entry points that log the call with LoggerImpl, hand the work
 * to SocialHiveImpl and log the return. The socialRequest family works differently. It picks a
 * handler by service name, looks up the matching provider through SocialV4ProviderAdapter, calls
 * one provider method per api path, and rebuilds the reply into a JSONObject, usually with
 * service, type, error_code and error_msg keys, before calling the caller's listener. The
 * synchronous Int return reports only how dispatch went (0, -9, -16 or the provider call's own
 * value), while results arrive through listeners. Parameter classes are filled either by their
 * constructors or from JSON through toDataModel.
 */
package com.galvivo

import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialHiveImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Social Hive
 */
@Deprecated("")
object SocialHive {
    /** Friend type. */
    enum class FriendType(val value: String) {
        /** InGame friend list */
        IN_GAME("ingame"),
        /** OutGame friends list */
        OUT_GAME("outgame"),
        /** invited friends list */
        INVITED("invited"),
        /** InGame + OutGame friends list */
        ALL_GAME("allgame")
    }
    /** hive dialog type. */
    enum class HiveDialogType(val value: String) {
        /** main page */
        HOME("home"),
        /** game dialog */
        GAME("game"),
        /** user dialog */
        USER("user"),
        /** inquiry page */
        INQUIRY("inquiry"),
        /** message page */
        MESSAGE("message"),
        /** ChatBot page */
        CHATBOT("chatbot"),
        /** edit profile picture page */
        EDIT_PROFILE_PICTURE("edit/profile/picture"),
        /** edit facebook page */
        EDIT_FACEBOOK("edit/facebook"),
        /** my Inquiry page */
        MYINQUIRY("myinquiry")
    }
    /** Relational route type. */
    enum class HiveRelationRoute(val value: String) {
        /**
         * Each entry carries its lowercase string form in value; ProfileHive.relationRoute holds
         * this enum rather than the string.
         */
        DEFAULT("default"),
        HIVE("hive"),
        FACEBOOK("facebook"),
        GAME("game"),
        CONTACT("contact")
    }

    /**
     * Callback for asyncRequest and getInvitations; the JSON argument is nullable, so
     * implementations must handle null.
     */
    interface AsyncRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Has the same signature as AsyncRequestListener but is a separate type, so one cannot be
     * passed where the other is expected. In the code below it receives null data only when the
     * provider lookup fails; every other path passes a JSONObject, which may be empty.
     */
    interface SocialRequestListener {
        fun onComplete(result: ResultAPI, responseJsonData: JSONObject?)
    }

    /**
     * Every property is nullable and starts as null, so a value that was never set stays
     * distinguishable from an empty string or false.
     */
    class ProfileHive : DataModel() {
        var assnet: String? = null
        var birthday: String? = null
        var cached: Boolean? = null
        var comment: String? = null
        var country: String? = null
        var email: String? = null
        var facebookId: String? = null
        var gameFriend: Boolean? = null
        var gender: String? = null
        var googleplusId: String? = null
        var identifier: String? = null
        var profileImageUrl: String? = null
        /**
         * Typed as the enum, so only the five HiveRelationRoute entries can be stored here.
         */
        var relationRoute: HiveRelationRoute? = null
        var testAccount: Boolean? = null
        var uid: String? = null
        var userName: String? = null
        var vid: String? = null

    }
    /**
     * Every property is a nullable String defaulting to null, including status and the index and
     * date fields, so any conversion to other types is left to the reader.
     */
    class ProfileGetUser : DataModel() {
        var adddate: String? = null
        var defaultImg: String? = null
        var idpId: String? = null
        var idpIndex: String? = null
        var imageType: String? = null
        var moddate: String? = null
        var playerId: String? = null
        var profileImg: String? = null
        var profileName: String? = null
        var publisherId: String? = null
        var status: String? = null
        var userId: String? = null
    }

    /**
     * Like the parameter classes below, it can be built empty, built with all values, or filled
     * from JSON through toDataModel.
     */
    class FriendsRequestParam : DataModel {
        var friendUid: String = ""
        /**
         * Defaults to true when built empty, but toDataModel sets it to false when show_status is
         * absent, because optBoolean falls back to false.
         */
        var showStatus: Boolean = true

        constructor()
        constructor(friendUid: String, showStatus: Boolean) {
            this.friendUid = friendUid
            this.showStatus = showStatus
        }

        /**
         * JSON keys are snake_case rather than the property names. optString returns an empty
         * string for a missing key, so a partial object overwrites earlier values instead of
         * keeping them.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.friendUid = jsonData.optString("friend_uid")
            this.showStatus = jsonData.optBoolean("show_status")
        }
    }

    class FriendsRejectRequestParam : DataModel {
        var uid: String = ""

        constructor()
        constructor(uid: String) {
            this.uid = uid
        }

        /**
         * Reads only the uid key; when it is absent, uid becomes an empty string.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
        }
    }

    class FriendsReceiveListParam : DataModel {
        /**
         * The default of 5 applies only to the empty constructor.
         */
        var count: Int = 5

        constructor()
        constructor(count: Int) {
            this.count = count
        }

        /**
         * optInt returns 0 for a missing key, so toDataModel on {} sets count to 0, not 5.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.count = jsonData.optInt("count")
        }
    }

    class FriendsFacebookRequestParam : DataModel {
        var token: String = ""
        /**
         * Filled from the JSON key appid, not facebookAppId.
         */
        var facebookAppId: String = ""
        var service: String = ""
        var type: String = ""

        constructor()
        constructor(token: String, facebookAppId: String, service: String, type: String) {
            this.token = token
            this.facebookAppId = facebookAppId
            this.service = service
            this.type = type
        }

        /**
         * Each of the four keys falls back to an empty string independently.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.token = jsonData.optString("token")
            this.facebookAppId = jsonData.optString("appid")
            this.service = jsonData.optString("service")
            this.type = jsonData.optString("type")
        }
    }

    class UploadImageParam : DataModel {
        /**
         * Holds the image as a single String; nothing in this class interprets or checks its
         * contents.
         */
        var image: String = ""

        constructor()
        constructor(image: String) {
            this.image = image
        }

        override fun toDataModel(jsonData: JSONObject) {
            // A missing image key yields an empty string.
            this.image = jsonData.optString("image")
        }
    }

    class UploadSaveDataParam : DataModel {
        var data: String = ""
        var hash: String = ""

        constructor()
        constructor(data: String, hash: String) {
            this.data = data
            this.hash = hash
        }

        /**
         * The two keys are read independently; either one may come back empty while the other is
         * set.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.data = jsonData.optString("data")
            this.hash = jsonData.optString("hash")
        }
    }

    /**
     * Declares no toDataModel override, so it is filled through the two-argument constructor or by
     * setting the properties directly.
     */
    class GuestGenerateParam : DataModel {
        var signature: String = ""
        var publicKey: String = ""

        constructor()
        constructor(signature: String, publicKey: String) {
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    class GuestAuthParam : DataModel {
        var guestUid: String = ""

        constructor()
        constructor(guestUid: String) {
            this.guestUid = guestUid
        }

        /**
         * Reads from the key guest_uid into guestUid.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.guestUid = jsonData.optString("guest_uid")
        }
    }

    /**
     * Combines the guest uid with the same signature and publicKey pair that GuestGenerateParam
     * carries, and is likewise filled only through constructors or property writes.
     */
    class GuestLoginParam : DataModel {
        var guestUid: String = ""
        var signature: String = ""
        var publicKey: String = ""

        constructor()
        constructor(guestUid: String, signature: String, publicKey: String) {
            this.guestUid = guestUid
            this.signature = signature
            this.publicKey = publicKey
        }
    }

    class GuestStatusSaveDataParam : DataModel {
        var uid: String = ""

        constructor()
        constructor(uid: String) {
            this.uid = uid
        }

        /**
         * A missing uid key becomes an empty string.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
        }
    }

    /** wall write param */
    class WallWriteParam : DataModel {
        /** text */
        var text: String = ""
        /** picture */
        var picture: String = ""
        /** video link */
        var videoLink: String = ""

        /**
         * Allocator.
         */
        constructor()

        /**
         * Allocator.
         * @param text text.
         * @param picture picture.
         * @param videoLink video link.
         */
        constructor(text: String, picture: String, videoLink: String) {
            this.text = text
            this.picture = picture
            this.videoLink = videoLink
        }

        /**
         * Maps the key video_link to videoLink; text and picture use matching names.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.text = jsonData.optString("text")
            this.picture = jsonData.optString("picture")
            this.videoLink = jsonData.optString("video_link")
        }
    }

    /**
     * Social Badgeの一覧
     */
    class SocialBadge : DataModel() {
        /**
         * Stays at 0 until a caller assigns it.
         */
        var messageCount: Int = 0
    }

    /**
     * Passed, possibly null, to getInvitations.
     */
    class GetFriendsParam : DataModel {
        /** limit */
        var limit: Int = 0

        constructor ()
        constructor(limit: Int) {
            this.limit = limit
        }

        override fun toDataModel(jsonData: JSONObject) {
            // The default and a missing limit key both give 0, so the two cases cannot be told
            // apart.
            this.limit = jsonData.optInt("limit")
        }
    }

    class MessageContent : DataModel {
        /** VID */
        var vid: String = ""
        /** UID */
        var uid: String = ""
        /**
         * Filled from the JSON key text in toDataModel, not message.
         */
        var message: String = ""
        var imageUrl: String = ""
        var thumbnailUrl: String = ""
        var usePush: Boolean = false
        var invite: Boolean = false

        /**
         * Allocator.
         */
        constructor()

        /**
         * Allocator.
         * @param vid VID to message.
         * @param uid UID to message.
         * @param message Message contents.
         * @param imageUrl an image URL.
         * @param thumbnailUrl a thumbnail URL.
         *  @param usePush Use Push notification (false is default)
         */
        constructor(vid: String, uid: String, message: String, imageUrl: String, thumbnailUrl: String, usePush: Boolean) {
            // This six-argument form leaves invite at its default of false.
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
        }

        /**
         * Allocator.
         * @param vid VID to message.
         * @param uid UID to message.
         * @param message Message contents.
         * @param imageUrl an image URL.
         * @param thumbnailUrl a thumbnail URL.
         * @param usePush Use Push notification (false is default)
         * @param invite use Invite (false is default)
         */
        constructor(vid: String, uid: String, message: String, imageUrl: String, thumbnailUrl: String, usePush: Boolean, invite: Boolean) {
            this.vid = vid
            this.uid = uid
            this.message = message
            this.imageUrl = imageUrl
            this.thumbnailUrl = thumbnailUrl
            this.usePush = usePush
            this.invite = invite
        }

        /**
         * Leaves vid untouched, because no key is read for it. The keys text, picture, thumbnail,
         * push and invite map to message, imageUrl, thumbnailUrl, usePush and invite, and the
         * optional ones fall back to an empty string or false. For example,
         * {"uid":"u1","text":"hi","push":true} gives uid u1, message hi, imageUrl "", thumbnailUrl
         * "", usePush true and invite false.
         */
        override fun toDataModel(jsonData: JSONObject) {
            this.uid = jsonData.optString("uid")
            this.message = jsonData.optString("text")
            this.imageUrl = if (jsonData.has("picture")) jsonData.optString("picture") else ""
            this.thumbnailUrl = if (jsonData.has("thumbnail")) jsonData.optString("thumbnail") else ""
            this.usePush = if (jsonData.has("push")) jsonData.optBoolean("push") else false
            this.invite = if (jsonData.has("invite")) jsonData.optBoolean("invite") else false
        }
    }

    //region Social

    // region invite friends

    interface SendMessageListener {
        /**
         * Shared by sendInvitationMessage and sendMessage; it reports only a ResultAPI, with no
         * response body.
         */
        fun onSendMessage(result: ResultAPI)
    }
    interface SendMessageListenerEx {
        /**
         * Variant that also hands over the nullable response JSON.
         */
        fun onSendMessage(result: ResultAPI, responseJsonData: JSONObject?)
    }

    //endregion

    //region Badge
    interface SocialBadgeListener {
        /**
         * The badge is nullable, so readers must check it before reading messageCount.
         */
        fun onSocialBadge(result: ResultAPI, badge: SocialBadge?)
    }
    interface GetVidListener {
        fun onComplete(result: ResultAPI, vidList: ArrayList<String>?)
    }
    interface ProfileListener {
        /**
         * Shared by getFriends, getMyProfile, getProfiles and setMyProfile; the list is nullable.
         */
        fun onProfile(result: ResultAPI, profileList: ArrayList<ProfileHive>?)
    }


    interface ShowHiveDialogListener {
        /**
         * Used by both showHiveDialog overloads.
         */
        fun onShowHiveDialog(result: ResultAPI)
    }
    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(result: ResultAPI, jsonData: JSONObject?)
    }
    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(result: ResultAPI, responseJsonData: JSONObject?)
    }
    //endregion
    //endregion

    val TAG: String = this.javaClass.simpleName

    /**
     * Social Hiveリクエストを呼び出します。
     * @param subPath APIのパス
     * @param jsonData APIに渡すパラメータ
     * @param listener リクエストの結果受け取るコールバックリスナー
     * @return Js_Result
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: AsyncRequestListener): Int {
        // String concatenation turns a null jsonData into the text "null" in the log line.
        var parameters = "subPath: "+subPath+", jsonData: "+jsonData?.toString()+", listener: "+listener
        LoggerImpl.apiCalledLog(TAG, parameters)

        // The return value is whatever SocialHiveImpl produces; it is passed back unchanged and
        // left out of the return log, which gets an empty string.
        val ret = SocialHiveImpl.asyncRequest(subPath, jsonData, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return ret
    }

    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {

        var parameters = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        // Delegates unchanged; the called and return log lines are written around the call,
        // whatever it does with the listener.
        SocialHiveImpl.getBadgeInfo(listener)

        LoggerImpl.apiReturnLog(TAG, "")

    }

    /**
     * Matches service exactly and case-sensitively, so "Facebook" falls to the else branch. Each
     * named service returns its handler's code.
     */
    fun socialRequest(service: String, apiName:String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        when(service) {
            "facebook" -> {
                return this.socialRequestFacebook(service, apiName, jsonData, listener)
            }
            "googleplus" -> {
                return this.socialRequestGoogle(service, apiName, jsonData, listener)
            }
            "huawei","xiaomi", "oppo", "vivo" -> {
                // All four names go to one handler, and that handler does not choose a provider by
                // the service string.
                return this.socialRequestChina(service, apiName, jsonData, listener)
            }
            else -> {            
                // Unknown services return -9 without calling the listener, unlike a missing
                // provider inside the handlers, which does call back.
                return -9
            }          
        }
    }
    fun socialRequestChina(service: String, apiName:String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        // Takes whichever China provider was registered with SocialV4ProviderAdapter, regardless
        // of which of the four names was passed.
        var provider = SocialV4ProviderAdapter.getAddedChinaProvider() 
        if ( provider == null ) {
            LoggerImpl.d(TAG, "Provider is null")
            // With no provider, the listener gets ResultAPI(-1, SocialInvalidParam) and null data,
            // then -9 is returned.
            listener.onComplete(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam), null)
            return -9
        }
        // Only social/appexit is handled; jsonData is not read on this path.
        when(apiName){
            "social/appexit" -> {
                LoggerImpl.i(TAG, "social/appexit handleSocialRequestAppExitScheme")
                // The provider's scheme result JSONObject is forwarded as is, paired with a
                // default ResultAPI().
                provider.handleSocialRequestAppExitScheme(object : SocialV4ProviderAdapter.SocialSchemeListener {
                    override fun onResult(result: JSONObject) {
                        listener.onComplete(ResultAPI(), result)
                    }
                })
                // Returns 0 once the request has been handed to the provider; the result comes
                // only through the listener.
                return 0
            }  
            else -> {            
                // Any other api name returns -16 without calling the listener.
                return -16
            }          
        }
    }

    /**
     * Each branch either returns its own code or falls through to -16. Branches that return the
     * provider call's value pass that value on unchanged.
     */
    fun socialRequestFacebook(service: String, apiName:String, jsonData: JSONObject?, listener: SocialRequestListener): Int {

        // With no Facebook provider, the listener gets ResultAPI(-13, CommonLibraryMissing) and
        // null data, and the method returns -9 before any api name is looked at.
        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK) == null) {
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Facebook does not exist"), null)
            return -9
        }
        when(apiName) {
            "social/user_profile_image" -> {
                // Needs jsonData with a user_id key; when user_id is absent it returns -9 and
                // sends no request. Otherwise the value returned by requestUserProfileImage
                // becomes the result.
                return if (jsonData != null) {
                    if (jsonData.has("user_id")) {
                        SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserProfileImage(jsonData, object : SocialV4ProviderAdapter.SocialV4RequestListener {
                            override fun onComplete(result: ResultAPI, responseData: String) {
                                var responseObj: JSONObject = JSONObject()
                                try {
                                    // Lifts data.url to a top-level url key and drops data, so
                                    // {"data":{"url":"u"}} becomes {"url":"u"}. If parsing fails
                                    // the listener gets an empty object; if data is absent, the
                                    // exception is caught and the parsed object is passed
                                    // unchanged.
                                    responseObj = JSONObject(responseData)
                                    responseObj.put("url", responseObj.optJSONObject("data").optString("url"))
                                    responseObj.remove("data")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                listener.onComplete(result, responseObj)
                            }
                        })
                    } else {
                        -9
                    }
                } else {
                    0
                }
            }
            "social/share_app_activity" -> {
                // Requires a link key; otherwise it returns -9 and the listener is not called.
                return if (jsonData != null && jsonData.has("link")) {
                    SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.postFacebookWithContentURL(jsonData.optString("link"), object : SocialV4ProviderAdapter.PostFacebookListener {
                        override fun onPostFacebook(result: ResultAPI) {
                            var returnObj = JSONObject()
                            try {
                                returnObj.put("service", "facebook")
                                returnObj.put("type", apiName)
                                // Maps the provider result to the reply's codes: error code 0
                                // becomes error_code 0, -6 becomes 2004 with "user cancelled" and
                                // result false, and any other value becomes 2003 with the
                                // provider's message.
                                if (result.getErrorCode() == 0) {
                                    returnObj.put("error_code", 0)
                                } else if (result.getErrorCode() == -6) {
                                    returnObj.put("error_code", 2004)
                                    returnObj.put("error_msg", "user cancelled")
                                    returnObj.put("result", false)
                                } else {
                                    returnObj.put("error_code", 2003)
                                    returnObj.put("error_msg", result.getErrorMessage())
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            listener.onComplete(result, returnObj)
                        }
                    })
                    // Returns 0 as soon as the post is requested; the outcome reaches the caller
                    // only through the listener.
                    0
                } else {
                    // wrong parameter
                    -9
                }
            }
            "social/invite_dialog" -> {
                return if (jsonData != null) {
                    // Only the message field of the Facebook message is set from jsonData.
                    val facebookMessage = SocialV4ProviderAdapter.SocialV4FacebookMessage()
                    try {
                        // Created before the dialog opens and filled only inside the callback.
                        var returnObj = JSONObject()
                        if (jsonData.has("message")) {
                            val message = jsonData.optString("message")
                            facebookMessage.message = message
                            SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.showInvitationDialog(facebookMessage, object : SocialV4ProviderAdapter.ShowInvitationDialogListener {
                                override fun onShowInvitationDialog(result: ResultAPI, inviteUserList: List<String>?) {
                                    try {
                                        returnObj.put("service", "facebook")
                                        returnObj.put("type", apiName)
                                        if (result.isSuccess()) {
                                            returnObj.put("error_code", 0)
                                            returnObj.put("error_msg", result.getErrorMessage())
                                            // The receivers array is added only for a non-empty
                                            // list, so a null or empty list leaves the key out
                                            // entirely.
                                            if (inviteUserList != null && !inviteUserList.isEmpty()) {
                                                var jsonArray = JSONArray()
                                                for (data in inviteUserList) {
                                                    jsonArray.put(data)
                                                }
                                                returnObj.put("receivers", jsonArray)
                                            }
                                        } else {
                                            // The cancel code becomes 2004 and any other failure
                                            // becomes 2003; both copy the provider's error
                                            // message.
                                            if (result.getCode() == ResultAPI.Code.SocialFacebookCancelShowInvitation) {
                                                returnObj.put("error_code", 2004)
                                                returnObj.put("error_msg", result.getErrorMessage())
                                            } else {
                                                returnObj.put("error_code", 2003)
                                                returnObj.put("error_msg", result.getErrorMessage())
                                            }
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                    listener.onComplete(result, returnObj)
                                }
                            })
                            0
                        } else {
                            -9
                        }
                    } catch (e: Exception) {
                        // Any exception while the dialog is being set up also yields -9.
                        e.printStackTrace()
                        -9
                    }
                } else {
                    0
                }
            }
            "social/request_user_profile" -> {
                // The reply always carries service, type and error_code, and error_msg is filled
                // from the provider's message. On success only the first profile in the list is
                // copied, into uid, email, username and profileImageUrl.
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.getMyFacebookProfile(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                        var returnObj = JSONObject()
                        try {
                            returnObj.put("service", "facebook")
                            returnObj.put("type", apiName)
                            if (result.isSuccess()) {
                                returnObj.put("error_code", 0)
                                returnObj.put("error_msg", result.getErrorMessage())
                                if (profileList != null && !profileList.isEmpty()) {
                                    returnObj.put("uid", profileList.get(0).uid)
                                    returnObj.put("email", profileList.get(0).email)
                                    returnObj.put("username", profileList.get(0).username)
                                    returnObj.put("profileImageUrl", profileList.get(0).profileImageUrl)
                                }
                            } else {
                                // Failures get error_code 2003 and no profile fields.
                                returnObj.put("error_code", 2003)
                                returnObj.put("error_msg", result.getErrorMessage())
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, returnObj)
                    }
                })
                return 0
            }
            "social/set_permission" -> {
                // Passes jsonData on as is, possibly null, and returns the provider's own code.
                // The response string is parsed, and an empty object is sent if parsing fails.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.setFacebookPermissions(jsonData, object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj: JSONObject = JSONObject()
                        try {
                            responseObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
            "social/request_friends" -> {
                // The friends array holds only each profile's uid, in list order.
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)?.getFacebookFriends(object : SocialV4ProviderAdapter.SocialV4FacebookProfileListener {
                    override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialV4ProviderAdapter.SocialV4FacebookProfile>?) {
                        var returnObj = JSONObject()
                        try {
                            returnObj.put("service", "facebook")
                            returnObj.put("type", apiName)
                            // Success is checked through the result code here, while failure is
                            // split on error code. For example, error code -6 gives 2004 with no
                            // friends key, and any other failure gives 2003 with friends set to
                            // JSON null.
                            if (result.getCode() == ResultAPI.Code.Success) {
                                returnObj.put("error_code", 0)
                                if (profileList != null && !profileList.isEmpty()) {
                                    var jsonArray = JSONArray()
                                    for (data in profileList) {
                                        jsonArray.put(data.uid)
                                    }
                                    returnObj.put("friends", jsonArray)
                                }
                            } else {
                                if (result.getErrorCode() == -6) {
                                    returnObj.put("error_code", 2004)
                                    returnObj.put("error_msg", result.getErrorMessage())
                                } else {
                                    returnObj.put("error_code", 2003)
                                    returnObj.put("error_msg", result.getErrorMessage())
                                    returnObj.put("friends", JSONObject.NULL)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, returnObj)
                    }
                })
                return 0
            }
            "social/request_user_token" -> {
                // Returns the provider's code; the reply is the parsed response, or an empty
                // object if parsing fails.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestUserTokenWithResponseCallback(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj: JSONObject = JSONObject()
                        try {
                            responseObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
            "social/received_invite" -> {
                // Forwards jsonData unchanged and returns the provider's code; the parse fallback
                // is the same as above.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestReceivedInvite(jsonData, object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj: JSONObject = JSONObject()
                        try {
                            responseObj = JSONObject(responseData)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
            "social/connect" -> {
                // On a successful parse it adds service, type and error_code, where 0 stays 0 and
                // any non-zero error becomes 2101. If parsing throws, those keys are skipped and
                // the listener gets an empty object.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.requestConnect(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj = JSONObject()
                        try {
                            responseObj = JSONObject(responseData)
                            responseObj.put("service", "facebook")
                            responseObj.put("type", apiName)
                            if (result.getErrorCode() == 0) {
                                responseObj.put("error_code", 0)
                            } else {
                                responseObj.put("error_code", 2101)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
            "social/is_authorized" -> {
                // Returns the provider's code and passes on the parsed response without adding any
                // keys.
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.FACEBOOK)!!.isAuthorized(
                    object : SocialV4ProviderAdapter.SocialV4RequestListener {
                        override fun onComplete(result: ResultAPI, responseData: String) {
                            var responseObj = JSONObject()
                            try {
                                responseObj = JSONObject(responseData)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            listener.onComplete(result, responseObj)
                        }
                    })
            }
        }
        // Any api name not matched above returns -16 without calling the listener.
        return -16
    }

    /**
     * Follows the same pattern as the Facebook handler, but several paths report unsupported
     * operations and the reply keys differ.
     */
    fun socialRequestGoogle(service: String, apiName:String, jsonData: JSONObject?, listener: SocialRequestListener): Int {
        if (SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE) == null) {
            // With no Google provider, the listener gets ResultAPI(-13, CommonLibraryMissing) and
            // null data, and the method returns -9.
            listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "Google Services do not exist"), null)
            return -9
        }
        when(apiName) {
            "social/user_profile_image" -> {
                // Returns -16 at once, with no listener call.
                return -16
            }
            "social/share_app_activity" -> {
                val retJs = JSONObject()
                try {
                    retJs.put("service", "googleplus")
                    retJs.put("type", "social/share_app_activity")
                    retJs.put("error_code", -101)
                    retJs.put("error_msg", "not supported")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                // Unlike the other unsupported Google paths, this one does call back: it sends
                // ResultAPI(-2, SocialGoogleCancelConnect) with error_code -101 and "not
                // supported", then returns -16.
                listener.onComplete(ResultAPI(-2, ResultAPI.Code.SocialGoogleCancelConnect), retJs)
                return -16
            }
            "social/invite_dialog" -> {
                // Returns -16 at once, with no listener call.
                return -16
            }
            "social/request_user_profile" -> {
                // Uses the keys screen_name and picture, where the Facebook profile path uses
                // username and profileImageUrl.
                SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.getMyGoogleProfile(object : SocialV4ProviderAdapter.SocialV4GoogleProfileListener {
                    override fun onProfile(result: ResultAPI, profile: ArrayList<SocialV4ProviderAdapter.SocialV4GoogleProfile>?) {
                        var returnObj = JSONObject()
                        try {
                            returnObj.put("service", "googleplus")
                            returnObj.put("type", apiName)
                            // A non-zero error code gives 2003, but the profile fields below are
                            // still copied whenever the list is non-null.
                            if (result.getErrorCode() == 0) {
                                returnObj.put("error_code", 0)
                            } else {
                                returnObj.put("error_code", 2003)
                            }
                            if (profile != null) {
                                // The break limits copying to the first entry; an empty list adds
                                // no profile keys.
                                for (data in profile) {
                                    returnObj.put("uid", data.userId)
                                    returnObj.put("email", data.email)
                                    returnObj.put("screen_name", data.displayName)
                                    returnObj.put("picture", data.profileImageUrl)
                                    break
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, returnObj)
                    }
                })
                return 0
            }
            "social/connect" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.requestSocialConnect(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj = JSONObject()
                        try {
                            // Parses only non-empty text, because org.json rejects an empty
                            // string. An empty response with error code 1 therefore still yields
                            // {"service":"googleplus","type":"social/connect","error_code":2101}.
                            if (responseData.length != 0) {
                                responseObj = JSONObject(responseData)
                            }
                            responseObj.put("service", "googleplus")
                            responseObj.put("type", apiName)
                            if (result.getErrorCode() == 0) {
                                responseObj.put("error_code", 0)
                            } else {
                                responseObj.put("error_code", 2101)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
            "social/is_authorized" -> {
                return SocialV4ProviderAdapter.getInstance(SocialV4.ProviderType.GOOGLE)!!.isAuthorized(object : SocialV4ProviderAdapter.SocialV4RequestListener {
                    override fun onComplete(result: ResultAPI, responseData: String) {
                        var responseObj = JSONObject()
                        try {
                            // The same empty-string guard applies; the parsed response is passed
                            // on without adding any keys.
                            if (responseData.length != 0) {
                                responseObj = JSONObject(responseData)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        listener.onComplete(result, responseObj)
                    }
                })
            }
        }
        // Any api name not matched above returns -16 without calling the listener.
        return -16
    }

    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {

        // Logs the enum's value string, such as "ingame", rather than its name.
        var parameters = String.format("friendType = %s, listener = %s", friendType.value, listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.getFriends(friendType, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }



    /**
     * param may be null and is passed on unchanged; only the listener appears in the log.
     */
    fun getInvitations(param: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int {

        var parameters = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        val ret = SocialHiveImpl.getInvitations(param, listener)

        LoggerImpl.apiReturnLog(TAG, "")

        return ret
    }

    fun getMyProfile(listener: SocialHive.ProfileListener) {

        var parameters = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.getMyProfile(listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun getProfiles(vidList: Array<String>, listener: SocialHive.ProfileListener) {
        var parameters = String.format("vidList = %s, listener = %s", vidList, listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.getProfiles(vidList, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun setMyProfile(displayName: String, listener: SocialHive.ProfileListener) {

        // The log records only the listener, not displayName.
        var parameters = String.format("listener = %s", listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.setMyProfile(displayName, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * sendInvitationMessage and sendMessage take the same arguments and differ only in the
     * SocialHiveImpl method they call.
     */
    fun sendInvitationMessage(messageContent: SocialHive.MessageContent , listener: SendMessageListener) {
        var parameters = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.sendInvitationMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }

    fun sendMessage(messageContent: SocialHive.MessageContent , listener: SendMessageListener) {
        var parameters = String.format("messageContent = %s, listener = %s", messageContent.toString(), listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        SocialHiveImpl.sendMessage(messageContent, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, listener: ShowHiveDialogListener) {

        var parameters = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        // This overload sends null as additionalInfo; the log records only vid and the listener,
        // not the dialog type.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, null, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }
    fun showHiveDialog(hiveDialogType: HiveDialogType, vid: String, additionalInfo: String?, listener: ShowHiveDialogListener) {

        var parameters = String.format("vid = %s, listener = %s", vid, listener)
        LoggerImpl.apiCalledLog(TAG, parameters)

        // Forwards additionalInfo, which may be null; the log omits both it and the dialog type.
        SocialHiveImpl.showHiveDialog(hiveDialogType, vid, additionalInfo, listener)

        LoggerImpl.apiReturnLog(TAG, "")
    }
}
