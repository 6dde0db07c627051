/*
 * Implements the promotion module as one process-wide object. Most public calls check SDK setup,
 * send a request through PromotionNetwork and, in its callback, turn the request-level and
 * response-level outcome into a ResultAPI for the caller's listener or launch a screen. Screens
 * open as NewsV2Activity (set up through its static fields before the start), as HiveUiActivity
 * driven by a lifecycle object, or as the PromotionDialog held in mPromotionDialog.
 * mShowingPromotion and the mShowing flags keep views from overlapping, and persisted state lives
 * in Property. updatePromotionData refreshes navigation data with a single worker that merges
 * requests, then runs at most one showPromotion call deferred while it ran.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.annotation.WorkerThread
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.put
import com.galvivo.core.startActivityCatching
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.platformhelper.InAppBrowser
import com.galvivo.platformhelper.InAppBrowserData
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.customreview.CustomReview
import com.galvivo.promotion.ui.customreview.PromotionCustomReview
import com.galvivo.promotion.ui.news.BannerList
import com.galvivo.promotion.ui.news.Navigation
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import com.galvivo.userengagement.DeferredDeeplinkActivity
import java.net.URLDecoder
import java.util.Calendar
import java.util.HashMap
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A Kotlin object, so every field below is one shared instance for the whole process, and the init
 * block runs once, on first access to any member.
 */
internal object PromotionImpl : HivePromotion {
    private const val PROMOTION_DIALOG_FINISH_DELAY = 100L

    /**
     * Looked up from HiveModuleManager on first use and cached, a null result included. Without
     * the module, consumeCoupon and setEngagementListener do nothing, processUri returns false and
     * setEngagementReady returns CommonUnknown.
     */
    private val userEngagement: HiveUserEngagement? by lazy {
        (HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement)
    }

    /**
     * Read by needDialogClosed. showCustomContents assigns it when it builds a PromotionDialog on
     * the direct, non-HiveUiActivity path.
     */
    var mPromotionDialogListener: PromotionDialog.PromotionDialogListener? = null
    /**
     * The dialog that the goback, close, frame, fullscreen and gobrowser handlers act on and that
     * onConfigurationChanged forwards to. Every use goes through a safe call, so while it is null
     * those actions do nothing.
     */
    internal var mPromotionDialog: PromotionDialog? = null

    var mPromotionDialogOfferwallListener: PromotionDialog.PromotionDialogListener? = null

    /**
     * requestLogin sends its request only once both progressedCpi and progressedLogin are true.
     * This object never assigns them.
     */
    internal var progressedCpi = false
    internal var progressedLogin = false

    // show exit dialog and offerwall dialog state
    internal var mShowingExit = false
    /**
     * Like mShowingExit above, this flag makes showOfferwall refuse with -3 AlreadyShowing while
     * it is set. In this object the three flags are only ever set to true, just before their
     * screens launch.
     */
    internal var mShowingOfferwall = false
    internal var mShowingReview = false

    /**
     * Concatenates the year, Calendar.MONTH as returned, the character "1" and the day of month,
     * with no separators or padding. Its only use is an equality test against the value
     * saveForceTime stored, so any change to the format must be made in both places, and stamps
     * stored in the old format would then stop matching.
     */
    private fun getTodayYearMonthDate(): String {
        return Calendar.getInstance().get(Calendar.YEAR).toString() +
                Calendar.getInstance().get(Calendar.MONTH) + "1" +
                Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    }

    // set while a promotion UI is being shown
    internal val mShowingPromotion = AtomicBoolean(false)

    // 서버데이터 업데이트 작업을 실행하고 있는가?
    internal val runningUpdate = AtomicBoolean(false)
    // 서버데이터 업데이트 작업을 요청 받았는가?
    internal val waitingUpdate = AtomicBoolean(false)
    // showPromotion call deferred until the running update finishes
    internal val waitingShow = AtomicReference<Runnable?>(null)

    /**
     * Runs once, when the object is first touched, so the PromotionLifecycle instance exists
     * before any method of PromotionImpl executes.
     */
    init {
        PromotionLifecycle()
    }
    /**
     * Merges every entry into one customviewinfo object. Each entry's originJson is appended to
     * origin.webview, while url and postString are filled by the first entry that supplies them,
     * because the has() checks keep later entries from overwriting. Example: two entries give a
     * two-element webview array and the first entry's url. An empty list leaves only origin and
     * showtype. A JSON error is logged and the partly built object is still returned, so the
     * result is never null.
     */
    private fun combineViewInfoForMercury(isForced:Boolean, mercuryViewID:Int, init:Init, count:Int, webViewInfoList:ArrayList<PromotionNetwork.WebViewInfo>) : JSONObject{
        LoggerImpl.i("[Promotion::combineViewInfoForMercury]")

        val resultJson : JSONObject = JSONObject()
        val customviewinfo : JSONObject = JSONObject()
        val origin : JSONObject = JSONObject()
        val webviewArray : JSONArray = JSONArray()

        for(webViewInfo in webViewInfoList){

            try {
                webviewArray.put(webViewInfo.originJson)
                if(!customviewinfo.has("url")){
                    customviewinfo.put("url", webViewInfo.url)
                }
                if(!customviewinfo.has("postString")){
                    val promotionObject = JSONObject()
                    promotionObject.put(HiveKeys.KEY_content_key, webViewInfo.contentKey)
                    promotionObject.put(HiveKeys.KEY_pid, webViewInfo.pid)
                    promotionObject.put(HiveKeys.KEY_type_webview, webViewInfo.typeWebView)
                    promotionObject.put(
                        HiveKeys.KEY_forced,
                        if (isForced) "on" else "off")
                    // The base fields come from PromotionNetwork's JSONObject extension, so
                    // postString carries the same base data as the other post-data builders in
                    // this object, plus this promotion object.
                    val data = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
                    data.put(HiveKeys.KEY_promotion, promotionObject)
                    customviewinfo.put("postString", data.toString())
                }
            }catch (e : Exception){
                LoggerImpl.w("[Promotion::combineViewInfoForMercury] viewInfoJson exception : " + e)
            }
        }
        try {
            origin.put("webview",webviewArray)
            // count is the second value PromotionNetwork.init gave the callback, forwarded
            // unchanged next to the server's result code, message and cutout flag.
            origin.put("count",count)
            origin.put("result_code", init.response.resultCode)
            origin.put("result_message", init.response.resultMessage)
            origin.put("use_cutout", init.response.useCutout)

            customviewinfo.put("origin",origin)
            // showtype is the caller's mercuryViewID written as a decimal string, so 3 becomes
            // "3".
            customviewinfo.put("showtype",mercuryViewID.toString())

            resultJson.put("customviewinfo", customviewinfo)
            LoggerImpl.iL("[Promotion::combineViewInfoForMercury] resultJson : " + resultJson)
            LoggerImpl.iR("[Promotion::combineViewInfoForMercury] resultJson")
        }catch (e : Exception){
            LoggerImpl.w("[Promotion::combineViewInfoForMercury] resultJson exception : " + e)
        }
        return resultJson
    }

    /**
     * consumeCoupon
     */
    fun consumeCoupon(couponCode: String, listener: HiveUserEngagement.CouponListener) {
        // With no user engagement module, the call returns at once and the listener is never
        // invoked. Otherwise the current additionalInfo string is sent along with the coupon code.
        if(userEngagement == null) {
            return
        }
        userEngagement!!.consumeCoupon(couponCode, getAdditionalInfo(), listener)
    }


    /**
     * Maps each network entry, in order, to a view entry built from its originJson alone, so the
     * result has the same size and order as the input.
     */
    fun convertWebViewInfoList(arrayList: ArrayList<PromotionNetwork.WebViewInfo>): ArrayList<PromotionView.WebViewInfo> {
        val result = ArrayList<PromotionView.WebViewInfo>()
        arrayList.forEach {
            result.add(PromotionView.WebViewInfo(it.originJson))
        }
        return result
    }

    /**
     * generatePromotionViewPostData
     */
    fun generatePromotionViewPostData(webViewInfo: PromotionView.WebViewInfo,
                                      isForced: String): String {

        // Built outside the try, so a JSON error below still returns the base data, just without
        // the promotion object.
        val data = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }

        try {
            val promotionObject = JSONObject()
            promotionObject.put("content_key", webViewInfo.contentKey)
            promotionObject.put("pid", webViewInfo.pid)
            promotionObject.put("type_webview", webViewInfo.typeWebView)
            // Only "on" and "off" pass through unchanged. Any other value, for example "true", is
            // sent as "off".
            if (isForced == "on" || isForced == "off") {
                promotionObject.put("forced", isForced)
            } else {
                promotionObject.put("forced", "off")
            }
            data.put(HiveKeys.KEY_promotion, promotionObject)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // UserEngagement가 있으면 이벤트 파라미터를 덧붙인다.
        return userEngagement?.appendEventQueryParameters(data)?.toString() ?: data.toString()
    }

    /**
     * getAdditionalInfo
     */
    override fun getAdditionalInfo(): String {
        // Returns whatever setAdditionalInfo last stored in PromotionNetwork. The news path also
        // parses this string as JSON to find its "complete" pid list.
        return PromotionNetwork.additionalInfo
    }

    /**
     * getAppInvitationData
     */
    override fun getAppInvitationData(listener: Promotion.AppInvitationDataListener?) {
        // Delegates with no invite user info, so uaUser is requested with null.
        getAppInvitationData(null, listener)
    }

