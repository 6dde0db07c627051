/*
 * Queues deep-link style URIs as UserEngagementEvent objects and dispatches them one at a time to
 * auth, social, IAP, promotion or coupon handlers. Progress reaches engagementListener as BEGIN,
 * START, END and FINISH notifications. processUri adds an event, putting interwork schemes at the
 * front, and posts handleEvents on the main looper after 500 ms; handleEvents only runs while
 * setEngagementReady(true) has set isReadyToProcess and the user is signed in. Handlers that open
 * UI return true and resume the queue from their completion callback via handleEvents(true), while
 * a false return makes handleEvents move straight on. On a first launch, setEngagementReady also
 * seeds the queue from the install referrer or from a deferred-match request that needs the CSS
 * screen size, measured by a hidden WebView.
 */
package com.galvivo.userengagement

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.IAPV4
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialV4
import com.galvivo.analytics.AnalyticsReferrerSender
import com.galvivo.auth.AuthDataInterface
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.base.Property
import com.galvivo.core.put
import com.galvivo.core.putCheck
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.HiveUserEngagement.EventState
import com.galvivo.module.interfaces.HiveUserEngagement.EventType
import com.galvivo.module.interfaces.HiveUserEngagement.InterworkApi
import com.galvivo.module.interfaces.HiveUserEngagement.InterworkTarget
import com.galvivo.standalone.HiveLifecycle
import java.net.URLDecoder
import kotlin.coroutines.resume
import kotlin.math.ceil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

object UserEngagement {

    /**
     * Resolves to the key string "ue.user_first_launch_directlink_info"; the nested template just
     * inlines the literal.
     */
    const val USED_FIRST_LAUNCH_DIRECTLINK_INFO = "ue.${"user_first_launch_directlink_info"}"

    /**
     * True from the EVENT_TYPE BEGIN notification until the matching FINISH, so a run of queued
     * events is bracketed by one BEGIN/FINISH pair however many events it holds.
     */
    internal var isRunningHandleEvent = false
    /**
     * Pending events in processing order: index 0 is taken next, interwork-scheme events are
     * inserted at 0 and all others are appended.
     */
    private val userEngagementEvents: ArrayList<UserEngagementEvent> = ArrayList()
    /**
     * Receives every notification; setEngagementReady(true) refuses to enable while it is null,
     * and every call site uses a safe call, so a null listener just drops notifications.
     */
    var engagementListener: HiveUserEngagement.UserEngagementListener? = null
    /**
     * Gate for handleEvents, set only by setEngagementReady(true) and cleared by
     * setEngagementReady(false) and after each in-app purchase event, so a purchase stops the
     * queue until the game enables it again.
     */
    internal var isReadyToProcess = false
    /**
     * True while a non-interwork event is being handled; handleEvents(true) clears it before
     * moving on and handleEvents(false) sets it, which makes the next non-interwork event wait.
     */
    internal var isEventActive = false

    /**
     * Reads the install referrer, URL-decodes it as UTF-8 and parses the result as a JSON object,
     * returning its "scheme" value when present and non-empty. A referrer that is not JSON, such
     * as a plain key=value string, throws inside the try and is logged, giving null just like a
     * missing referrer.
     */
    private fun getDirectlinkSchemeFromReferrer(): String? {
        AnalyticsReferrerSender.getReferrer()?.let { referrer ->
            LoggerImpl.d("[UserEngagement] getDirectlinkSchemeFromReferrer, find referrer : $referrer")
            try {
                val referrerJson = JSONObject(URLDecoder.decode(referrer, "UTF-8"))
                if (referrerJson.has("scheme") && referrerJson.getString("scheme").isNotEmpty()) {
                    LoggerImpl.d("[UserEngagement] getDirectlinkSchemeFromReferrer, scheme data from referrer : ${referrerJson.getString("scheme")}")
                    return referrerJson.getString("scheme")
                }
            } catch (e: Exception) {
                LoggerImpl.w("[UserEngagement] getDirectlinkSchemeFromReferrer exception : $e")
            }
        }
        return null
    }

