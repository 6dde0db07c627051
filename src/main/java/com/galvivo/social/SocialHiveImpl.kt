/*
 * Gives the SDK's social features one entry point: in-app web dialogs, friend and profile lookups,
 * messaging, guest sign-in, save data and a locally stored list of signed-in accounts. Most entry
 * points first check AuthImpl.isInitialize, then hand a lambda to HiveGraph or AuthNetwork and
 * turn the outcome into one call on the caller's listener. Many of them start a raw Thread, so
 * listeners may be called on a background thread. asyncRequest routes string sub-paths to the
 * private request methods. Shared state sits in this singleton: isAuthHubInProgress guards the hub
 * dialogs, uidToVid caches uid-to-vid pairs, and stored accounts persist as JSON under
 * SocialKeys.STORED_USER_INFO.
 */
package com.galvivo.social

import android.content.Intent
import android.text.TextUtils

import androidx.collection.ArrayMap

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.auth.AuthNetwork
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Crypto
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesService
import com.galvivo.protocol.socialapi.AcaLoginPlayGamesServiceSet
import com.galvivo.protocol.socialapi.AcaUserQuitRequest
import com.galvivo.protocol.socialapi.DeviceRegistered
import com.galvivo.protocol.socialapi.GuestGenerate
import com.galvivo.protocol.socialapi.GuestKey
import com.galvivo.protocol.socialapi.GuestLogin
import com.galvivo.protocol.socialapi.GuestStatusSaveData
import com.galvivo.protocol.socialapi.ProfileGetUser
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
import com.galvivo.protocol.socialfriendapi.FriendsFacebookRequest
import com.galvivo.protocol.socialfriendapi.FriendsReceiveList
import com.galvivo.protocol.socialfriendapi.FriendsRejectRequest
import com.galvivo.protocol.socialfriendapi.FriendsRequest
import com.galvivo.protocol.socialfriendapi.MessageNotiCount
import com.galvivo.protocol.socialfriendapi.MessageWrite
import com.galvivo.protocol.socialotherapi.SaveDataDelete
import com.galvivo.protocol.socialotherapi.SaveDataDownload
import com.galvivo.protocol.socialotherapi.SaveDataUpload
import com.galvivo.protocol.socialotherapi.UploadImage
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

@Suppress("HideInJniConverter", "InternalDetektRules")
object SocialHiveImpl : HiveSocial {
    /**
     * Set only by setAuthDialogClear and never reset by this object. While true, authHub leaves
     * out the clear-background extra, so the UI activity uses its own default.
     */
    internal var isClear: Boolean = false
    /**
     * Busy flag shared by authHub, logoutHub, guestAcquireUid and guestBind. Each of them returns
     * -8 while it is true and sets it to true before launching its dialog. This object only ever
     * sets it to true.
     */
    internal var isAuthHubInProgress = false

    /**
     * Exposed only through setGuestLoginButton and getGuestLoginButton. Nothing else in this
     * object reads it.
     */
    private var isShowGuestLoginButton: Boolean = false

    /**
     * One stored account, keyed by uid in the map from loadStoredUserInfoMap. The empty defaults
     * are what searchStoredUserInfoFromUid returns when no entry matches, and callers test
     * peppermint length to tell that case apart.
     */
    data class StoredUserInfo(
        var uid: String = "",
        var peppermint: String = "",
        var sessionKey: String = ""
    )

    /**
     * Filled only by sendMessageWithParam after a successful uid/vid lookup, and read by
     * getVidFromUidWithMap. Pairs whose uid or vid is empty or "0" are never put in.
     */
    private val uidToVid = HashMap<String, String>()

    /**
     * Largest number of uids sent in one profileGetUserEx/profileGetUser call. Longer lists are
     * split by getPagedUidList.
     */
    private const val PROFILE_LIST_PAGE_SIZE = 300

    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    /**
     * The listener is called synchronously with error -7 when Auth is not initialized, while the
     * method itself returns -9. A return of 0 only means the dialog launch was requested.
     */
    override fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onShowHiveDialogWithData(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        LoggerImpl.i("showHiveDialog subpath : $subpath")
        showHiveSocialDialog(subpath, listener)
        return 0
    }

