/*
 * Shows a queue of promotion views inside one full-screen, non-cancelable dialog, one at a time,
 * and keeps the "don't show again" and open-count records for those promotions in the shared
 * Property store. The companion functions read and write JSON strings under fixed Property keys,
 * and every write is followed by writeProperties() so it persists. The dialog instance takes
 * WebViewInfo entries from the front of the list it was built with. createPromotionView turns the
 * next usable entry into a PromotionView, and show() and closeView() place it in the single
 * FrameLayout container. The listener is told when the dialog appears, when it needs closing, and
 * when playback starts or finishes.
 */
package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionCustomViewBanner
import com.galvivo.promotion.ui.PromotionCustomViewFullscreen
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewBanner
import com.galvivo.promotion.ui.PromotionViewExternalBrowser
import com.galvivo.promotion.ui.PromotionViewFrame
import com.galvivo.promotion.ui.PromotionViewFullscreen
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.promotion.ui.PromotionViewInAppBrowser
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.Resource
import com.galvivo.ui.Util
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The list passed in is the dialog's queue, and createPromotionView removes entries from it as
 * they are used. The Translucent NoTitleBar theme lets the promotion layout cover the whole
 * window.
 */
internal class PromotionDialog private constructor(val activity: Activity,
                                                   val webViewInfoList: ArrayList<PromotionView.WebViewInfo>,
                                                   val listener: PromotionDialogListener) :
        Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar) {

    companion object {
        val TAG = PromotionDialog::class.java.simpleName

        /**
         * Runs the daily reset. When the stored date key differs from today's value, it clears the
         * permanent spot "don't show again" list, prunes expired period entries, and then records
         * today. Today is saved last, so if the app is interrupted before that point, the reset
         * runs again on the next call.
         */
        fun checkSavedToday() {
            val savedToday = Property.INSTANCE.getValue("promotion.dont_show_pid_list_saved_date", "")
            val today = getTodayYearMonthDate()

            LoggerImpl.i("checkSavedToday, savedToday : $savedToday, today : $today")

            if (savedToday != today) {
                Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")
                checkDontShowAgainPeriodData()
                Property.INSTANCE.setValue("promotion.dont_show_pid_list_saved_date", today)
                Property.INSTANCE.writeProperties()
            }
        }

        private fun getTodayYearMonthDate(): String {
            // Builds the string by concatenating the year, the zero-based Calendar month, the
            // literal "1" and the day of month, with no padding. The result is only compared for
            // equality with other strings from this same method, here and in createPromotionView.
            return "" + Calendar.getInstance().get(Calendar.YEAR) + Calendar.getInstance().get(Calendar.MONTH) + "1" + Calendar.getInstance().get(Calendar.DATE)
        }

        /**
         * Returns the year paired with the day of the year for an epoch-millisecond value, using
         * the device's default time zone.
         */
        private fun getYearAndDayOfYearFromMilliseconds(milliseconds: Long): Pair<Int, Int>{
            val calendar = Calendar.getInstance().apply {
                setTimeInMillis(milliseconds)
            }

            return Pair(calendar.get(Calendar.YEAR), calendar.get(Calendar.DAY_OF_YEAR))
        }

        /**
         * Keeps a period entry only if it was clicked in the current year and fewer than period
         * days have passed. For example, an entry clicked on day 100 with period 3 is kept on day
         * 102 (difference 2) and dropped on day 103 (difference 3). Any entry from an earlier year
         * is dropped. If the stored text fails to parse, the exception is only logged and the
         * stored value is left as it was.
         */
        private fun checkDontShowAgainPeriodData() {
            val dontShowAgainPeriodDataList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            if (dontShowAgainPeriodDataList.length > 0) {
                try {
                    val checkedList = JSONArray()
                    val dateNow = getYearAndDayOfYearFromMilliseconds(System.currentTimeMillis())
                    val jsonArray = JSONArray(dontShowAgainPeriodDataList)

                    for (index in 0 until jsonArray.length()) {
                        val period = jsonArray.getJSONObject(index).optInt("period")
                        val clickDate = jsonArray.getJSONObject(index).optLong("clickDate")

                        val dateFromClickMills = getYearAndDayOfYearFromMilliseconds(clickDate)
                        if (dateNow.first > dateFromClickMills.first || dateNow.second - dateFromClickMills.second >= period) continue

                        checkedList.put(jsonArray.getJSONObject(index))
                    }

                    Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", checkedList.toString())
                    Property.INSTANCE.writeProperties()
                } catch (e: Exception) {
                    LoggerImpl.i("checkDontShowAgainPeriodData, exception : ${e}")
                }
            }
        }

        /**
         * Appends a record of pid, period and click time to the period list. A period outside 1..7
         * is stored as 1, so the default bannerDontShowAgainPeriod of -1 gives 1 day. If the
         * existing text fails to parse, an empty array is written, which also drops the new
         * record. Duplicate pids are not checked.
         */
        private fun saveDontShowAgainPeriodDataList(pid: String, period: Int) {
            val dontShowAgainPeriodDataList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            var jsonArray: JSONArray

            try {
                val jsonObject = JSONObject().apply {
                    put("pid", pid)
                    put("period", if (period in 1..7) period else 1)
                    put("clickDate", System.currentTimeMillis())
                }

                jsonArray = if (dontShowAgainPeriodDataList.isNotEmpty()) {
                    JSONArray(dontShowAgainPeriodDataList)
                } else {
                    JSONArray()
                }
                jsonArray.put(jsonObject)
            } catch (ignore: Exception) {
                jsonArray = JSONArray()
            }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_period_data", jsonArray.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Returns only the pid strings taken from the period records. If any element is not an
         * object, the resulting exception makes the whole result an empty array.
         */
        private fun getDontShowAgainPeriodPidList(): JSONArray {
            val dontShowAgainPeriodDataList = Property.INSTANCE.getValue("promotion.dont_show_again_click_period_data", "")
            var jsonArray: JSONArray
            if (dontShowAgainPeriodDataList.isNotEmpty()) {
                try {
                    jsonArray = JSONArray()

                    val data = JSONArray(dontShowAgainPeriodDataList)
                    val dataSize = data.length()
                    repeat(dataSize) {
                        jsonArray.put(data.optJSONObject(it).optString("pid"))
                    }
                } catch (e: Exception) {
                    jsonArray = JSONArray()
                }
            } else {
                jsonArray = JSONArray()
            }

            return jsonArray
        }

        /**
         * Appends the pid to the permanent list without removing duplicates. Unreadable stored
         * text is replaced by an empty array, and the new pid is not kept.
         */
        private fun saveDontShowAgainPidList(pid: String) {
            val dontShowAgainPidList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            var jsonArray: JSONArray
            try {
                jsonArray = if (dontShowAgainPidList.isNotEmpty()) {
                    JSONArray(dontShowAgainPidList)
                } else {
                    JSONArray()
                }
                jsonArray.put(pid)
            } catch (ignore: Exception) {
                jsonArray = JSONArray()
            }

            Property.INSTANCE.setValue("promotion.dont_show_again_click_pid", jsonArray.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Unlike the period list reader, a parse failure here deletes the stored key, so later
         * calls start from an empty list.
         */
        private fun getDontShowAgainPidList(): JSONArray {
            val dontShowAgainPidList = Property.INSTANCE.getValue("promotion.dont_show_again_click_pid", "")
            var jsonArray: JSONArray
            if (dontShowAgainPidList.isNotEmpty()) {
                try {
                    jsonArray = JSONArray(dontShowAgainPidList)
                } catch (ignore: Exception) {
                    Property.INSTANCE.removeValue("promotion.dont_show_again_click_pid")
                    Property.INSTANCE.writeProperties()
                    jsonArray = JSONArray()
                }
            } else {
                jsonArray = JSONArray()
            }
            return jsonArray
        }

        /**
         * Chooses which suppression list applies. Banners, banner details and spots whose
         * contentsKey is "ad" (in any letter case) use the day-limited period list. Every other
         * type, including a spot with a null or empty key, uses the list that is cleared by
         * checkSavedToday.
         */
        fun getDontShowAgainPidListFromType(webViewTypeValue: String, contentsKey: String?): JSONArray {
            return when (webViewTypeValue) {
                "spot" -> {
                    if (contentsKey.isNullOrEmpty() || contentsKey.lowercase(Locale.US) != "ad") {
                        getDontShowAgainPidList()
                    } else {
                        getDontShowAgainPeriodPidList()
                    }
                }
                "banner" -> {
                    getDontShowAgainPeriodPidList()
                }
                "banner_detail" -> {
                    getDontShowAgainPeriodPidList()
                }
                else -> {
                    getDontShowAgainPidList()
                }
            }
        }


        /**
         * The Property key is "offauto" followed by the type and the pid. For example, spot pid 42
         * gives "offautospot42". News always uses pid 0, so one entry covers all news. Other types
         * store nothing, although writeProperties still runs.
         */
        fun memorizeOffAutoParams(typeWebView: String, pid: Int) {

            val today = getTodayYearMonthDate()
            var targetPid = pid

            when (typeWebView) {
                "news" -> {
                    targetPid = 0
                    Property.INSTANCE.setValue("offauto$typeWebView$targetPid", today)
                }
                "spot", "banner" -> {
                    Property.INSTANCE.setValue("offauto$typeWebView$targetPid", today)
                }
                else -> {
                    /* Nothing to do */
                }
            }

            LoggerImpl.i(TAG, "memorizeOffAutoParams. typeWebView : $typeWebView, pid : $targetPid, today : $today")

            Property.INSTANCE.writeProperties()
        }

        /**
         * Mirrors the key scheme of memorizeOffAutoParams and returns the stored date string. It
         * returns an empty string for unknown types or missing keys, and that never equals a value
         * from getTodayYearMonthDate.
         */
        fun getOffAutoParams(typeWebView: String, pid: Int): String {

            var stringBuff = ""
            when (typeWebView) {
                "news" -> {
                    stringBuff = Property.INSTANCE.getValue("offauto${typeWebView}0") ?: ""
                }
                "spot", "banner" -> {
                    stringBuff = Property.INSTANCE.getValue("offauto$typeWebView$pid") ?: ""
                }
                else -> {
                    /* Nothing to do */
                }
            }

            return stringBuff
        }

        /**
         * Increments the open count for a pid in the stored array, or adds the pid with count "1".
         * Counts are stored as strings and read back with optInt, so "3" becomes "4". If the
         * stored text is unreadable, the array restarts with only this pid.
         */
        private fun savePidOpenInfoJsonString(pidStr: String) {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            lateinit var jsonArray: JSONArray
            val isMatching: Boolean
            if (savedPidOpenInfoString.isEmpty()) {
                jsonArray = JSONArray()
                kotlin.runCatching {
                    jsonArray.put(JSONObject().apply {
                        put("pid", pidStr)
                        put("count", "1")
                    })
                }.onFailure {
                    Logger.w("savePidOpenInfoJsonString savedPidOpenInfoString.isEmpty() failed: $it")
                }
            } else {
                // Returns whether an existing entry was updated in place. On a parse failure,
                // getOrElse also resets jsonArray so that the lateinit variable is always set
                // before it is written.
                isMatching = kotlin.runCatching {
                    var matched = false
                    JSONArray(savedPidOpenInfoString).apply {
                        for (i in 0 until length()) {
                            val item = this.optJSONObject(i)
                            if (item?.optString("pid") == pidStr) {
                                item.put("count", item.optInt("count").inc().toString())
                                matched = true
                                break
                            }
                        }
                        jsonArray = this
                    }
                    matched
                }.getOrElse {
                    Logger.w("savePidOpenInfoJsonString failed: $it")
                    jsonArray = JSONArray()
                    false
                }
                if (isMatching.not()) {
                    kotlin.runCatching {
                        jsonArray.put(JSONObject().apply {
                            put("pid", pidStr)
                            put("count", "1")
                        })
                    }.onFailure {
                        Logger.w("savePidOpenInfoJsonString isMatching.not() failed: $it")
                    }
                }
            }
            Property.INSTANCE.setValue("promotion.pid_open_info", jsonArray.toString())
            Property.INSTANCE.writeProperties()
        }

        /**
         * Returns the whole open-count array. Unreadable stored text is deleted from Property, and
         * an empty array is returned.
         */
        fun getPidOpenInfo(): JSONArray {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            return if (savedPidOpenInfoString.isEmpty()) {
                JSONArray()
            } else {
                try {
                    JSONArray(savedPidOpenInfoString)
                } catch (ignore: Exception) {
                    Property.INSTANCE.removeValue("promotion.pid_open_info")
                    Property.INSTANCE.writeProperties()
                    JSONArray()
                }
            }
        }

        /**
         * Returns the count string of the first entry with a matching pid. It returns an empty
         * string when nothing is stored, no entry matches, or parsing fails.
         */
        fun getPidOpenCountString(pidStr: String): String {
            val savedPidOpenInfoString = Property.INSTANCE.getValue("promotion.pid_open_info", "")
            if (savedPidOpenInfoString.isEmpty()) {
                return ""
            }

            return runCatching {
                with(JSONArray(savedPidOpenInfoString)) {
                    for (i in 0 until length()) {
                        val item = optJSONObject(i)
                        if (item?.optString("pid") == pidStr) {
                            return@runCatching item.optString("count")
                        }
                    }
                }
                ""
            }.getOrElse {
                Logger.w("getPidOpenCountString failed: $it")
                ""
            }
        }
    }

    /**
     * The only container for promotion views. It is assigned in init, and every show, close and
     * back action works on its children.
     */
    var mMainLayout: FrameLayout
    /**
     * Optional callback. It is used only when isInitialized reports it was set through the
     * Builder, and its result becomes the view's post data.
     */
    lateinit var generatePostDataFunc: ((webViewInfo: PromotionView.WebViewInfo, forced: String) -> String)
    /**
     * Optional scheme handler, passed on to each view only when it was set.
     */
    lateinit var schemeEventFunc: ((scheme: Scheme) -> Boolean)
    var promotionViewImageBannerListener: PromotionViewImageBanner.PromotionViewImageBannerListener? = null
    var promotionWebChromeClient: WebChromeClient? = null
    /**
     * When true, views get "on" as their forced flag, and non-spot entries already seen today are
     * still shown.
     */
    var isForced: Boolean = false
    /**
     * Day count for banner "don't show again". It is passed to the banner views and later clamped
     * by saveDontShowAgainPeriodDataList.
     */
    var bannerDontShowAgainPeriod = -1

    /**
     * Takes entries from the front of the queue until one yields a view or the queue is empty.
     * Entries that were already seen today, or whose type or style is unknown, are removed and
     * skipped. An entry with a blank url, or with neither a style nor an appearance type, reports
     * PromotionInvalidResponseData to the listener and stops the search, leaving later entries
     * queued.
     */
    private fun createPromotionView(): PromotionView? {
        LoggerImpl.i(TAG, "Call createPromotionView()")

        // Captures the caller's method name before the loop, so the error callback log names the
        // public method that asked for a view.
        val callMethodName = LoggerImpl.getCallMethodName(2)
        val today = getTodayYearMonthDate()

        var promotionView: PromotionView? = null
        while (true) {
            if (!webViewInfoList.isEmpty() && promotionView == null) {

                val webViewInfo = webViewInfoList[0]
                webViewInfoList.removeAt(0)

                val appearance = webViewInfo.appearance
                val type = appearance?.type
                if (webViewInfo.url.isNotBlank() && (webViewInfo.style.isNotBlank() || (type?.isNotBlank() == true))) {
                    // The spot check is written so that a spot seen today is always skipped, even
                    // when forced. Other types are shown again only if isForced is set.
                    if (today == getOffAutoParams(webViewInfo.typeWebView, webViewInfo.pid)) {
                        LoggerImpl.i(TAG, "getOffAutoParams says you have already seen this webview.")
                        if (!isForced || webViewInfo.typeWebView == "spot") {
                            continue
                        }
                    }

                    // When an appearance object is present, its type decides the view class and
                    // the style is ignored. A null type reaches continue, and that entry is
                    // dropped.
                    if (appearance != null) {
                        when (type ?: continue) {
                            "external" -> {
                                promotionView = PromotionViewExternalBrowser(activity, webViewInfo.url)
                            }
                            "inappbrowser" -> {
                                promotionView = PromotionViewInAppBrowser(activity, webViewInfo.url)
                            }
                            "fullscreen" -> {
                                promotionView = PromotionCustomViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                            }
                            "frame" -> {
                                promotionView = PromotionCustomViewBanner(activity, webViewInfo, if (isForced) "on" else "off")
                            }
                            "classic" -> {
                                promotionView = PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                            }
                            else -> continue
                        }
                    } else {
                        when (webViewInfo.style) {
                            "frame" -> {
                                promotionView = PromotionViewFrame(activity, webViewInfo.url)
                            }
                            "fullscreen" -> {
                                promotionView = PromotionViewFullscreen(activity, webViewInfo, if (isForced) "on" else "off")
                            }
                            "external" -> {
                                promotionView = PromotionViewExternalBrowser(activity, webViewInfo.url)
                            }
                            "inappbrowser" -> {
                                promotionView = PromotionViewInAppBrowser(activity, webViewInfo.url)
                            }
                            "banner" -> {
                                // An image banner is used only when webBanner.use is not 1 and
                                // bannerDetail data exists. Otherwise the web-based banner is
                                // shown.
                                val useWebBanner =  webViewInfo.webBanner?.use == 1
                                if (!useWebBanner && webViewInfo.bannerDetail != null) {
                                    promotionView = PromotionViewImageBanner(activity, webViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                                    promotionView.setOnPromotionViewImageBannerListener(promotionViewImageBannerListener)
                                } else {
                                    promotionView = PromotionViewBanner(activity, webViewInfo, if (isForced) "on" else "off", bannerDontShowAgainPeriod)
                                }
                                // Cross campaign banners count each time one is created, which is
                                // the source for getPidOpenCountString.
                                if (webViewInfo.typeCamp == "cross") savePidOpenInfoJsonString(webViewInfo.pid.toString())
                            }
                            else -> continue
                        }
                    }

                    if (this::schemeEventFunc.isInitialized) {
                        promotionView.schemeEventFunc = schemeEventFunc
                    }
                    if (this::generatePostDataFunc.isInitialized) {
                        promotionView.mPostdata = generatePostDataFunc.invoke(webViewInfo, if (isForced) "on" else "off")
                    }
                    promotionView.promotionWebChromeClient = promotionWebChromeClient

                    // The force button records the off-auto date for today and adds the pid to the
                    // matching suppression list. Banner pids go to the day-limited list and spot
                    // pids to the permanent list, and other types are only recorded for today.
                    // Closing moves on to the next queued view.
                    promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
                        override fun onForce(type: String, pid: Int) {
                            memorizeOffAutoParams(type, pid)
                            if (type == "banner") {
                                saveDontShowAgainPeriodDataList(pid.toString(), bannerDontShowAgainPeriod)
                            } else if (type == "spot") {
                                saveDontShowAgainPidList(pid.toString())
                            }
                        }

                        override fun onClose() {
                            closeView()
                        }
                    })
                } else {
                    LoggerImpl.w(TAG, "[Mercury::show] responseInit error : $webViewInfo")
                    val result = ResultAPI(-8, ResultAPI.Code.PromotionInvalidResponseData, webViewInfo.toString())
                    LoggerImpl.apiCallbackLog(TAG, callMethodName, result.toString())
                    listener.needDialogClosed(result)
                    break
                }
            } else {
                break
            }
        }

        return promotionView
    }

    /**
     * Closes the current view with no scheme, so the listener gets the single-argument
     * needDialogClosed when the queue is empty.
     */
    fun closeView() {
        closeView("")
    }

    /**
     * Replaces the current view with the next one from the queue. Only when none remains does it
     * ask the listener to close the dialog, passing the scheme on if one is non-empty.
     */
    fun closeView(scheme: String?) {
        mMainLayout.removeAllViews()

        val promotionView = createPromotionView()
        if (promotionView != null) {
            promotionView.show()
            mMainLayout.addView(promotionView)
        } else {
            if (scheme.isNullOrEmpty()) {
                listener.needDialogClosed(ResultAPI())
            } else {
                listener.needDialogClosed(ResultAPI(), scheme)
            }
        }
    }

    /**
     * Ends the dialog without showing any views left in the queue.
     */
    fun closeViewAll() {
        mMainLayout.removeAllViews()

        listener.needDialogClosed(ResultAPI())
    }

    /**
     * Shows a direct url outside the queue. Its close button still calls closeView, which then
     * continues with the queue.
     */
    fun showNewFullScreenView(url: String, orientation: String) {
        mMainLayout.removeAllViews()

        internalShowPromotionView(PromotionViewFullscreen(activity, url, orientation))
    }

    fun showFrameView(url: String) {
        mMainLayout.removeAllViews()

        internalShowPromotionView(PromotionViewFrame(activity, url))
    }

    /**
     * Rebuilds each child after a configuration change. Browser views are skipped, and every other
     * child must be a PromotionView, or the cast throws.
     */
    fun onConfigurationChanged() {
        LoggerImpl.i(TAG, "Call onConfigurationChanged()")

        val childCount = mMainLayout.childCount
        for (i in 0 until childCount) {
            val view = mMainLayout.getChildAt(i)
            if (view is PromotionViewInAppBrowser || view is PromotionViewExternalBrowser) {
                continue
            }

            (view as PromotionView).reCreate()
        }
    }

    /**
     * Handles back from the topmost view. Browser history is tried first, then the view is
     * removed. An empty container then shows the next queued view or closes the dialog. Because
     * init makes the dialog non-cancelable, the base call at the end does not dismiss it.
     */
    override fun onBackPressed() {
        if (mMainLayout.childCount > 0) {
            val view = mMainLayout.getChildAt(mMainLayout.childCount - 1)

            if (view != null) {
                val webView = (view as PromotionView).webView
                if (webView != null) {
                    if (webView.canGoBack()) {
                        LoggerImpl.d(TAG, "webview can go back")
                        webView.goBack()
                    } else {
                        LoggerImpl.d(TAG, "webview can not go back")
                        mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                    }
                } else {
                    mMainLayout.removeViewAt(mMainLayout.childCount - 1)
                }
            }

            if (mMainLayout.childCount == 0) {
                closeView()
            }

            val baseActivity = activity
            // Only a HiveUiActivity host has its orientation unlocked after back is handled.
            if (baseActivity is HiveUiActivity) {
                baseActivity.unlockOrientation()
            }
        }

        super.onBackPressed()
    }

    /**
     * Hides the system bars again each time focus returns, because other windows can make them
     * visible.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus) {
            Util.hideSystemUI(window)
        }
    }

    /**
     * dismissMercury and dismissOfferwall both end in the base Dialog dismiss.
     */
    fun dismissMercury() {
        super.dismiss()
    }

    fun dismissOfferwall() {
        super.dismiss()
    }

    /**
     * Wires a view that was not built from the queue. The force button records nothing, and no
     * post data is generated.
     */
    private fun internalShowPromotionView(promotionView: PromotionView) {
        promotionView.setOnButtonClickedListener(object : PromotionView.ButtonClickedListener {
            override fun onForce(type: String, pid: Int) {

            }

            override fun onClose() {
                closeView()
            }
        })

        if (this::schemeEventFunc.isInitialized) {
            promotionView.schemeEventFunc = schemeEventFunc
        }
        promotionView.promotionWebChromeClient = promotionWebChromeClient

        promotionView.show()
        mMainLayout.addView(promotionView)
    }

    /**
     * Opens the dialog only when the queue yields a view. Otherwise the listener is told to close,
     * and the dialog window never appears.
     */
    override fun show() {
        LoggerImpl.i(TAG, "Call show()")

        val promotionView = createPromotionView()
        if (promotionView != null) {
            // An image banner adds itself to the container, and the container is set invisible
            // before the normal add.
            if (promotionView is PromotionViewImageBanner) {
                promotionView.addViewSelf(mMainLayout)
                mMainLayout.visibility = View.INVISIBLE
            }
            promotionView.show()
            mMainLayout.addView(promotionView)

            // The base Dialog show runs only when the container holds a child, and onDialogShow
            // follows it.
            if (mMainLayout.childCount == 0) {
                listener.needDialogClosed(ResultAPI())
            } else {
                super.show()
                listener.onDialogShow()
            }
        } else {
            listener.needDialogClosed(ResultAPI())
        }
    }

    fun onPlaybackStart(resultAPI: ResultAPI) {
        listener.onPlaybackStart(resultAPI)
    }

    fun onPlaybackFinish(resultAPI: ResultAPI) {
        listener.onPlaybackFinish(resultAPI)
    }

    /**
     * Runs after the field initializers above. It makes the dialog ignore back and outside-touch
     * cancels, inflates the "promotion_dialog" layout, and looks up the container before any view
     * can be shown.
     */
    init {
        setCancelable(false)
        setContentView(Resource.getLayoutId(context, "promotion_dialog"))

        mMainLayout = findViewById<View>(Resource.getViewId(activity, "promotion_dialog")) as FrameLayout

        Util.hideSystemUI(window)
    }

    /**
     * Callbacks through which the dialog reports its state to its owner. The two-argument
     * needDialogClosed carries the scheme given to closeView.
     */
    internal interface PromotionDialogListener {
        fun onDialogShow()
        fun needDialogClosed(result: ResultAPI)
        fun needDialogClosed(result: ResultAPI, scheme: String)
        fun onPlaybackStart(result: ResultAPI)
        fun onPlaybackFinish(result: ResultAPI)
    }

    /**
     * Creates the dialog immediately, so each setter changes that same instance. build() returns
     * it without copying, and repeated calls give the same dialog.
     */
    internal class Builder(activity: Activity, webViewInfoList: ArrayList<PromotionView.WebViewInfo>, listener: PromotionDialogListener) {
        var promotionDialog = PromotionDialog(activity, webViewInfoList, listener)

        fun setForced(isForced: Boolean): Builder {
            promotionDialog.isForced = isForced
            return this
        }

        /**
         * Any value is stored as given. The 1..7 limit is applied only when a banner click is
         * saved.
         */
        fun setBannerDontShowAgainPeriod(period: Int): Builder {
            promotionDialog.bannerDontShowAgainPeriod = period
            return this
        }

        /**
         * Setting this marks the lateinit field as initialized, which turns on the scheme handoff
         * in createPromotionView and internalShowPromotionView.
         */
        fun setSchemeEventFunc(f: ((scheme: Scheme) -> Boolean)): Builder {
            promotionDialog.schemeEventFunc = f
            return this
        }

        /**
         * Without this, queued views get no post data, because the isInitialized check skips the
         * call.
         */
        fun setGeneratePostDataFunc(f: ((webViewInfo: PromotionView.WebViewInfo, forced: String) -> String)): Builder {
            promotionDialog.generatePostDataFunc = f
            return this
        }

        fun setPromotionWebChromeClient(webChromeClient: WebChromeClient): Builder {
            promotionDialog.promotionWebChromeClient = webChromeClient
            return this
        }

        fun setImageBannerListener(listener: PromotionViewImageBanner.PromotionViewImageBannerListener): Builder {
            promotionDialog.promotionViewImageBannerListener = listener
            return this
        }

        fun build(): PromotionDialog {
            return promotionDialog
        }
    }
}
