/*
 * Adapts the Facebook social provider to the SocialV4 provider interface by delegating almost
 * every call to the SocialFacebookImpl singleton. It wraps each SocialFacebook listener in an
 * anonymous object that forwards to the matching SocialV4 listener, and converts profile and
 * message objects field by field between the two type families. Request-style methods hand on a
 * null or empty response as an empty string. The handleSocial*Scheme methods each build a
 * JSONObject with "service", "type" and "error_code" fields and pass it to
 * SocialSchemeListener.onResult, even when a put threw partway. sharePhoto is the one flow with
 * its own state: it connects if needed, then hosts a ShareDialog in a launched UI activity, picks
 * a photo, decodes it to a Bitmap, shares it and reports the outcome before finishing that
 * activity.
 */
package com.galvivo.social.provider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.Base64

import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult
import com.facebook.share.Sharer
import com.facebook.share.model.SharePhoto
import com.facebook.share.model.SharePhotoContent
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.SocialV4
import com.galvivo.base.HivePicture
import com.galvivo.logger.LoggerImpl
import com.galvivo.social.SocialFacebookImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

import com.facebook.share.widget.ShareDialog

import org.json.JSONObject

/**
 * A Kotlin object, so one shared instance serves every caller; the adapter is constructed with
 * ProviderType.FACEBOOK, and all per-call state lives in local listener objects rather than in
 * fields here.
 */
object SocialV4ProviderFacebook : SocialV4ProviderAdapter(SocialV4.ProviderType.FACEBOOK) {

    /**
     * This string becomes the "service" value in every scheme JSON built below, so changing it
     * changes what scheme consumers see.
     */
    override fun getServiceName(): String {
        return "facebook"
    }

    /**
     * Always reports false; nothing in this provider checks it.
     */
    override fun isRunningInCloud(): Boolean {
        return false
    }

    /**
     * Uses the static SocialFacebookImpl.isLogin, while every other method goes through
     * getInstance().
     */
    override fun isLogin(): Boolean {
        return SocialFacebookImpl.isLogin()
    }