    /**
     * This overload and the next one differ only in which listener slot is filled.
     * internalShowHiveDialog calls whichever listener is non-null.
     */
    override fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogListener) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, listener, null)
    }

    fun showHiveDialog(hiveDialogType: SocialHive.HiveDialogType, vid: String, additionalInfo: String?, listener: SocialHive.ShowHiveDialogDataListener) {
        internalShowHiveDialog(hiveDialogType, vid, additionalInfo, null, listener)
    }

    override fun getVersionInfo(): Map<String, String> {
        return super.getVersionInfo()
    }

    /**
     * Both listeners are optional, and each result is sent to every non-null one. Failures are
     * reported synchronously: -7 when Auth is not initialized, -9 when a MYINQUIRY dialog is asked
     * for with no stored peppermint.
     */
    private fun internalShowHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo: String?,
        resultListener: SocialHive.ShowHiveDialogListener?,
        dataListener: SocialHive.ShowHiveDialogDataListener?
    ) {
        if (!AuthImpl.isInitialize) {
            LoggerImpl.d("[SocialHiveImpl] Need Auth initialize first.")
            resultListener?.onShowHiveDialog(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""))
            dataListener?.onShowHiveDialogWithData(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // A blank or missing peppermint is treated as "not logged in" for the MYINQUIRY check
        // below.
        val peppermint = Property.INSTANCE.getValue(SocialKeys.PEPPERMINT)
        // MYINQUIRY can only be shown to a logged-in account
        if (hiveDialogType != SocialHive.HiveDialogType.MYINQUIRY || !peppermint.isNullOrBlank()) {
            // The URL is resolved on a new thread because findShowHiveDialogUrl may call
            // AuthNetwork's getUid with a synchronous request(). The activity launch is made from
            // that same thread once the URL is known.
            val t = Thread {
                val url = findShowHiveDialogUrl(hiveDialogType, vid)
                val intent = Intent()
                intent.putExtra("hive_ui_clear_background", true)
                HiveUiActivity.launch(
                    HiveActivity.recentActivity,
                    intent,
                    InternalShowHiveDialogLifecycle(hiveDialogType, url, additionalInfo, resultListener, dataListener)
                )
            }
            t.start()
            return
        }

        LoggerImpl.d("[SocialHiveImpl] Need account log in first.")
        resultListener?.onShowHiveDialog(ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession))
        dataListener?.onShowHiveDialogWithData(ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession), null)
    }

    /**
     * Maps each dialog type to a base URL from UrlManager. Types with no case here, such as
     * MYINQUIRY, fall through and yield an empty string. Only MESSAGE uses vid, to open a single
     * conversation.
     */
    private fun findShowHiveDialogUrl(hiveDialogType: SocialHive.HiveDialogType, vid: String): String {
        var url = ""
        when (hiveDialogType) {
            SocialHive.HiveDialogType.HOME -> url = UrlManager.SocialWeb.home
            SocialHive.HiveDialogType.INQUIRY, SocialHive.HiveDialogType.CHATBOT -> url = UrlManager.CustomerCenter.inquiry
            SocialHive.HiveDialogType.GAME -> url = UrlManager.SocialWeb.game
            SocialHive.HiveDialogType.USER -> url = UrlManager.SocialWeb.profile
            SocialHive.HiveDialogType.EDIT_PROFILE_PICTURE -> url = UrlManager.SocialWeb.editProfilePicture
            SocialHive.HiveDialogType.EDIT_FACEBOOK -> url = UrlManager.SocialWeb.editFacebook
            SocialHive.HiveDialogType.MESSAGE -> {
                val message = UrlManager.SocialFriendWeb.message
                // A blank vid opens the plain message list. Otherwise the vid must be turned into
                // a uid, first from HiveUserCache and then from the server.
                if (vid.isNotBlank()) {
                    val profile = HiveUserCache.getProfileByVID(vid)
                    if (profile == null) {
                        // The server result is only used when exactly one uid comes back for the
                        // one vid sent. Any other outcome leaves url empty, and the message list
                        // is opened instead.
                        val response = AuthNetwork.LoginCenter.getUid(arrayListOf(vid)).request().response
                        if (response.isSuccess && response.uidList.size == 1) {
                            url = response.uidList[0]
                        }
                    } else {
                        val uid = profile.uid
                        if (uid != null) {
                            url = uid
                        }
                    }
                    // For example, a vid resolving to uid "123" gives "<message>/view/123", while
                    // an unresolved vid gives just "<message>.
                    url = if (url.isNotBlank()) "$message/view/$url" else message
                    LoggerImpl.i("SOCIAL_URL_TEST", url)
                } else {
                    url = message
                }
            }
            else -> {
            }
        }
        LoggerImpl.i("SOCIAL_URL_TEST", url)
        return url
    }

    /**
     * Public form without paging parameters. It delegates to the private overload with a null
     * GetFriendsParam.
     */
    fun getFriends(friendType: SocialHive.FriendType, listener: SocialHive.ProfileListener) {
        getFriends(friendType, null, listener)
    }

    /**
     * Two requests run in sequence. HiveGraph.getFriends gives the friend profiles, then
     * LoginCenter.getVid maps their uids to vids. Each path through the callback ends in one
     * onProfile call.
     */
    private fun getFriends(friendType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }
        val callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit = { resultAPI, profileList ->
            if (resultAPI.isSuccess) {
                try {
                    val uidList = ArrayList<String>()

                    // A null uid becomes "" rather than being skipped, so index i in uidList still
                    // matches profileList[i] when vids are copied back.
                    for (profileHive in profileList) {
                        uidList.add(profileHive.uid ?: "")
                    }

                    AuthNetwork.LoginCenter.getVid(uidList).request {
                        if (it.response.isSuccess) {
                            try {
                                // Vids are assigned by position only when the counts match. If the
                                // server returns a different number, every profile keeps its old
                                // vid, yet the result is still cached and reported as success.
                                if (uidList.size == it.response.vidList.size) {
                                    val length = it.response.vidList.size
                                    for (i in 0 until length) {
                                        profileList[i].vid = it.response.vidList[i]
                                    }
                                }

                                // Cached before the listener runs, so
                                // HiveUserCache.getProfileByVID can find these friends in later
                                // vid-based calls.
                                HiveUserCache.addProfiles(profileList)

                                listener.onProfile(resultAPI, profileList)
                            } catch (exception: Exception) {
                                exception.printStackTrace()
                                listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), profileList)
                            }
                        } else {
                            listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
                        }
                    }
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    listener.onProfile(ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
                }
            } else {
                listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
            }
        }
        HiveGraph.getFriends(false, friendType, getFriendsParam, callback)
    }

    /**
     * Like getFriends, but it also fills profile images through profileGetUserEx in pages of
     * PROFILE_LIST_PAGE_SIZE. The vid lookup is skipped for "v0" accounts. Returns -9 after
     * reporting -7 when Auth is not initialized, otherwise 0 once the worker thread has started.
     */
    private fun getFriendsEx(friendsType: SocialHive.FriendType, getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("getFriendsEx")
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        // HiveGraph.getFriends is called from this thread with true as its first argument, where
        // getFriends passes false.
        val t = Thread {
            val callback: (ResultAPI, ArrayList<SocialHive.ProfileHive>) -> Unit = { resultAPI, profileList ->
                if (resultAPI.isSuccess) {
                    try {
                        val uidList = ArrayList<String>()
                        for (profileHive in profileList) {
                            uidList.add(profileHive.uid ?: "")
                        }

                        Thread {
                            // Page count is 1 plus size/300 only above 300 entries. For example,
                            // 650 uids give 1 + 2 = 3 pages covering 0..299, 300..599 and
                            // 600..649, while exactly 300 gives 1 page.
                            val uidListPages = 1 + if (profileList.size > PROFILE_LIST_PAGE_SIZE) profileList.size / PROFILE_LIST_PAGE_SIZE else 0
                            LoggerImpl.i("[SocialHiveImpl] getFriendsEx, profileList.size : ${profileList.size}, uidListPages : $uidListPages")

                            for (pageCnt in 0 until uidListPages) {
                                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, pageCnt : $pageCnt")

                                // The whole uidList is copied into an array again for each page,
                                // and getPagedUidList slices it.
                                val pagedUidList = getPagedUidList(uidList.toTypedArray(), pageCnt)
                                LoggerImpl.dL("[SocialHiveImpl] getFriendsEx, targetUidList.size : ${pagedUidList.size}")

                                // With exactly 600 uids the formula gives 3 pages, and the third
                                // slice, 600..599, is empty. This check stops an empty request
                                // from being sent.
                                if (pagedUidList.isNotEmpty()) {
                                    HiveGraph.profileGetUserEx(pagedUidList) { resultAPI, result, exList ->
                                        if (resultAPI == 0) {
                                            for (ex in exList) {
                                                // Matching is by uid equality, so a uid that appears
                                                // twice in profileList gets the same image on every
                                                // copy.
                                                for (profile in profileList.iterator()) {
                                                    if (profile.uid.equals(ex.userId)) {
                                                        profile.profileImageUrl = ex.profileImg
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Vid mapping only happens for accounts whose vidType is not "v0". For
                            // "v0" the profiles go to the listener without vids and are not added
                            // to HiveUserCache.
                            if (HiveLifecycle.getAccount().vidType != "v0") {
                                LoggerImpl.i("[SocialHiveImpl] getFriendsEx, find vid")

                                // Synchronous getVid call on this worker thread. A failed response
                                // ends the thread with a network error and null profiles.
                                val getVidRequest = AuthNetwork.LoginCenter.getVid(uidList).request()
                                if (getVidRequest.response.isSuccess) {
                                    try {
                                        if (uidList.size == getVidRequest.response.vidList.size) {
                                            val length = getVidRequest.response.vidList.size
                                            for (i in 0 until length) {
                                                profileList[i].vid = getVidRequest.response.vidList[i]
                                            }
                                        }

                                        HiveUserCache.addProfiles(profileList)
                                    } catch (exception: Exception) {
                                        LoggerImpl.w("getFriendsEx, Exception : $exception")
                                        listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), profileList)
                                        return@Thread
                                    }
                                } else {
                                    listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
                                    return@Thread
                                }
                            }

                            // The success result is a fresh ResultAPI, not the one
                            // HiveGraph.getFriends returned.
                            listener.onProfile(ResultAPI(), profileList)
                        }.start()
                    } catch (throwable: Throwable) {
                        throwable.printStackTrace()
                        listener.onProfile(ResultAPI(-99, ResultAPI.Code.SocialHIVEResponseFailGetFriends, ""), null)
                    }
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
                }
            }
            HiveGraph.getFriends(true, friendsType, getFriendsParam, callback)
        }
        t.start()

        return 0
    }

    /**
     * Public entry without paging parameters. The return code comes straight from the private
     * overload.
     */
    fun getFriendsEx(friendsType: SocialHive.FriendType, listener: SocialHive.ProfileListener): Int {
        return getFriendsEx(friendsType, null, listener)
    }

    /**
     * Returns the slice of fullUidList for a zero-based page. For example, 650 uids on page 2 give
     * start 600, a raw end of 899, clamped to 649, so 50 uids. Pages past the end yield an empty
     * list, because the range start..end is then empty.
     */
    private fun getPagedUidList(fullUidList: Array<String>, pageNum: Int, pageSize: Int = PROFILE_LIST_PAGE_SIZE): ArrayList<String> {
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, fullUidList.size : ${fullUidList.size}")
        // Both bounds are inclusive. Page 1 with size 300 covers indices 300..599.
        val startIndex = pageNum * pageSize
        var endIndex = (pageNum + 1) * pageSize - 1
        val lastIndex = fullUidList.size - 1
        // Clamp so the last page can be shorter than pageSize without going past the array.
        if (endIndex > lastIndex) {
            endIndex = lastIndex
        }
        val pagedUidList = ArrayList<String>()
        for (cnt in startIndex..endIndex) {
            pagedUidList.add(fullUidList[cnt])
            LoggerImpl.i("[SocialHiveImpl] getPageUidList, cnt : $cnt, uid : ${fullUidList[cnt]}")
        }
        LoggerImpl.i("[SocialHiveImpl] getPageUidList, pagedUidList.size : ${pagedUidList.size}")
        return pagedUidList
    }

    /**
     * Writes profiles into the given jsonData and returns that same object. A single profile of
     * any type other than "friend" or "users" becomes flat top-level fields. Everything else
     * becomes an array under "friend_list" for type "friend", or under "user_list" for all other
     * types.
     */
    internal fun getJSONFromProfileHive(type: String, jsonData: JSONObject, profileList: ArrayList<SocialHive.ProfileHive>?): JSONObject {
        LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive")
        if (profileList != null) {
            try {
                // The size test is <= 1 and type "friend" or "users" always takes the array form,
                // so even a single friend comes back as a one-element friend_list.
                if (profileList.size <= 1 && type != "friend" && type != "users") {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size is 1")
                    jsonData?.put("uid", profileList[0].uid)
                    jsonData?.put("id", profileList[0].identifier)
                    jsonData?.put("name", profileList[0].userName)
                    jsonData?.put("fbid", profileList[0].facebookId)
                    jsonData?.put("googleplus_id", profileList[0].googleplusId)
                    jsonData?.put("sinaweibo_id", null)
                    jsonData?.put("email", profileList[0].email)
                    jsonData?.put("picture", profileList[0].profileImageUrl)
                    jsonData?.put("country", profileList[0].country)
                    jsonData?.put("birthday", profileList[0].birthday)
                    jsonData?.put("gender", profileList[0].gender)
                    jsonData?.put("cached", profileList[0].cached)
                    jsonData?.put("is_test_account", profileList[0].testAccount)
                    jsonData?.put("comment", profileList[0].comment)
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonData set")
                } else {
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, profileList size : ${profileList.size}")
                    // Friend entries carry relationship flags instead of the email, birthday and
                    // gender fields that user entries carry.
                    val jsonArray = JSONArray()
                    for (i in 0 until profileList.size) {
                        val profileJson = JSONObject()
                        if (type == "friend") {
                            profileJson.put("uid", profileList[i].uid)
                            profileJson.put("id", profileList[i].identifier)
                            profileJson.put("name", profileList[i].userName)
                            profileJson.put("fbid", profileList[i].facebookId)
                            profileJson.put("picture", profileList[i].profileImageUrl)
                            profileJson.put("country", profileList[i].country)
                            profileJson.put("game_friend", profileList[i].gameFriend)
                            profileJson.put("is_test_account", profileList[i].testAccount)
                            // Each flag starts false, and the when below turns on only the one for
                            // the profile's relationRoute. Routes other than these four leave all
                            // four false.
                            profileJson.put("is_facebook", false)
                            profileJson.put("is_hive", false)
                            profileJson.put("is_game", false)
                            profileJson.put("is_contact", false)
                            when (profileList[i].relationRoute) {
                                SocialHive.HiveRelationRoute.HIVE -> profileJson.put("is_hive", true)
                                SocialHive.HiveRelationRoute.FACEBOOK -> profileJson.put("is_facebook", true)
                                SocialHive.HiveRelationRoute.GAME -> profileJson.put("is_game", true)
                                SocialHive.HiveRelationRoute.CONTACT -> profileJson.put("is_contact", true)
                                else -> {
                                }
                            }
                        } else {
                            profileJson.put("uid", profileList[i].uid)
                            profileJson.put("id", profileList[i].identifier)
                            profileJson.put("name", profileList[i].userName)
                            profileJson.put("fbid", profileList[i].facebookId)
                            profileJson.put("googleplus_id", profileList[i].googleplusId)
                            profileJson.put("sinaweibo_id", null)
                            profileJson.put("email", profileList[i].email)
                            profileJson.put("picture", profileList[i].profileImageUrl)
                            profileJson.put("country", profileList[i].country)
                            profileJson.put("birthday", profileList[i].birthday)
                            profileJson.put("gender", profileList[i].gender)
                            profileJson.put("cached", profileList[i].cached)
                            profileJson.put("is_test_account", profileList[i].testAccount)
                            profileJson.put("comment", profileList[i].comment)
                        }
                        jsonArray.put(profileJson)
                    }
                    LoggerImpl.i("[SocialHiveImpl] getJSONFromProfileHive, jsonArr set")
                    // A "users" or any other non-friend type with several profiles lands in
                    // "user_list".
                    if (type == "friend") {
                        jsonData?.put("friend_list", jsonArray)
                    } else {
                        jsonData?.put("user_list", jsonArray)
                    }
                }
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
        }
        // jsonData itself comes back, with whatever was added to it.
        return jsonData
    }

    /**
     * Builds the JSON handed back from a social dialog, using jsonData itself when given and a new
     * object otherwise. error_msg is always overwritten from result. error_code is set from the
     * result code: -99 gives 1100, -6 gives 2001 and 0 gives 0, and any other code leaves what was
     * there.
     */
    internal fun getSocialDialogResultJson(result: ResultAPI, jsonData: JSONObject?): JSONObject {
        LoggerImpl.i("getSocialDialogResultJson")
        // When jsonData is non-null it is changed in place, so the caller's object also gains
        // these fields.
        val resultJson = jsonData ?: JSONObject()
        try {
            resultJson.put("error_msg", result.errorMessage)
            // error code 1801 set by the web page is kept as it is
            if (!resultJson.has("error_code") || resultJson.optInt("error_code", -1) != 1801) {
                // For example, jsonData {"error_code":1801} with a -99 result keeps 1801, while
                // jsonData without error_code and a -99 result gets 1100.
                when (result.errorCode) {
                    -99 -> resultJson.put("error_code", 1100)
                    -6 -> resultJson.put("error_code", 2001)
                    0 -> resultJson.put("error_code", 0)
                }
            }
        } catch (exception: Exception) {
            LoggerImpl.w("getSocialDialogResultJson, exception : $exception")
        }
        return resultJson
    }

    /**
     * For example, "message/list" is appended to the SocialFriendWeb base, while "profile/x" or
     * any other prefix goes to the SocialWeb base. subpath is concatenated as is, without a
     * separator.
     */
    internal fun getUrlWithSubpath(subpath: String): String {
        if (subpath.startsWith("message")) {
            return UrlManager.SocialFriendWeb.undefinedRequest + subpath
        }
        return UrlManager.SocialWeb.undefinedRequest + subpath
    }

    fun getGuestLoginButton(): Boolean {
        return isShowGuestLoginButton
    }

    /**
     * Returns -9 after reporting -7 when Auth is not initialized, otherwise 0 once the request is
     * queued. On failure the server JSON is dropped and the listener gets null.
     */
    fun getInvitations(getFriendsParam: SocialHive.GetFriendsParam?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        // Success builds a new ResultAPI instead of passing on the one from HiveGraph.
        val callback: (ResultAPI, JSONObject) -> Unit = { resultAPI, json ->
            if (resultAPI.isSuccess) {
                listener.onComplete(ResultAPI(), json)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGetFriends, ""), null)
            }
        }

        HiveGraph.getInvitations(getFriendsParam, callback)

        return 0
    }

    /**
     * Single-request version. The profile from userMe is cached and returned as a one-element
     * list, and a null profile counts as failure even when the request succeeded.
     */
    fun getMyProfile(listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        // The UserMe response object is ignored. Only the parsed profile is used.
        val callback: (ResultAPI, UserMe, SocialHive.ProfileHive?) -> Unit = { resultAPI, result, profile ->
            if (resultAPI.isSuccess && profile != null) {
                val list: ArrayList<SocialHive.ProfileHive> = arrayListOf(profile)
                HiveUserCache.addProfile(profile)
                listener.onProfile(resultAPI, list)
            } else {
                listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, ""), null)
            }
        }

        HiveGraph.userMe(callback)
    }

    /**
     * Extended version used by asyncRequest "user/me". userMeEx gives the profile, then
     * profileGetUserEx adds image and display name. Returns -9 when Auth is not initialized,
     * otherwise 0 once the worker thread is started.
     */
    fun getMyProfileEx(listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("getMyProfileEx")
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        val t = Thread {
            val callback: (ResultAPI, UserMeEx, SocialHive.ProfileHive?) -> Unit = { resultAPI, result, profileHive ->
                if (resultAPI.isFailure) {
                    listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.response.errorMsg), null)
                } else if (profileHive != null && !profileHive.uid.isNullOrEmpty()) {
                    val idList = ArrayList<String>()
                    idList.add(profileHive.uid ?: "")
                    // The profile is cached and reported even when profileGetUserEx fails. It then
                    // keeps the image and name that userMeEx gave.
                    HiveGraph.profileGetUserEx(idList) { resultAPI, result, exList ->
                        if (resultAPI == 0) {
                            for (ex in exList) {
                                if (profileHive.uid.equals(ex.userId)) {
                                    profileHive.profileImageUrl = ex.profileImg
                                    profileHive.userName = ex.profileName
                                }
                            }
                        }
                        HiveUserCache.addProfile(profileHive)
                        listener.onProfile(ResultAPI(), arrayListOf(profileHive))
                    }
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetMyProfile, "My profile info is null or empty."), null)
                }
            }
            HiveGraph.userMeEx(callback)
        }
        t.start()

        return 0
    }

    /**
     * Answers synchronously: the listener is called before the method returns, and the return
     * value is always 0.
     */
    fun getOauthAccessToken(listener: SocialHive.AsyncRequestListener): Int {
        val resultAPI: ResultAPI
        val json: JSONObject?

        val accessToken = HiveLifecycle.getAccount().oauthToken?.accessToken ?: ""
        val errorCode: Int
        val errorMessage: String

        // Sign-in is checked before the token, so a signed-out user gets "Sign-in is required."
        // even when a stale token is present.
        when {
            !HiveLifecycle.isSignIn() -> {
                resultAPI = ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession)
                errorCode = 1300
                errorMessage = "Sign-in is required."
            }
            accessToken.isBlank() -> {
                resultAPI = ResultAPI(-9, ResultAPI.Code.SocialHIVEInvalidSession)
                errorCode = 1300
                errorMessage = "Access token does not exist."
            }
            else -> {
                resultAPI = ResultAPI()
                errorCode = 0
                errorMessage = "Success"
            }
        }

        // access_token is always included and is empty on the two failure paths. If building the
        // JSON throws, the listener gets null instead.
        json = runCatching {
            JSONObject().apply {
                put("error_code", errorCode)
                put("error_msg", errorMessage)
                put("access_token", accessToken)
            }
        }.getOrNull()

        listener.onComplete(resultAPI, json)

        return 0
    }

    /**
     * No initialization check here, unlike the other entry points. A failed request passes null
     * rather than a badge.
     */
    fun getBadgeInfo(listener: SocialHive.SocialBadgeListener) {
        val callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit = { resultAPI, result, badge ->
            if (resultAPI.isSuccess) {
                listener.onSocialBadge(resultAPI, badge)
            } else {
                listener.onSocialBadge(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetBadgeInfo, ""), null)
            }
        }
        HiveGraph.messageNotiCount(callback)
    }

    /**
     * Reached through asyncRequest "device/registered". The server's content JSON is passed to the
     * listener whether or not the request succeeded.
     */
    private fun getDeviceRegistered(listener: SocialHive.AsyncRequestListener): Int {
        val callback: (ResultAPI, DeviceRegistered) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorDeviceRegistered, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestDeviceRegistered(callback)
        return 0
    }

    fun getAuthDialogClear(): Boolean {
        return isClear
    }

    /**
     * Resolves vids to full profiles. Cached vids are looked up in HiveUserCache, the rest are
     * turned into uids by LoginCenter.getUid, and HiveGraph.users fetches every uid in one call.
     * Vids that do not resolve come back as profiles with a null uid, so every requested vid
     * appears in the result.
     */
    fun getProfiles(vidLists: Array<String>?, listener: SocialHive.ProfileListener?) {
        if (!AuthImpl.isInitialize) {
            listener?.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }
        if (vidLists.isNullOrEmpty()) {
            listener?.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists is null or empty"), null)
            return
        }

        // Everything after the argument checks runs on this thread, because getUid is a
        // synchronous request().
        val t = Thread {
            // Starts as every requested vid. Each vid gets removed once it is matched to a
            // profile, and what remains at the end becomes the placeholder entries.
            val remainVidList = ArrayList(vidLists.toMutableList())
            val uidToVidMap = ArrayMap<String?, String>()
            // A duplicated vid in the input is removed from remainVidList only once per match, and
            // maps to a single key in uidToVidMap.
            for (vid in vidLists) {
                val profile = HiveUserCache.getProfileByVID(vid)
                if (profile != null) {
                    remainVidList.remove(vid)
                    uidToVidMap[profile.uid] = vid
                }
            }

            // Only vids missing from the cache go to the server, so a fully cached request makes
            // no getUid call.
            if (remainVidList.isNotEmpty()) {
                val request = AuthNetwork.LoginCenter.getUid(remainVidList).request()
                if (!request.response.isSuccess) {
                    listener?.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, request.response.error), null)
                    return@Thread
                }
                // The server answer is positional. Any count mismatch aborts the whole call,
                // because no uid could be paired with its vid.
                if (remainVidList.size != request.response.uidList.size) {
                    listener?.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Request vidLists has not vaild vid"), null)
                    return@Thread
                }
                for (i in 0 until request.response.uidList.size) {
                    val uid = request.response.uidList[i]
                    val vid = remainVidList[i]
                    // A blank or "0" uid means the vid has no user. Such vids stay in
                    // remainVidList and are later returned as placeholders.
                    if (!uid.isBlank() && uid != "0") {
                        uidToVidMap[uid] = vid
                    }
                }
            }

            // The profile count must equal the number of distinct uids requested. For example, 3
            // uids that come back as 2 profiles fail the whole call rather than returning a
            // partial list.
            val callback: (ResultAPI, Users, ArrayList<SocialHive.ProfileHive>) -> Unit = { resultAPI, result, profileList ->
                if (resultAPI.isFailure) {
                    listener?.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.response.errorMsg), null)
                } else if (profileList.size != uidToVidMap.size) {
                    listener?.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "Response profile does not match vid count"), null)
                } else {
                    // Each profile gets its vid back through uidToVidMap. Only real profiles are
                    // cached, not the null-uid placeholders added after.
                    val retProfileList = ArrayList<SocialHive.ProfileHive>()
                    for (profile in profileList) {
                        profile.vid = uidToVidMap[profile.uid]
                        retProfileList.add(profile)
                        profile.vid?.let { remainVidList.remove(it) }
                    }

                    HiveUserCache.addProfiles(retProfileList)

                    // vids without a matching user are returned with an empty uid
                    for (vid in remainVidList) {
                        val profile = SocialHive.ProfileHive().apply {
                            this.vid = vid
                            this.uid = null
                        }
                        retProfileList.add(profile)
                    }

                    listener?.onProfile(ResultAPI(), retProfileList)
                }
            }

            // ArrayMap keys are declared String? because a cached profile may have a null uid. The
            // keys are cast to Set<String> for HiveGraph.users.
            @Suppress("UNCHECKED_CAST")
            HiveGraph.users(uidToVidMap.keys as Set<String>, callback)
        }
        t.start()
    }

    /**
     * The name aside, this maps uids to vids: it calls LoginCenter.getVid on a new thread. A count
     * mismatch is reported as -8 and a request failure as -1, each with a null list.
     */
    fun getUidFromVid(uidList: ArrayList<String>, listener: SocialHive.GetVidListener) {
        val t = Thread {
            val retVidList = ArrayList<String>()
            val request = AuthNetwork.LoginCenter.getVid(uidList).request()
            if (request.response.isSuccess) {
                // The vids are copied in server order, so retVidList[i] belongs to uidList[i].
                if (uidList.size == request.response.vidList.size) {
                    var index = 0
                    while (index < request.response.vidList.size) {
                        retVidList.add(request.response.vidList[index])
                        ++index
                    }
                    listener.onComplete(ResultAPI(0, ResultAPI.Code.Success), retVidList)
                } else {
                    listener.onComplete(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFail, "invalid vid included"), null)
                }
            } else {
                listener.onComplete(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFail, "getVid response fail"), null)
            }
        }
        t.start()
    }

    /**
     * Returns "0" when the uid has never been stored by sendMessageWithParam, otherwise the mapped
     * vid.
     */
    fun getVidFromUidWithMap(uid: String): String? {
        var vid: String? = "0"

        if (uidToVid.containsKey(uid)) {
            vid = uidToVid[uid]
        }

        return vid
    }

    /**
     * Returns -8 without calling the listener when another hub dialog is in progress. Otherwise it
     * marks one as in progress, opens the guest-acquire page and returns 0 at once.
     */
    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestAcquireUid is already process")
            return -8
        }

        // Set before the dialog is launched, so a second call made while the first is still
        // opening is turned away.
        isAuthHubInProgress = true

        showGuestApiDialog(UrlManager.SocialWeb.guestAcquire, GuestAcquireUidDataListener(listener))

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Same guard and return codes as guestAcquireUid. The page path is built as
     * "<guestBind>/<guestUid>/<candidateUid>".
     */
    fun guestBind(guestUid: String, candidateUid: String, listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("guestBind is already process")
            return -8
        }

        isAuthHubInProgress = true

        showGuestApiDialog(UrlManager.SocialWeb.guestBind + "/" + guestUid + "/" + candidateUid, GuestBindDataListener(listener))

        LoggerImpl.i("guestBind return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * True when a stored entry exists for the current uid with a non-empty peppermint. An unknown
     * or empty uid yields the default StoredUserInfo, whose empty peppermint gives false.
     */
    fun isCurrentUserStoredInfo(): Boolean {
        LoggerImpl.i("removeServerPeppermintCookie")
        val storedUserInfo = searchStoredUserInfoFromUid(AuthImpl.peppermintCurrentUid)
        return 0 < storedUserInfo.peppermint.length
    }

    /**
     * Routes a sub-path to the matching request method. The return value is that method's result,
     * so 0 means the request was started. -9 means it was rejected, either because jsonData was
     * null, a parameter model failed to parse, or Auth was not initialized. Unknown paths are sent
     * to the server as raw requests.
     */
    fun asyncRequest(subPath: String, jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        when (subPath) {
            "guest/create" -> {
                return requestGuestCreate(listener)
            }

            "guest/auth" -> {
                // Every branch that needs parameters returns -9 on null jsonData, without calling
                // the listener.
                if (jsonData == null) {
                    return -9
                }

                // toDataModel may throw on bad fields. The catch below swallows that and the
                // branch returns -9, again without a listener call.
                val guestAuthParam = SocialHive.GuestAuthParam()
                try {
                    guestAuthParam.toDataModel(jsonData)
                    return requestGuestAuth(guestAuthParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "guest/status_savedata" -> {
                if (jsonData == null) {
                    return -9
                }

                val guestStatusSaveDataParam = SocialHive.GuestStatusSaveDataParam()
                try {
                    guestStatusSaveDataParam.toDataModel(jsonData)

                    return requestGuestStatusSaveData(guestStatusSaveDataParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "users" -> {
                try {
                    if (jsonData != null && jsonData.has("uid_list")) {
                        val jsonUidArray: JSONArray = jsonData.getJSONArray("uid_list")
                        // Json Array -> Array<String>
                        val uidArray: Array<String> = Array(jsonUidArray.length()) { "" }
                        // Copies each array element as a string, so uid_list [123, "456"] becomes
                        // ["123", "456"].
                        for (idx in 0 until jsonUidArray.length()) {
                            uidArray[idx] = jsonUidArray.optString(idx)
                        }

                        return requestUsersInfoWithUidList(uidArray, AsyncRequestUsersListener(subPath, listener))
                    }
                    return -9
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    return -9
                }
            }

            "user/me" -> {
                // The Async*Listener wrappers adapt profile, message or friend callbacks to the
                // caller's AsyncRequestListener and carry subPath with them.
                return getMyProfileEx(AsyncRequestUserListener(subPath, listener))
            }

            "message/write" -> {
                if (jsonData == null) {
                    return -9
                }

                val messageContent = SocialHive.MessageContent()
                try {
                    messageContent.toDataModel(jsonData)
                    return sendMessageExWithUid(messageContent, AsyncRequestSendMessageListener(subPath, listener))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "friends" -> {
                // The three friend paths differ only in FriendType and adapter class: ALL_GAME,
                // IN_GAME and OUT_GAME.
                return getFriendsEx(SocialHive.FriendType.ALL_GAME, null, AsyncRequestFriendListener(subPath, listener))
            }

            "friends/game" -> {
                return getFriendsEx(SocialHive.FriendType.IN_GAME, null, AsyncRequestFriendListener2(subPath, listener))
            }

            "friends/other" -> {
                return getFriendsEx(SocialHive.FriendType.OUT_GAME, null, AsyncRequestFriendListener3(subPath, listener))
            }

            "friends/request" -> {
                if (jsonData == null) {
                    return -9
                }

                val friendsRequestParam = SocialHive.FriendsRequestParam()
                try {
                    friendsRequestParam.toDataModel(jsonData)

                    return requestFriends(friendsRequestParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "friends/facebook" -> {
                if (jsonData == null) {
                    return -9
                }

                val friendsFacebookRequestParam = SocialHive.FriendsFacebookRequestParam()
                try {
                    friendsFacebookRequestParam.toDataModel(jsonData)

                    return requestFriendsFacebook(friendsFacebookRequestParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "friends/receive_list" -> {
                if (jsonData == null) {
                    return -9
                }

                val friendsReceiveListParam = SocialHive.FriendsReceiveListParam()
                try {
                    friendsReceiveListParam.toDataModel(jsonData)

                    return requestFriendsReceiveList(friendsReceiveListParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "friends/reject_request" -> {
                if (jsonData == null) {
                    return -9
                }

                val friendsRejectRequestParam = SocialHive.FriendsRejectRequestParam()
                try {
                    friendsRejectRequestParam.toDataModel(jsonData)

                    return requestFriendsReject(friendsRejectRequestParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "message/get_invitations" -> {
                if (jsonData == null) {
                    return -9
                }

                val getFriendsParam = SocialHive.GetFriendsParam()
                try {
                    getFriendsParam.toDataModel(jsonData)

                    return getInvitations(getFriendsParam, AsyncRequestMessagesListener(subPath, listener))
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "message/noticount" -> {
                return requestMessageNotiCount(listener)
            }

            "social/connect" -> {
                return requestSocialConnect(jsonData, listener)
            }

            "device/registered" -> {
                return getDeviceRegistered(listener)
            }

            "aca_user_quit_request" -> {
                return requestUserDelete(listener)
            }

            "user/modify_info" -> {
                try {
                    // The branch needs a "comment" key. Its value is sent as the new display name
                    // through setMyProfileEx, and a blank value is rejected there.
                    if (jsonData != null && jsonData.has("comment") && jsonData.optString("comment") != null) {
                        return setMyProfileEx(jsonData.optString("comment"), AsyncRequestCommentListener(subPath, jsonData, listener))
                    }
                    return -9
                } catch (exception: Exception) {
                    exception.printStackTrace()
                    return -9
                }
            }

            "savedata/upload" -> {
                if (jsonData == null) {
                    return -9
                }

                val uploadSaveDataParam = SocialHive.UploadSaveDataParam()
                try {
                    uploadSaveDataParam.toDataModel(jsonData)

                    return requestUploadSaveData(uploadSaveDataParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "savedata/download" -> {
                return requestDownloadSaveData(listener)
            }

            "savedata/delete" -> {
                return requestDeleteSaveData(listener)
            }

            "wall/write" -> {
                if (jsonData == null) {
                    return -9
                }

                val wallWriteParam = SocialHive.WallWriteParam()
                try {
                    wallWriteParam.toDataModel(jsonData)

                    return requestWallWrite(wallWriteParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "upload/image_with_json" -> {
                if (jsonData == null) {
                    return -9
                }

                val uploadImageParam = SocialHive.UploadImageParam()
                try {
                    uploadImageParam.toDataModel(jsonData)

                    return requestUploadImage(uploadImageParam, listener)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }

                return -9
            }

            "user/me/notifications" -> {
                return requestUserMeNotification(listener)
            }

            "aca_login_play_games_service" -> {
                return requestAcaLoginPlayGamesService(jsonData, listener)
            }

            "aca_login_play_games_service_set" -> {
                return requestAcaLoginPlayGamesServiceSet(jsonData, listener)
            }

            else -> {
                // A path shaped like "user/<int>" is a profile lookup for that uid. Fixed paths
                // such as "user/me" never get here, because they matched earlier cases.
                if (isUserHubUidApi(subPath)) {
                    return requestUserProfile(subPath, jsonData, AsyncRequestUserListener2(subPath, listener))
                }
                // Any other sub-path is passed to HiveGraph.requestUndefinedRequest. That path
                // skips the initialization check.
                return requestUndefinedRequest(subPath, listener)
            }
        }
    }

    private fun isUserHubUidApi(subPath: String): Boolean {
        LoggerImpl.i("isUserHubUidApi")
        val apiPart = subPath.split("/")

        // For example, "user/12345" and "user/7/info" pass, while "user/me", "users/1" and
        // "user/9999999999" fail. The last is too large for toIntOrNull, so it falls to the raw
        // request.
        val uidPart: List<String>? =
            if (apiPart.size < 2 || apiPart[0] != "user" || apiPart[1].toIntOrNull() == null) {
                null
            } else {
                apiPart
            }

        return uidPart != null
    }

    /**
     * The request wrappers below share one shape. They report -7 and return -9 when Auth is not
     * initialized, and otherwise return 0 once HiveGraph has the request. The response's content
     * JSON goes to the listener even on failure, with a per-request error code.
     */
    private fun requestAcaLoginPlayGamesService(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, AcaLoginPlayGamesService) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestAcaLoginPlayGamesService(jsonData, callback)
        return 0
    }

    private fun requestAcaLoginPlayGamesServiceSet(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, AcaLoginPlayGamesServiceSet) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestAcaLoginPlayGamesServiceSet(jsonData, callback)
        return 0
    }

    /**
     * Takes no parameters. Which save data is deleted is left to HiveGraph and the current
     * session.
     */
    private fun requestDeleteSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, SaveDataDelete) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDelete, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.deleteSaveData(callback)
        return 0
    }

    private fun requestDownloadSaveData(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, SaveDataDownload) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataDownload, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.downloadSaveData(callback)
        return 0
    }

    private fun requestFriends(friendsRequestParam: SocialHive.FriendsRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, FriendsRequest) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.friendsRequest(friendsRequestParam, callback)
        return 0
    }

    private fun requestFriendsFacebook(friendsFacebookRequestParam: SocialHive.FriendsFacebookRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, FriendsFacebookRequest) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRequest, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.friendsFacebookRequest(friendsFacebookRequestParam, callback)
        return 0
    }

    private fun requestFriendsReceiveList(friendsReceiveListParam: SocialHive.FriendsReceiveListParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, FriendsReceiveList) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsReceiveList, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.friendsReceiveList(friendsReceiveListParam, callback)
        return 0
    }

    private fun requestFriendsReject(friendsRejectRequestParam: SocialHive.FriendsRejectRequestParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, FriendsRejectRequest) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorFriendsRejectRequest, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.rejectRequest(friendsRejectRequestParam, callback)
        return 0
    }

    /**
     * Guest authentication has two steps: a key request carrying a code challenge, then, through
     * GuestAuthListener, a login carrying the matching verifier. An empty guestUid is reported as
     * a guest-auth network error and returns -9.
     */
    internal fun requestGuestAuth(guestAuthParam: SocialHive.GuestAuthParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        if (!TextUtils.isEmpty(guestAuthParam.guestUid)) {
            // PKCE: the challenge goes with the key request, the verifier with the login
            val codeVerifier = Crypto.generateCodeVerifier()
            val codeChallenge = Crypto.generateCodeChallenge(codeVerifier)
            return requestGuestKey(guestAuthParam.guestUid, codeChallenge, GuestAuthListener(guestAuthParam, codeVerifier, listener))
        }
        // Reached only when guestUid is empty. Unlike the failure paths above, the listener is
        // called here.
        listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
        return -9
    }

    /**
     * A guest key request with an empty uid and an empty challenge. GuestCreateListener handles
     * the result.
     */
    private fun requestGuestCreate(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        return requestGuestKey("", "", GuestCreateListener(listener))
    }

    /**
     * Called from the guest listener classes rather than from asyncRequest. On failure the
     * listener still receives the response data.
     */
    internal fun requestGuestGenerate(guestGenerateParam: SocialHive.GuestGenerateParam, listener: SocialHive.AsyncRequestListener) {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }
        val callback: (ResultAPI, GuestGenerate) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.jsonResponseData)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestGenerate, ""), result.response.jsonResponseData)
            }
        }
        HiveGraph.requestGuestGenerate(guestGenerateParam, callback)
    }

    /**
     * Shared by guest create and guest auth. The result travels as the response's
     * jsonResponseData, not contentJSONObject.
     */
    private fun requestGuestKey(guestUid: String, challenge: String, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        val callback: (ResultAPI, GuestKey) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.jsonResponseData)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestKey, ""), result.response.jsonResponseData)
            }
        }
        HiveGraph.requestGuestKey(guestUid, challenge, callback)
        return 0
    }

    /**
     * Last step of guest auth. The verifier must be the one whose challenge was sent with
     * requestGuestKey, and GuestAuthListener carries it from one step to the other.
     */
    internal fun requestGuestLogin(guestLoginParam: SocialHive.GuestLoginParam, verifier: String, listener: SocialHive.AsyncRequestListener) {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }
        val callback: (ResultAPI, GuestLogin) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                // Success processing moves to a coroutine on Dispatchers.Default.
                // guestLoginRequest then calls the listener, so this callback returns before the
                // login is finished.
                CoroutineScope(Dispatchers.Default).launch {
                    guestLoginRequest(result, resultAPI, verifier, guestLoginParam, listener)
                }
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), null)
            }
        }
        HiveGraph.requestGuestLogin(guestLoginParam, callback)
    }

    private fun requestGuestStatusSaveData(guestStatusSaveDataParam: SocialHive.GuestStatusSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, GuestStatusSaveData) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestStatusSaveData, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.guestStatusSaveData(guestStatusSaveDataParam, callback)
        return 0
    }

    private fun requestMessageNotiCount(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, MessageNotiCount, SocialHive.SocialBadge) -> Unit = { resultAPI, result, _ ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorMessageNotiCount, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.messageNotiCount(callback)
        return 0
    }

    private fun requestSocialConnect(jsonData: JSONObject?, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        val callback: (ResultAPI, SocialConnect) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestSocialConnect(jsonData, callback)
        return 0
    }

    /**
     * Performs no initialization check and always returns 0. The listener learns the outcome from
     * the callback.
     */
    private fun requestUndefinedRequest(subPath: String, listener: SocialHive.AsyncRequestListener): Int {
        val callback: (ResultAPI, UndefinedRequest) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestLogin, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestUndefinedRequest(subPath, callback)
        return 0
    }

    private fun requestUploadImage(uploadImageParam: SocialHive.UploadImageParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, UploadImage) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorUploadImage, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.uploadImage(uploadImageParam, callback)
        return 0
    }

    private fun requestUploadSaveData(uploadSaveData: SocialHive.UploadSaveDataParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, SaveDataUpload) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSaveDataUpload, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.uploadSaveData(uploadSaveData, callback)
        return 0
    }

    /**
     * Reached through "aca_user_quit_request". On success the SDK signs out before the listener is
     * told, so the listener sees a signed-out state.
     */
    private fun requestUserDelete(listener: SocialHive.AsyncRequestListener): Int {
        LoggerImpl.i("requestUserDelete")
        if (!AuthImpl.isInitialize) {
            // Even the not-initialized reply carries {"type":"user/delete"}, unlike the other
            // wrappers, which pass null.
            val jsonData = JSONObject()
            try {
                jsonData.put("type", "user/delete")
            } catch (exception: JSONException) {
                exception.printStackTrace()
            }
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), jsonData)
            return -9
        }
        val callback: (ResultAPI, AcaUserQuitRequest) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                HiveLifecycle.onSignOut()
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVEResponseFail, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.requestUserDelete(callback)
        return 0
    }

    private fun requestUserMeNotification(listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, UserMeNotification) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorUserMeNotification, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.userMeNotification(callback)
        return 0
    }

    /**
     * Fetches the profile for a "user/<uid>" sub-path with userEx, then adds image and name
     * through profileGetUserEx. The profile is cached and reported even when that second call
     * fails.
     */
    private fun requestUserProfile(subPath: String, jsonData: JSONObject?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUserProfile")
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        val t = Thread {
            // On success, the listener receives the original userEx resultAPI, not a fresh one.
            val callback: (ResultAPI, UserEx, SocialHive.ProfileHive?) -> Unit = { resultAPI, result, profileHive ->
                if (resultAPI.isFailure) {
                    listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.response.errorMsg), null)
                } else if (profileHive != null && !profileHive.uid.isNullOrEmpty()) {
                    val idList = ArrayList<String>()
                    idList.add(profileHive.uid ?: "")
                    HiveGraph.profileGetUserEx(idList) { code, _, exList ->
                        if (code == 0) {
                            for (ex in exList) {
                                if (profileHive.uid.equals(ex.userId)) {
                                    profileHive.profileImageUrl = ex.profileImg
                                    profileHive.userName = ex.profileName
                                }
                            }
                        }
                        HiveUserCache.addProfile(profileHive)
                        listener.onProfile(resultAPI, arrayListOf(profileHive))
                    }
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "User profile info is null or empty."), null)
                }
            }
            HiveGraph.userEx(subPath, jsonData, callback)
        }
        t.start()
        return 0
    }

    /**
     * Looks up profiles for a list of uids with usersInfo, then fills images and names in pages
     * through profileGetUserEx. An empty profile list from the server is reported as failure.
     * Returns -9 for an uninitialized Auth or an empty list, otherwise 0.
     */
    private fun requestUsersInfoWithUidList(uidList: Array<String>?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUsersInfoWithUidList")
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        if (uidList.isNullOrEmpty()) {
            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "UidList is null or empty"), null)
            return -9
        }

        val t = Thread {
            // The map's values stay empty. It serves only to drop duplicates, so ["1", "1", "2"]
            // requests two uids.
            val uidToVidMap = ArrayMap<String, String>()
            for (uid in uidList) {
                uidToVidMap[uid] = ""
            }

            val callback: (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit = { resultAPI, result, profileList ->
                if (resultAPI.isFailure) {
                    listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.response.errorMsg), null)
                } else if (profileList.size == 0) {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "ProfileList is empty."), null)
                } else {
                    Thread {
                        // Pages are counted on distinct uids. For example, 301 distinct uids give
                        // 2 pages of 300 and 1.
                        val uidListPages = 1 + if (uidToVidMap.size > PROFILE_LIST_PAGE_SIZE) uidToVidMap.size / PROFILE_LIST_PAGE_SIZE else 0
                        LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, uidToVidMap.size : ${uidToVidMap.size}, uidListPages : $uidListPages")

                        for (pageCnt in 0 until uidListPages) {
                            LoggerImpl.i("[SocialHiveImpl] requestUsersInfoWithUidList, pageCnt : $pageCnt")

                            val pagedUidList = getPagedUidList(uidToVidMap.keys.toTypedArray(), pageCnt, PROFILE_LIST_PAGE_SIZE)
                            LoggerImpl.dL("[SocialHiveImpl] requestUsersInfoWithUidList, targetUidList.size : ${pagedUidList.size}")

                            if (pagedUidList.isNotEmpty()) {
                                HiveGraph.profileGetUserEx(pagedUidList) { code, _, exList ->
                                    if (code == 0) {
                                        for (ex in exList) {
                                            for (profile in profileList.iterator()) {
                                                if (profile.uid.equals(ex.userId)) {
                                                    profile.profileImageUrl = ex.profileImg
                                                    profile.userName = ex.profileName
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Profiles are cached and reported after the page loop, whether or not
                        // each page's lookup succeeded.
                        HiveUserCache.addProfiles(profileList)
                        listener.onProfile(ResultAPI(), profileList)
                    }.start()
                }
            }

            HiveGraph.usersInfo(uidToVidMap.keys, callback)
        }
        t.start()

        return 0
    }

    private fun requestWallWrite(wallWriteParam: SocialHive.WallWriteParam, listener: SocialHive.AsyncRequestListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onComplete(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized), null)
            return -9
        }
        val callback: (ResultAPI, WallWrite) -> Unit = { resultAPI, result ->
            if (resultAPI.isSuccess) {
                listener.onComplete(resultAPI, result.response.contentJSONObject)
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorWallWrite, ""), result.response.contentJSONObject)
            }
        }
        HiveGraph.wallWrite(wallWriteParam, callback)
        return 0
    }

    /**
     * Used by asyncRequest "message/write". It needs both uid and message to be non-blank and
     * sends uid as given, without any vid resolution.
     */
    private fun sendMessageExWithUid(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        if (!messageContent.uid.isNullOrBlank() && !messageContent.message.isNullOrBlank()) {
            sendMessageWithUidParam(messageContent, listener)
            return 0
        }
        listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid and text must input."), null)
        return -9
    }

    /**
     * Used by sendMessageEx. A non-blank vid takes precedence and is turned into uids with getUid.
     * Otherwise the uid list is checked with getVid, and uids with no vid are dropped. Resolved
     * pairs are remembered in uidToVid, and messageContent.uid is overwritten with the final list.
     */
    private fun sendMessageWithParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        val t = Thread {
            val uidList = ArrayList<String>()
            // Both vid and uid are comma-separated lists, so "a,b" is split into two ids.
            if (messageContent.vid.isNotBlank()) {
                val vidList = ArrayList(messageContent.vid.split(","))
                val request = AuthNetwork.LoginCenter.getUid(vidList).request()
                if (request.response.isSuccess) {
                    // Every returned uid is added, including blank or "0" ones. Those are only
                    // kept out of uidToVid. A count mismatch adds nothing and ends in the "uid can
                    // not found" error below.
                    if (request.response.uidList.size > 0 && request.response.uidList.size == vidList.size) {
                        var index = 0
                        while (index < request.response.uidList.size) {
                            uidList.add(request.response.uidList[index])
                            if (!TextUtils.isEmpty(request.response.uidList[index]) && request.response.uidList[index] != "0") {
                                uidToVid[request.response.uidList[index]] = vidList[index]
                            }
                            ++index
                        }
                    }
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }
            } else if (messageContent.uid!!.isNotBlank()) {
                // Reached when vid is blank. sendMessageEx has already made sure uid is non-blank
                // in that case.
                val uids = ArrayList(messageContent.uid!!.split(","))
                val request = AuthNetwork.LoginCenter.getVid(uids).request()
                if (request.response.isSuccess) {
                    // When counts match, only uids with a usable vid are kept. For example, "1,2"
                    // with vids ["v1","0"] sends to "1" alone. When counts differ, all uids are
                    // kept without checking.
                    if (request.response.vidList.size > 0 && request.response.vidList.size == uids.size) {
                        var index = 0
                        while (index < request.response.vidList.size) {
                            if (!TextUtils.isEmpty(request.response.vidList[index]) && request.response.vidList[index] != "0") {
                                uidToVid[uids[index]] = request.response.vidList[index]
                                uidList.add(uids[index])
                            }
                            ++index
                        }
                    } else {
                        for (k in uids) {
                            uidList.add(k)
                        }
                    }
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""), null)
                    return@Thread
                }
            }
            try {
                // Rewrites the caller's MessageContent in place, so after this call its uid holds
                // the resolved list.
                messageContent.uid = uidList.joinToString(",")
            } catch (exception: Exception) {
                exception.printStackTrace()
                listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, "invalid uid list"), null)
                return@Thread
            }
            // An empty resolved list, for instance every vid unknown, is reported as invalid input
            // and no message is sent.
            if (messageContent.uid!!.isBlank()) {
                listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"), null)
                return@Thread
            }
            val callback: (ResultAPI, MessageWrite) -> Unit = { resultAPI, result ->
                if (resultAPI.isSuccess) {
                    listener.onSendMessage(resultAPI, result.response.contentJSONObject)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""), null)
                }
            }
            // The invite flag comes from messageContent, unlike sendMessage and
            // sendInvitationMessage, which pass false and true.
            HiveGraph.messageWrite(messageContent, messageContent.invite, callback)
        }
        t.start()
    }

    /**
     * Starts a thread only to make the write call. No lookup and no uidToVid update take place.
     */
    private fun sendMessageWithUidParam(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx) {
        val t = Thread {
            val callback: (ResultAPI, MessageWrite) -> Unit = { resultAPI, result ->
                if (resultAPI.isSuccess) {
                    listener.onSendMessage(resultAPI, result.response.contentJSONObject)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""), null)
                }
            }
            HiveGraph.messageWrite(messageContent, messageContent.invite, callback)
        }
        t.start()
    }

    /**
     * Sends with the invite flag set, on the caller's thread. Only uid is accepted, and the
     * response JSON is discarded.
     */
    fun sendInvitationMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        if (messageContent.uid.isBlank()) {
            listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendInvitationMessage, "You must input uid value."))
            return
        }

        val callback: (ResultAPI, MessageWrite) -> Unit = { resultAPI, _ ->
            if (resultAPI.isSuccess) {
                listener.onSendMessage(resultAPI)
            } else {
                listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendInvitationMessage, ""))
            }
        }

        HiveGraph.messageWrite(messageContent, true, callback)
    }

    /**
     * Uid takes precedence. With a blank uid, the comma-separated vids are resolved, cached ones
     * through HiveUserCache and the rest through getUid. The uid list is written back into
     * messageContent before the message is sent as a non-invite. All of this runs on a new thread.
     */
    fun sendMessage(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListener) {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""))
            return
        }

        val t = Thread {
            if (messageContent.uid.isNullOrBlank()) {
                if (messageContent.vid.isNullOrBlank()) {
                    listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."))
                    return@Thread
                }

                // vidList is shrunk as cached vids are found, so afterwards it holds only what
                // must be asked of the server.
                val vidList = ArrayList(messageContent.vid.split(","))
                val uidList = ArrayList<String>()

                // cached vids are resolved locally, the rest is asked at the server
                vidList.toList().forEach { vid ->
                    val profile = HiveUserCache.getProfileByVID(vid)
                    if (profile != null) {
                        vidList.remove(vid)
                        uidList.add(profile.uid ?: "")
                    }
                }

                // If the server returns a different count, its uids are ignored and only the
                // cached ones are used. For example, vids "a,b,c" with only "a" cached and a
                // 1-element reply send to a's uid alone.
                if (vidList.isNotEmpty()) {
                    val request = AuthNetwork.LoginCenter.getUid(vidList).request()
                    if (request.response.isSuccess) {
                        if (vidList.size == request.response.uidList.size) {
                            request.response.uidList.forEach {
                                uidList.add(it)
                            }
                        }
                    } else {
                        listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSendMessage, ""))
                        return@Thread
                    }
                }

                // The list is ordered with cached uids first and server uids after, not in the
                // order the vids were given.
                messageContent.uid = uidList.joinToString(",")
            }

            // Also catches the case where nothing resolved, since joining an empty list gives "".
            if (messageContent.uid.isNullOrBlank()) {
                listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid can not found in cache or at server. you may correct value"))
                return@Thread
            }

            val callback: (ResultAPI, MessageWrite) -> Unit = { resultAPI, _ ->
                if (resultAPI.isSuccess) {
                    listener.onSendMessage(resultAPI)
                } else {
                    listener.onSendMessage(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorSendMessage, ""))
                }
            }

            HiveGraph.messageWrite(messageContent, false, callback)
        }
        t.start()
    }

    /**
     * Checks that uid or vid is non-blank, then hands off to sendMessageWithParam. The listener
     * gets the server's content JSON on success.
     */
    fun sendMessageEx(messageContent: SocialHive.MessageContent, listener: SocialHive.SendMessageListenerEx): Int {
        if (!AuthImpl.isInitialize) {
            listener.onSendMessage(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (messageContent.uid.isNullOrBlank() && messageContent.vid.isNullOrBlank()) {
            listener.onSendMessage(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamSendMessage, "uid or vid must input."), null)
            return -9
        }

        sendMessageWithParam(messageContent, listener)

        return 0
    }

    fun setAuthDialogClear() {
        isClear = true
    }

    fun setGuestLoginButton(isShow: Boolean) {
        isShowGuestLoginButton = isShow
    }

    /**
     * A blank or null displayName is rejected with -1 and no request is made. A successful change
     * reports no profile, only a success result.
     */
    fun setMyProfile(displayName: String?, listener: SocialHive.ProfileListener) {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return
        }

        if (!displayName.isNullOrBlank()) {
            val callback: (ResultAPI, UserModify) -> Unit = { resultAPI, _ ->
                if (resultAPI.isSuccess) {
                    listener.onProfile(ResultAPI(0, ResultAPI.Code.Success, ""), null)
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, resultAPI.message), null)
                }
            }

            HiveGraph.userModify(displayName, callback)
        } else {
            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
        }
    }

    /**
     * Same as setMyProfile, but it returns 0 even after rejecting a blank name. The -1 result
     * reaches the caller only through the listener.
     */
    private fun setMyProfileEx(displayName: String?, listener: SocialHive.ProfileListener): Int {
        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }

        if (!displayName.isNullOrBlank()) {
            val callback: (ResultAPI, UserModify) -> Unit = { resultAPI, _ ->
                if (resultAPI.isSuccess) {
                    listener.onProfile(ResultAPI(0, ResultAPI.Code.Success, ""), null)
                } else {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, resultAPI.message), null)
                }
            }

            HiveGraph.userModify(displayName, callback)
        } else {
            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEResponseFailSetMyProfile, ""), null)
        }
        return 0
    }

    /**
     * Guest pages are opened with the clear-background extra set to false, while the social
     * dialogs set it to true.
     */
    private fun showGuestApiDialog(url: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", false)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, ShowGuestApiDialogLifecycle(url, listener))
    }

    private fun showHiveSocialDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener) {
        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", true)
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, ShowHiveSocialDialogLifecycle(subpath, listener))
    }

    private fun showTransparentView(jsonData: JSONObject?): Boolean {
        return jsonData != null && jsonData.has("showGuestLogin")
    }

    /**
     * Only appId is kept, in ConfigurationImpl.peppermintInitAppId.
     */
    fun peppermintInitialize(appId: String, gameIndex: String?, serverType: Int) {
        ConfigurationImpl.peppermintInitAppId = appId
    }

    @Deprecated(message = "")
    fun peppermintUnInitialize() {
    }

    /**
     * Opens the logout hub page. The background is cleared only when no peppermint is stored,
     * meaning no account is signed in. Returns -8 if a hub dialog is already in progress,
     * otherwise 0.
     */
    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("logoutHub is already process")
            return -8
        }

        isAuthHubInProgress = true

        val isDefaultLaunch = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        intent.putExtra("hive_ui_clear_background", isDefaultLaunch)

        HiveUiActivity.launch(HiveActivity.recentActivity, intent, LogoutHubLifecycle(listener))

        LoggerImpl.i("logoutHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Opens the auth hub with optional request parameters, under the same -8 guard as logoutHub.
     * jsonData is logged in full when present.
     */
    fun authHub(jsonData: JSONObject?, listener: SocialHive.ShowPeppermintDialogListener): Int {
        if (isAuthHubInProgress) {
            LoggerImpl.i("authHub is already process")
            return -8
        }

        if (jsonData != null) {
            LoggerImpl.i("authHub, requested params : $jsonData")
        }

        isAuthHubInProgress = true

        val isDefaultLaunch = TextUtils.isEmpty(Property.INSTANCE.getValue(SocialKeys.PEPPERMINT))

        val intent = Intent()
        // Once setAuthDialogClear has run, the extra is left out entirely instead of being set to
        // false.
        if (!isClear) {
            intent.putExtra("hive_ui_clear_background", isDefaultLaunch)
        }

        HiveUiActivity.launch(HiveActivity.recentActivity, intent, AuthHubLifecycle(jsonData, listener))

        LoggerImpl.i("authHub return ResultAPI.PeppermintErrCode.HUB_E_SUCCESS")

        return 0
    }

    /**
     * Asks the server to delete the peppermint cookies for the current uid's stored session. On
     * success, local login data is cleared and the SDK signs out. The listener is called in both
     * cases, after that cleanup.
     */
    fun removeServerPeppermintCookie(listener: SocialHive.AsyncRequestListener): Int {
        LoggerImpl.i("removeServerPeppermintCookie")

        // Read on the calling thread, before the worker starts. If the current uid has no stored
        // entry, the request carries an empty peppermint.
        val storedUserInfo = searchStoredUserInfoFromUid(AuthImpl.peppermintCurrentUid)
        val peppermint = storedUserInfo.peppermint

        val t = Thread {
            val callback: (ResultAPI, JSONObject) -> Unit = { resultAPI, responseJSONData ->
                if (resultAPI.isSuccess) {
                    LoggerImpl.i("removeServerPeppermintCookie, acaDeleteCookies request success.")
                    // Order matters: stored uid, peppermint and tokens are cleared before
                    // HiveLifecycle.onSignOut runs.
                    processLogoutData()
                    HiveLifecycle.onSignOut()
                } else {
                    LoggerImpl.i("removeServerPeppermintCookie, acaDeleteCookies request failure.")
                }

                listener.onComplete(resultAPI, responseJSONData)
            }
            HiveGraph.acaDeleteCookies(peppermint, callback)
        }
        t.start()

        return 0
    }

    /**
     * Resolves vids to profiles like getProfiles, but uses usersInfo followed by paged
     * profileGetUser calls. Only profiles that profileGetUser returns make it into the result,
     * carrying image, name and vid. Unresolved vids are appended as null-uid placeholders. Returns
     * -9 when Auth is not initialized or the list is empty, otherwise 0.
     */
    @Suppress("TooGenericExceptionCaught", "UNCHECKED_CAST")
    fun requestUsersInfoWithVidList(vidList: Array<String>?, listener: SocialHive.ProfileListener): Int {
        LoggerImpl.i("requestUsersInfoWithVidList")

        if (!AuthImpl.isInitialize) {
            listener.onProfile(ResultAPI(-7, ResultAPI.Code.SocialHIVENotInitialized, ""), null)
            return -9
        }
        if (vidList.isNullOrEmpty()) {
            listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "VidList is null or empty"), null)
            return -9
        }

        val t = Thread {
            // Each vid that is matched in a profileGetUser result is removed from this list, and
            // whatever remains becomes a placeholder at the end.
            val remainVidList = ArrayList(vidList.toMutableList())
            val uidToVidMap = ArrayMap<String?, String>()
            vidList.forEach { vid ->
                val profile = HiveUserCache.getProfileByVID(vid)
                if (profile != null) {
                    remainVidList.remove(vid)
                    uidToVidMap[profile.uid] = vid
                }
            }

            // Unlike getProfiles, a count mismatch is checked only after the request succeeds. The
            // two failures report "Invalid vidlist" (-1) and the server error (-8).
            if (remainVidList.isNotEmpty()) {
                val request = AuthNetwork.LoginCenter.getUid(remainVidList).request()
                if (request.response.isSuccess) {
                    if (remainVidList.size == request.response.uidList.size) {
                        // counter is the last index, so 0..counter visits each returned uid once.
                        // A blank or "0" uid leaves its vid unmapped.
                        val counter = request.response.uidList.size - 1
                        for (i in 0..counter) {
                            val uid = request.response.uidList[i]
                            val vid = remainVidList[i]
                            if (!uid.isBlank() && uid != "0") {
                                uidToVidMap[uid] = vid
                            }
                        }
                    } else {
                        listener.onProfile(ResultAPI(-1, ResultAPI.Code.SocialHIVEInvalidParamGetProfiles, "Invalid vidlist"), null)
                        return@Thread
                    }
                } else {
                    listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, request.response.error), null)
                    return@Thread
                }
            }

            val callback: (ResultAPI, UsersInfo, ArrayList<SocialHive.ProfileHive>) -> Unit = { resultAPI, result, profileList ->
                if (resultAPI.isFailure) {
                    listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, result.response.errorMsg), null)
                } else if (profileList.size == 0) {
                    listener.onProfile(ResultAPI(ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "ProfileList is empty."), null)
                } else {
                    // A third thread handles paging, so the usersInfo callback returns at once.
                    val t = Thread {
                        val retProfileList = ArrayList<SocialHive.ProfileHive>()
                        var profileFailed = false

                        // Same page formula as getFriendsEx, applied to the distinct uids in
                        // uidToVidMap.
                        val uidListPages = 1 + if (uidToVidMap.size > PROFILE_LIST_PAGE_SIZE) uidToVidMap.size / PROFILE_LIST_PAGE_SIZE else 0

                        for (pageCnt in 0 until uidListPages) {
                            // uidToVidMap.keys keeps its order from page to page because the map
                            // is not changed during the loop.
                            val pagedUidList = getPagedUidList((uidToVidMap.keys as Set<String>).toTypedArray(), pageCnt, PROFILE_LIST_PAGE_SIZE)

                            if (pagedUidList.isNotEmpty()) {
                                val callbackSearchProfile: (ResultAPI, ProfileGetUser, ArrayList<SocialHive.ProfileGetUser>) -> Unit = { resultAPI, result, exList ->
                                    if (resultAPI.isSuccess) {
                                        for (ex in exList) {
                                            for (profile in profileList.iterator()) {
                                                if (profile.uid.equals(ex.userId)) {
                                                    profile.profileImageUrl = ex.profileImg
                                                    profile.userName = ex.profileName
                                                    // The vid is restored from uidToVidMap, and that vid
                                                    // is removed from remainVidList so it will not also
                                                    // appear as a placeholder.
                                                    profile.vid = uidToVidMap[profile.uid]
                                                    retProfileList.add(profile)
                                                    profile.vid?.let { remainVidList.remove(it) }
                                                }
                                            }
                                        }
                                    } else profileFailed = true
                                }
                                HiveGraph.profileGetUser(pagedUidList, callbackSearchProfile)
                            }
                        }
                        if (profileFailed) {
                            listener.onProfile(ResultAPI(-8, ResultAPI.Code.SocialHIVEResponseFailGetProfiles, "profileGetUser failed"), null)
                            return@Thread
                        }

                        HiveUserCache.addProfiles(retProfileList)

                        // Placeholders get a vid and a null uid, so callers can see which
                        // requested vids had no user.
                        if (remainVidList.isNotEmpty()) {
                            for (vid in remainVidList) {
                                val profile = SocialHive.ProfileHive().apply {
                                    this.vid = vid
                                    this.uid = null
                                }
                                retProfileList.add(profile)
                            }
                        }

                        listener.onProfile(ResultAPI(), retProfileList)
                    }
                    t.start()
                }
            }

            HiveGraph.usersInfo(uidToVidMap.keys as Set<String>, callback)
        }

        t.start()

        return 0
    }

    /**
     * Removes one uid's entry from the stored account list and writes the whole list back. Returns
     * -9 for a null or empty uid. An unknown uid returns 0 without writing anything.
     */
    @Throws(JSONException::class)
    fun deleteStoredUserId(uid: String?): Int {
        LoggerImpl.i("deleteStoredUserId")

        if (uid.isNullOrEmpty()) {
            LoggerImpl.i("deleteStoredUserId, uid is null or empty.")
            return -9
        }

        // Load, change and rewrite is not synchronized, so two concurrent calls can each write
        // back the list they loaded.
        val loadedDataMap = loadStoredUserInfoMap()
        val removed = loadedDataMap.remove(uid)
        if (removed == null) {
            LoggerImpl.i("deleteStoredUserId, uid($uid) not found.")
            return 0
        }

        LoggerImpl.i("deleteStoredUserId, removed uid($uid) info.")

        // The remaining entries are serialized again in their LinkedHashMap order.
        val infoJson = loadStoredUserInfoJson(loadedDataMap)

        Property.INSTANCE.setValue(SocialKeys.STORED_USER_INFO, infoJson.toString())
        Property.INSTANCE.writeProperties()

        LoggerImpl.i("deleteStoredUserId, stored uidList : ${loadedDataMap.keys}")

        return 0
    }

    /**
     * Replies synchronously with {"uidList":[...]} in stored order, which is an empty array when
     * nothing is stored or the stored data is unreadable.
     */
    @Throws(JSONException::class)
    fun getStoredUserIdIntoList(listener: SocialHive.AsyncRequestListener): Int {
        LoggerImpl.i("getStoredUserIdIntoList")

        val loadedDataMap = loadStoredUserInfoMap()

        val uidList: MutableList<String?> = ArrayList(loadedDataMap.values.map { it.uid })

        val jsonData = JSONObject()
        jsonData.put("uidList", JSONArray(uidList))

        listener.onComplete(ResultAPI(), jsonData)

        LoggerImpl.i("getStoredUserIdIntoList, json : $jsonData")

        return 0
    }

    /**
     * Clears the stored uid, uid session token, peppermint and player id, and saves them. It then
     * removes the social token and disconnects every provider. The stored multi-account list is
     * not touched.
     */
    fun processLogoutData() {
        LoggerImpl.i("processLogoutData")

        Property.INSTANCE.setValue(SocialKeys.UID, "")
        Property.INSTANCE.setValue(SocialKeys.UID_SESSION_TOKEN, "")
        Property.INSTANCE.setValue(SocialKeys.PEPPERMINT, "")
        Property.INSTANCE.setValue(SocialKeys.PGS_PLAYERID, "")
        Property.INSTANCE.writeProperties()

        // The token and provider cleanup runs only after the cleared properties have been written.
        SocialAccount.removeToken()
        SocialV4ProviderAdapter.allDisconnect()
    }

    /**
     * Saves the current uid, peppermint and session key from AuthImpl into the stored account
     * list. All three must be non-empty, or nothing is written and -9 is returned.
     */
    @Throws(JSONException::class)
    fun storeCurrentUserId(): Int {
        LoggerImpl.i("storeCurrentUserId")

        val paramUid = AuthImpl.peppermintCurrentUid
        val paramPeppermint = AuthImpl.peppermintCurrentPeppermint
        val paramSessionKey = AuthImpl.peppermintCurrentSession

        if (paramUid.isEmpty() || paramPeppermint.isEmpty() || paramSessionKey.isEmpty()) {
            LoggerImpl.i("storeCurrentUserId, uid or peppermint or sessionKey is empty.")
            return -9
        }

        val loadedDataMap = loadStoredUserInfoMap()

        // Storing a uid that is already present replaces its values but keeps its original place,
        // because LinkedHashMap keeps insertion order on re-put.
        loadedDataMap[paramUid] = StoredUserInfo(paramUid, paramPeppermint, paramSessionKey)

        val infoJson = loadStoredUserInfoJson(loadedDataMap)

        Property.INSTANCE.setValue(SocialKeys.STORED_USER_INFO, infoJson.toString())
        Property.INSTANCE.writeProperties()

        LoggerImpl.i("storeCurrentUserId, stored uidList : ${loadedDataMap.keys}")

        return 0
    }

    /**
     * Output format is {"infoList":[{"uid":..,"peppermint":..,"sessionkey":..}]}. The lowercase
     * "sessionkey" key must match what loadStoredUserInfoMap reads.
     */
    @Throws(JSONException::class)
    private fun loadStoredUserInfoJson(mapData: Map<String, StoredUserInfo>): JSONObject {
        LoggerImpl.i("loadStoredUserInfoJson")
        val infoArray = JSONArray()
        // Map keys are ignored. Each entry's own uid field is what gets written.
        for ((_, storedUserInfo) in mapData) {
            val infoJson = JSONObject()
            infoJson.put("uid", storedUserInfo.uid)
            infoJson.put("peppermint", storedUserInfo.peppermint)
            infoJson.put("sessionkey", storedUserInfo.sessionKey)
            infoArray.put(infoJson)
        }
        val resultJson = JSONObject()
        resultJson.put("infoList", infoArray)
        return resultJson
    }

    /**
     * Parses the STORED_USER_INFO property into a uid-keyed map in stored order. Missing, empty or
     * malformed data yields an empty map, because org.json throws on such input and the catch
     * swallows it.
     */
    private fun loadStoredUserInfoMap(): MutableMap<String, StoredUserInfo> {
        LoggerImpl.i("loadStoredUserInfoMap")
        val storedData = Property.INSTANCE.getValue(SocialKeys.STORED_USER_INFO, "")
        val loadedDataMap = LinkedHashMap<String, StoredUserInfo>()
        try {
            // An empty stored string makes JSONObject throw a JSONException, which lands in the
            // catch below and leaves the map empty.
            val storedJson = JSONObject(storedData)
            LoggerImpl.i("loadStoredUserInfoMap, get data from local")
            val infoArray = storedJson.optJSONArray("infoList")
            if (infoArray != null) {
                for (i in 0 until infoArray.length()) {
                    // Non-object elements are skipped rather than failing the whole load.
                    val infoJson = infoArray.optJSONObject(i) ?: continue
                    // Entries with an empty or missing uid are dropped. If a uid appears twice,
                    // the later entry's values win and the first one's position is kept.
                    val uid = infoJson.optString("uid", "").takeIf { it.isNotEmpty() } ?: continue
                    val peppermint = infoJson.optString("peppermint", "")
                    val sessionKey = infoJson.optString("sessionkey", "")
                    loadedDataMap[uid] = StoredUserInfo(uid, peppermint, sessionKey)
                }
            }
        } catch (exception: Exception) {
            LoggerImpl.w("loadStoredUserInfoMap, get stored data exception : $exception")
        }
        return loadedDataMap
    }

    /**
     * Never returns null. A null or empty uid, or one not stored, gives a StoredUserInfo with all
     * fields empty.
     */
    fun searchStoredUserInfoFromUid(uid: String?): StoredUserInfo {
        LoggerImpl.i("searchStoredUserInfoFromUid")

        if (uid.isNullOrEmpty()) {
            LoggerImpl.i("searchStoredUserInfoFromUid, uid is null or empty.")
            return StoredUserInfo()
        }

        val loadedDataMap = loadStoredUserInfoMap()

        val storedUserInfo = loadedDataMap[uid]
        LoggerImpl.i("searchStoredUserInfoFromUid, result uid : ${storedUserInfo?.uid}")

        // Callers such as isCurrentUserStoredInfo and removeServerPeppermintCookie rely on this
        // empty default instead of a null check.
        return storedUserInfo ?: StoredUserInfo()
    }

    /**
     * Checks the stored session for uid against the server on a new thread, and passes HiveGraph's
     * result and response straight to callback. An unknown uid sends empty peppermint and session
     * values.
     */
    fun verifyPeppermintSession(uid: String, callback: (ResultAPI, JSONObject?) -> Unit) {
        LoggerImpl.i("verifyPeppermintSession")

        val storedUserInfo = searchStoredUserInfoFromUid(uid)

        val t = Thread {
            HiveGraph.acaLoginMultiPrecheck(storedUserInfo.peppermint, storedUserInfo.sessionKey) { resultAPI: ResultAPI, responseJSONData: JSONObject ->
                callback(resultAPI, responseJSONData)
            }
        }
        t.start()
    }

    /**
     * Returns 0 at once. The refresh runs in a coroutine on Dispatchers.Default and reports
     * through the listener.
     */
    fun refreshOauthAccessToken(listener: SocialHive.AsyncRequestListener): Int {
        CoroutineScope(Dispatchers.Default).launch {
            // The package-qualified name calls the top-level refreshOauthAccessToken. An
            // unqualified call would resolve to this member and call itself.
            com.galvivo.social.refreshOauthAccessToken(listener)
        }

        return 0
    }
}
