/*
 * Hosts a promotion dialog inside an activity's lifecycle. On create it builds the dialog,
 * publishes its listener and the dialog in PromotionImpl's shared fields, and shows it. The
 * listener turns dialog events into PromotionViewListener results and finishes the activity. Close
 * cleanup is posted with a delay and runs only while PromotionImpl.mPromotionDialog is still set.
 * Image banner touches log a click and, on success, dispatch a built URL as a scheme.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import com.galvivo.protocol.promotionv2.Init
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject
import java.util.ArrayList

/**
 * Constructor values serve one dialog: bShowAlways sets forced mode, fApiName labels callback
 * logs, and the webview type chooses between CLOSED and GOBACK on a scheme close.
 */
internal class PromotionLifecycleCallback(
    private val webViewInfoList: ArrayList<PromotionNetwork.WebViewInfo>,
    private val bShowAlways: Boolean,
    private val initData: Init,
    private val fApiName: String,
    private val promotionWebviewType: Promotion.PromotionWebviewType,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    /**
     * Assigned only in onCreate; onConfigurationChanged and onDestroy read it, so running either
     * before onCreate makes the lateinit access throw.
     */
    lateinit var dialog: PromotionDialog

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)
        dialog.onConfigurationChanged()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        val promotionDialogListener = object : PromotionDialog.PromotionDialogListener {
            override fun needDialogClosed(result: ResultAPI, scheme: String) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    // The null check makes cleanup and notification happen once: the first run
                    // clears mPromotionDialog, so any later run only finishes the activity again.
                    PromotionImpl.mPromotionDialog?.let {
                        it.dismissMercury()
                        PromotionImpl.mPromotionDialogListener = null
                        PromotionImpl.mShowingPromotion.set(false)

                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())
                        // Banner and banner-detail views report CLOSED; every other webview type
                        // reports GOBACK.
                        if ( promotionWebviewType == Promotion.PromotionWebviewType.BANNER_DETAIL ||
                            promotionWebviewType == Promotion.PromotionWebviewType.BANNER ) {
                            listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                        } else {
                            // GO Back callback
                            listener?.onPromotionView(result, Promotion.PromotionViewResultType.GOBACK)
                        }
                    }
                    PromotionImpl.mPromotionDialog = null
                    activity.finish()
                }, WAIT_TIME)
            }

            // Does the same delayed cleanup as the scheme overload, but reports CLOSED for every
            // webview type.
            override fun needDialogClosed(result: ResultAPI) {
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed({
                    PromotionImpl.mPromotionDialog?.let {
                        it.dismissMercury()
                        PromotionImpl.mPromotionDialogListener = null
                        PromotionImpl.mShowingPromotion.set(false)

                        LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, result.toString())

                        listener?.onPromotionView(result, Promotion.PromotionViewResultType.CLOSED)
                    }
                    PromotionImpl.mPromotionDialog = null
                    activity.finish()
                }, WAIT_TIME)
            }

            override fun onDialogShow() {
                val resultAPI = ResultAPI()
                LoggerImpl.apiCallbackLog(Promotion.TAG, fApiName, resultAPI.toString())
                listener?.onPromotionView(resultAPI, Promotion.PromotionViewResultType.OPENED)
            }

            override fun onPlaybackStart(resultApi: ResultAPI) {
                listener?.onPromotionView(resultApi, Promotion.PromotionViewResultType.START_PLAYBACK)
            }

            // Finishes the activity directly, without the delay or the shared-state cleanup that
            // needDialogClosed does.
            override fun onPlaybackFinish(resultApi: ResultAPI) {
                listener?.onPromotionView(resultApi, Promotion.PromotionViewResultType.FINISH_PLAYBACK)
                activity.finish()
            }
        }
        // Publishing the listener lets onDestroy request a close through it; the close clears it
        // again.
        PromotionImpl.mPromotionDialogListener = promotionDialogListener

        dialog = PromotionDialog.Builder(activity,
            PromotionImpl.convertWebViewInfoList(webViewInfoList),
            promotionDialogListener).setForced(bShowAlways).setSchemeEventFunc {
            PromotionImpl.processPromotionScheme(it)
        }.setGeneratePostDataFunc{ webViewInfo, isForced ->
            PromotionImpl.generatePromotionViewPostData(
                webViewInfo, isForced)
        }.setPromotionWebChromeClient(PromotionImpl.PromotionWebChromeClient())
            .setBannerDontShowAgainPeriod(initData.response.dontShowAgainPeriod)
            .setImageBannerListener(object : PromotionViewImageBanner.PromotionViewImageBannerListener {
                override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
                    // Converts the view's WebViewInfo by serializing it and parsing the text, so
                    // its toString must give a JSON object or JSONObject throws; the open-log
                    // callback is left empty.
                    val item = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
                    PromotionNetwork.newsLogOpenAPI(item) { }
                }

                override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
                    val item = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
                    PromotionNetwork.newsLogClickAPI(item) { bannerResponse ->
                        when {
                            !bannerResponse.response.isSuccess -> {
                                LoggerImpl.wL("[Promotion::newsLogClick] request failed : ${bannerResponse.response}")
                            }
                            bannerResponse.response.resultCode != 200 -> {
                                LoggerImpl.wL("[Promotion::newsLogClick] response failed : ${bannerResponse.response}")
                            }
                            else -> {
                                val bannerUrl =
                                    if (webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()) {
                                        val builder = StringBuilder()
                                            .append(webViewInfo.bannerDetail?.bannerLink)
                                        if (bannerResponse.response.tail.isNotBlank()) {
                                            builder.append(if (webViewInfo.bannerDetail?.bannerLink?.contains('?') == true) "&cid=" else "?cid=")
                                                .append(bannerResponse.response.id)
                                                .append("&tid=")
                                                .append(bannerResponse.response.tail)
                                        }
                                        builder.toString()
                                    } else
                                        webViewInfo.bannerDetail?.interworkUrl

                                val uri = Uri.parse(bannerUrl)
                                val queryParams = mutableMapOf<String, String?>()
                                // Each parameter is read in its own try, so a failure on one name
                                // is printed and skipped while the rest are still collected; a
                                // repeated name yields its first decoded value.
                                uri.queryParameterNames.forEach { queryName ->
                                    try {
                                        queryParams[queryName] = uri.getQueryParameter(queryName)
                                    } catch (ex: Exception) {
                                        ex.printStackTrace()
                                    }
                                }
                                val scheme = Scheme(uri.scheme, uri.host, uri.path, queryParams, uri.toString())
                                // Scheme processing is posted to the main looper so that it runs
                                // on the main thread.
                                Handler(Looper.getMainLooper()).post {
                                    PromotionImpl.processPromotionScheme(scheme)
                                }
                            }
                        }
                    }
                }
            }).build()

        // Stored before show because the close paths test this field to decide whether to clean
        // up.
        PromotionImpl.mPromotionDialog = dialog
        dialog.show()
    }

    override fun onDestroy(activity: Activity) {
        // Requesting a close here yields CLOSED if no close has run yet; the work is delayed, so
        // it runs after this method returns.
        PromotionImpl.mPromotionDialogListener?.needDialogClosed(ResultAPI())

        if (!isCalledFinish) {
            dialog.dismiss()
        }
        super.onDestroy(activity)
    }
}