    /**
     * Returns whatever Int SocialFacebookImpl returns for the request. The wrapper only normalises
     * the payload: a null or "" response is forwarded as "", so the SocialV4 listener never
     * receives null. For example, a failed request with responseData null arrives as (result, "").
     */
    override fun requestUserTokenWithResponseCallback(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance()
            .requestUserTokenWithResponseCallback(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * Same pass-through pattern as the token request; the ResultAPI is forwarded unchanged and
     * only a null payload is replaced by "".
     */
    override fun isAuthorized(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance()
            .isAuthorized(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * The JSONObject, which may be null, is passed to SocialFacebookImpl untouched; this method
     * does no validation of the permissions it contains.
     */
    override fun setFacebookPermissions(
        jsonObject: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return SocialFacebookImpl.getInstance()
            .setFacebookPermissions(jsonObject, object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * Connect request with the same null-to-"" response normalisation; isConnected and disconnect
     * below read and change the connection state this request sets up.
     */
    override fun requestConnect(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance()
            .requestConnect(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * Reads the instance's isConnected property directly; sharePhoto and the two scheme handlers
     * below branch on this same value.
     */
    override fun isConnected(): Boolean {
        return SocialFacebookImpl.getInstance().isConnected
    }

    override fun disconnect() {
        SocialFacebookImpl.getInstance().disconnect()
    }

    /**
     * Converts each SocialFacebook.ProfileFacebook into a new SocialV4FacebookProfile, copying
     * uid, email, username and profileImageUrl as they are, nulls included. A null list yields an
     * empty ArrayList, so the listener is always called with a non-null list plus the original
     * result.
     */
    override fun getMyFacebookProfile(listener: SocialV4FacebookProfileListener) {
        SocialFacebookImpl.getInstance().getMyProfile(object : SocialFacebook.ProfileListener {
            override fun onProfile(result: ResultAPI, list: MutableList<SocialFacebook.ProfileFacebook>?) {
                val socialV4FBProfileList: ArrayList<SocialV4FacebookProfile> = arrayListOf()
                if (list != null) {
                    for (profile: SocialFacebook.ProfileFacebook in list) {
                        // A fresh target object per profile, so the returned list holds no shared
                        // instances.
                        var socialV4FBProfile: SocialV4FacebookProfile = SocialV4FacebookProfile()
                        with(profile) {
                            socialV4FBProfile.uid = uid
                            socialV4FBProfile.email = email
                            socialV4FBProfile.username = username
                            socialV4FBProfile.profileImageUrl = profileImageUrl
                        }
                        socialV4FBProfileList.add(socialV4FBProfile)
                    }
                }
                listener.onProfile(result, socialV4FBProfileList)
            }
        })

    }

    override fun requestInvitationList(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance()
            .requestInvitationList(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    override fun requestReceivedInvite(
        params: JSONObject?,
        listener: SocialV4RequestListener
    ): Int {
        return SocialFacebookImpl.getInstance()
            .requestReceivedInvite(params, object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * Same conversion as getMyFacebookProfile but over the friends list, and each null field is
     * replaced by "", so friend profiles never carry null strings.
     */
    override fun getFacebookFriends(listener: SocialV4FacebookProfileListener) {
        LoggerImpl.i("ProviderFacebook getFacebookFriends")
        SocialFacebookImpl.getInstance().getFriends(object : SocialFacebook.ProfileListener {
            override fun onProfile(result: ResultAPI, list: MutableList<SocialFacebook.ProfileFacebook>?) {
                LoggerImpl.i("ProviderFacebook getFacebookFriends onProfile")
                val socialV4FBProfileList: ArrayList<SocialV4FacebookProfile> = arrayListOf()
                if (list != null) {
                    for (profile: SocialFacebook.ProfileFacebook in list) {
                        var socialV4FBProfile: SocialV4FacebookProfile = SocialV4FacebookProfile()
                        with(profile) {
                            socialV4FBProfile.uid = uid ?: ""
                            socialV4FBProfile.email = email ?: ""
                            socialV4FBProfile.username = username ?: ""
                            socialV4FBProfile.profileImageUrl = profileImageUrl ?: ""
                        }
                        socialV4FBProfileList.add(socialV4FBProfile)
                    }
                }
                listener.onProfile(result, socialV4FBProfileList)
            }
        })
    }

    /**
     * Copies recipients, data, dialogTitle and message into a
     * SocialFacebook.SocialFacebookMessage, then relays the send result to the SocialV4 listener
     * unchanged.
     */
    override fun sendMessageFacebook(
        messageContents: SocialV4FacebookMessage,
        listener: SendMessageFacebookListener
    ) {
        var socialFacebookMessage: SocialFacebook.SocialFacebookMessage = SocialFacebook.SocialFacebookMessage()
        with(messageContents) {
            socialFacebookMessage.recipients = recipients
            socialFacebookMessage.data = data
            socialFacebookMessage.dialogTitle = dialogTitle
            socialFacebookMessage.message = message
        }
        SocialFacebookImpl.getInstance().sendMessageFacebook(
            socialFacebookMessage,
            object : SocialFacebook.SendMessageFacebookListener {
                override fun onSendMessageFacebook(result: ResultAPI) {
                    listener.onSendMessageFacebook(result)
                }
            })
    }

    /**
     * Calls getMyProfile only to learn whether the session works: the profile list is ignored, and
     * on success the token and app id are read from the SocialFacebookImpl instance afterwards.
     */
    override fun handleSocialRequestUserTokenScheme(listener: SocialSchemeListener) {
        SocialFacebookImpl.getInstance()
            .getMyProfile(object : SocialFacebook.ProfileListener {
                override fun onProfile(api: ResultAPI?, list: MutableList<SocialFacebook.ProfileFacebook>?) {
                    val jsonObject: JSONObject = JSONObject()
                    try {
                        jsonObject.put(
                            "service",
                            getServiceName()
                        )
                        jsonObject.put("type", "social/request_user_token")
                        // On success the JSON gets "token", "appid" and error_code 0; otherwise
                        // only error_code -9 is added, with no token fields.
                        if (api!!.isSuccess) {
                            jsonObject.put(
                                "token",
                                SocialFacebookImpl.getInstance().accessToken
                            )
                            jsonObject.put(
                                "appid",
                                SocialFacebookImpl.getInstance().applicationId
                            )
                            jsonObject.put("error_code", 0)
                        } else {
                            jsonObject.put("error_code", -9)
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("handleSocialRequestUserTokenScheme e:" + e.message)
                    }
                    listener.onResult(jsonObject)
                }
            })
    }

    /**
     * Two-stage flow. When not connected it starts a connect and re-enters itself on success; when
     * connected it launches a UI activity that owns a ShareDialog for the rest of the share. Each
     * path ends in a call to listener.onShare.
     */
    override fun sharePhoto(listener: SharePhotoListener) {
        if (!SocialFacebookImpl.getInstance().isConnected) {
            LoggerImpl.i("ProviderFacebook is not connected")
            // The connect result decides the outcome: a token retries the share, a null token
            // reports -8 with SocialResponseFailConnect, cancel reports -6 with
            // SocialCancelConnect, and an error reports -6 with SocialResponseFailConnect plus the
            // exception message.
            SocialFacebookImpl.getInstance().connect(object: FacebookCallback<LoginResult> {
                override fun onSuccess(result: LoginResult) {
                    if (null != result.accessToken) {
                        // Calls sharePhoto again so the isConnected check runs afresh; if it still
                        // reports not connected, another connect is started.
                        sharePhoto(listener)
                    } else {
                        LoggerImpl.d("ProviderFacebook connect was successful, but the accessToken is null")
                        listener.onShare(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.SocialResponseFailConnect,
                                "ProviderFacebook connect was successful, but the accessToken is null"
                            )
                        )
                    }
                }

                override fun onCancel() {
                    LoggerImpl.d("ProviderFacebook connect is canceled")
                    listener.onShare(ResultAPI(-6, ResultAPI.Code.SocialCancelConnect))
                }

                override fun onError(error: FacebookException) {
                    LoggerImpl.d("ProviderFacebook connect is failed. error: ${error.message}")
                    listener.onShare(ResultAPI(-6, ResultAPI.Code.SocialResponseFailConnect, error.message))
                }

            })
        } else {
            // HiveActivity.recentActivity is the host passed to launch; this OnActivityLifecycle
            // object carries the state for one share attempt across the launched activity's
            // callbacks.
            HiveUiActivity.launch(HiveActivity.recentActivity, object : OnActivityLifecycle() {
                // Created on first access, which is registerCallback in onCreate, and reused in
                // onActivityResult so the dialog's result reaches the callback registered there.
                private val callbackManager: CallbackManager by lazy {
                    CallbackManager.Factory.create()
                }
                // Stays true while the share is unresolved. onDestroy uses it to report a failure
                // when the activity goes away without any other outcome having been reported.
                var isInProgress: Boolean = true

                override fun onActivityResult(
                    activity: Activity,
                    requestCode: Int,
                    resultCode: Int,
                    data: Intent?
                ) {
                    // The flag is cleared before forwarding, so when the forwarded result triggers
                    // a share callback and that callback finishes the activity, onDestroy does not
                    // report a second result.
                    super.onActivityResult(activity, requestCode, resultCode, data)
                    isInProgress = false
                    // Forwarding requestCode, resultCode and data to the CallbackManager is what
                    // delivers the ShareDialog's outcome to the FacebookCallback below.
                    callbackManager.onActivityResult(requestCode, resultCode, data)
                }

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    // The dialog is bound to the launched activity, and its callback is registered
                    // before any show call so no result can arrive unregistered.
                    val shareDialog = ShareDialog(activity)
                    shareDialog.registerCallback(callbackManager, object : FacebookCallback<Sharer.Result> {
                        override fun onSuccess(result: Sharer.Result) {
                            LoggerImpl.i("Success Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(0, ResultAPI.Code.Success))
                            // Every share outcome finishes the hosting activity after notifying
                            // the listener, which ends this lifecycle object's work.
                            activity.finish()
                        }

                        override fun onCancel() {
                            LoggerImpl.i("Cancel Facebook sharePhotoContent")
                            listener.onShare(ResultAPI(-6, ResultAPI.Code.SocialCancelSharePhoto))
                            activity.finish()
                        }

                        override fun onError(error: FacebookException) {
                            LoggerImpl.i("Failed Facebook sharePhotoContent")
                            listener.onShare(
                                ResultAPI(
                                    -8,
                                    ResultAPI.Code.SocialResponseFailSharePhoto,
                                    error.message
                                )
                            )
                            activity.finish()
                        }

                    })

                    // canShow is checked before opening the photo picker, so an unsupported dialog
                    // fails at once without asking the user for a picture.
                    if (ShareDialog.canShow(SharePhotoContent::class.java)) {
                        // The picker's listener receives an error code and an encoded string; the
                        // numeric and format arguments are passed straight through to HivePicture.
                        HivePicture.getPictureFromPhotoPicker(
                            2048,
                            "PNG",
                            100,
                            object : HivePicture.HivePictureResultListener {
                                override fun onHivePictureResult(
                                    result: ResultAPI,
                                    base64encodeString: String?
                                ) {
                                    // Code 0 continues to the share, -6 is treated as a user
                                    // cancel, and any other code is treated as a picker failure.
                                    when(result.errorCode) {
                                        0 -> {
                                            // The encoded picture becomes a Bitmap via
                                            // convertStringToBitmap, then a single-photo
                                            // SharePhotoContent.
                                            val photo = SharePhoto.Builder()
                                                .setBitmap(convertStringToBitmap(base64encodeString))
                                                .build()
                                            val content = SharePhotoContent.Builder()
                                                .addPhoto(photo)
                                                .build()
                                            // isInProgress stays true here; it is cleared when the
                                            // dialog's result comes back through onActivityResult.
                                            shareDialog.show(content)
                                        }
                                        -6 -> {
                                            // The flag is cleared before finish so onDestroy does
                                            // not send a second, conflicting result after this
                                            // cancel.
                                            isInProgress = false
                                            LoggerImpl.d("Canceled to get picture from gallery.")
                                            listener.onShare(ResultAPI(-6, ResultAPI.Code.SocialCancelGetPictureFromGallery))
                                            activity.finish()
                                        }
                                        else -> {
                                            // Same ordering as the cancel branch, but reports -8
                                            // with SocialResponseFailGetPictureFromGallery.
                                            isInProgress = false
                                            LoggerImpl.d("Failed to get picture from gallery.")
                                            listener.onShare(ResultAPI(-8, ResultAPI.Code.SocialResponseFailGetPictureFromGallery))
                                            activity.finish()
                                        }
                                    }
                                }

                            })
                    } else {
                        // Reports -8 with SocialResponseFailSharePhoto when the dialog cannot show
                        // photo content; the flag is cleared first for the same onDestroy reason.
                        isInProgress = false
                        LoggerImpl.d("Failed Facebook sharePhotoContent. ShareDialog can not show")
                        listener.onShare(ResultAPI(-8, ResultAPI.Code.SocialResponseFailSharePhoto))
                        activity.finish()
                    }
                }

                override fun onDestroy(activity: Activity) {
                    // Reaching onDestroy with the flag still set means no other branch reported,
                    // for example when the activity is destroyed while the picker or dialog is
                    // open; the listener then gets -8 with SocialResponseFailSharePhoto.
                    if (isInProgress) {
                        LoggerImpl.d("ShareDialog's activity destroy")
                        listener.onShare(
                            ResultAPI(
                                -8,
                                ResultAPI.Code.SocialResponseFailSharePhoto,
                                "ShareDialog's activity destroy"
                            )
                        )
                    }
                    // The superclass teardown runs after the pending result has been reported.
                    super.onDestroy(activity)
                }
            })
        }
    }

    /**
     * Decodes the string as Base64 with NO_WRAP, then decodes those bytes with BitmapFactory. Any
     * exception from either step is logged and yields null. BitmapFactory.decodeByteArray itself
     * returns null for bytes it cannot decode, so callers must expect null from both routes.
     */
    private fun convertStringToBitmap(encodedString: String?): Bitmap? {
        var bitmap: Bitmap?
        try {
            val encodeByte: ByteArray = Base64.decode(encodedString, Base64.NO_WRAP)
            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.size)
        } catch (e: Exception) {
            LoggerImpl.d("Failed convertStringToBitmap(). \nerror: ${e.message}")
            return null
        }
        return bitmap
    }

    /**
     * Uses the same field-by-field copy as sendMessageFacebook; the invited id list from
     * SocialFacebookImpl, possibly null, is passed to the listener unchanged.
     */
    override fun showInvitationDialog(
        inviteContents: SocialV4FacebookMessage,
        listener: ShowInvitationDialogListener
    ) {
        var socialFacebookMessage: SocialFacebook.SocialFacebookMessage = SocialFacebook.SocialFacebookMessage()
        with(inviteContents) {
            socialFacebookMessage.recipients = recipients
            socialFacebookMessage.data = data
            socialFacebookMessage.dialogTitle = dialogTitle
            socialFacebookMessage.message = message
        }
        SocialFacebookImpl.getInstance().showInvitationDialog(
            socialFacebookMessage,
            object : SocialFacebook.ShowInvitationDialogListener {
                override fun onShowInvitationDialog(result: ResultAPI, invited: MutableList<String>?) {
                    listener.onShowInvitationDialog(result, invited)
                }
            })
    }

    /**
     * Synchronous, unlike the profile-based schemes: the answer comes straight from isConnected
     * and onResult runs before this method returns.
     */
    override fun handleSocialIsAuthorizedScheme(listener: SocialSchemeListener) {
        var jsonObject: JSONObject = JSONObject()
        try {
            jsonObject.put(
                "service",
                getServiceName()
            )
            jsonObject.put("type", "social/is_authorized")
            jsonObject.put("error_code", 0)
            // Encoded as 1 or 0 rather than a JSON boolean, while error_code is always 0 on this
            // path.
            jsonObject.put("is_authorized", if (isConnected()) 1 else 0)
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialIsAuthorizedScheme e:" + e.message)
        }
        listener.onResult(jsonObject)
    }

    /**
     * Disconnects only when currently connected; "result" is 1 when a disconnect happened and 0
     * when there was nothing to disconnect. error_code is 0 in both cases.
     */
    override fun handleSocialLogoutScheme(listener: SocialSchemeListener) {
        var jsonObject: JSONObject = JSONObject()
        try {
            jsonObject.put("service", getServiceName())
            jsonObject.put("type", "social/logout")
            jsonObject.put("error_code", 0)
            if (isConnected()) {
                this.disconnect()
                jsonObject.put("result", 1)
            } else {
                jsonObject.put("result", 0)
            }
        } catch (e: Exception) {
            LoggerImpl.w("handleSocialLogoutScheme e:" + e.message)
        }
        listener.onResult(jsonObject)
    }

    /**
     * Fetches the user's own profile and reports its uid and email in the scheme JSON, typed
     * social/request_user_profile.
     */
    override fun handleSocialRequestUserProfileScheme(listener: SocialSchemeListener) {
        SocialFacebookImpl.getInstance()
            .getMyProfile(object : SocialFacebook.ProfileListener {
                override fun onProfile(api: ResultAPI?, list: MutableList<SocialFacebook.ProfileFacebook>?) {
                    var jsonObject: JSONObject = JSONObject()
                    try {
                        jsonObject.put("service", getServiceName())
                        jsonObject.put("type", "social/request_user_profile")
                        // Success needs a successful ResultAPI and a list of exactly one profile;
                        // an empty, null or longer list falls through to error_code -101.
                        if (api!!.isSuccess && !list.isNullOrEmpty() && list.size == 1) {
                            val profile: SocialFacebook.ProfileFacebook = list[0]
                            with(jsonObject) {
                                put("uid", profile.uid)
                                put("email", profile.email)
                                put("error_code", 0)
                            }
                        } else {
                            jsonObject.put(
                                "error_code",
                                -101
                            )
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("handleSocialRequestUserProfileScheme e:" + e.message)
                    }
                    listener.onResult(jsonObject)
                }
            })
    }

    /**
     * Builds the same JSON shape as the profile scheme, typed social/request_friends, with the
     * friends list from getFriends as its source; uid and email come from list[0] on success and
     * error_code is -101 otherwise.
     */
    override fun handleSocialRequestFriendsScheme(listener: SocialSchemeListener) {
        SocialFacebookImpl.getInstance()
            .getFriends(object : SocialFacebook.ProfileListener {
                override fun onProfile(api: ResultAPI?, list: MutableList<SocialFacebook.ProfileFacebook>?) {
                    var jsonObject: JSONObject = JSONObject()
                    try {
                        jsonObject.put("service", getServiceName())
                        jsonObject.put("type", "social/request_friends")
                        if (api!!.isSuccess && !list.isNullOrEmpty() && list.size == 1) {
                            val profile: SocialFacebook.ProfileFacebook = list[0]
                            with(jsonObject) {
                                put("uid", profile.uid)
                                put("email", profile.email)
                                put("error_code", 0)
                            }
                        } else {
                            jsonObject.put(
                                "error_code",
                                -101
                            )
                        }
                    } catch (e: Exception) {
                        LoggerImpl.w("handleSocialRequestFriendsScheme e:" + e.message)
                    }
                    listener.onResult(jsonObject)
                }
            })
    }

    /**
     * Delegates logout with the same null-to-"" response normalisation. Unlike
     * handleSocialLogoutScheme, it does not check isConnected first and returns
     * SocialFacebookImpl's Int.
     */
    override fun logout(listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance()
            .logout(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * The params object goes to SocialFacebookImpl unchanged; only the response payload is
     * normalised for the listener.
     */
    override fun requestUserProfileImage(params: JSONObject?, listener: SocialV4RequestListener): Int {
        return SocialFacebookImpl.getInstance()
            .requestUserProfileImage(params, object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * The content URL is passed through as given and the posting result is relayed unchanged.
     */
    override fun postFacebookWithContentURL(
        contentURL: String,
        listener: PostFacebookListener
    ) {
        SocialFacebookImpl.getInstance().postFacebook(contentURL, object : SocialFacebook.PostFacebookListener {
            override fun onPostFacebook(result: ResultAPI) {
                listener.onPostFacebook(result)
            }
        })
    }

    /**
     * Forwards arbitrary query params. Unlike most request methods here it returns nothing, so any
     * Int SocialFacebookImpl produces is not exposed to the caller.
     */
    override fun queryWithParams(params: JSONObject?, listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance()
            .queryWithParams(params, object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }

    /**
     * Like queryWithParams, this returns no value and forwards the response with null mapped to
     * "".
     */
    override fun sendBusinessModel(listener: SocialV4RequestListener) {
        SocialFacebookImpl.getInstance()
            .sendBusinessModel(object : SocialFacebook.SocialRequestListener {
                override fun onComplete(result: ResultAPI, responseData: String?) {
                    if (responseData.isNullOrEmpty()) {
                        listener.onComplete(result, "")
                    } else {
                        listener.onComplete(result, responseData)
                    }
                }
            })
    }
}