    /**
     * getAppInvitationSenderInfo
     */
    override fun getAppInvitationSenderInfo(listener: Promotion.AppInvitationSenderInfoListener?) {
        // Taken synchronously, before the network callback runs, and reused in every callback log
        // of this call.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        // With a null listener there is no one to report to, so nothing is requested at all.
        if (listener == null) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] listener is null")
            return
        }

        // Before SDK setup, the listener gets -7 PromotionNotInitialized with an empty message and
        // nothing is requested.
        if (HiveLifecycle.isSdkSetup() == false) {
            LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] Setup HIVE module first")
            listener.onAppInvitationSenderInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        PromotionNetwork.uaSenderInfo { uaSenderInfo, model ->
            var apiResult: ResultAPI

            // Only the response-level failure is checked. The error result carries the whole
            // response text, and both branches pass the callback's model on to the listener.
            if (uaSenderInfo.response.isFailure) {
                LoggerImpl.w("[Promotion::getAppInvitationSenderInfo] request failed")
                apiResult = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, uaSenderInfo.response.toString())
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, apiResult.toString())
                listener.onAppInvitationSenderInfo(apiResult, model)
            } else {
                LoggerImpl.i("[Promotion::getAppInvitationSenderInfo] acquisition network success")
                apiResult = ResultAPI(ResultAPI.Code.Success, uaSenderInfo.response.resultMessage)
                LoggerImpl.dL("[Promotion::getAppInvitationSenderInfo] result : $apiResult, AppInvitationSenderInfo : $model")
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, apiResult.toString())
                listener.onAppInvitationSenderInfo(apiResult, model)
            }
        }
    }

    /**
     * getBadgeInfo
     */
    override fun getBadgeInfo(listener: Promotion.PromotionBadgeInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        PromotionNetwork.badge { badgeResult ->
            var result: ResultAPI
            val badges = ArrayList<Promotion.PromotionBadge>()

            // A request-level failure is checked before a response-level one and gives -5
            // NetworkError, versus -8 ServerResponseError for the other. Both failure callbacks
            // run on the network callback's thread; only success is posted to the main looper.
            when {
                badgeResult.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::getBadgeInfo] request failed")
                    result = ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError
                    )
                    LoggerImpl.apiCallbackLog(
                        Promotion.TAG, callMethodName, badgeResult.response.result.toString()
                    )
                    listener?.onReceiveInfo(result, null)
                }
                badgeResult.response.isFailure -> {
                    LoggerImpl.w("[Promotion::getBadgeInfo] response failed")
                    result = ResultAPI(
                        -8,
                        ResultAPI.Code.PromotionServerResponseError,
                        badgeResult.response.toString()
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onReceiveInfo(result, null)
                }
                else -> {
                    LoggerImpl.i("[Promotion::getBadgeInfo] success")
                    // A missing badge array still ends in success, with an empty list.
                    val array = badgeResult.response.badgeJsonArray
                    array?.let {
                        for (i in 0 until array.length()) {
                            // Bad entries are skipped one at a time rather than failing the call:
                            // a non-object element, an unknown target, or a blank contentsKey or
                            // badgeType drops only that entry. Example:
                            // [{"target":"news","contentsKey":"k","badgeType":"b"},
                            // {"target":"other"}] yields a single NEWS badge.
                            val obj = array.optJSONObject(i) ?: continue
                            val target = when (obj.optString("target")) {
                                "news" -> Promotion.PromotionBadgeTarget.NEWS
                                "notice" -> Promotion.PromotionBadgeTarget.NOTICE
                                "customboard" -> Promotion.PromotionBadgeTarget.CUSTOMBOARD
                                "customview" -> Promotion.PromotionBadgeTarget.CUSTOMVIEW
                                else -> continue
                            }
                            val contentsKey =
                                obj.optString("contentsKey").takeIf { it.isNotBlank() }
                                    ?: continue
                            val badgeType =
                                obj.optString("badgeType").takeIf { it.isNotBlank() }
                                    ?: continue

                            badges.add(
                                Promotion.PromotionBadge(
                                    target,
                                    contentsKey,
                                    badgeType
                                )
                            )
                        }
                    }

                    result = ResultAPI()
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())

                    // The list is fully built before the post, so the main thread receives its
                    // final contents.
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, badges)
                    }
                }
            }
        }
    }

    /**
     * getBannerInfo
     */
    override fun getBannerInfo(campaignType: Promotion.PromotionCampaignType,
                               bannerType: Promotion.PromotionBannerType,
                               listener: Promotion.PromotionBannerInfoListener?) {
        // Passes the enums' value strings, so both overloads share one request path.
        getBannerInfoString(campaignType.value, bannerType.value, listener)
    }

    /**
     * getBannerInfoString
     */
    override fun getBannerInfoString(campaignType: String,
                                     bannerType: String,
                                     listener: Promotion.PromotionBannerInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        // Unlike getBadgeInfo, all three outcomes are posted to the main looper here. The callback
        // log below is written on the callback thread once the post is queued, not after the
        // listener has run.
        PromotionNetwork.banner(campaignType, bannerType) { banner, bannerArrayList ->
            var result: ResultAPI
            when {
                banner.response.result.isFailure -> {
                    result = ResultAPI(-5, ResultAPI.Code.PromotionNetworkError)
                    LoggerImpl.w("[Promotion::banner] request failed : " + banner.response.result)
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, null)
                    }
                }
                banner.response.isFailure -> {
                    result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError)
                    LoggerImpl.wL("[Promotion::banner] response failed : " + banner.response)
                    LoggerImpl.wR("[Promotion::banner] response failed")
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, null)
                    }
                }
                else -> {
                    result = ResultAPI()
                    LoggerImpl.i("[Promotion::banner] success")
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, bannerArrayList)
                    }
                }
            }
            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
        }
    }

    /**
     * getDeferredDeeplinkInfo
     */
    internal fun getDeferredDeeplinkInfo(): String? {
        // Reads the stored value through DeferredDeeplinkActivity's preference helper. Any
        // exception is logged and becomes an empty string, so a null result can only come from the
        // helper itself.
        return try {
            LoggerImpl.d("getDeferredDeeplinkInfo")

            return DeferredDeeplinkActivity.getSharedPreferencesData(HiveCoreInitializer.initContext, "deferred_deeplink_info")
        } catch (e: Exception) {
            LoggerImpl.d("getDeferredDeeplinkInfo exception : " + e)
            return ""
        }
    }

    /**
     * getHiveModuleName
     */
    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    /**
     * getOfferwallState
     */
    override fun getOfferwallState(): Promotion.OfferwallState {
        // Maps the value written by initialize or showOfferwall: "0" means disabled and "1" means
        // enabled. Any other value, or no stored value at all, gives UNKNOWN.
        return when (Property.INSTANCE.getValue("promotion.offerwall_state", "")) {
            "0" -> Promotion.OfferwallState.DISABLED
            "1" -> Promotion.OfferwallState.ENABLED
            else -> Promotion.OfferwallState.UNKNOWN
        }
    }

    /**
     * getVersionInfo
     */
    override fun getVersionInfo(): MutableMap<String?, String?> {
        // Builds a new map on each call, holding one entry under the promotion module's check
        // name.
        val map: MutableMap<String?, String?> = HashMap()
        map[ModuleCheckName.hive_Promotion] = "26.4.0"
        return map
    }

    /**
     * getViewInfo
     */
    override fun getViewInfo(promotionCustomType: Promotion.PromotionCustomType,
                             contentKey: String,
                             listener: Promotion.PromotionViewInfoListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        // Because this when is an expression over an enum, it must be exhaustive: adding a
        // PromotionCustomType member breaks compilation here until the new member is mapped.
        val type = when (promotionCustomType) {
            Promotion.PromotionCustomType.BOARD -> {
                Promotion.PromotionWebviewType.CUSTOM_BOARD
            }
            Promotion.PromotionCustomType.VIEW -> {
                Promotion.PromotionWebviewType.CUSTOM_VIEW
            }
            Promotion.PromotionCustomType.DIRECT -> {
                Promotion.PromotionWebviewType.DIRECT
            }
            Promotion.PromotionCustomType.SPOT -> {
                Promotion.PromotionWebviewType.SPOT
            }
        }
        // The success result carries the server's resultMessage, and every entry's post data below
        // has forced set to "on", whatever the entry was.
        PromotionNetwork.init(contentKey, type, true) { init, _, webViewInfoList ->
            when {
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::getViewInfo] request failed")
                    LoggerImpl.apiCallbackLog(
                        Promotion.TAG, callMethodName,
                        init.response.result.toString()
                    )
                    listener?.onReceiveInfo(
                        ResultAPI(
                            -5,
                            ResultAPI.Code.PromotionNetworkError
                        ), null
                    )
                }
                init.response.isFailure -> {
                    LoggerImpl.w("[Promotion::getViewInfo] response failed")
                    val result = ResultAPI(
                        -8,
                        ResultAPI.Code.PromotionServerResponseError
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onReceiveInfo(result, null)
                }
                else -> {
                    LoggerImpl.i("[Promotion::getViewInfo] success")
                    val models = ArrayList<Promotion.PromotionViewInfo>()
                    // Makes one PromotionViewInfo per entry, in server order: the entry's url plus
                    // base post data holding content key, pid and webview type. Unlike
                    // generatePromotionViewPostData, no user engagement event parameters are
                    // appended.
                    webViewInfoList.forEach {
                        val promotionObject = JSONObject()
                        promotionObject.put(HiveKeys.KEY_content_key, it.contentKey)
                        promotionObject.put(HiveKeys.KEY_pid, it.pid)
                        promotionObject.put(HiveKeys.KEY_type_webview, it.typeWebView)
                        promotionObject.put(HiveKeys.KEY_forced, "on")
                        val data = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }
                        data.put(HiveKeys.KEY_promotion, promotionObject)
                        models.add(Promotion.PromotionViewInfo(it.url, data.toString()))
                    }
                    val result = ResultAPI(
                        ResultAPI.Code.Success,
                        init.response.resultMessage
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    // Only success is posted to the main looper; both failure branches call the
                    // listener on the callback thread.
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, models)
                    }
                }
            }
        }
    }

    /**
     * getViewInfoWithCustomTypeForMercury
     */
    fun getViewInfoWithCustomTypeForMercury(mercuryViewID: Int,
                                            promotionCustomType: Promotion.PromotionCustomType,
                                            content_key:String,
                                            listener: Promotion.PromotionViewInfoWithJSONListener?) {
        // Makes the same request as getViewInfo, but folds the entries into one JSON object with
        // combineViewInfoForMercury, always with forced on.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        val type = when (promotionCustomType) {
            Promotion.PromotionCustomType.BOARD -> {
                Promotion.PromotionWebviewType.CUSTOM_BOARD
            }
            Promotion.PromotionCustomType.VIEW -> {
                Promotion.PromotionWebviewType.CUSTOM_VIEW
            }
            Promotion.PromotionCustomType.DIRECT -> {
                Promotion.PromotionWebviewType.DIRECT
            }
            Promotion.PromotionCustomType.SPOT -> {
                Promotion.PromotionWebviewType.SPOT
            }
        }
        PromotionNetwork.init(content_key, type, true){init, count,  webViewInfoList ->
            when {
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::getViewInfoWithCustomTypeForMercuryModule] request failed")
                    LoggerImpl.apiCallbackLog(
                            Promotion.TAG, callMethodName,
                            init.response.result.toString()
                    )
                    listener?.onReceiveInfo(
                        ResultAPI(
                            -5,
                            ResultAPI.Code.PromotionNetworkError
                        ), null
                    )
                }
                init.response.isFailure -> {
                    LoggerImpl.w("[Promotion::getViewInfoWithCustomTypeForMercuryModule] response failed")
                    val result = ResultAPI(
                        -8,
                        ResultAPI.Code.PromotionServerResponseError
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onReceiveInfo(result, null)
                }
                else -> {
                    LoggerImpl.i("[Promotion::getViewInfoWithCustomTypeForMercuryModule] success")
                    // combineViewInfoForMercury never returns null, so the nullable type here only
                    // widens what the listener is declared to receive.
                    val resultJson: JSONObject? = combineViewInfoForMercury(true, mercuryViewID, init, count, webViewInfoList)

                    val result = ResultAPI(
                        ResultAPI.Code.Success,
                        init.response.resultMessage
                    )
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, resultJson)
                    }
                }
            }
        }

    }

    /**
     * getViewInfoWithViewTypeForMercury
     */
    fun getViewInfoWithViewTypeForMercury(mercuryViewID: Int,
                                          promotionViewType: Promotion.PromotionViewType,
                                          isForced: Boolean,
                                          listener: Promotion.PromotionViewInfoWithJSONListener?) {
        // Unlike the custom-type variant, this one writes no API callback logs, and it passes the
        // caller's isForced both to the request and to the forced field of postString.
        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onReceiveInfo(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
            return
        }

        // Uses the same mapping as internalShowPromotion: BANNER requests banner detail, and
        // BANNERLEGACY requests the plain banner type.
        val type = when (promotionViewType) {
            Promotion.PromotionViewType.BANNER -> Promotion.PromotionWebviewType.BANNER_DETAIL
            Promotion.PromotionViewType.BANNERLEGACY -> Promotion.PromotionWebviewType.BANNER
            Promotion.PromotionViewType.NEWS -> Promotion.PromotionWebviewType.NEWS
            Promotion.PromotionViewType.NOTICE -> Promotion.PromotionWebviewType.NOTICE
        }

        PromotionNetwork.init(null, type, isForced){init,count,webViewInfoList->
            when {
                init.response.result.isFailure -> {
                    LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] request failed")
                    listener?.onReceiveInfo(
                            ResultAPI(
                                    -5,
                                    ResultAPI.Code.PromotionNetworkError
                            ), null
                    )
                }
                init.response.isFailure -> {
                    LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] response failed")
                    val result = ResultAPI(
                            -8,
                            ResultAPI.Code.PromotionServerResponseError
                    )
                    listener?.onReceiveInfo(result, null)
                }
                else -> {
                    LoggerImpl.i("[Promotion::getViewInfoWithViewTypeForMercuryModule] success")
                    val resultJson :JSONObject? = combineViewInfoForMercury(isForced, mercuryViewID, init ,count,webViewInfoList)
                    val result = ResultAPI(
                            ResultAPI.Code.Success,
                            init.response.resultMessage
                    )
                    Handler(Looper.getMainLooper()).post {
                        listener?.onReceiveInfo(result, resultJson)
                    }
                }
            }
        }
    }

    /**
     * Calls checkSavedToday synchronously, then fires two independent requests without waiting for
     * either. Their callbacks can arrive in any order and only write Property values or start
     * image downloads.
     */
    fun initialize() {
        PromotionDialog.checkSavedToday()

        // request one time at startup
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true)
        { init, _, webViewInfoList ->
            if (init.response.isFailure) {
                LoggerImpl.w("[Promotion::initialize] request failed")
            } else {
                LoggerImpl.i("[Promotion::initialize] success")
                // The offerwall state is saved only when the first entry really is an offerwall
                // entry. With an empty list or another type, the stored state is left alone and
                // getOfferwallState keeps its previous answer.
                if (webViewInfoList.firstOrNull()?.typeWebView == Promotion.PromotionWebviewType.OFFERWALL.value) {
                    Property.INSTANCE.setValue("promotion.offerwall_state",
                        webViewInfoList[0].state.toString())
                    Property.INSTANCE.writeProperties()
                }
            }
        }
        // request banner detail for pre-load at startup
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.BANNER_DETAIL, true, true)
        { init, count, webViewInfoList ->
            if (init.response.isFailure) {
                LoggerImpl.wL("[Promotion::initialize] promotion banner detail request failed : " + init.response)
                LoggerImpl.wR("[Promotion::initialize] promotion banner detail request failed")
            } else {
                LoggerImpl.i("[Promotion::initialize] promotion banner detail success")
                // Pulls the banner-detail images into Glide's disk cache right away, so a later
                // banner view can read them locally; the memory cache is skipped.
                init.response.imageList?.let { loadImageOnDiskCacheAndSendLog(it) }

                // Rebuilds promotion.pid_open_info from scratch on each success: one {pid, count}
                // entry per non-empty pid. The count is PromotionDialog's stored open-count
                // string, or "0" when there is none. Example: pids ["12", "", "34"], where only 12
                // has a stored count "2", give
                // [{"pid":"12","count":"2"},{"pid":"34","count":"0"}].
                init.response.activateCrossPidList?.let {
                    val crossBannerActivateInfos = JSONArray()
                    for (i in 0 until it.length()) {
                        val activatePid: String = it.optString(i)
                        if(activatePid.isNotEmpty()) {
                            val openCount = PromotionDialog.getPidOpenCountString(activatePid)
                            try {
                                val metaObject = JSONObject()

                                metaObject.put("pid", activatePid)
                                metaObject.put("count", if(!openCount.isNullOrEmpty()) openCount else "0")

                                crossBannerActivateInfos.put(metaObject)
                            } catch (e: Exception) {
                                LoggerImpl.w("[Promotion::initialize] exception: " + e.message)
                            }
                        }
                    }
                    Property.INSTANCE.setValue("promotion.pid_open_info", crossBannerActivateInfos.toString())
                    Property.INSTANCE.writeProperties()
                }

            }
        }
    }
    /**
     * Does the actual show once showPromotion has dealt with a running update. NEWS and NOTICE
     * open NewsV2Activity from navigation data loaded earlier, with no request here; both banner
     * types request their entries and then launch a HiveUiActivity. Every early refusal reports
     * CLOSED to the listener, and none of them reaches the funnel log at the end.
     */
    private fun internalShowPromotion(promotionViewType: Promotion.PromotionViewType,
                                      isForced: Boolean,
                                      menu: String?,
                                      giftPidList: ArrayList<Int>?,
                                      listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // A quick refusal, not a lock. The news path repeats the test with compareAndSet, and the
        // network path tests again when the response arrives.
        if (mShowingPromotion.get()) {
            LoggerImpl.w("[Promotion::showPromotion] already in progress")
            val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "[Promotion::showPromotion] already in progress")
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        val type: Promotion.PromotionWebviewType
        // customFlag is the forced flag handed to the UI: the caller's isForced for NEWS and
        // NOTICE, and false for both banner types.
        var customFlag: Boolean = false
        when (promotionViewType) {
            Promotion.PromotionViewType.BANNERLEGACY -> type = Promotion.PromotionWebviewType.BANNER
            Promotion.PromotionViewType.BANNER -> { type = Promotion.PromotionWebviewType.BANNER_DETAIL; customFlag = false }

            Promotion.PromotionViewType.NEWS -> { type = Promotion.PromotionWebviewType.NEWS; customFlag = isForced }
            Promotion.PromotionViewType.NOTICE -> { type = Promotion.PromotionWebviewType.NOTICE; customFlag = isForced }
        }

        when (promotionViewType) {
            Promotion.PromotionViewType.NEWS, Promotion.PromotionViewType.NOTICE -> {
                var result: ResultAPI

                // In this object, only requestNavigation sets NewsV2Activity.navigation. Until one
                // update has succeeded, news and notice refuse with -5 InvalidResponseData.
                if (NewsV2Activity.navigation == null ) {
                    LoggerImpl.i("[Promotion] Navigation data is not set")

                    result = ResultAPI(-5, ResultAPI.Code.PromotionInvalidResponseData)

                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                    return
                }
                // A navigation whose menu list is empty has nothing to show and refuses with -6
                // ShowDialogFail.
                if (NewsV2Activity.navigation?.menuList?.size == 0) {
                    LoggerImpl.i("[Promotion] Navigation's menu list is empty")

                    result = ResultAPI(-6, ResultAPI.Code.PromotionShowDialogFail)

                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                    return
                }
                // When the call is not forced and the force-off stamp stored for this view type
                // equals today's stamp, the call succeeds with CLOSED and opens nothing.
                if (!isForced && getTodayYearMonthDate() == getForceTime(promotionViewType)) {
                    LoggerImpl.i("[Promotion] News ui is closed. because force button is checked")

                    // for success
                    result = ResultAPI()

                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                    return
                }

                // the lock is released again if launching the activity fails
                if (!mShowingPromotion.compareAndSet(false, true)) {
                    val message = "Already call Promotion.showPromotion(PromotionViewType: ${promotionViewType.name})"
                    LoggerImpl.i(message)
                    result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                    return
                }
                LoggerImpl.i("Call Promotion.showPromotion(PromotionViewType: ${promotionViewType.name})")

                // NewsV2Activity takes all of its inputs through static fields, assigned here
                // before startActivity. Each show therefore replaces the post data, listeners and
                // callbacks an earlier show left behind.
                NewsV2Activity.basePostData = with(PromotionNetwork) { JSONObject().putPromotionBasePostData() }

                NewsV2Activity.setOnForceListener(PromotionForceListener(promotionViewType))
                // The caller's listener is placed in a Ref.ObjectRef holder before it is handed to
                // ButtonClickedListenerImpl.
                NewsV2Activity.setOnButtonClickedListener(ButtonClickedListenerImpl(Ref.ObjectRef<Promotion.PromotionViewListener?>().apply { element = listener }))
                NewsV2Activity.setOnMenuListener(PromotionMenuListener())
                NewsV2Activity.setOnViewListener(ViewListener())

                // A gift list from the caller takes priority; otherwise the ids come from the
                // "complete" array in additionalInfo. Example: {"complete":[3,7]} gives [3, 7]. If
                // additionalInfo is not JSON, runCatching swallows the error and the list stays
                // empty, and optInt turns non-numeric elements into 0.
                val completePidList = giftPidList ?: ArrayList<Int>().also { pidList ->
                    runCatching {
                        val jsonArray = JSONObject(PromotionNetwork.additionalInfo).optJSONArray("complete")
                        if (jsonArray != null) {
                            for (i in 0 until jsonArray.length()) {
                                pidList.add(jsonArray.optInt(i))
                            }
                        }
                    }
                }
                NewsV2Activity.giftPidList = completePidList

                NewsV2Activity.schemeEventFunc = { scheme: Scheme -> processPromotionScheme(scheme) }
                NewsV2Activity.promotionWebChromeClient = PromotionWebChromeClient()

                // The intent is started from HiveActivity.recentActivity, and that activity's
                // orientation decides the portrait-only flag placed in the parcel.
                val activityInstance = HiveActivity
                val intent = Intent(activityInstance.recentActivity, NewsV2Activity::class.java)

                // container is "notice" for NOTICE and "news" for NEWS. The Data parcel carries
                // customFlag, container, the requested menu and the portrait flag, under the
                // "data" key inside the "bundle" extra.
                val container = if (promotionViewType == Promotion.PromotionViewType.NOTICE) "notice" else "news"
                val isPortraitOnly = Util.isPortrait(activityInstance.recentActivity)
                val bundle = Bundle()
                bundle.putParcelable("data", NewsV2Activity.Data(
                        customFlag,
                        container,
                        menu,
                        isPortraitOnly))
                intent.putExtra("bundle", bundle)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)

                // A successful startActivity reports OPENED at once, before the activity is
                // visible. If it throws, the lock taken above is released so a later show can run,
                // and the listener gets -8 ShowDialogFail.
                runCatching { activityInstance.recentActivity.startActivity(intent) }.fold({
                    result = ResultAPI()
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.OPENED)
                }, {
                    mShowingPromotion.set(false)
                    result = ResultAPI(-8, ResultAPI.Code.PromotionShowDialogFail)
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                })
            }

            else -> {
                // Banner types fetch their entries with the caller's isForced. For this path, the
                // listener is only ever called from inside this callback.
                PromotionNetwork.init(null, type, isForced) { init, count, webViewInfoList ->
                    when {
                        init.response.result.isFailure -> {
                            LoggerImpl.w("[Promotion::showPromotion] request failed")
                            val result = ResultAPI(-5, ResultAPI.Code.PromotionNetworkError)
                            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        }
                        init.response.isFailure -> {
                            LoggerImpl.w("[Promotion::showPromotion] response failed")
                            val result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        }
                        else -> {
                            LoggerImpl.d("[Promotion::showPromotion] response success")
                            // Tested again because another show may have set the flag while this
                            // request was in flight.
                            if (mShowingPromotion.get()) {
                                val message = "Duplicated Call of : $callMethodName"
                                val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                            } else if (webViewInfoList.isNullOrEmpty()) {
                                LoggerImpl.d("[Promotion::showPromotion] WebViewInfo is null or empty.")
                                listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                            } else {

                                // Set just before the launch. PromotionLifecycleCallback receives
                                // the entries, customFlag, the response, the caller's name, the
                                // type and the listener.
                                mShowingPromotion.set(true)

                                val intent = Intent().putExtra("hive_ui_activity_child_style", "Promotion")

                                HiveUiActivity.launch(HiveActivity.recentActivity, intent, PromotionLifecycleCallback(webViewInfoList, customFlag, init, callMethodName, type, listener))
                            }
                        }
                    }
                }
            }
        }
        // Runs on the calling thread once either show path has been started. For banner types,
        // that is before the network response has arrived.
        AnalyticsImpl.sendUserEntryFunnelsLogs(AnalyticsImpl.FunnelsTrack.PROMOTION_BANNER)
    }

    /**
     * Shared by showReview and by the non-Google path of showNativeReview, which passes no
     * listener.
     */
    private fun internalShowReview(init: Review, listener: Promotion.PromotionViewListener? = null) {
        LoggerImpl.i("[Promotion] Call internalShowReview")

        val callMethodName = LoggerImpl.getCallMethodName(2)

        // do not show review
        if (init.response.state != 1) {
            LoggerImpl.w("[Promotion::showReview] response state is not 1(true)")
            // Not showing the review is reported as success with the message "CLOSE", so callers
            // do not take a disabled review for an error.
            val result = ResultAPI(ResultAPI.Code.Success, "CLOSE")
            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // useCustomReview 0 selects the legacy review; any other value, not just 1, selects the
        // custom one.
        if (init.response.useCustomReview == 0) {
            showHiveLegacyReview(init, listener)
        } else {
            showHiveCustomReview(init, listener)
        }
    }

    /**
     * Looks the id up in the JSON array saved by saveSentCpiPlayerId. A null id, a missing
     * property or an unparsable value all give false, and so does any other exception caught by
     * runCatching. Elements are compared with equals, so a number stored in the array never
     * matches the string id.
     */
    internal fun isSentCpiPlayerId(accountId: String?): Boolean {
        var result = false

        if (accountId != null) {
            runCatching {
                val cpiId = Property.INSTANCE.getValue("promotion.sent_cpi_player_id_list")
                val array = if (cpiId != null) {
                    try {
                        JSONArray(cpiId)
                    } catch (ex: Throwable) {
                        LoggerImpl.w("[Promotion] is - load cpi player list failure. : $ex")
                        JSONArray()
                    }
                } else JSONArray()

                for (i in 0 until array.length()) {
                    val pid = array.get(i)
                    if (pid == accountId) {
                        result = true
                        break
                    }
                }
            }
        }

        return result
    }

    /**
     * isUpdatedDownloadInfo
     */
    internal fun isUpdatedDownloadInfo(): Boolean {
        // True when no version was ever saved, or when the saved string differs from the current
        // appVersionCode. After saveDownloadInfoVersion writes the current value, this returns
        // false until the app's version code changes.
        val downloadInfoVersion = Property.INSTANCE.getValue(
            "promotion.download_info_version") ?: return true

        return try {
            downloadInfoVersion != Android.appVersionCode.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            true
        }
    }

    /**
     * A fire-and-forget preload. A blank url is skipped with a warning; otherwise Glide fetches
     * the data into its disk cache, skipping the memory cache, and reports to an ImageLoadListener
     * for that url. Glide.with ties the request to HiveActivity.recentActivity's lifecycle.
     */
    private fun loadImageOnDiskCache(url: String) {
        if (url.isBlank()) {
            LoggerImpl.w("[Promotion::loadImageOnDiskCache] url is empty.")
            return
        }
        Glide.with(HiveActivity.recentActivity)
            .load(url)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.DATA)
            .listener(ImageLoadListener(url))
            .preload()
    }

    /**
     * Runs the same disk-only preload for every url in the array. Each DiskCacheLoadListener
     * receives the same completion and success counters, the total count and the single start time
     * taken before the loop. An empty array is skipped with a warning.
     */
    private fun loadImageOnDiskCacheAndSendLog(imageArray: JSONArray) {
        if (imageArray.length() == 0) {
            LoggerImpl.w("[Promotion::loadImageOnDiskCacheAndSendLog] array is empty.")
            return
        }

        // System.nanoTime is monotonic, so only differences from this value mean anything.
        val startTime = System.nanoTime()
        val completeCount = AtomicInteger(0)
        val imageCount = imageArray.length()
        val successCount = AtomicInteger(0)

        for (i in 0 until imageCount) {
            val imageUrl = imageArray.optString(i)
            Glide.with(HiveActivity.recentActivity)
                .load(imageUrl)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(DiskCacheLoadListener(imageUrl, completeCount, imageCount, startTime, successCount))
                .preload()
        }
    }

    /**
     * logExit
     */
    internal fun logExit(userSelected: String) {
        // Sends userSelected through moreGamesClick. The outcome is only logged and nothing is
        // reported to a caller.
        PromotionNetwork.moreGamesClick(userSelected) { moreGamesClick ->
            if (moreGamesClick.response.isFailure) {
                LoggerImpl.w("[Promotion::logExit] request failed")
            } else {
                LoggerImpl.i("[Promotion::logExit] success")
            }
        }
    }

    /**
     * logReview
     */
    internal fun logReview(userSelected: String) {
        // Sends userSelected through reviewClick. As with logExit, the outcome is only logged.
        PromotionNetwork.reviewClick(userSelected) { reviewClick ->
            if (reviewClick.response.isFailure) {
                LoggerImpl.w("[Promotion::logReview] request failed")
            } else {
                LoggerImpl.i("[Promotion::logReview] success")
            }
        }
    }

    /**
     * Suspends until a BannerPreloadListener resumes the continuation. With no banners it
     * resumes with false immediately, and the loop below has nothing to start. The isActive check
     * avoids resuming a continuation that has already been cancelled.
     */
    private suspend fun preLoadImageBannerList(bannerList: BannerList): Boolean = suspendCancellableCoroutine { continuation ->
        val imageCount = bannerList.bannerList.size
        // One counter shared by every BannerPreloadListener created below, each of which also gets
        // imageCount and the same continuation.
        val finished = AtomicInteger(0)

        if (imageCount == 0) {
            if (continuation.isActive)
                continuation.resume(false)
        }

        bannerList.bannerList.forEach { banner ->
            Glide.with(HiveActivity.recentActivity)
                .load(banner.image)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .listener(BannerPreloadListener(banner, finished, imageCount, continuation))
                .preload()
        }
    }

    /**
     * Preloads the gift box icon and, for each menu that has an icon, its offDark, offLight and
     * onLightDark variants. Menus without an icon are skipped, and blank urls are dropped inside
     * loadImageOnDiskCache.
     */
    private fun preLoadImageNavigation(navigation: Navigation) {
        // giftBox
        loadImageOnDiskCache(navigation.giftBoxIconUrl)

        // icon
        navigation.menuList.forEach {
            val icon = it.icon ?: return@forEach
            loadImageOnDiskCache(icon.offDark)
            loadImageOnDiskCache(icon.offLight)
            loadImageOnDiskCache(icon.onLightDark)
        }
    }

    /**
     * An invalid event opens the engagement error screen, and a missing engagement module counts
     * as invalid because the test is against true. An exception during the check only logs and
     * returns, with no screen.
     */
    private fun processInterworkScheme(scheme: Scheme) {
        LoggerImpl.i("[Promotion] Call processInterworkScheme()")

        // engagement 이벤트 존재 여부 확인
        try {
            if (userEngagement?.isEventValid(scheme.url) != true) {
                LoggerImpl.d("[Promotion] UserEngagementEvent is not valid")
                showEngagementErrorDialog()
                return
            }
        } catch (e: Exception) {
            LoggerImpl.d("[Promotion] UserEngagementEvent is not valid \n error: ${e.message}")
            return
        }

        val engagement = HiveModuleManager.getHiveModule(HiveUserEngagement::class.java.name) as? HiveUserEngagement
        // Looks the module up again. If it is absent or not ready, the scheme is dropped without
        // any feedback.
        if (engagement?.isReadyToProcess() != true) {
            LoggerImpl.d("[Promotion] UserEngagement is not ready")
            return
        }

        // Every dialog view is closed before routing, whichever path follows.
        mPromotionDialog?.closeViewAll()
        var flag = false

        // offerwall 경로는 NewsV2Activity를 닫지 않고, 그 외에는 닫는다.
        val pathApi = scheme.path?.let { HiveUserEngagement.InterworkApi.getInterworkApi(it) }
        pathApi?.let {
            when (pathApi) {
                HiveUserEngagement.InterworkApi.OFFERWALLSHOW, HiveUserEngagement.InterworkApi.PROMOTIONOFFERWALL -> { flag = true }
                else -> { flag = NewsV2Activity.instance?.let { it.finish(); true } ?: false }
            }
        }
        // The net effect is that NewsV2Activity is finished for every path except the two
        // offerwall APIs. For other recognised paths it is finished inside the when. For an
        // unknown or missing path, or when there is no instance, flag stays false and this finish
        // runs, doing nothing if there is no instance.
        if (!flag) {
            NewsV2Activity.instance?.finish()
        }

        // processUri is posted to the main looper, so it runs after the finish calls above have
        // been issued.
        Handler(Looper.getMainLooper()).post {
            processUri(scheme.url)
        }
    }

    /**
     * Fetches one banner list per menu whose contents are "native" with accept "banner", one menu
     * at a time: each bannerList call and its image preload are awaited before the next menu
     * starts. Results go into NewsV2Activity.bannerLists keyed by menu id, replacing any earlier
     * entry for that id, and the preload's Boolean is ignored.
     */
    @WorkerThread
    private suspend fun requestBannerList(menuList: ArrayList<PromotionNetwork.Menu>) {
        if (menuList.isNullOrEmpty()) {
            LoggerImpl.d("[Promotion::requestBannerList] menuList is empty")
            return
        }

        // 새로운 MenuList 정보로 갱신하기 전에 들고 있는 서버 데이터를 초기화 한다.
        NewsV2Activity.downloadBannerList.clear()

        menuList
            .filter {
                it.contents?.area == "native" && it.contents?.accept == "banner"
            }
            .forEach { menu ->
                LoggerImpl.d("[Promotion::requestBannerList] Request bannerList menu data: $menu" )
                val response = PromotionNetwork.bannerList(menu.promotionType, menu.bannerType)
                LoggerImpl.d("[Promotion] requestBannerList response ${menu.id}")

                val bannerList = BannerList(response.response.contentJSONObject)
                NewsV2Activity.bannerLists[menu.id] = bannerList

                preLoadImageBannerList(bannerList)
            }
    }

    /**
     * The body of updatePromotionData's worker loop. A failed response only writes its errors to
     * the debug log and returns, leaving any earlier navigation in place.
     */
    @WorkerThread
    internal suspend fun requestNavigation() {
        val response = PromotionNetwork.navigation()
        if (response.response.isFailure) {
            val errors = StringBuilder()
            errors.append("[requestNavigation response] isFailure errors =\n")
            // Each error object becomes one "{key, value}" line per key. Example: [{"code":"E1"}]
            // logs "{code, E1}".
            response.response.errors?.let {
                for (i in 0 until it.length()) {
                    val jsonObject = it.optJSONObject(i)
                    jsonObject?.let {
                        val keys = jsonObject.keys()
                        while(keys.hasNext()) {
                            val key = keys.next()
                            errors.append("{$key, ${jsonObject.opt(key)}}\n")
                        }
                    }
                }
            }
            LoggerImpl.d(Promotion.TAG, errors.toString())

            return
        }

        response.response.resultObject?.let { resultObject ->
            val menuList = ArrayList<PromotionNetwork.Menu>()
            try {
                // The navigation is published before the menu list is parsed. If a later step
                // throws, the new navigation stays set, but no banner lists are requested.
                val navigation = Navigation(resultObject)
                NewsV2Activity.navigation = navigation
                preLoadImageNavigation(navigation)

                resultObject.optJSONArray("menu_list")?.let { jsonArray ->
                    for (i in 0 until jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        menuList.add(PromotionNetwork.Menu(item))
                    }
                }

                // Badge migration runs on the Default dispatcher and is awaited here. An exception
                // from it also skips the banner requests.
                withContext(Dispatchers.Default) {
                    migrateNavigationBadges(menuList)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

            // Banner errors are printed and swallowed, so the update loop goes on.
            try {
                requestBannerList(menuList)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * saveDownloadInfoVersion
     */
    internal fun saveDownloadInfoVersion() {
        // writeProperties runs even when setValue threw, saving whatever is in memory.
        try {
            Property.INSTANCE.setValue("promotion.download_info_version", Android.appVersionCode.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Appends the id to the stored JSON array and saves the result. The id is not checked against
     * earlier entries, so repeated calls grow the list. An unparsable stored value is replaced by
     * a new array holding only this id, and a null id is ignored.
     */
    internal fun saveSentCpiPlayerId(accountId: String?) {
        if (accountId != null) {
            runCatching {
                val cpiId = Property.INSTANCE.getValue("promotion.sent_cpi_player_id_list")
                val array = if (cpiId != null) {
                    try {
                        JSONArray(cpiId)
                    } catch (ex: Throwable) {
                        LoggerImpl.w("[Promotion] save - load cpi player list failure. : $ex")
                        JSONArray()
                    }
                } else JSONArray()
                array.put(accountId)
                Property.INSTANCE.setValue("promotion.sent_cpi_player_id_list", array.toString())
                Property.INSTANCE.writeProperties()
            }
        }
    }

    /**
     * Launches a HiveUiActivity in the Promotion style, whose content comes from
     * EngagementErrorLifecycle.
     */
    private fun showEngagementErrorDialog() {
        val launchIntent = Intent().putExtra("hive_ui_activity_child_style", "Promotion")
        HiveUiActivity.launch(HiveActivity.recentActivity, launchIntent, EngagementErrorLifecycle())
    }

    /**
     * Needs customReview data with a review button url; otherwise it reports -8
     * InvalidResponseData carrying the whole response. mShowingReview is checked and set only
     * after this validation, so invalid data never blocks a later review.
     */
    private fun showHiveCustomReview(init: Review, listener: Promotion.PromotionViewListener? = null) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        val data = init.response.customReview
        if (data == null || data.reviewButtonUrl == null) {
            LoggerImpl.w("[Promotion::showReview] showHiveCustomReview response data error")
            val result = ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, init.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        if (mShowingReview) {
            val message = "Duplicated Call of : $callMethodName"
            val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }
        mShowingReview = true

        // imageAlignmentRight becomes a Boolean by comparison with 1, so any other value gives
        // false.
        val model = CustomReview(data.title, data.msg, data.portImage, data.landImage,
            data.imageAlignmentRight == 1, data.customButtonMsg, data.customButtonUrl,
            data.reviewButtonMsg, data.reviewButtonUrl)

        val view = PromotionCustomReview(HiveActivity.recentActivity, model)
        view.show(CustomReviewListener(listener, init, data, data))
    }

    /**
     * Requires a non-blank url, label title and label message. If any one is blank, it reports -8
     * with the response text and shows nothing. Otherwise the review opens in a HiveUiActivity
     * driven by LegacyReviewLifecycle.
     */
    private fun showHiveLegacyReview(init: Review, listener: Promotion.PromotionViewListener? = null) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (init.response.url.isBlank() || init.response.labelTitle.isBlank() || init.response.labelMsg.isBlank()) {
            LoggerImpl.w("[Promotion::showReview] response data error")

            val result = ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, init.toString())
            LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
        } else {
            if (mShowingReview) {
                val message = "Duplicated Call of : $callMethodName"
                val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                return
            }
            mShowingReview = true

            val launchIntent = Intent().putExtra("hive_ui_activity_child_style", "Promotion")
            HiveUiActivity.launch(HiveActivity.recentActivity, launchIntent, LegacyReviewLifecycle(init, callMethodName, listener))
        }
    }

    /**
     * The Property key is "offauto" followed by "news" or "notice", and just "offauto" for other
     * view types. When nothing is stored it returns "", which cannot match today's stamp because
     * that always contains digits.
     */
    fun getForceTime(type: Promotion.PromotionViewType): String {
        val urlTypeMode = when (type) {
            Promotion.PromotionViewType.NEWS -> "news"
            Promotion.PromotionViewType.NOTICE -> "notice"
            else -> ""
        }

        val value = Property.INSTANCE.getValue("offauto$urlTypeMode", "")
        LoggerImpl.i("[Promotion] getForceTime value: $value")

        return value
    }

    /**
     * Only writes a log line; no request code is handled.
     */
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.i("[PrommotionImple] onActivityResult")
    }

    /**
     * A dialog hosted by HiveUiActivity is left alone; only a dialog on another activity is told
     * about the configuration change.
     */
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        if (mPromotionDialog != null) {
            if (mPromotionDialog!!.activity is HiveUiActivity) {
                LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveUiActivity")
            } else {
                LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog's activity is HiveActivity")
                mPromotionDialog?.onConfigurationChanged()
            }
        } else {
            LoggerImpl.d("[Promotion] onConfigurationChanged() mPromotionDialog is null")
        }
    }

    /**
     * Re-runs the data update only while no navigation has been loaded, so an update that already
     * succeeded is not repeated on every reconnect.
     */
    fun onNetworkAvailable(isAvailable: Boolean) {
        if (isAvailable) {
            if (NewsV2Activity.navigation == null) updatePromotionData()
        }
    }

    /**
     * Returns true when the scheme was handled. hivepromotion and c2smercury go to the news
     * handler while NewsV2Activity is showing, and to the dialog handler otherwise. intent and
     * interwork always return true, even when the interwork step drops them. hivesocial depends on
     * its host, and any other scheme returns false.
     */
    fun processPromotionScheme(scheme: Scheme): Boolean {
        LoggerImpl.dL("[Promotion::schemeEvent] url : $scheme")
        LoggerImpl.dR("[Promotion::schemeEvent]")

        when (scheme.scheme) {
            "hivepromotion", "c2smercury" -> {
                // NewsV2Activity가 떠 있는지에 따라 처리할 컨테이너를 구분한다.
                return if (NewsV2Activity.isShow()) {
                    handleNewsNativeScheme(scheme)
                } else {
                    handlePromotionViewNativeScheme(scheme)
                }
            }

            "intent", "interwork" -> {
                processInterworkScheme(scheme)
                return true
            }

            "hivesocial" -> {
                return handleHiveSocialScheme(scheme)
            }

            else -> {
                return false
            }
        }
    }

    /**
     * Only the sharesns host is handled: it opens the share UI with the title and the URL-decoded
     * url. A missing url or a failed decode becomes an empty string; if the title is also empty,
     * showUAShare fails at once with -1 ShareFailed. Other hosts return false.
     */
    private fun handleHiveSocialScheme(scheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handleHiveSocialScheme(host = ${scheme.host})")

        with(scheme) {
            when (host) {
                "sharesns" -> {
                    val title = parameter["title"] ?: ""
                    val url = parameter["url"]?.let { encodedUrl ->
                        try {
                            URLDecoder.decode(encodedUrl, "UTF-8")
                        } catch (e: Exception) {
                            LoggerImpl.d("[Promotion] handleHiveSocialScheme handle \"sharesns\"\n exception: ${e.message}")
                            ""
                        }
                    } ?: run {
                        LoggerImpl.d("[Promotion] handleHiveSocialScheme handle url is null")
                        ""
                    }
                    showUAShare(title, url, false, SocialSchemeShareListener())
                    return true
                }
                // 아직은 다른 케이스가 없습니다.
                else -> {}
            }
        }

        return false
    }

    /**
     * Handles close, windowopen and inappbrowser for the news activity. Each of them returns true
     * even when it did nothing, and any other host returns false.
     */
    private fun handleNewsNativeScheme(scheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handleNewsNativeScheme()")

        with(scheme) {
            when (host) {
                "close" -> {
                    NewsV2Activity.instance?.finish()
                    return true
                }

                "windowopen" -> {
                    NewsV2Activity.instance?.addView(scheme)
                    return true
                }

                "inappbrowser" -> {
                    val url = parameter["url"] ?: ""
                    if (url.isBlank()) {
                        LoggerImpl.d("[Promotion] InAppBrowser invalid scheme url")
                        return true
                    }

                    // The news activity is finished only after decoding succeeds, before the
                    // browser opens. If decoding fails, the method returns true and leaves the
                    // activity open.
                    val urlDecode = try {
                        URLDecoder.decode(url, "UTF-8").also {
                            if (parameter["close"] == "1") {
                                NewsV2Activity.instance?.finish()
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.e("[Promotion] InAppBrowser URL decode failed: ${e.message}")
                        return true
                    }

                    val browserData = InAppBrowserData(urlDecode, true)
                    InAppBrowser.show(HiveCoreInitializer.initContext, browserData, NewsNativeBrowserListener())
                    return true
                }
            }
        }

        return false
    }

    /**
     * The dialog-side counterpart of handleNewsNativeScheme: most hosts act on mPromotionDialog,
     * and each known host returns true. The one exception is offauto, which returns false when
     * storing its parameters fails; unknown hosts return false.
     */
    private fun handlePromotionViewNativeScheme(scheme: Scheme): Boolean {
        LoggerImpl.i("[Promotion] Call handlePromotionViewNativeScheme()")

        Uri.parse(scheme.url).query

        with(scheme) {
            when (host) {
                "goback" -> {
                    mPromotionDialog?.closeView(scheme.host);
                    return true
                }

                "offauto" -> {
                    // Needs a non-blank type_webview and a pid. If either is missing, nothing is
                    // stored but true is still returned. A failure while storing them returns
                    // false.
                    val typeWebView = parameter["type_webview"]
                    val pid = parameter["pid"]?.toInt()

                    if (typeWebView != null && typeWebView.isNotBlank() && pid != null) {
                        LoggerImpl.i("[Promotion] shouldOverrideUrlLoading : host is [offauto]. query is $typeWebView & $pid")

                        try {
                            PromotionDialog.memorizeOffAutoParams(typeWebView, pid)
                            mPromotionDialog?.closeView()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return false
                        }
                    }
                    return true
                }

                "gobrowser" -> {
                    // Opens the url with ACTION_VIEW from the dialog's activity, so nothing opens
                    // while there is no dialog. close=1 closes the dialog after the intent is
                    // sent. A missing url does nothing and still returns true.
                    val url = parameter["url"]

                    url?.let {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        mPromotionDialog?.activity?.startActivityCatching(intent)

                        if (parameter["close"] == "1") {
                            mPromotionDialog?.closeView()
                        }
                    }

                    return true
                }
                "frame" -> {
                    // Hands the raw parameter url to the dialog's frame view; unlike inappbrowser,
                    // it is not URL-decoded here.
                    val url = parameter["url"]

                    url?.let {
                        mPromotionDialog?.showFrameView(url)
                    }
                    return true
                }
                "fullscreen" -> {
                    val orientation = parameter["display_orientation"] ?: ""
                    val url = parameter["url"]

                    url?.let {
                        mPromotionDialog?.showNewFullScreenView(it, orientation)
                    }
                    return true
                }

                "showOfferwall" -> {
                    // Closes the current dialog first, then requests and opens the offerwall,
                    // reporting to a PromotionViewNativeListener.
                    mPromotionDialog?.closeView()
                    showOfferwall(PromotionViewNativeListener())
                    return true
                }
                "close" -> {
                    mPromotionDialog?.closeView()
                    return true
                }
                "inappbrowser" -> {
                    val url = parameter["url"] ?: ""
                    if (url.isBlank()) {
                        LoggerImpl.d("[Promotion] InAppBrowser invalid scheme url")
                        return true
                    }

                    // As in the news handler, the dialog closes only once decoding succeeds, and a
                    // decode failure returns true with the dialog left open.
                    val urlDecode = try {
                        URLDecoder.decode(url, "UTF-8").also {
                            if (parameter["close"] == "1") {
                                mPromotionDialog?.closeView()
                            }
                        }
                    } catch (e: Exception) {
                        LoggerImpl.e("[Promotion] InAppBrowser URL decode failed: ${e.message}")
                        return true
                    }

                    val browserData = InAppBrowserData(urlDecode, true)
                    InAppBrowser.show(HiveCoreInitializer.initContext, browserData, PromotionViewBrowserListener())
                    return true
                }
                "windowopen" -> {
                    // Only type=external has an effect: the url is decoded unless blank and opened
                    // with ACTION_VIEW from recentActivity. Other types are accepted and ignored.
                    if ((parameter["type"] ?: "") == "external") {
                        val url = (parameter["url"] ?: "").let { encodedUrl ->
                            if (encodedUrl.isBlank()) "" else URLDecoder.decode(encodedUrl, "UTF-8")
                        }

                        val intent = Intent(Intent.ACTION_VIEW).also {
                            it.data = Uri.parse(url)
                        }
                        HiveActivity.recentActivity.startActivityCatching(intent)
                    }
                    return true
                }
            }
        }

        return false
    }

    /**
     * Delegates to the user engagement module and returns false when the module is absent. The
     * call and its result are both logged.
     */
    override fun processUri(uri: String): Boolean {
        LoggerImpl.apiCalledLog(Promotion.TAG, uri)

        val result = userEngagement?.processUri(uri) ?: false

        LoggerImpl.apiReturnLog(Promotion.TAG, result.toString())
        return result
    }

    /**
     * removeDeferredDeeplinkInfo
     */
    internal fun removeDeferredDeeplinkInfo() {
        // Removes the same preference key that getDeferredDeeplinkInfo reads; failures are only
        // logged.
        try {
            LoggerImpl.d("removeDeferredDeeplinkInfo")
            DeferredDeeplinkActivity.removeSharedPreferencesData(HiveCoreInitializer.initContext, "deferred_deeplink_info")
        } catch (e: Exception) {
            LoggerImpl.d("removeDeferredDeeplinkInfo exception : " + e)
        }
    }

    /**
     * requestCompanion
     */
    override fun requestCompanion(parameterJson: JSONObject, listener: ((ResultAPI) -> Unit)) {
        // Sends a companion request carrying parameterJson. isSuccess is checked first, then a
        // request-level failure (-5 with the whole init text); anything else gets -8 with the
        // server message. The listener is called directly on the callback thread.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true, false, parameterJson)
        { init, _, _ ->
            val apiResponse = when {
                init.response.isSuccess -> {
                    LoggerImpl.v("[Promotion::apiInit/userengagement_companion] response success")
                    ResultAPI()
                }
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::apiInit/userengagement_companion] request failed")
                    ResultAPI(
                        -5,
                        ResultAPI.Code.PromotionNetworkError,
                        init.toString())
                }
                else -> {
                    LoggerImpl.w("[Promotion::apiInit/userengagement_companion] response failed")
                    ResultAPI(
                        -8,
                        ResultAPI.Code.PromotionServerResponseError,
                        init.response.resultMessage)
                }
            }
            listener(apiResponse)
        }
    }


    /**
     * requestDownloadInfo
     */
    override fun requestDownloadInfo(authType: String, isAgreementDetermineBaseAccount: Boolean) {
        // Runs the top-level requestDownloadInfo on the IO dispatcher in a new scope that nothing
        // here cancels, so this call returns at once. The top-level function takes the agreement
        // flag first.
        CoroutineScope(Dispatchers.IO).launch {
            // download info request
            com.galvivo.promotion.requestDownloadInfo(isAgreementDetermineBaseAccount, authType)
        }
    }

    /**
     * requestIncreaseCount
     */
    internal fun requestIncreaseCount(
        supportType: PromotionNetwork.IncreaseCountSupportType) {
        LoggerImpl.d("requestIncreaseCount, type : " + supportType.value)

        PromotionNetwork.increaseCount(supportType)
    }

    /**
     * requestLogin
     */
    fun requestLogin() {
        // Both progress flags must be true; otherwise the call does nothing. The agreement flag is
        // read from ConfigurationImpl at the moment of the call.
        if (progressedCpi && progressedLogin) {
            PromotionNetwork.login(ConfigurationImpl.isAgreementDetermineBaseAccount)
        }
    }

    /**
     * Saves today's stamp under "offauto" plus key. getForceTime reads the same key, so passing
     * "news" or "notice" makes internalShowPromotion skip that unforced view while the stamp still
     * equals today's.
     */
    fun saveForceTime(key: String) {
        val today = getTodayYearMonthDate()
        Property.INSTANCE.setValue("offauto$key", today)

        LoggerImpl.i("[Promotion] saveForceTime key: offauto$key, value: $today")

        Property.INSTANCE.writeProperties()
    }

    /**
     * setAcquisitionAchieved
     */
    override fun setAcquisitionAchieved() {
        // Skipped while signed out. The marker property holds its own key as its value, and only
        // that exact value counts as already sent.
        if (HiveLifecycle.isSignOut()) return

        val cpi = Property.INSTANCE.getValue("promotion.is_companion_sended")
        if (cpi != null && cpi == "promotion.is_companion_sended") {
            LoggerImpl.i("[Promotion] sendCompanion log exist : skip sending..")
            return
        }

        // The marker is written only after a successful response, so a failed send is tried again
        // on the next call.
        PromotionNetwork.init(null, Promotion.PromotionWebviewType.COMPANION, true)
        { init, _, _ ->
            if (init.response.isFailure) {
                LoggerImpl.w("[Promotion::apiInit] request failed")
            } else {
                LoggerImpl.i("[Promotion::apiInit] response success")
                Property.INSTANCE.setValue("promotion.is_companion_sended", "promotion.is_companion_sended")
                Property.INSTANCE.writeProperties()
            }
        }
    }

    /**
     * setAdditionalInfo
     */
    override fun setAdditionalInfo(additionalInfo: String) {
        // Stored in PromotionNetwork, where getAdditionalInfo, consumeCoupon and the news
        // gift-list fallback all read it.
        PromotionNetwork.additionalInfo = additionalInfo
    }

    /**
     * setEngagementListener
     */
    override fun setEngagementListener(listener: Promotion.EngagementListener) {
        // Wraps the public listener in EngagementListenerAdapter. Without the engagement module,
        // the listener is dropped.
        userEngagement?.setEngagementListener(EngagementListenerAdapter(listener))
    }

    /**
     * setEngagementReady
     */
    override fun setEngagementReady(bEnabled: Boolean): ResultAPI {
        // Without the engagement module, this returns CommonUnknown with a fixed message instead
        // of throwing.
        return (userEngagement?.setEngagementReady(bEnabled) ?: ResultAPI(
            ResultAPI.Code.CommonUnknown,
            "UserEngagement NOT Plugged in."))
    }

    /**
     * showCustomContents
     */
    override fun showCustomContents(promotionCustomType: Promotion.PromotionCustomType,
                                    contentKey: String?,
                                    isHiveUiActivity: Boolean,
                                    listener: Promotion.PromotionViewListener?) {
        // Shows server-defined custom content for one content key, either as a PromotionDialog or
        // in a HiveUiActivity, sharing the mShowingPromotion guard with showPromotion.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // A null or blank content key returns without calling the listener.
        if (contentKey.isNullOrBlank()) {
            LoggerImpl.w("[Promotion::showCustomContents] request failed : content_key is empty")
            return
        }

        if (mShowingPromotion.get()) {
            LoggerImpl.w("[Promotion::showCustomContents] already in progress")
            val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, "[Promotion::showCustomContents] already in progress")
            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // BOARD and VIEW record the content key with PromotionBadgeManager before the request is
        // sent, so it is recorded even if the request later fails. DIRECT and SPOT record nothing.
        val type = when (promotionCustomType) {
            Promotion.PromotionCustomType.BOARD -> {
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMBOARD, contentKey)
                Promotion.PromotionWebviewType.CUSTOM_BOARD
            }
            Promotion.PromotionCustomType.VIEW -> {
                PromotionBadgeManager.memorizeContentsRequest(Promotion.PromotionBadgeTarget.CUSTOMVIEW, contentKey)
                Promotion.PromotionWebviewType.CUSTOM_VIEW
            }
            Promotion.PromotionCustomType.DIRECT -> Promotion.PromotionWebviewType.DIRECT
            Promotion.PromotionCustomType.SPOT -> Promotion.PromotionWebviewType.SPOT
        }
        PromotionNetwork.init(contentKey, type, true) { init, _, webViewInfoList ->
            when {
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::showCustomContents] request failed")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                    listener?.onPromotionView(ResultAPI(-5, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
                }
                init.response.isFailure -> {
                    LoggerImpl.w("[Promotion::showCustomContents] response failed")
                    val result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                }
                else -> {
                    // return@init leaves only this callback lambda, not showCustomContents itself.
                    if (webViewInfoList.isNullOrEmpty()) {
                        LoggerImpl.i("[Promotion::showCustomContents] response success. WebViewInfo is null or empty.")
                        listener?.onPromotionView(ResultAPI(), Promotion.PromotionViewResultType.CLOSED)
                        return@init
                    }

                    if (mShowingPromotion.get()) {
                        LoggerImpl.w("[Promotion::showCustomContents] Already showing")
                        val message = "API Call Duplicated : $callMethodName"
                        val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        return@init
                    }

                    LoggerImpl.i("[Promotion::showCustomContents] success")
                    mShowingPromotion.set(true)

                    // Direct contents shown outside HiveUiActivity become a PromotionDialog on the
                    // current activity; all other cases launch a HiveUiActivity.
                    if (!isHiveUiActivity && promotionCustomType == Promotion.PromotionCustomType.DIRECT) {
                        // direct 타입인데, HiveUiActivity가 아니면 직접 처리하도록...
                        val promotionDialogListener = CustomContentsDialogListener(callMethodName, listener)
                        mPromotionDialogListener = promotionDialogListener
                        // Theme and dialog are set up on the main thread, and the Promotion style
                        // is applied to the activity's theme before the dialog is built.
                        Android.runOnMainThread {
                            with(HiveActivity.recentActivity.theme) {
                                val themeStringId = Resource.getHiveStyleId(HiveActivity.recentActivity, "Promotion")
                                this.applyStyle(themeStringId, true)
                            }
                            // The builder receives the converted entries, forced true, this
                            // object's scheme router and post-data generator, a
                            // PromotionWebChromeClient and the server's don't-show-again period.
                            mPromotionDialog =
                                PromotionDialog.Builder(HiveActivity.recentActivity,
                                    convertWebViewInfoList(webViewInfoList),
                                    promotionDialogListener)
                                    .setForced(true)
                                    .setSchemeEventFunc { scheme: Scheme -> processPromotionScheme(scheme) }
                                    .setGeneratePostDataFunc{ webViewInfo, isForced -> generatePromotionViewPostData(webViewInfo,
                                        isForced) }
                                    .setPromotionWebChromeClient(PromotionWebChromeClient())
                                    .setBannerDontShowAgainPeriod(init.response.dontShowAgainPeriod)
                                    .build()

                            mPromotionDialog!!.show()
                        }
                    } else {
                        // 개별 창 UI로 HiveUiActivity 런칭.
                        val intent = Intent().apply {
                            // Only the first entry's appearance counts: "fullscreen" or "classic"
                            // request a clear background.
                            webViewInfoList[0].appearance?.type?.let {
                                if (it == "fullscreen" || it == "classic") {
                                    putExtra("hive_ui_clear_background", true)
                                }
                            }
                            putExtra("hive_ui_activity_child_style", "Promotion")
                        }

                        HiveUiActivity.launch(HiveActivity.recentActivity, intent, CustomContentsLifecycle(webViewInfoList, init, callMethodName, listener, promotionCustomType, contentKey))
                    }
                }
            }
        }
    }

    /**
     * showExit
     */
    override fun showExit(listener: Promotion.PromotionViewListener?) {
        // Unlike the other views, this checks neither SDK setup nor response-level failure. Only a
        // request-level failure ends with -5; every other response opens the exit UI unless one is
        // already showing.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        PromotionNetwork.moreGames { moreGames ->
            when {
                moreGames.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::showExit] request failed")
                    val result = ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, moreGames.toString())
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                }
                else -> {
                    LoggerImpl.i("[Promotion::showExit] success")
                    if (mShowingExit) {
                        val message = "Duplicated Call of : $callMethodName"
                        val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        return@moreGames
                    }
                    mShowingExit = true

                    val intent = Intent().putExtra("hive_ui_activity_child_style", "Promotion")
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, PromotionExitLifecycle(moreGames, callMethodName, listener))
                }
            }
        }
    }

    /**
     * showNativeReview
     */
    override fun showNativeReview() {
        LoggerImpl.i("[Promotion] Call showNativeReview")

        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.d("[Promotion::showNativeReview] is not initialize")
            return
        }

        PromotionNetwork.review { init ->
            if (init.response.isFailure) {
                LoggerImpl.w("[Promotion::showNativeReview] response is failed")
                return@review
            }

            val market = init.response.market
            // The in-app review flow is used only for the market values google and google_vn with
            // Play Services available. Otherwise the server-driven review runs through
            // internalShowReview with no listener.
            val isGoogleMarket = market == "google" || market == "google_vn"
            val isGooglePlayAvailable =
                Android.isGooglePlayServicesAvailable(HiveActivity.recentActivity, false)
            if (isGoogleMarket && isGooglePlayAvailable) {
                val googleInAppReview =
                    HiveModuleManager.getHiveModule(GoogleInAppReview::class.java.name) as? GoogleInAppReview
                // 인앱리뷰를 사용하려면 extension google 포함 필요
                if (googleInAppReview != null) {
                    // The review event is sent right after the flow is launched, not after the
                    // user finishes it.
                    googleInAppReview.launchReviewFlow(HiveActivity.recentActivity)

                    val category = HiveKeys.KEY_category.value to "hive_native_review_request"
                    val map = mapOf(category)
                    AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.REVIEW, map)
                } else {
                    LoggerImpl.w("[Promotion::showNativeReview] ::Extension_Google_Base is not included.")
                }
            } else {
                internalShowReview(init)
            }
        }
    }

    /**
     * The news screen's own offer wall tab, when the news screen is open and has one.
     */
    override fun newsV2ShowOfferwall(): Boolean = NewsV2Activity.instance?.showOfferwall() ?: false

    override fun newsV2IsShow(): Boolean = NewsV2Activity.isShow()

    override fun newsV2Finish() {
        NewsV2Activity.instance?.finish()
    }

    /**
     * Closes the promotion dialog that is showing, through its own listener.
     */
    override fun needDialogClosed(resultAPI: ResultAPI) {
        mPromotionDialogListener?.needDialogClosed(resultAPI)
    }

    /**
     * showNews
     */
    override fun showNews(menu: String, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener) {
        // Always forced, with the given menu and gift list. It goes through showPromotion, so a
        // running update defers it like any other show.
        showPromotion(Promotion.PromotionViewType.NEWS, true, menu, giftPidList, listener)
    }

    /**
     * showOfferwall
     */
    override fun showOfferwall(listener: Promotion.PromotionViewListener?) {
        // Opens the offerwall in a HiveUiActivity with a clear background, after a fresh OFFERWALL
        // request.
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        PromotionNetwork.init(null, Promotion.PromotionWebviewType.OFFERWALL, true) { init, _, webViewInfoList ->
            when {
                init.response.result.isFailure -> {
                    LoggerImpl.w("[Promotion::showOfferwall] request failed")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                    listener?.onPromotionView(ResultAPI(-5, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
                }
                init.response.isFailure -> {
                    LoggerImpl.w("[Promotion::showOfferwall] response failed")
                    val result = ResultAPI(-8, ResultAPI.Code.PromotionServerResponseError, init.response.resultMessage)
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, result.toString())
                    listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                }
                else -> {
                    LoggerImpl.i("[Promotion::showOfferwall] success")
                    // mShowingOfferwall is checked only once the response arrives, so overlapping
                    // calls each send a request, and only the first one answered opens the UI.
                    if (mShowingOfferwall) {
                        val message = "Duplicated Call of : $callMethodName"
                        val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        return@init
                    }
                    mShowingOfferwall = true

                    // The first entry's state is saved for getOfferwallState before the launch.
                    Property.INSTANCE.setValue("promotion.offerwall_state",
                        webViewInfoList[0].state.toString())
                    Property.INSTANCE.writeProperties()

                    val intent = Intent().apply {
                        putExtra("hive_ui_clear_background", true)
                        putExtra("hive_ui_activity_child_style", "Promotion")
                    }
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, OfferwallLifecycle(webViewInfoList, callMethodName, listener))
                }
            }
        }
    }

    /**
     * The public overload without a gift list, so the news path falls back to the completed pids
     * in additionalInfo.
     */
    override fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, listener: Promotion.PromotionViewListener?) {
        showPromotion(promotionViewType, isForced, menu, null, listener)
    }

    /**
     * While an update is running, the show is stored as the single deferred Runnable, which the
     * update worker runs on the main thread once it finishes. A second show during the same update
     * finds the slot taken and gets -3 AlreadyShowing. With no update running, the show runs at
     * once.
     */
    internal fun showPromotion(promotionViewType: Promotion.PromotionViewType, isForced: Boolean, menu: String?, giftPidList: ArrayList<Int>?, listener: Promotion.PromotionViewListener?) {
        if (runningUpdate.get()) {
            val canClaimToWaitUpdate = waitingShow.compareAndSet(null, Runnable {
                internalShowPromotion(promotionViewType, isForced, menu, giftPidList, listener)
            })
            if (!canClaimToWaitUpdate) {
                val message = "Promotion.showPromotion(PromotionViewType: ${promotionViewType.name}) has already been called during update data."
                LoggerImpl.i(message)
                val result = ResultAPI(-3, ResultAPI.Code.PromotionAlreadyShowing, message)
                listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
            }
        } else {
            internalShowPromotion(promotionViewType, isForced, menu, giftPidList, listener)
        }
    }

    /**
     * showReview
     */
    override fun showReview(listener: Promotion.PromotionViewListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (!HiveLifecycle.isSdkSetup()) {
            listener?.onPromotionView(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), Promotion.PromotionViewResultType.CLOSED)
            return
        }

        // showReview 실행시 request부터 실패했을 경우 앱 정상 진행을 위해 리뷰창이 노출되지 않도록 처리
        PromotionNetwork.review { init ->
            if (init.response.result.isFailure) {
                LoggerImpl.w("[Promotion::showReview] request failed")
                LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, init.response.result.toString())
                listener?.onPromotionView(ResultAPI(-5, ResultAPI.Code.PromotionNetworkError), Promotion.PromotionViewResultType.CLOSED)
            } else {
                LoggerImpl.i("[Promotion::showReview] request success")
                // No response-level check is made here; internalShowReview decides from the
                // response's state field.
                internalShowReview(init, listener)
            }
        }
    }

    /**
     * showUAShare
     */
    override fun showUAShare(inviteMessage: String, inviteLink: String, isIdentifier: Boolean, listener: Promotion.PromotionShareListener) {
        // Rejected only when both the message and the link are empty; either one alone is enough
        // to open the share UI.
        if (inviteMessage.isEmpty() && inviteLink.isEmpty()) {
            listener.onPromotionShare(ResultAPI(-1, ResultAPI.Code.PromotionShareFailed))
            return
        }

        val intent = Intent().putExtra("hive_ui_activity_child_style", "Promotion")
        HiveUiActivity.launch(HiveActivity.recentActivity, intent, PromotionUAShareLifecycle(inviteMessage, inviteLink, isIdentifier, listener))
    }

    /**
     * updatePromotionData
     */
    override fun updatePromotionData(): Unit {
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.w("[Promotion] updatePromotionData() - SDK is not initialized.")
            return
        }

        // 갱신작업을 요청하라.
        waitingUpdate.set(true)

        // 이미 작업 중이면 그 작업이 요청을 이어서 처리하고, 아무도 작업하지 않고 있으면 새로 시작한다.
        if (runningUpdate.compareAndSet(false, true)) {
            // Worked trace: call A sets waitingUpdate, wins runningUpdate, and its worker clears
            // waitingUpdate and runs requestNavigation. Call B during that pass sets waitingUpdate
            // again but loses the compareAndSet, so the loop makes a second pass. After the loop,
            // the deferred show runs on Main, then runningUpdate is cleared.
            CoroutineScope(Dispatchers.Default).launch {
                do {
                    // 버퍼 초기화. 이후 요청은 다시 waitingUpdate를 동작시킬 것임.
                    waitingUpdate.set(false)
                    // main works
                    try {
                        requestNavigation()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } while (waitingUpdate.get())

                // run the show call deferred during the update
                withContext(Dispatchers.Main) {
                    // getAndSet empties the slot while taking the Runnable, so a deferred show
                    // runs exactly once.
                    waitingShow.getAndSet(null)?.run()
                }

                runningUpdate.set(false)
                // A request raised after the last pass's check found this worker still running:
                // it gets a worker of its own.
                if (waitingUpdate.get()) updatePromotionData()
            }
        }
    }

    /**
     * A failed response is reported here as -5 NetworkError, while getAppInvitationSenderInfo uses
     * -8 for the same check. Data reaches the listener only on success.
     */
    override fun getAppInvitationData(inviteUserInfo: String?, listener: Promotion.AppInvitationDataListener?) {
        val callMethodName = LoggerImpl.getCallMethodName(2)

        if (listener == null) {
            LoggerImpl.w("[Promotion] getAppInvitationData listener is null")
            return
        }

        if (!HiveLifecycle.isSdkSetup()) {
            listener.onAppInvitationData(ResultAPI(-7, ResultAPI.Code.PromotionNotInitialized, ""), null)
        } else {
            PromotionNetwork.uaUser(inviteUserInfo) { uaUser, data ->
                if (uaUser.response.isFailure) {
                    LoggerImpl.w("[Promotion::Promotion] request failed")
                    val apiResult = ResultAPI(-5, ResultAPI.Code.PromotionNetworkError, uaUser.response.toString())
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, apiResult.toString())
                    listener.onAppInvitationData(apiResult, null)
                } else {
                    LoggerImpl.i("[Promotion::getAppInvitationData] acquisition network success")
                    val apiResult = ResultAPI(ResultAPI.Code.Success, uaUser.response.resultMessage)
                    LoggerImpl.dL("[Promotion::getAppInvitationData] result : $apiResult, AppInvitationData : $data")
                    LoggerImpl.apiCallbackLog(Promotion.TAG, callMethodName, apiResult.toString())
                    listener.onAppInvitationData(apiResult, data)
                }
            }
        }
    }

    /**
     * Returning true tells WebView that the chooser is handled here, which under the
     * WebChromeClient contract obliges the callback to be invoked later. The callback is wrapped
     * in a FileChooserResultListener and handed to HivePicture's chooser.
     */
    internal class PromotionWebChromeClient : WebChromeClient() {
        override fun onShowFileChooser(webView: WebView?,
                                       filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            LoggerImpl.d("[PromotionChromeClient] Call PromotionChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(FileChooserResultListener(filePathCallback))
            return true
        }
    }
}
