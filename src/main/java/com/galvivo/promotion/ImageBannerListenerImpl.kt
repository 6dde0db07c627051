/*
 * Reports image banner events to the promotion network. A completed load sends an open log, and a
 * touch sends a click log whose successful response decides which link to follow. The view's
 * WebViewInfo is turned into the network's WebViewInfo through its string form parsed as JSON. For
 * a click, the chosen link is parsed into a Scheme and handed to PromotionImpl on the main thread.
 */
package com.galvivo.promotion

import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.galvivo.core.Scheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.promotion.ui.PromotionView
import com.galvivo.promotion.ui.PromotionViewImageBanner
import org.json.JSONObject

class ImageBannerListenerImpl : PromotionViewImageBanner.PromotionViewImageBannerListener{
    override fun onLoadingComplete(webViewInfo: PromotionView.WebViewInfo) {
        // JSONObject throws JSONException unless toString() yields valid JSON text.
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        // The open log's response is ignored.
        PromotionNetwork.newsLogOpenAPI(info){}
    }

    override fun onTouch(webViewInfo: PromotionView.WebViewInfo) {
        val info = PromotionNetwork.WebViewInfo(JSONObject(webViewInfo.toString()))
        PromotionNetwork.newsLogClickAPI(info){ response ->
            if(!response.response.isSuccess) {
                LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] request failed : ${response.response}")
                return@newsLogClickAPI
            }
            // Navigation needs both a successful request and a resultCode of 200.
            if(response.response.resultCode != 200){
                LoggerImpl.wL("[Promotion::newsLogClick(spotCrossPromotionClick)] response failed : ${response.response}")
                return@newsLogClickAPI
            }

            // Without an interwork url, the banner link is used with the click tracking ids appended
            var link:String?
            if(webViewInfo.bannerDetail?.interworkUrl.isNullOrBlank()){
                val builder = StringBuilder().apply {
                    append(webViewInfo.bannerDetail?.bannerLink)
                    // When tail is blank the banner link is used without tracking ids.
                    if (response.response.tail.isNotBlank()) {
                        // A link such as page?a=1 with id 7 and tail t becomes
                        // page?a=1&cid=7&tid=t, and without '?' it becomes page?cid=7&tid=t.
                        append(if (webViewInfo.bannerDetail?.bannerLink?.contains('?') == true) "&cid=" else "?cid=")
                        append(response.response.id)
                        append("&tid=")
                        append(response.response.tail)
                    }
                }
                link = builder.toString()
            }else{
                link =  webViewInfo.bannerDetail?.interworkUrl
            }
            val uri = Uri.parse(link)
            val queryParams = mutableMapOf<String, String?>()
            // Each query name's decoded value is copied, and a name whose lookup throws is printed
            // and skipped.
            uri.queryParameterNames.forEach {
                try {
                    queryParams[it] = uri.getQueryParameter(it)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }

            val scheme = Scheme(uri.scheme, uri.host, uri.path, queryParams, uri.toString())

            // processPromotionScheme runs on the main looper, whichever thread delivered the click
            // response.
            Handler(Looper.getMainLooper()).post {
                PromotionImpl.processPromotionScheme(scheme)
            }
        }
    }

}
