package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.CookieManager
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.putCI
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.webview.HiveSchemeHandler
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal class InAppWebView(
    val activity: Activity,
    val param: PlatformHelper.InAppWebViewParam
) {

    private var resultApi: ResultAPI? = null

    /**
     * Returns an empty string when the URL fails the session check and the caller gives no usable
     * postData.
     */
    private suspend fun makePostData() = withContext(Dispatchers.IO) {
        var postData = ""

        // Session data is sent only when the URL is on the whitelist and the caller asked for the
        // user session. In every other case, stored web state is cleared instead.
        if (HiveWebView.isWhitelistDomain(param.url) && param.useUserSession) {
            val jsonParam = JSONObject().putCI()
            val did = HiveLifecycle.getDid()
            val account = HiveLifecycle.getAccount()
            // Refresh the OAuth token before it expires
            account.oauthToken?.let {
                // The refresh happens before the JSON is built, so the accessToken read further
                // down comes from the same token object.
                if(it.isExpire(1800)) {
                    it.refresh()
                }
            }
            // If any put throws, the fields added before the failure stay in jsonParam. resultApi
            // records the error, and the partial JSON is still serialized below.
            runCatching {
                jsonParam.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                jsonParam.put(HiveKeys.KEY_did, did)
                jsonParam.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
                jsonParam.put(HiveKeys.KEY_os_version, Android.OSVersion)
                jsonParam.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                jsonParam.put(HiveKeys.KEY_os, Platform.getPlatform())
                jsonParam.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                jsonParam.put(HiveKeys.KEY_country, Android.country)
                jsonParam.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                jsonParam.put(HiveKeys.KEY_player_id, account.vid)
                jsonParam.put(HiveKeys.KEY_player_token, account.vidSession)

                account.oauthToken?.accessToken?.let{
                    jsonParam.put(HiveKeys.KEY_X_Access_Token, it)
                }
            }.onFailure {
                LoggerImpl.w("InAppWebView() useUserSession Invalid post data. $it")
                resultApi =
                    ResultAPI(-1, ResultAPI.Code.SocialInvalidParam)
            }
            postData = jsonParam.toString()
        }
        else {
            // Removes the cookies for this URL and deletes all WebStorage data for every origin,
            // not just this one, before the page loads.
            CookieManager.removeCookie(param.url)
            WebStorage.getInstance().deleteAllData()
        }

        // A blank caller value is ignored. If there is no session body, the caller's string is
        // used exactly as given, even if it is not JSON.
        param.postData?.let {
            if (it.isNotBlank()) {
                if(postData.isBlank()) {
                    postData = it
                }
                else {
                    // Merge the caller's post data into the session post data
                    runCatching {
                        // Caller keys overwrite session keys with the same name. For example,
                        // session {"did":"a","os":"x"} merged with caller {"os":"y","k":1} gives
                        // {"did":"a","os":"y","k":1}. If either string fails to parse, postData
                        // stays the session JSON and the caller's data is dropped.
                        val jsonCustomParam = JSONObject(it)
                        val json = JSONObject(postData)
                        jsonCustomParam.keys().forEach {
                            json.put(it, jsonCustomParam.get(it))
                        }
                        postData = json.toString()
                    }.onFailure {
                        LoggerImpl.w("InAppWebView() param.PostData Invalid post data. $it")
                    }
                }
            }
        }
        return@withContext postData
    }

    fun show(inAppWebViewListener: PlatformHelper.InAppWebViewListener) {
        LoggerImpl.d("InAppWebView show()")
        // The suspend call moves to IO and then resumes on Main, so the dialog or HiveUi below is
        // always created on the main thread.
        CoroutineScope(Dispatchers.Main).launch {
            val postData = makePostData()

            val schemeHandler = InAppWebViewSchemeHandler()
            val webChromeClient = InAppWebViewChromeClient()
            val finishHandler = InAppWebViewOnClosedListener(inAppWebViewListener)
            val data = HiveFullscreenViewData(
                param.url,
                postData,
                token = null, schemeHandler = schemeHandler,
                chromeClient = webChromeClient
            )
            // Both the dialog and the fullscreen path end by calling the listener's onClosed()
            // when the view closes.
            if (param.useGameWindow) {
                val dialog = InAppWebViewDialog(activity, data)
                dialog.setOnDismissListener { finishHandler.onClosed() }
                dialog.show()
            } else {
                HiveUi(activity, data)
                    .addOnClosedListener(finishHandler)
                    .show()
            }
        }
    }

    class InAppWebViewSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[InAppWebViewClient] schemeEvent: $scheme")
            if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"")
                val title = scheme.parameter["title"] ?: ""
                // The url parameter is percent-decoded as UTF-8. A missing parameter or a decoding
                // exception both give "".
                val url = scheme.parameter["url"].let {
                    if(it != null) {
                        try {
                            return@let URLDecoder.decode(it, Charsets.UTF_8.name())
                        } catch(e: Exception) {
                            LoggerImpl.d("[InAppWebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                        }
                    }
                    else{
                        LoggerImpl.d("[InAppWebViewClient] schemeEvent handle url is null")
                    }
                    return@let ""
                }

                // If no promotion module is registered, no share is shown, but the link still
                // counts as handled because the method returns true.
                val hivePromotion = HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion
                if(hivePromotion != null) {
                    hivePromotion.showUAShare(title, url, false, object : Promotion.PromotionShareListener {
                        override fun onPromotionShare(result: ResultAPI) {
                            LoggerImpl.d("[InAppWebViewClient] schemeEvent showUAShare(result: $result)")
                        }
                    })
                }

                return true
            }
            return super.schemeEvent(view, scheme)
        }
    }

    class InAppWebViewChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView?,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: FileChooserParams?
        ): Boolean {
            LoggerImpl.i("[InAppWebViewChromeClient] Call InAppWebViewChromeClient.onShowFileChooser()")
            // Returning true below means this client takes responsibility for filePathCallback.
            // The callback is called once with either the picked URI or null, and null tells the
            // WebView the request was cancelled.
            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.i("[InAppWebViewChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $uri")
                    if (result.isSuccess && uri != null) {
                        // Grants this app's own package read access to the chosen URI before it is
                        // handed to the page.
                        HiveActivity.recentActivity.grantUriPermission(
                            HiveActivity.recentActivity.packageName, uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION
                        )
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })
            return true
        }
    }
}
