/*
 * Builds promotion requests, sends them to the server and turns the JSON replies into small model
 * objects. Most request methods create a Protocol for one response type and call setBasePostBody
 * to attach the OAuth token and the user and game blocks made by putPromotionBasePostData. They
 * then set a request-specific "promotion" object and call request, either with a callback or
 * through the overload that returns the response. navigation, increaseCount and cpi skip the base
 * body and set flat parameters instead. The mutable additionalInfo is read each time a body is
 * built, so it must be set before a request is created.
 */
package com.galvivo.promotion

import android.text.TextUtils
import androidx.annotation.WorkerThread
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.AppInvitationData
import com.galvivo.Promotion.AppInvitationSenderInfo
import com.galvivo.Promotion.PromotionBanner
import com.galvivo.Promotion.PromotionWebviewType
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.base.Android
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Product
import com.galvivo.core.configuration.HiveInterfaceType
import com.galvivo.core.optBooleanOrNull
import com.galvivo.core.optStringOrNull
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.promotionv2.Banner
import com.galvivo.protocol.promotionv2.Cpi
import com.galvivo.protocol.promotionv2.IncreaseCount
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.protocol.promotionv2.Login
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.protocol.promotionv2.MoreGamesClick
import com.galvivo.protocol.promotionv2.NewsLogClickBanner
import com.galvivo.protocol.promotionv2.NewsLogOpenBanner
import com.galvivo.protocol.promotionv2.Review
import com.galvivo.protocol.promotionv2.ReviewClick
import com.galvivo.protocol.promotionv2.UaSenderInfo
import com.galvivo.protocol.promotionv2.UaUser
import com.galvivo.protocol.promotionv2.newsv2.BannerList
import com.galvivo.protocol.promotionv2.newsv2.Navigation
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale

/**
 * @hide
 */
object PromotionNetwork {
    /**
     * Sent as the vid in the base body whenever the account vid is null or blank, so the user
     * block always carries a non-empty vid.
     */
    val notDefinedVidValue = "-703"

    /**
     * Read at build time into the game block and the navigation parameters. A change therefore
     * affects only requests built afterwards, and it starts empty.
     */
    var additionalInfo = ""


