/*
 * Starts the promotion session: the body carries the deeplink key, and a successful reply fills
 * count, cutout use, webview info, an image list, cross pid activations and a don't-show-again
 * period. toCoreRequest sets the init URL before PromotionV2 builds the request. A parse error
 * leaves later fields at their defaults and marks the reply failed.
 */
package com.galvivo.protocol.promotionv2

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager
import org.json.JSONArray

class Init : PromotionV2() {
    lateinit var response: InitResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_deeplink)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.init
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = InitResponse(coreResponse)
    }

    class InitResponse(response: com.galvivo.core.Response) : PromotionV2Response(response) {
        /**
         * Stays -1 on failure, including when "count" is missing.
         */
        var count = -1

        /**
         * Holds true only if parsing never reaches use_cutout.
         */
        var useCutout = true

        var dontShowAgainPeriod = -1
        var webViewInfoJsonArray: JSONArray? = null
        var imageList: JSONArray? = null
        var activateCrossPidList: JSONArray? = null

        init {
            if (isSuccess) {
                // getInt is strict: a missing or non-numeric "count" throws, every later
                // assignment is skipped, and the fields keep their defaults.
                try {
                    /* count */
                    count = contentJSONObject!!.getInt("count")
                    // optBoolean yields false when "use_cutout" is absent, overriding the true
                    // default.
                    useCutout = contentJSONObject!!.optBoolean("use_cutout")
                    /* webview */
                    webViewInfoJsonArray = contentJSONObject!!.optJSONArray("webview")
                    imageList = contentJSONObject!!.optJSONArray("image_list")
                    activateCrossPidList = contentJSONObject!!.optJSONArray("activate_cross_pid_list")
                    // Unlike the other fields, this passes -1 explicitly, so a missing key keeps
                    // the default; no "dont_show_again_period" gives -1, while 7 gives 7.
                    dontShowAgainPeriod = contentJSONObject!!.optInt("dont_show_again_period", -1)
                } catch (exception: Exception) {
                    Logger.protocolLog(exception.toString(), Logger.LogType.Warning)
                    resultCode = -1
                    resultMessage = "[Exception] $exception"
                }
            }
        }
    }
}