    /**
     * Handles only AUTHLOGIN, and only for a "v1" account that is not signed in with a non-blank
     * uid; every other case returns false so handleEvents skips to the next event. On acceptance
     * it sends START, opens the account login and returns true, leaving the queue paused until the
     * login callback sends END and calls handleEvents(true). A missing auth module returns false
     * before any notification.
     */
    private fun handleAuth(api: HiveUserEngagement.InterworkApi, userEngagementEvent: UserEngagementEvent): Boolean {
        val hiveLifecycle = HiveLifecycle
        val account = hiveLifecycle.getAccount()
        val startObject = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val scheme = userEngagementEvent.scheme
        val auth =
            HiveModuleManager.getHiveModule(HiveAuth::class.java.name) as? HiveAuth ?: return false
        when (api) {
            HiveUserEngagement.InterworkApi.AUTHLOGIN -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN")
                // The vidType comparisons use the null-safe String?.equals, so a null vidType
                // falls through to the unknown branch rather than throwing.
                if (account.vidType.equals("v1")) {
                    if (hiveLifecycle.isSignIn() && !account.uid.isNullOrBlank()) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Only guest user is acceptable.")
                        return false
                    }
                    onEngagementStart(EventType.AUTH_LOGIN_VIEW, startObject)
                    // Query parameters stay published while the login UI is up and are cleared in
                    // the callback before END is sent.
                    UserEngagementEvent.setQueryParameters(hashMapQuery)
                    auth.login(
                        LoginType.ACCOUNT,
                        object : AuthDataInterface.AuthLoginListener {
                            override fun onAuthLogin(
                                result: ResultAPI,
                                type: LoginType?,
                                currentAccount: AuthDataInterface.Account?,
                                usedAccount: AuthDataInterface.Account?
                            ) {
                                // The END payload always carries the scheme; account fields are
                                // added only on success, either in the v1 SDK shape (lowercase
                                // type and vids) or the newer shape (loginType name and full
                                // account JSON).
                                val jsonObject = org.json.JSONObject()
                                jsonObject.putCheck(
                                    "scheme",
                                    scheme
                                )
                                if (result.isSuccess) {
                                    if (HiveLifecycle.isInitializeSdkV1) {
                                        jsonObject.putCheck(
                                            "type",
                                            type?.name?.lowercase()
                                        )
                                        jsonObject.putCheck(
                                            "currentVid",
                                            currentAccount?.vid
                                        )
                                        jsonObject.putCheck(
                                            "usedVid",
                                            usedAccount?.vid
                                        )
                                    } else {
                                        jsonObject.putCheck(
                                            "loginType",
                                            type?.name
                                        )
                                        jsonObject.putCheck(
                                            "currentAccount",
                                            currentAccount?.toJSON()
                                        )
                                        jsonObject.putCheck(
                                            "usedAccount",
                                            usedAccount?.toJSON()
                                        )
                                    }
                                }
                                UserEngagementEvent.clearQueryParameters()
                                onEngagementEnd(result, EventType.AUTH_LOGIN_VIEW, jsonObject)
                                // Resumes the queue; without this call the next event would wait
                                // indefinitely because this handler returned true.
                                handleEvents(true)
                            }
                        }
                    )
                    return true
                } else if (account.vidType.equals("v4")) {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : Not Supprot On AuthV4")
                    return false
                } else {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] AUTHLOGIN : vidType type is unknown : ${account.vidType}")
                    return false
                }
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleAuth] default")
                return false
            }
        }
    }

    /**
     * Dispatches the three IAP interwork APIs and returns true for each of them, even when
     * marketpid is missing, because END is sent and the queue advanced inside this method or its
     * callback. Any other API, or a missing IAP module, returns false before START.
     */
    private fun handleIAP(
        interworkApi: HiveUserEngagement.InterworkApi,
        userEngagementEvent: UserEngagementEvent
    ): Boolean {
        val startObject = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val iapV4 = HiveModuleManager.getHiveModule(HiveIapV4::class.java.name) as? HiveIapV4
            ?: return false
        when (interworkApi) {
            HiveUserEngagement.InterworkApi.IAPPURCHASE -> {
                val marketpid = hashMapQuery["marketpid"]
                // quantity falls back to 1 when absent or not an integer: "3" gives 3, while "two"
                // or "" give 1.
                val quantity = hashMapQuery["quantity"]?.toIntOrNull() ?: 1
                val promotion = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                val additionalInfo = promotion?.getAdditionalInfo() ?: ""

                val type = EventType.IAP_PURCHASE
                onEngagementStart(type, startObject)

                if (marketpid != null) {
                    // The purchase runs asynchronously; START has already been sent, and the
                    // listener sends END with the receipt JSON, or JSONObject.NULL when no receipt
                    // comes back.
                    iapV4.purchase(
                        marketpid,
                        additionalInfo,
                        quantity,
                        object : IAPV4.IAPV4PurchaseListener {
                            override fun onIAPV4Purchase(
                                result: ResultAPI,
                                iapV4Receipt: IAPV4.IAPV4Receipt?
                            ) {
                                val jsonObject = JSONObject()
                                try {
                                    jsonObject.put(
                                        "iapV4Receipt",
                                        if (iapV4Receipt != null) iapV4Receipt.toJSON() else JSONObject.NULL
                                    )
                                    onEngagementEnd(
                                        result,
                                        EventType.IAP_PURCHASE,
                                        jsonObject
                                    )
                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                }
                                // Clearing the ready flag before handleEvents(true) makes that
                                // call take the not-ready branch, which sends FINISH if a run was
                                // active and leaves any remaining events queued until
                                // setEngagementReady(true) is called again.
                                isReadyToProcess = false
                                handleEvents(true)
                            }
                        })
                } else {
                    // Without a marketpid no purchase is attempted; END carries
                    // UserEngagementEmptyMarketPid, and the same ready-flag reset and resume
                    // follow as after a real purchase.
                    val resultJsonObject = JSONObject()
                    try {
                        resultJsonObject.put(
                            "iapV4Receipt",
                            null
                        )
                        onEngagementEnd(
                            ResultAPI(
                                -1,
                                ResultAPI.Code.UserEngagementEmptyMarketPid,
                                "marketpid is null"
                            ), type, resultJsonObject
                        )
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                    isReadyToProcess = false
                    handleEvents(true)
                }
                return true
            }

            HiveUserEngagement.InterworkApi.IAPPROMOTE -> {
                val marketpid = hashMapQuery["marketpid"]

                val type = EventType.IAP_PROMOTE
                onEngagementStart(type, startObject)

                // IAPPROMOTE only records the product id with the IAP module and completes
                // synchronously: START and END are sent back to back and the ready flag is left
                // unchanged.
                if (marketpid != null) {
                    iapV4.setPromotePurchaseMarketPid(marketpid)
                    onEngagementEnd(ResultAPI(), type, null)
                } else {
                    onEngagementEnd(
                        ResultAPI(
                            ResultAPI.Code.UserEngagementEmptyMarketPid,
                            "marketpid is null"
                        ), type, null
                    )
                }
                handleEvents(true)
                return true
            }

            HiveUserEngagement.InterworkApi.IAPUPDATED -> {
                val type = EventType.IAP_UPDATED
                // Uses the payload-free overload, so START for IAP_UPDATED carries null instead of
                // the query-derived object.
                onEngagementStart(type)
                onEngagementEnd(ResultAPI(), type, null)
                handleEvents(true)
                return true
            }

            else -> return false
        }
    }

    /**
     * Maps the event path to an InterworkApi and routes it by its interworkTarget. Returns false
     * for a null event, an unknown path or an unhandled target, which tells handleEvents to
     * continue with the next event; true means the chosen handler has taken over resuming the
     * queue.
     */
    private fun handleInterwork(userEngagementEvent: UserEngagementEvent?): Boolean {
        if (userEngagementEvent == null)
            return false

        val apiType = userEngagementEvent.path?.let {
            InterworkApi.getInterworkApi(it)
        }
        if (apiType != null) {
            return when (apiType.interworkTarget) {
                InterworkTarget.AUTH -> handleAuth(apiType, userEngagementEvent)
                InterworkTarget.SOCIAL -> handleSocial(apiType, userEngagementEvent)
                InterworkTarget.IAP -> handleIAP(apiType, userEngagementEvent)
                InterworkTarget.USERENGAGEMENT -> handleUserEngagement(
                    apiType,
                    userEngagementEvent
                )

                InterworkTarget.PROMOTION -> handlePromotion(apiType, userEngagementEvent)
                else -> false
            }
        }
        return false
    }

    /**
     * Handles the offerwall, custom promotion view and companion APIs. For each accepted API it
     * returns true and leaves END and handleEvents(true) to the view or request callback; any
     * other API or a missing promotion module returns false.
     */
    private fun handlePromotion(
        api: HiveUserEngagement.InterworkApi,
        userEngagementEvent: UserEngagementEvent
    ): Boolean {
        val startObject = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val scheme = userEngagementEvent.scheme
        val promotion =
            HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                ?: return false
        when (api) {
            HiveUserEngagement.InterworkApi.OFFERWALLSHOW,
            HiveUserEngagement.InterworkApi.PROMOTIONOFFERWALL -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW")

                // If the news view is open and can show the offerwall itself, no engagement
                // notifications are sent for this event and the queue advances at once; if it
                // cannot, the news view is finished so the standalone offerwall can open.
                if (promotion.newsV2IsShow()) {
                    if (promotion.newsV2ShowOfferwall()) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] OFFERWALLSHOW - handle news showOfferwall")
                        handleEvents(true)
                        return true
                    } else {
                        promotion.newsV2Finish()
                    }
                }

                // From here the offerwall owns the event: START is sent, parameters are published
                // and the method returns true, so only the CLOSED callback resumes the queue.
                onEngagementStart(EventType.OFFERWALL_VIEW, startObject)
                UserEngagementEvent.setQueryParameters(hashMapQuery)

                promotion.showOfferwall(object : Promotion.PromotionViewListener {
                    override fun onPromotionView(
                        result: ResultAPI,
                        promotionEventType: Promotion.PromotionViewResultType
                    ) {
                        val jsonObject = JSONObject()
                        jsonObject.putCheck("scheme", scheme)
                        // OPENED sends an intermediate END only under the v1 SDK and never
                        // advances the queue; only CLOSED advances, so with the newer SDK a single
                        // END is sent per offerwall.
                        when (promotionEventType) {
                            Promotion.PromotionViewResultType.OPENED -> {
                                if (HiveLifecycle.isInitializeSdkV1) {
                                    jsonObject.putCheck("state", "open")
                                    jsonObject.putCheck("type", "offerwall")
                                    onEngagementEnd(result, EventType.OFFERWALL_VIEW, jsonObject)
                                }
                            }

                            Promotion.PromotionViewResultType.CLOSED -> {
                                UserEngagementEvent.clearQueryParameters()
                                // The closing payload reports the offerwall state as one of two
                                // fixed codes: -14 when the promotion module reports ENABLED, -15
                                // for any other state.
                                val offerwallState = when (promotion.getOfferwallState()) {
                                    Promotion.OfferwallState.ENABLED -> -14
                                    else -> -15
                                }
                                jsonObject.putCheck("offerwallState", offerwallState)
                                jsonObject.putCheck("state", "close")
                                jsonObject.putCheck("type", "offerwall")
                                onEngagementEnd(result, EventType.OFFERWALL_VIEW, jsonObject)
                                handleEvents(true)
                            }

                            else -> {}
                        }
                    }
                })

                return true
            }

            HiveUserEngagement.InterworkApi.PROMOTIONSHOW -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] PROMOTIONSHOW")
                // A missing type parameter returns false before START, so handleEvents moves on
                // with no notification for this event.
                val type = hashMapQuery["type"] ?: return false
                promotion.needDialogClosed(ResultAPI())
                onEngagementStart(EventType.PROMOTION_VIEW, startObject)
                UserEngagementEvent.setQueryParameters(hashMapQuery)
                // Shows the custom contents for the requested type; as with the offerwall, OPENED
                // sends END only under the v1 SDK, and CLOSED clears the query parameters, sends
                // END and resumes the queue.
                promotion.showCustomContents(
                    Promotion.PromotionCustomType.VIEW,
                    type,
                    true,
                    object : Promotion.PromotionViewListener {
                        override fun onPromotionView(
                            result: ResultAPI,
                            promotionEventType: Promotion.PromotionViewResultType
                        ) {
                            val jsonObject = JSONObject()
                            jsonObject.putCheck(
                                "scheme",
                                scheme
                            )
                            when (promotionEventType) {
                                Promotion.PromotionViewResultType.OPENED -> {
                                    if (HiveLifecycle.isInitializeSdkV1) {
                                        jsonObject.putCheck("state", "open")
                                        jsonObject.putCheck("type", "customView")
                                        onEngagementEnd(
                                            result,
                                            EventType.PROMOTION_VIEW,
                                            jsonObject
                                        )
                                    }
                                }

                                Promotion.PromotionViewResultType.CLOSED -> {
                                    UserEngagementEvent.clearQueryParameters()
                                    jsonObject.putCheck("state", "close")
                                    jsonObject.putCheck("type", "customView")
                                    onEngagementEnd(result, EventType.PROMOTION_VIEW, jsonObject)
                                    handleEvents(true)
                                }

                                else -> {}
                            }
                        }
                    })
                return true
            }

            HiveUserEngagement.InterworkApi.PROMOTIONCOMPANION -> {
                val cid = hashMapQuery["cid"]
                val tid = hashMapQuery["tid"]

                // Blank or absent cid and tid are sent as empty strings, so the request body
                // always has both keys; for example cid="  " becomes "", while the END payload
                // below still uses the raw cid value.
                val queryObject = JSONObject()
                queryObject.putCheck(
                    "cid",
                    if (cid == null || cid.isBlank()) "" else cid
                )
                queryObject.putCheck(
                    "tid",
                    if (tid == null || tid.isBlank()) "" else tid
                )

                onEngagementStart(EventType.COMPANION, startObject)
                // The companion request completes asynchronously; its callback sends END with the
                // cid and resumes the queue.
                promotion.requestCompanion(queryObject) { result ->
                    val jsonObject = JSONObject().putCheck("cid", cid)
                    onEngagementEnd(result, EventType.COMPANION, jsonObject)
                    handleEvents(true)
                }
                return true
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handlePromotion] default")
                return false
            }
        }
    }

    /**
     * Handles the inquiry, my-inquiry, profile and community APIs, choosing the SDK surface by
     * account.vidType: "v1" uses the SocialHive dialogs keyed by vid, "v4" uses the AuthV4
     * screens, and "v0" uses the string-named SocialHive dialog. Query parameters are cleared on
     * entry, so a set left from an earlier event is not visible while this one is handled.
     */
    private fun handleSocial(
        api: HiveUserEngagement.InterworkApi,
        userEngagementEvent: UserEngagementEvent
    ): Boolean {
        val startObject = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val scheme = userEngagementEvent.scheme
        val hiveLifecycle = HiveLifecycle
        val account = hiveLifecycle.getAccount()
        UserEngagementEvent.clearQueryParameters()
        when (api) {
            HiveUserEngagement.InterworkApi.SOCIALINQUIRY,
            HiveUserEngagement.InterworkApi.SOCIALINQUERY -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALINQUERY")
                if (account.vidType.equals("v1")) {
                    // A null or blank vid rejects the event before START.
                    val vid = account.vid?.takeIf { it.isNotBlank() } ?: return false

                    onEngagementStart(EventType.SOCIAL_INQUIRY_VIEW, startObject)
                    UserEngagementEvent.setQueryParameters(hashMapQuery)
                    val social =
                        HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                            ?: return false
                    social.showHiveDialog(
                        SocialHive.HiveDialogType.INQUIRY,
                        vid,
                        null,
                        object : SocialHive.ShowHiveDialogListener {
                            override fun onShowHiveDialog(result: ResultAPI) {
                                val jsonObject = JSONObject()
                                jsonObject.putCheck("scheme", scheme)
                                jsonObject.putCheck("type", "inquiry")
                                UserEngagementEvent.clearQueryParameters()
                                onEngagementEnd(result, EventType.SOCIAL_INQUIRY_VIEW, jsonObject)
                                handleEvents(true)
                            }
                        })
                    return true
                } else if (account.vidType.equals("v4")) {
                    onEngagementStart(EventType.SOCIAL_INQUIRY_VIEW, startObject)
                    UserEngagementEvent.setQueryParameters(hashMapQuery)
                    val authV4 =
                        HiveModuleManager.getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4
                            ?: return false
                    authV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener {
                        override fun onAuthV4ShowInquiry(result: ResultAPI) {
                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, EventType.SOCIAL_INQUIRY_VIEW, null)
                            handleEvents(true)
                        }
                    })
                    return true
                } else if (account.vidType.equals("v0")) {
                    val social =
                        HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                    social?.showHiveDialog(
                        "inquiry",
                        object : SocialHive.ShowHiveDialogDataListener {
                            override fun onShowHiveDialogWithData(
                                result: ResultAPI,
                                jsonData: JSONObject?
                            ) { handleEvents(true) }
                        })

                    return true
                } else {
                    return false
                }
            }

            HiveUserEngagement.InterworkApi.SOCIALMYINQUIRY -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY")
                // Signed-out users are rejected before START, so handleEvents advances without any
                // notification.
                if (hiveLifecycle.isSignOut()) {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : User is not logged in.")
                    return false
                }

                when (account.vidType) {
                    "v1" -> {
                        // Unlike the inquiry case, only a null vid is rejected here; a blank vid
                        // still opens the dialog.
                        val vid = account.vid ?: return false
                        onEngagementStart(EventType.SOCIAL_MYINQUIRY_VIEW, startObject)
                        UserEngagementEvent.setQueryParameters(hashMapQuery)
                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call SocialHive.showHiveDialog(SocialDialogType.MYINQUIRY)")
                        val social =
                            HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                                ?: return false
                        social.showHiveDialog(
                            SocialHive.HiveDialogType.MYINQUIRY,
                            vid,
                            null,
                            object : SocialHive.ShowHiveDialogListener {
                                override fun onShowHiveDialog(result: ResultAPI) {
                                    UserEngagementEvent.clearQueryParameters()
                                    onEngagementEnd(
                                        result,
                                        EventType.SOCIAL_MYINQUIRY_VIEW,
                                        null
                                    )
                                    handleEvents(true)
                                }
                            })
                        return true
                    }

                    "v4" -> {
                        onEngagementStart(EventType.SOCIAL_MYINQUIRY_VIEW, startObject)
                        UserEngagementEvent.setQueryParameters(hashMapQuery)
                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call AuthV4.showMyInquiry()")
                        val authV4 =
                            HiveModuleManager.getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4
                                ?: return false
                        authV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener {
                            override fun onAuthV4ShowMyInquiry(result: ResultAPI) {
                                UserEngagementEvent.clearQueryParameters()
                                onEngagementEnd(result, EventType.SOCIAL_MYINQUIRY_VIEW, null)
                                handleEvents(true)
                            }
                        })
                        return true
                    }

                    "v0" -> {
                        // The v0 branch requires a non-null uid and, like the v0 inquiry path,
                        // sends no START or END notifications.
                        return if (account.uid != null) {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : Call showHiveDialog(\"myinquiry\", ..")
                            val social =
                                HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                            social?.showHiveDialog(
                                "myinquiry",
                                object : SocialHive.ShowHiveDialogDataListener {
                                    override fun onShowHiveDialogWithData(
                                        result: ResultAPI,
                                        jsonData: JSONObject?
                                    ) { handleEvents(true) }
                                })
                            true
                        } else {
                            false
                        }
                    }

                    else -> {

                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALMYINQUIRY : vidType type is unknown : ${account.vidType}")
                        return false
                    }
                }
            }

            HiveUserEngagement.InterworkApi.SOCIALPROFILE -> {
                LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE")
                if (hiveLifecycle.isSignOut()) {
                    LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : User is not logged in.")
                    return false
                }

                when (account.vidType) {
                    "v1" -> {
                        val social =
                            HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                                ?: return false
                        val vid = account.vid ?: return false
                        onEngagementStart(EventType.SOCIAL_PROFILE_VIEW, startObject)
                        UserEngagementEvent.setQueryParameters(hashMapQuery)
                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(SocialDialogType.USER)")
                        social.showHiveDialog(
                            SocialHive.HiveDialogType.USER,
                            vid,
                            null,
                            object : SocialHive.ShowHiveDialogListener {
                                override fun onShowHiveDialog(result: ResultAPI) {
                                    UserEngagementEvent.clearQueryParameters()
                                    onEngagementEnd(result, EventType.SOCIAL_PROFILE_VIEW, null)
                                    handleEvents(true)
                                }
                            })
                        return true
                    }

                    "v4" -> {
                        val authV4 =
                            HiveModuleManager.getHiveModule(HiveAuthV4::class.java.name) as? HiveAuthV4
                                ?: return false
                        val vid = account.vid ?: return false
                        onEngagementStart(EventType.SOCIAL_PROFILE_VIEW, startObject)
                        UserEngagementEvent.setQueryParameters(hashMapQuery)
                        LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call AuthV4.showProfile()")
                        // runCatching confines a non-numeric vid (toLong throwing
                        // NumberFormatException, for example for "abc") or an exception from
                        // showProfile to a log line.
                        runCatching {
                            authV4.showProfile(vid.toLong(), object : AuthV4.AuthV4ShowProfileListener {
                                override fun onAuthV4ShowProfile(result: ResultAPI) {
                                    UserEngagementEvent.clearQueryParameters()
                                    onEngagementEnd(result, EventType.SOCIAL_PROFILE_VIEW, null)
                                    handleEvents(true)
                                }
                            })
                        }.onFailure {
                            LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Failed call AuthV4.showProfile() \n ${it.message}")
                        }
                        return true
                    }

                    "v0" -> {
                        return if (account.uid != null) {
                            LoggerImpl.i("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : Call SocialHive.showHiveDialog(\"user\", ..)")
                            val social =
                                HiveModuleManager.getHiveModule(HiveSocial::class.java.name) as? HiveSocial
                            social?.showHiveDialog(
                                "user",
                                object : SocialHive.ShowHiveDialogDataListener {
                                    override fun onShowHiveDialogWithData(
                                        result: ResultAPI,
                                        jsonData: JSONObject?
                                    ) { handleEvents(true) }
                                })
                            true
                        } else {
                            false
                        }
                    }

                    else -> {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] SOCIALPROFILE : vidType type is unknown : ${account.vidType}")
                        return false
                    }
                }
            }

            HiveUserEngagement.InterworkApi.COMMUNITYSHOW,
            HiveUserEngagement.InterworkApi.SOCIALCOMMUNITY -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW")

                // url may be null and is passed on as is; viewType is Frame only for the exact
                // value "frame", and anything else, including absence, gives FullScreen.
                val url = hashMapQuery["url"]
                val viewType = when (hashMapQuery["viewType"]) {
                    "frame" -> SocialV4.ViewType.Frame
                    else -> SocialV4.ViewType.FullScreen
                }
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleSocial] COMMUNITYSHOW viewType : $viewType")
                val communityV4 =
                    HiveModuleManager.getHiveModule(HiveSocialV4::class.java.name) as? HiveSocialV4
                        ?: return false
                onEngagementStart(EventType.COMMUNITY_VIEW, startObject)
                UserEngagementEvent.setQueryParameters(hashMapQuery)
                communityV4.showCommunity(
                    SocialV4.ProviderType.HIVE,
                    viewType,
                    url,
                    object : SocialV4.SocialV4ShowCommunityListener {
                        override fun onShowCommunity(result: ResultAPI) {
                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, EventType.COMMUNITY_VIEW, null)
                            handleEvents(true)
                        }
                    })
                return true
            }

            else -> {
                LoggerImpl.d("[Auth::handleSocial] default")
                return false
            }
        }
    }

    /**
     * Handles only PROMOTIONCOUPON. In standalone mode it sends START and a success END and
     * returns false, so the queue moves on without consuming anything. With a couponid it consumes
     * the coupon and returns true, resuming the queue from the coupon callback; without one it
     * sends END with UserEngagementEmptyCouponId and returns false.
     */
    private fun handleUserEngagement(
        api: HiveUserEngagement.InterworkApi,
        userEngagementEvent: UserEngagementEvent
    ): Boolean {
        val startObject = makeEngagementStartCallback(userEngagementEvent)
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val scheme = userEngagementEvent.scheme
        when (api) {
            HiveUserEngagement.InterworkApi.PROMOTIONCOUPON -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] PROMOTIONCOUPON")
                val couponId = hashMapQuery["couponid"]

                val type = EventType.COUPON
                onEngagementStart(type, startObject)

                if (HiveLifecycle.isStandAlone) {
                    LoggerImpl.d("[Promotion] Can't consume coupon for C2S user.")
                    onEngagementEnd(ResultAPI(), type, null)
                    return false
                }

                if (couponId != null) {
                    UserEngagementEvent.setQueryParameters(hashMapQuery)
                    val promotion =
                        HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                    val additionalInfo = promotion?.getAdditionalInfo() ?: ""
                    consumeCoupon(couponId, additionalInfo, object : UserEngagementCoupon.CouponListener {
                        override fun onCouponConsume(
                            result: ResultAPI,
                            resultCode: Int,
                            resultMessage: String
                        ) {
                            // END carries the scheme plus the coupon response's own code and
                            // message, separate from the ResultAPI passed as the result.
                            val jsonObject = JSONObject()
                            jsonObject.putCheck("scheme", scheme)
                            try {
                                jsonObject.put("code", resultCode)
                                jsonObject.put("message", resultMessage)
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                            UserEngagementEvent.clearQueryParameters()
                            onEngagementEnd(result, EventType.COUPON, jsonObject)
                            handleEvents(true)
                        }
                    })
                } else {
                    onEngagementEnd(
                        ResultAPI(
                            -1,
                            ResultAPI.Code.UserEngagementEmptyCouponId,
                            "couponid is null"
                        ), type, null
                    )
                    return false
                }
                return true
            }

            else -> {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleUserEngagement] default")
                return false
            }
        }
    }

    /**
     * Builds the START payload. For a "v1" account every query pair with a non-empty value is
     * copied as a top-level key next to scheme, so couponid=abc&x= yields {scheme,
     * couponid:"abc"}; for any other vidType it sends the raw path as "api" and the raw query as
     * "param". Any exception is logged and the partly filled object is returned, so callers always
     * receive a non-null object.
     */
    private fun makeEngagementStartCallback(userEngagementEvent: UserEngagementEvent): JSONObject {
        val hashMapQuery = userEngagementEvent.getHashMapQuery()
        val scheme = userEngagementEvent.scheme
        val query = userEngagementEvent.query
        val path = userEngagementEvent.path
        val result = JSONObject()
        try {
            val vidType = HiveLifecycle.getAccount().vidType
            result.putCheck("scheme", scheme)
            if (vidType.equals("v1")) {
                for ((key, value) in hashMapQuery) {
                    if (!value.isNullOrEmpty()) {
                        result.putCheck(key, value)
                    }
                }
            } else {
                result.putCheck("api", path)
                result.putCheck("param", query)
            }
        } catch (e: Throwable) {
            LoggerImpl.w("[UserEngagement] makeEngagementStartCallback exception : $e")
        }
        return result
    }

    /**
     * Sends an END notification, or nothing when no listener is set. It does not touch the queue,
     * so callers must call handleEvents themselves to continue.
     */
    internal fun onEngagementEnd(
        result: ResultAPI,
        engagementEventType: EventType,
        resultJsonObject: JSONObject?
    ) {
        engagementListener?.onEngagement(
            result,
            engagementEventType,
            EventState.END,
            resultJsonObject
        )
    }

    /**
     * Payload-free START overload; the overload at the end of the object takes the query-derived
     * object instead.
     */
    private fun onEngagementStart(engagementEventType: EventType) {
        engagementListener?.onEngagement(ResultAPI(), engagementEventType, EventState.START, null)
    }

    /**
     * Runs only when the stored FirstInit property equals the exact string "True". A scheme found
     * in the referrer wins and is queued through processUri. Only when none is found is the
     * deferred match requested, which completes asynchronously and may queue its deeplink later.
     */
    private fun processFirstLaunchDirectlinkScheme() {
        LoggerImpl.d("[UserEngagement] processFirstLaunchDirectlinkScheme")
        val firstInit = Property.INSTANCE.getValue("FirstInit", "")
        if (firstInit == "True") {
            // 1. Try to handle directlink uri from referrer
            getDirectlinkSchemeFromReferrer()?.let { schemeData ->
                processUri(schemeData)
                return
            }

            // 2. Try to request deferred deeplink
            requestFirstLaunchDirectlinkData()
        }
    }

    /**
     * Measures the screen in CSS pixels, sends width and height to the deferred match request and
     * queues the returned deeplinkUrl through processUri; a failed response or a null url only
     * logs.
     */
    private fun requestFirstLaunchDirectlinkData() {
        getCssScreenSizeWithWebView { w, h ->
            UserEngagementNetwork.deferredMatch(w, h) { response ->
                if (response.response.result.isFailure) {
                    LoggerImpl.d("[UserEngagement] requestFirstLaunchDirectlinkData, response failed.")
                } else {
                    response.response.deeplinkUrl?.let { deeplinkUrl ->
                        LoggerImpl.d("[UserEngagement] requestFirstLaunchDirectlinkData, response success. add processUri($deeplinkUrl)")
                        processUri(deeplinkUrl)
                    } ?: run {
                        LoggerImpl.d("[UserEngagement] requestFirstLaunchDirectlinkData, response success. deeplinkUrl is null or empty.")
                    }
                }
            }
        }
    }

    /**
     * Converts the real display size from physical pixels to density-independent pixels, rounding
     * up: 1080x2340 at density 2.625 gives 411.43 and 891.43, returned as (412, 892). Serves as
     * the fallback when the WebView measurement fails.
     */
    private fun getCssScreenSize(activity: Activity): Pair<Int, Int> {
        LoggerImpl.d("[UserEngagement] getCssScreenSize")
        val displayMetrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)

        val screenWidthDp =
            ceil((displayMetrics.widthPixels / displayMetrics.density).toDouble()).toInt()
        val screenHeightDp =
            ceil((displayMetrics.heightPixels / displayMetrics.density).toDouble()).toInt()

        return Pair(screenWidthDp, screenHeightDp)
    }

    /**
     * Adds an invisible full-size WebView to the recent activity's content view and loads an empty
     * page. Once the page finishes, it reads window.screen.width and height through JavaScript and
     * resumes with that pair. Runs on the main dispatcher because views must be created and
     * attached there. The WebView is removed on success, on a parse failure and on cancellation.
     */
    private suspend fun getCssScreenSizeWithInvisibleWebView(): Pair<Int, Int> =
        withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { continuation ->
                LoggerImpl.d("[UserEngagement] getCssScreenSizeWithInvisibleWebView")
                val webView = WebView(HiveActivity.recentActivity)
                webView.layoutParams =
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                webView.visibility = View.INVISIBLE
                // JavaScript must be enabled, or evaluateJavascript could not return the screen
                // values.
                webView.settings.javaScriptEnabled = true
                val group =
                    HiveActivity.recentActivity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
                group.addView(webView)
                // Detaches the view if the waiting coroutine is cancelled before the page reports
                // back.
                continuation.invokeOnCancellation {
                    group.removeView(webView)
                }
                webView.webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        super.onPageFinished(view, url)

                        val jsCode =
                            "(function() { return JSON.stringify({width: window.screen.width, height: window.screen.height}); })();"

                        webView.evaluateJavascript(jsCode, object : ValueCallback<String> {
                            override fun onReceiveValue(value: String?) {
                                try {
                                    // evaluateJavascript hands back the script result
                                    // JSON-encoded, so the JSON.stringify output arrives quoted,
                                    // with its inner quotes escaped; trimming the outer quotes and
                                    // dropping backslashes turns "{\"width\":412,\"height\":892}"
                                    // into {"width":412,"height":892}. A null value throws on !!
                                    // and lands in the fallback below.
                                    val cleanedValue = value!!.trim('"')
                                        .replace("\\", "")
                                    val jsonObject = JSONObject(cleanedValue)
                                    val width = jsonObject.getInt("width")
                                    val height = jsonObject.getInt("height")
                                    group.removeView(webView)
                                    // isActive keeps a continuation that was already cancelled
                                    // from being resumed.
                                    if (continuation.isActive) {
                                        continuation.resume(Pair(width, height))
                                    }
                                } catch (e: Exception) {
                                    LoggerImpl.w("[UserEngagement] getCssScreenSizeWithInvisibleWebView, exception : $e")
                                    group.removeView(webView)
                                    if (continuation.isActive) {
                                        // Any parse failure falls back to the DisplayMetrics
                                        // computation, so the caller still gets a size.
                                        continuation.resume(getCssScreenSize(HiveActivity.recentActivity))
                                    }
                                }
                            }
                        })
                    }
                }

                // The page content does not matter; loading it only serves to trigger
                // onPageFinished.
                webView.loadData("<html><body></body></html>", "text/html", "UTF-8")
            }
        }

    /**
     * Callback bridge for the suspend measurement: launches in a new main-thread scope and passes
     * width, then height, to callback.
     */
    private fun getCssScreenSizeWithWebView(callback: (Int, Int) -> Unit) {
        LoggerImpl.d("[UserEngagement] getCssScreenSizeWithWebView")
        CoroutineScope(Dispatchers.Main).launch {
            val screenSize = getCssScreenSizeWithInvisibleWebView()
            callback(screenSize.first, screenSize.second)
        }
    }

    /**
     * Creates a new UserEngagementCoupon for each call; the listener receives the outcome of
     * consume.
     */
    fun consumeCoupon(
        couponCode: String,
        additionalInfo: String,
        listener: UserEngagementCoupon.CouponListener
    ) {
        UserEngagementCoupon(couponCode, listener).consume(additionalInfo)
    }

    /**
     * Completion entry point used by every handler. true clears isEventActive so the next
     * non-interwork event may start, while false marks an event as active so later non-interwork
     * events wait. Either way it then runs the queue with a null scheme.
     */
    internal fun handleEvents(needToRunNextEvent: Boolean) {
        LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents(needToRunNextEvent:$needToRunNextEvent]")
        isEventActive = !needToRunNextEvent
        handleEvents()
    }

    /**
     * Runs the queue as if the trigger were not an interwork scheme, so the isEventActive wait
     * applies.
     */
    internal fun handleEvents() {
        LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents]")
        handleEvents(null)
    }

    /**
     * Takes one event from the front of the queue and dispatches it, only while ready and signed
     * in. The first event of a run sends EVENT_TYPE BEGIN, and an empty queue or a not-ready state
     * sends FINISH if a run was active. A scheme of interwork, httpsrwork or intent skips the
     * isEventActive wait, so an interwork trigger starts processing even while another event is
     * open. Events that complete synchronously recurse through handleEvents(true), so a run of
     * such events is drained within one call.
     */
    internal fun handleEvents(scheme: String?) {
        LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents(scheme:$scheme)]")
        if (isReadyToProcess && HiveLifecycle.isSignIn()) {
            if (userEngagementEvents.isNotEmpty()) {
                if (!isRunningHandleEvent) {
                    //Scheme handling started notification.
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EventType.EVENT_TYPE,
                        EventState.BEGIN,
                        null
                    )
                    isRunningHandleEvent = true
                }
                if (!isKindOfInterworkScheme(scheme)) {
                    if (isEventActive) {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents] The prev event is already running. So current event waits in queue.")
                        return  //Don't run handleEvent(). Current event must wait in queue. Wait prev event end.
                    } else {
                        LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents] The current event is starting.")
                        isEventActive = true
                    }
                }
                // The event is removed before it is handled, so a handler that returns false or
                // fails is not retried.
                val userEngagementEvent = userEngagementEvents[0]
                userEngagementEvents.removeAt(0)
                LoggerImpl.wL("[Promotion::UserEngagementImpl::handleEvents] Event : ${userEngagementEvent.toJson()}")
                // Host "hive" routes to the interwork handlers. A true result means a callback
                // will resume the queue; otherwise, including when path is null, the next event
                // starts immediately.
                if (userEngagementEvent.host.equals("hive")) {
                    if (userEngagementEvent.path != null) {
                        if (handleInterwork(userEngagementEvent)) {
                            return
                        }
                    }
                    handleEvents(true)
                } else if (userEngagementEvent.host.equals("game")) {
                    val api = userEngagementEvent.path
                    val host = userEngagementEvent.host
                    val scheme = userEngagementEvent.scheme
                    val path = userEngagementEvent.path
                    val query = userEngagementEvent.query

                    val hiveLifecycle = HiveLifecycle
                    val vidType = hiveLifecycle.getAccount().vidType

                    val eventCallback = JSONObject()
                    // api holds the URI path; host and a second copy of the path are added only
                    // for v1 accounts.
                    eventCallback.put(HiveKeys.KEY_api, api)

                    if (vidType.equals("v1")) {
                        eventCallback.put("host", host)
                        eventCallback.put("path", path)
                    }

                    eventCallback.put("scheme", scheme)
                    eventCallback.putCheck("param", query)

                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EventType.EVENT,
                        EventState.START,
                        eventCallback
                    )
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EventType.EVENT,
                        EventState.END,
                        eventCallback
                    )
                    handleEvents(true)
                } else {
                    LoggerImpl.w("[Promotion::UserEngagementImpl::handleEvents] Unknown host..")
                    handleEvents(true)
                }
            } else {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents] userEngagementEvents is empty.")
                if (isRunningHandleEvent) {
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EventType.EVENT_TYPE,
                        EventState.FINISH,
                        null
                    )
                    isRunningHandleEvent = false
                }
            }
        } else {
            // When signed out nothing is sent and the queue is kept, so events wait until a later
            // call finds the user signed in.
            if (!isReadyToProcess && HiveLifecycle.isSignIn()) {
                LoggerImpl.d("[Promotion::UserEngagementImpl::handleEvents] isReadyToProcess is false.")
                if (isRunningHandleEvent) {
                    engagementListener?.onEngagement(
                        ResultAPI(),
                        EventType.EVENT_TYPE,
                        EventState.FINISH,
                        null
                    )
                    isRunningHandleEvent = false
                }
            }
        }
    }

    /**
     * Matches exactly "interwork", "httpsrwork" or "intent"; null and any other value, including a
     * different letter case, give false.
     */
    fun isKindOfInterworkScheme(scheme: String?): Boolean {
        if (scheme.equals("interwork") ||
            scheme.equals("httpsrwork") ||
            scheme.equals("intent")
        ) {
            return true
        }
        return false
    }

    /**
     * Parses uri into an event and queues it when validation returns OK, returning true; a failed
     * validation or any exception while parsing returns false and queues nothing. Queued events do
     * not run at once: handleEvents runs on the main looper 500 ms later with this event's scheme,
     * which lets an interwork event bypass the isEventActive wait. Each call posts its own delayed
     * run, so several URIs queued together each trigger one attempt.
     */
    fun processUri(uri: String): Boolean {
        try {
            val event = UserEngagementEvent(uri)
            LoggerImpl.v(event.toJson().toString())
            if (event.validationResult === UserEngagementEvent.ValidationResult.OK) {
                if (isKindOfInterworkScheme(event.scheme)) {
                    //Interworking scheme has priority.
                    userEngagementEvents.add(0, event)
                } else {
                    userEngagementEvents.add(event)
                }
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({ handleEvents(event.scheme) }, 500)
                return true
            }
        } catch (e: Throwable) {
            return false
        }
        return false
    }

    /**
     * Enabling requires sign-in and a registered listener and returns an error result otherwise; a
     * second enable returns UserEngagementAlreadySetReady without reprocessing. Disabling always
     * succeeds and only clears the flag, leaving queued events in place.
     */
    fun setEngagementReady(isReady: Boolean): ResultAPI {
        if (isReady) {
            LoggerImpl.w("[UserEngagement] Try to enable")
            if (isReadyToProcess) {
                LoggerImpl.w("[UserEngagement] Already set enabled")
                return ResultAPI(
                    ResultAPI.Code.UserEngagementAlreadySetReady,
                    "Already set enabled"
                )
            } else if (HiveLifecycle.isSignIn()) {
                LoggerImpl.d("[UserEngagement] Logged in OK.")
                val promotion =
                    HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion

                // Acquisition is marked before the listener check, so it happens even when
                // enabling then fails because no listener is registered.
                promotion?.setAcquisitionAchieved()

                if (this.engagementListener == null) {
                    LoggerImpl.d("[UserEngagement] listener NOT registered")
                    return ResultAPI(
                        ResultAPI.Code.UserEngagementListenerNotRegistered,
                        "listener NOT registered"
                    )
                }
                LoggerImpl.d("[UserEngagement] listener registered OK")
                isReadyToProcess = true
                // The ready flag must be set first, because first-launch handling may queue events
                // through processUri and handleEvents would otherwise do nothing. handleEvents
                // then drains anything queued before enabling.
                processFirstLaunchDirectlinkScheme()
                handleEvents()
                LoggerImpl.w("[UserEngagement] set true")
                return ResultAPI(ResultAPI.Code.Success, "set true")
            } else {
                LoggerImpl.w("[UserEngagement] NOT logged in.")
                return ResultAPI(ResultAPI.Code.UserEngagementNotLogined, "NOT logged in")
            }
        } else {
            LoggerImpl.w("[UserEngagement] Try to disable")
            isReadyToProcess = false
            LoggerImpl.w("[UserEngagement] set false")
            return ResultAPI(ResultAPI.Code.Success, "set false")
        }
    }

    /**
     * START carrying the query-derived payload from makeEngagementStartCallback; every START call
     * site uses it except IAP_UPDATED.
     */
    private fun onEngagementStart(engagementEventType: EventType, param: JSONObject?) {
        engagementListener?.onEngagement(
            ResultAPI(),
            engagementEventType,
            EventState.START,
            param
        )
    }
}