    /**
     * Fills the receiver with user and game objects and a JSON-null promotion, and returns the
     * same receiver so calls can chain. Every exception is logged and swallowed. The receiver
     * comes back holding whatever was put before the failure.
     */
    internal fun JSONObject.putPromotionBasePostData(): JSONObject {
        LoggerImpl.d("[PromotionNetwork] putPromotionBasePostData")
        try {
            val account = HiveLifecycle.getAccount()
            val vid: String?
            vid = if (account.vid.isNullOrBlank()) {
                notDefinedVidValue
            } else {
                account.vid
            }
            val vidType = account.vidType
            val playerToken = account.vidSession
            val did = HiveLifecycle.getDid()
            // Width and height come from the most recent activity and are sent as strings, so an x
            // of 1080 goes out as "1080". In the chain below, uid_session is JSON null for a C2S
            // guest, and mac is always JSON null. Limited ad tracking is sent as 1 or 0.
            val displaySize = Android.getDisplaySize(HiveActivity.recentActivity)
            val userObj = JSONObject().putCI()
                .put(HiveKeys.KEY_vid, vid)
                .put(HiveKeys.KEY_vid_type, vidType)
                .put(HiveKeys.KEY_player_token, playerToken)
                .put(HiveKeys.KEY_uid, account.uid)
                .put(HiveKeys.KEY_uid_session, if (HiveLifecycle.isC2SGuest) JSONObject.NULL else account.uidSession)
                .put(HiveKeys.KEY_world, Configuration.serverId)
                .put(HiveKeys.KEY_did, did)
                .put(HiveKeys.KEY_mac, JSONObject.NULL)
                .put(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                .put(HiveKeys.KEY_is_limit_ad_tracking, if (Android.isLimitAdTracking()) 1 else 0)
                .put(HiveKeys.KEY_language, Configuration.gameLanguage)
                .put(HiveKeys.KEY_country, Android.country)
                .put(HiveKeys.KEY_width, displaySize.x.toString())
                .put(HiveKeys.KEY_height, displaySize.y.toString())
                .put(HiveKeys.KEY_device, Android.getDeviceModel())
                .put(HiveKeys.KEY_os_version, Android.OSVersion)


            // app_version and app_version_display both take Android.appVersion, and lib_version is
            // always JSON null.
            val gameObj = JSONObject()
            gameObj.put(HiveKeys.KEY_appid, Configuration.appId)
                .put(HiveKeys.KEY_app_version, Android.appVersion)
                .put(HiveKeys.KEY_app_version_display, Android.appVersion)
                .put(HiveKeys.KEY_app_versioncode, Android.appVersionCode)
                .put(HiveKeys.KEY_lib_version, JSONObject.NULL)
                .put(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                .put(HiveKeys.KEY_additionalinfo, additionalInfo)
            // Both blocks are attached only after both have been built. An exception above
            // therefore leaves the receiver with neither user nor game, rather than half of them.
            put(HiveKeys.KEY_user, userObj)
            put(HiveKeys.KEY_game, gameObj)

            // A placeholder only. Callers that need their own promotion fields call setParam for
            // promotion after setBasePostBody, and that call replaces this value.
            put(HiveKeys.KEY_promotion, JSONObject.NULL)


        } catch (e: Exception) {
            // The request is not aborted. setBasePostBody still runs and gets null from
            // optJSONObject for any block that is missing.
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] putPromotionBasePostData Exception : " + e)
        }
        return this
    }

    /**
     * Attaches the account OAuth token when there is one. It then copies only the user and game
     * objects from a fresh base body into the protocol's parameters and returns the same protocol
     * for chaining. It must run before the caller sets its own promotion parameter, because
     * otherwise it could reset promotion to null.
     */
    private fun setBasePostBody(protocol: Protocol<*>): Protocol<*> {
        LoggerImpl.d("[PromotionNetwork] setBasePostBody")

        HiveLifecycle.getAccount().oauthToken?.let{
            protocol.setOauthToken(it)
        }

        // The base JSONObject is thrown away after this block. Only its user and game children are
        // copied, and optJSONObject yields null for a child that was not put.
        JSONObject().putPromotionBasePostData().let {
            protocol.setParam(HiveKeys.KEY_user, it.optJSONObject(HiveKeys.KEY_user.value))
                .setParam(HiveKeys.KEY_game, it.optJSONObject(HiveKeys.KEY_game.value))
                .let { protocol ->
                    if (protocol.isNull(HiveKeys.KEY_promotion)) {
                        // Runs only when protocol.isNull reports promotion as null. This gives
                        // requests such as moreGames and review, which add no promotion object of
                        // their own, an explicit JSON-null promotion.
                        protocol.setParam(HiveKeys.KEY_promotion, JSONObject.NULL)
                    }
                }
        }
        return protocol
    }

    /**
     * Requests the promotion webviews for one content key and view type. The callback gets the
     * response, its count and the WebViewInfo list built from webViewInfoJsonArray. That list is
     * empty when the array is absent, and unlike banner this method does not check isSuccess
     * before parsing.
     */
    fun init(
        contentKey: String?,
        webViewType: PromotionWebviewType,
        isForced: Boolean,
        isImageDownload: Boolean = false,
        deepLinkObj: JSONObject? = null,
        onComplete: (Init, Int, ArrayList<WebViewInfo>) -> Unit
    ) {
        val protocol = Protocol<Init>()
        val promotion = JSONObject()
        try {
            promotion.apply {
                put(HiveKeys.KEY_content_key, contentKey)
                // pid is always sent as 0 by this request.
                put(HiveKeys.KEY_pid, 0)
                put(HiveKeys.KEY_type_webview, webViewType.value)
                // Example: isForced true sends "on" and false sends "off", not a JSON boolean.
                put(HiveKeys.KEY_forced, if (isForced) "on" else "off")
                put(HiveKeys.KEY_is_image_download, isImageDownload)
                put(HiveKeys.KEY_deeplink, deepLinkObj)
                // The don't-show-again pid list is looked up for this webview type and content
                // key, so entries stored for another type are not sent.
                put(
                    HiveKeys.KEY_dont_show_again_click_pid,
                    PromotionDialog.getDontShowAgainPidListFromType(webViewType.value, contentKey)
                )
                put(HiveKeys.KEY_pid_open_info, PromotionDialog.getPidOpenInfo())
                // The cross-promotion flag is added only for BANNER, BANNER_DETAIL and SPOT, and
                // every other type leaves the field out.
                when (webViewType) {
                    PromotionWebviewType.BANNER, PromotionWebviewType.BANNER_DETAIL, PromotionWebviewType.SPOT -> put(
                        HiveKeys.KEY_show_cross_promotion,
                        Configuration.crossPromotionBannerShowing
                    )
                    else -> {}
                }
            }
        } catch (e: Exception) {
            // A failure while building leaves promotion with the fields put so far, and the
            // request is still sent.
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] init Exception: " + e)
        }

        // The base body goes first so that the next line replaces its promotion value with this
        // request's object.
        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response ->
            val arr = ArrayList<WebViewInfo>()
            response.response.webViewInfoJsonArray?.let {
                // Entries that are not JSON objects are skipped. With the array [obj, 5, obj], the
                // list gets two WebViewInfo items.
                for (i in 0 until it.length()) {
                    it.optJSONObject(i)?.let {obj ->
                        arr.add(WebViewInfo(obj))
                    }
                }
            }


            // count is passed separately from the list, so it can differ from arr.size when
            // entries were skipped.
            onComplete(response, response.response.count, arr)
        }
    }

    /**
     * Reports the agreement basis to the server. true sends "account" and false sends "device",
     * and the response is ignored.
     */
    fun login(isAgreementDetermineBaseAccount: Boolean) {
        val protocol = Protocol<Login>()
        setBasePostBody(protocol)
        val promotion = JSONObject()
        promotion.put(
            HiveKeys.KEY_agreement_determine_base,
            if (isAgreementDetermineBaseAccount) "account" else "device"
        )
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        // The empty callback discards the reply, including a failure.
        protocol.request { }
    }

    /**
     * Sends click_info, built from the time-contents map returned by
     * PromotionBadgeManager.getTimeContentsRequested, and passes the raw Badge response to the
     * callback.
     */
    fun badge(onComplete: (com.galvivo.protocol.promotionv2.Badge) -> Unit) {
        val protocol = Protocol<com.galvivo.protocol.promotionv2.Badge>()
        val promotion = JSONObject()
        val click_info = JSONArray()
        try {
            // The loop adds navigation and content keys straight into the objects read from the
            // requested map before collecting them.
            PromotionBadgeManager.getTimeContentsRequested().let { requested ->
                val it = requested.keys()
                while (it.hasNext()) {
                    val key: String = it.next()
                    val obj: JSONObject? = requested.optJSONObject(key)
                    // Keys whose value is not a JSON object are skipped and do not appear in
                    // click_info.
                    if (obj != null) {
                        // Example: the key "12" with type_webview "news" gives dashboard_nav_id
                        // "12" and content_key "". The key "abc" with type_webview "promotion"
                        // gives dashboard_nav_id "" and content_key "abc".
                        if (obj.optString("type_webview") == "news" || obj.optString("type_webview") == "notice") {
                            obj.put(HiveKeys.KEY_dashboard_nav_id, key)
                                .put(HiveKeys.KEY_content_key, "")
                        } else {
                            obj.put(HiveKeys.KEY_dashboard_nav_id, "")
                                .put(HiveKeys.KEY_content_key, key)
                        }
                        click_info.put(obj)
                    }
                }
                // click_info is put only after the whole loop finishes. An exception in the loop
                // leaves promotion without click_info, and the request is still sent.
                promotion.put("click_info", click_info)
            }
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] badge Exception: " + e)
        }
        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response -> onComplete(response) }
    }

    /**
     * Requests banners for one campaign and banner type. The callback always runs, but the
     * PromotionBanner list is filled only when isSuccess is true. Non-object entries are skipped.
     */
    fun banner(typeCamp: String, typeBanner: String, onComplete: (Banner, ArrayList<PromotionBanner>) -> Unit){
        val protocol = Protocol<Banner>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_type_camp, typeCamp)
                .put(HiveKeys.KEY_type_banner, typeBanner)

        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] banner Exception: " + e)
        }

        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response ->
            val banners = ArrayList<PromotionBanner>()
            if (response.response.isSuccess) {
                response.response.bannerJsonArray?.let {
                    for (i in 0 until it.length()) {
                        it.optJSONObject(i)?.let { obj ->
                            banners.add(PromotionBanner(obj))
                        }
                    }
                }
            }
            // A failed reply gives an empty list, not null, alongside the raw response.
            onComplete(response, banners)

        }
    }

    /**
     * Uses the request() overload that returns the parsed BannerList, so the caller waits for the
     * reply, as the WorkerThread annotation requires.
     */
    @WorkerThread
    fun bannerList(campaignType: String, bannerType: String) : BannerList {
        val protocol = Protocol<BannerList>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_type_camp, campaignType)
                .put(HiveKeys.KEY_type_banner, bannerType)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] bannerList Exception: " + e)
        }

        setBasePostBody(protocol).setParam(HiveKeys.KEY_promotion, promotion)

        return protocol.request()
    }

    /**
     * Sends flat parameters instead of the user and game blocks, and returns the parsed Navigation
     * through the returning request() overload.
     */
    @WorkerThread
    fun navigation() : Navigation {
        val protocol = Protocol<Navigation>()
        try {
            val account = HiveLifecycle.getAccount()
            account.oauthToken?.let{
                protocol.setOauthToken(it)
            }
            // Unlike the base body, vid is sent as the account holds it, without the
            // notDefinedVidValue fallback. App versions come from Product.getBuildVersion, and the
            // theme is lowercased with Locale.US, so "DARK" becomes "dark" on any device locale.
            protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                .setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                .setParam(HiveKeys.KEY_language, Android.language)
                .setParam(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                .setParam(HiveKeys.KEY_device_country, Android.country)
                .setParam(HiveKeys.KEY_server_id, Configuration.serverId)
                .setParam(HiveKeys.KEY_analytics_id, Configuration.analyticsId)
                .setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
                .setParam(HiveKeys.KEY_app_version, Product.getBuildVersion())
                .setParam(HiveKeys.KEY_app_version_display, Product.getBuildVersion())
                .setParam(HiveKeys.KEY_age_gate_u13, Configuration.ageGateU13)
                .setParam(
                    HiveKeys.KEY_hive_theme,
                    Configuration.hiveTheme.value.lowercase(Locale.US)
                )
                .setParam(HiveKeys.KEY_timezone, Configuration.timezone)
                .setParam(HiveKeys.KEY_did, account.did)
                .setParam(HiveKeys.KEY_vid, account.vid)
                .setParam(HiveKeys.KEY_vid_type, account.vidType)
                .setParam(HiveKeys.KEY_player_token, account.vidSession)
                .setParam(HiveKeys.KEY_uid, account.uid)
                .setParam(HiveKeys.KEY_additionalinfo, additionalInfo)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] navigation Exception: " + e)
        }

        // Parameters set before an exception are kept, and the request is still sent.
        return protocol.request()
    }

    /**
     * Sends only the base body with its JSON-null promotion and passes the raw reply on.
     */
    fun moreGames(onComplete : (MoreGames) -> Unit) {
        val protocol = Protocol<MoreGames>()
        setBasePostBody(protocol)

        protocol.request {
            response -> onComplete(response)
        }

    }

    /**
     * Reports which button the user chose as type_button inside the promotion object.
     */
    fun moreGamesClick(userSelected: String,
                        onComplete: (MoreGamesClick) -> Unit) {
        val protocol = Protocol<MoreGamesClick>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_type_button, userSelected)
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: " + e)
        }

        setBasePostBody(protocol).setParam(HiveKeys.KEY_promotion, promotion)

        protocol.request {
                response -> onComplete(response)
        }
    }

    /**
     * Same shape as moreGames: base body only, raw reply to the callback.
     */
    fun review(onComplete: (Review) -> Unit) {
        val protocol = Protocol<Review>()
        setBasePostBody(protocol)

        protocol.request {
                response -> onComplete(response)
        }
    }

    /**
     * Sends the chosen review button to the server and also reports it to analytics.
     */
    fun reviewClick(userSelected: String, onComplete: (ReviewClick) -> Unit) {
        val protocol = Protocol<ReviewClick>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_type_button, userSelected)
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] reviewClick Exception: " + e)
        }

        setBasePostBody(protocol).setParam(HiveKeys.KEY_promotion, promotion)

        protocol.request {
                response -> onComplete(response)
        }
        // The analytics event fires right after the request is issued, without waiting for the
        // reply, so it is recorded even when the request fails.
        AnalyticsImpl.sendReviewClick(userSelected)
    }

    /**
     * Sends a counter request, but only when the interface type is V4. For any other type it
     * returns before touching the protocol.
     */
    fun increaseCount(supportType: IncreaseCountSupportType) {
        val protocol = Protocol<IncreaseCount>()

        val account = HiveLifecycle.getAccount()
        val hiveInterfaceType = Configuration.hiveInterfaceType
        if (hiveInterfaceType != HiveInterfaceType.V4) {
            LoggerImpl.d("[PromotionNetwork] increaseCount, request cancelled. (HiveSDK is not v4)")
            return
        }

        try {
            protocol.setParam(HiveKeys.KEY_api_name, supportType.value)
                .setParam(HiveKeys.KEY_appid, Configuration.appId)
            // vid is added only when it is not blank, while did below is checked only for
            // emptiness, so a did of " " is still sent.
            if (!account.vid.isNullOrBlank()) {
                protocol.setParam(HiveKeys.KEY_vid, account.vid)
            }
            if (!HiveLifecycle.getDid().isNullOrEmpty()) {
                protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
            }
            account.oauthToken?.let {
                protocol.setOauthToken(it)
            }
        } catch (e: java.lang.Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] increaseCount Exception: " + e)
        }

        // The outcome is only logged, and the caller is told nothing.
        protocol.request { response ->
            if (response.response.isSuccess) {
                LoggerImpl.d("[PromotionNetwork] increaseCount, success")
            } else {
                LoggerImpl.d("[PromotionNetwork] increaseCount, failed : " + response.response)
            }
        }
    }

    /**
     * Suspends until the install-attribution reply arrives and returns it. account may be null,
     * and then the token is skipped and vid, player_token and uid go to setParam as null.
     */
    suspend fun cpi(
        vidType: String,
        account: HiveAccount?,
        isAgreementDetermineBaseAccount: Boolean
    ): Cpi {
        val protocol = Protocol<Cpi>()
        try {
            account?.oauthToken?.let { protocol.setOauthToken(it) }

            protocol.setParam(HiveKeys.KEY_appid, Configuration.appId)
                .setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
                .setParam(HiveKeys.KEY_vid_type, vidType)
                .setParam(HiveKeys.KEY_vid, account?.vid)
                .setParam(HiveKeys.KEY_player_token, account?.vidSession)
                .setParam(HiveKeys.KEY_uid, account?.uid)
                .setParam(HiveKeys.KEY_device, Android.getDeviceModel())
                .setParam(HiveKeys.KEY_os_version, Android.OSVersion)
                .setParam(HiveKeys.KEY_referrer, AnalyticsReferrerSender.getReferrer())
                .setParam(HiveKeys.KEY_game_language, Configuration.gameLanguage)
                .setParam(HiveKeys.KEY_device_language, Android.language)
                .setParam(HiveKeys.KEY_hive_country, Configuration.hiveCountry)
                .setParam(HiveKeys.KEY_advertising_id, Android.getAdvertisingId())
                .setParam(
                    HiveKeys.KEY_is_limit_ad_tracking,
                    if (Android.isLimitAdTracking()) 1 else 0
                )
                .setParam(
                    HiveKeys.KEY_agreement_determine_base,
                    if (isAgreementDetermineBaseAccount) "account" else "device"
                )

            // This inner try means a failure while reading the deferred deep link drops only that
            // field and keeps the parameters already set.
            try {
                val deferredDeeplinkInfo = PromotionImpl.getDeferredDeeplinkInfo()
                // An empty or null deferred link is not sent, so deferred_link appears only when
                // there is a value.
                if (!TextUtils.isEmpty(deferredDeeplinkInfo)) {
                    LoggerImpl.dL("CPI action, defer : $deferredDeeplinkInfo")
                    LoggerImpl.dR("CPI action, defer")
                    protocol.setParam(HiveKeys.KEY_deferred_link, deferredDeeplinkInfo)
                } else {
                    LoggerImpl.w("CPI action, defer empty")
                }
            } catch (e: java.lang.Exception) {
                LoggerImpl.w("CPI action, exception: $e")
            }
        } catch (e: Exception) {
            // Any exception from the parameter chain is logged, and request still runs with the
            // parameters set before the failure.
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] cpi Exception: " + e)
        }

        return protocol.request()
    }

    /**
     * Logs a click on a webview. bucket_number comes from bannerDetail, and the Kotlin value is
     * null when the item had no banner_detail. group_id and is_adv_group fall back to JSON null
     * when they are absent.
     */
    fun newsLogClickAPI(webviewInfo: WebViewInfo, onComplete: (NewsLogClickBanner) -> Unit){
        val protocol = Protocol<NewsLogClickBanner>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_pid, webviewInfo.pid)
                .put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                .put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                .put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: " + e)
        }

        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response->
            onComplete(response)
        }
    }

    /**
     * Overload for when only a pid is known. It sends no bucket_number and always sends group_id
     * and is_adv_group as JSON null.
     */
    fun newsLogClickAPI(pid: Int, onComplete: (NewsLogClickBanner) -> Unit){
        val protocol = Protocol<NewsLogClickBanner>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_pid, pid)
                .put(HiveKeys.KEY_group_id, JSONObject.NULL)
                .put(HiveKeys.KEY_is_adv_group, JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogClickAPI Exception: " + e)
        }
        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response ->
            onComplete(response)
        }
    }

    /**
     * Mirrors the WebViewInfo click overload field for field, but targets the open log.
     */
    fun newsLogOpenAPI(webviewInfo: WebViewInfo, onComplete: (NewsLogOpenBanner) -> Unit){
        val protocol = Protocol<NewsLogOpenBanner>()
        val promotion = JSONObject()
        try {
            promotion.put(HiveKeys.KEY_pid, webviewInfo.pid)
                .put(HiveKeys.KEY_bucket_number, webviewInfo.bannerDetail?.bucketNumber)
                .put(HiveKeys.KEY_group_id, webviewInfo.groupId ?: JSONObject.NULL)
                .put(HiveKeys.KEY_is_adv_group, webviewInfo.isAdvGroup ?: JSONObject.NULL)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] newsLogOpenAPI Exception: " + e)
        }

        setBasePostBody(protocol)
        protocol.setParam(HiveKeys.KEY_promotion, promotion)
        protocol.request { response->
            onComplete(response)
        }
    }


    /**
     * Adds appindex and receiver_vid as top-level parameters next to the base body, not inside
     * promotion. The callback gets the raw reply plus an AppInvitationSenderInfo built from it.
     */
    fun uaSenderInfo(onComplete: (UaSenderInfo, AppInvitationSenderInfo) -> Unit) {
        val protocol = Protocol<UaSenderInfo>()
        setBasePostBody(protocol)
        protocol.setParam("appindex", Configuration.appindex)
        protocol.setParam("receiver_vid", HiveLifecycle.getAccount().vid)

        protocol.request { response ->

            val sender_info =
                if(response.response.isSuccess) {

                    try {
                        // Example: the content {"result_code":100,"result":{"sender_vid":"x"}}
                        // gives (100, "x"), while {"result_code":100} gives (100) alone. A missing
                        // result_code or sender_vid throws and gives -1.
                        if (response.response.contentJSONObject.has("result")) {
                            AppInvitationSenderInfo(
                                response.response.contentJSONObject.getInt("result_code"),
                                response.response.contentJSONObject.getJSONObject("result")
                                    .getString("sender_vid")
                            )
                        } else {
                            AppInvitationSenderInfo(
                                response.response.contentJSONObject.getInt("result_code")
                            )
                        }
                    } catch (e: java.lang.Exception) {
                        LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaSenderInfo Exception: " + e)
                        AppInvitationSenderInfo(-1)
                    }
                }else{
                    // A reply that is not successful always gives a result code of -1, and the
                    // content is not read.
                    AppInvitationSenderInfo(-1)
                }
            onComplete(response,sender_info)
        }
    }

    /**
     * invite_user_info is added only when the argument is not null or blank, so a blank value
     * sends an empty promotion object.
     */
    fun uaUser(inviteUserInfo: String?, onComplete: (UaUser, AppInvitationData?) -> Unit) {
        val protocol = Protocol<UaUser>()
        val promotion = JSONObject()
        runCatching {
            if(!inviteUserInfo.isNullOrBlank()) {
                promotion.put(HiveKeys.KEY_invite_user_info, inviteUserInfo)
            }
        }.exceptionOrNull()?.let { e ->
            LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] moreGamesClick Exception: " + e)
        }

        setBasePostBody(protocol).setParam(HiveKeys.KEY_promotion, promotion)

        protocol.request {
                response ->

            val data =
                if(response.response.isSuccess){
                    try {
                        // On success the whole content object is handed over as a JSON string. If
                        // AppInvitationData throws, the callback gets null in place of the data.
                        AppInvitationData(response.response.contentJSONObject.toString())
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                        LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] uaUser Exception: " + e)
                        null
                    }
                }else{
                    null
                }
            onComplete(response,data)
        }

    }


    /**
     * Reads the badge fields with the throwing getters in order. The first missing or mistyped key
     * stops the rest. For example, a missing startdate leaves typeBadge set and both startDate and
     * expire at -1.
     */
    class Badge (private val jsonObj: JSONObject){
        var typeBadge : String = ""
        var startDate : Int = -1
        var expire : Int = -1


        init {
            try {
                typeBadge = jsonObj.getString("type_badge")
                startDate = jsonObj.getInt("startdate")
                expire = jsonObj.getInt("expire_second")
            }catch (e : Exception){
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] Badge Exception: " + e)
            }
        }

        /**
         * Pretty-prints the JSON it was built from with an indent of 4, not the parsed fields.
         */
        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * Parses one webview entry with the lenient opt readers. Missing strings become "" and missing
     * ints become 0. Each nested model is created only when its key holds a JSON object, and
     * otherwise stays null.
     */
    class WebViewInfo (private val jsonObj: JSONObject){
        // element
        var originJson : JSONObject
        var url : String
        var typeWebView : String
        var contentKey : String
        var style : String
        var pid : Int = 0
        var state : Int = 0
        var badge : Badge? = null
        var appearance : ViewAppearance? = null
        var bannerDetail : BannerDetail? = null
        var webBanner : WebBanner? = null
        var groupId : String? = null
        var isAdvGroup : Boolean? = null


        init {
            // originJson and jsonObj refer to the same object, so changes made through one are
            // visible through the other.
            originJson = jsonObj
            url = jsonObj.optString("url")
            typeWebView = jsonObj.optString("type_webview")
            contentKey = jsonObj.optString("content_key")
            pid = jsonObj.optInt("pid")
            state = jsonObj.optInt("state")
            style = jsonObj.optString("style")
            jsonObj.optJSONObject("badge")?.let { badgeobj ->
                badge = Badge(badgeobj)
            }
            jsonObj.optJSONObject("appearance")?.let { appearanceobj ->
                appearance = ViewAppearance(appearanceobj)
            }

            jsonObj.optJSONObject("banner_detail")?.let { banner_detailobj ->
                bannerDetail = BannerDetail(banner_detailobj)
            }

            jsonObj.optJSONObject("web_banner")?.let { webBannerObj ->
                webBanner = WebBanner(webBannerObj)
            }

            // group_id and is_adv_group stay nullable. The news log requests turn a null here into
            // JSON null.
            groupId = jsonObj.optStringOrNull("group_id")


            isAdvGroup = jsonObj.optBooleanOrNull("is_adv_group")

        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * type is read with the throwing getString before the colours. If type is missing, the
     * exception skips all colour reads, and every colour keeps its default.
     */
    class ViewAppearance(private val jsonObj: JSONObject){
        var type : String = ""
        var frameColor : String = "#ff9030" //frame_color
        var navbarColor : String = "#ba9d81" //navbar_color
        var navbarButtonInactiveColor : String = "#f9f9f9"//navbar_button_inactive_color

        init {
            try {
                type = jsonObj.getString("type")
                // optString returns the given default when the key is missing. With
                // {"type":"t","frame_color":"#000000"}, only frameColor changes.
                frameColor = jsonObj.optString("frame_color", "#ff9030")
                navbarColor = jsonObj.optString("navbar_color", "#ba9d81")
                navbarButtonInactiveColor = jsonObj.optString("navbar_button_inactive_color", "#f9f9f9")
            }catch (e : Exception){
                LoggerImpl.w(Promotion.TAG, "[PromotionNetwork] ViewAppearance Exception: " + e)
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * rawdata is set before the try, so it always holds the full JSON. The four link fields use
     * throwing getters in order, so a missing interwork_url leaves imageUrl set and interworkUrl,
     * bannerLink, typeLink and eventPeriod null.
     */
    class BannerDetail(private val jsonObj: JSONObject){
        var rawdata : String? = ""
        var bucketNumber : Int = 0
        var imageUrl : String? = null
        var interworkUrl : String? = null
        var bannerLink : String? = null
        var typeLink : String? = null
        var eventPeriod : EventPeriod? = null

        init {
            rawdata = jsonObj.toString()
            try {
                // A missing bucket number reads as 0, and that 0 is what the news log requests
                // send.
                bucketNumber = jsonObj.optInt("bucket_number")
                imageUrl = jsonObj.getString("image")
                interworkUrl = jsonObj.getString("interwork_url")
                bannerLink = jsonObj.getString("link")
                typeLink = jsonObj.getString("type_link")
                jsonObj.optJSONObject("event_period")?.let {
                    eventPeriod = EventPeriod(it)
                }
            }catch (e: JSONException){
                e.printStackTrace()
            }
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }

        /**
         * Reads text, message and time only when visiable is exactly "y", and otherwise leaves all
         * three null.
         */
        class EventPeriod(jsonObj: JSONObject){
            var visiable = "n"
            var periodText: String? = null
            var message: String? = null
            var time: String? = null

            init {
                try {
                    visiable = jsonObj.optString("visiable", "n")
                    if ("y" == visiable) {
                        // A null default means a missing text stays null. message and time below
                        // become "" when they are missing.
                        periodText = jsonObj.optString("text", null)
                        message = jsonObj.optString("message")
                        time = jsonObj.optString("time")
                    }
                }catch (e: JSONException){
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Parses a menu entry with opt readers, so missing numbers become 0 and missing strings become
     * "". Icon and Contents are created only when their keys hold JSON objects.
     */
    class Menu(private val jsonObject: JSONObject){

        var id : Int = 0
        var order : Int = 0
        var title : String = ""
        var promotionType : String = ""
        var bannerType : String = ""
        var lastBannerUpdated : Int = 0
        var icon : Icon? = null
        var contents : Contents? = null

        class Icon(private val jsonObject: JSONObject) {
            var onLightDark : String = ""
            var offLight : String = ""
            var offDark : String = ""

            init {
                onLightDark = jsonObject.optString("on_light_dark")
                offLight = jsonObject.optString("off_light")
                offDark = jsonObject.optString("off_dark")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        class Contents(private val jsonObject: JSONObject) {
            var area : String = ""
            var link : String = ""
            var accept : String = ""

            init {
                area = jsonObject.optString("area")
                link = jsonObject.optString("link")
                accept = jsonObject.optString("accept")
            }
            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }



        init {
            id = jsonObject.optInt("id")
            order = jsonObject.optInt("order")
            title = jsonObject.optString("title")
            promotionType = jsonObject.optString("promotion_type")
            bannerType = jsonObject.optString("banner_type")
            lastBannerUpdated = jsonObject.optInt("last_banner_updated")

            jsonObject.optJSONObject("icon")?.let {
                icon = Icon(it)
            }
            jsonObject.optJSONObject("contents")?.let {
                contents = Contents(it)
            }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    /**
     * A missing or non-numeric use reads as 0.
     */
    class WebBanner(private val jsonObj: JSONObject){
        var use : Int = 0

        init {
            use = jsonObj.optInt("use")
        }

        override fun toString(): String {
            return jsonObj.toString(4)
        }
    }

    /**
     * value is sent as api_name by increaseCount, and NEWS is the only constant, giving "news".
     */
    enum class IncreaseCountSupportType(val value: String) {
        NEWS("news");
    }
}
