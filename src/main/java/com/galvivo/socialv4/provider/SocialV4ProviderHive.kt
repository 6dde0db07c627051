/*
 * Implements the HIVE social provider, which always reports itself connected and mainly opens the
 * community web page. showCommunity runs on the main dispatcher. It requires a v4 signed-in
 * account and takes the URL from the argument or from configuration metadata. For whitelisted
 * domains it builds a JSON POST body of device and player fields, after refreshing a near-expiry
 * OAuth token on the IO dispatcher. It then shows a full-screen or framed HiveUi view wired with
 * the two nested classes: a scheme handler that forwards share requests to the promotion module,
 * and a chrome client that serves web file pickers through HivePicture.
 */
package com.galvivo.socialv4.provider

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.base.Android
import com.galvivo.base.HivePicture
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Platform
import com.galvivo.core.Scheme
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.core.webview.HiveWebView
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.protocol.UrlManager
import com.galvivo.socialv4.SocialV4Impl
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.common.HiveUi
import com.galvivo.ui.common.model.HiveCustomViewBannerData
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.view.HiveCustomViewBanner
import com.galvivo.webview.HiveSchemeHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import java.net.URLDecoder

/**
 * @exclude
 */
internal object SocialV4ProviderHive : SocialV4ProviderAdapter(SocialV4.ProviderType.HIVE) {

    override fun getServiceName(): String =
        providerType.name

    /**
     * Returns 0 without ever calling the listener.
     */
    override fun isAuthorized(listener: SocialV4ProviderAdapter.SocialV4RequestListener): Int = 0

    override fun isConnected(): Boolean =
        true


    override fun disconnect() {}

    override fun showCommunity(viewType: SocialV4.ViewType, url: String?, listener: ShowCommunityListener) {
        CoroutineScope(Dispatchers.Main).launch {
            val playerInfo = HiveLifecycle.getAccount()
            // Both a vid and vidType "v4" are required; otherwise the listener gets
            // SocialNeedSignIn (-6) and nothing is shown.
            if (playerInfo.vid == null || playerInfo.vidType != "v4") {
                LoggerImpl.d("[SocialV4ProviderHive] PlayerInfo is null. Need signIn")
                listener.onShowCommunity(ResultAPI(-6, ResultAPI.Code.SocialNeedSignIn))
                return@launch
            }

            val activity = HiveActivity.recentActivity
            // An empty argument is treated like null, so "" falls back on the configured community
            // URL.
            val targetUrl = url.takeIf { url.isNullOrEmpty().not() } ?: communityUrl

            if (targetUrl.isNullOrEmpty()) {
                LoggerImpl.d(SocialV4Impl.TAG, "showCommunity() Invalid Url.")
                listener.onShowCommunity(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam))
                return@launch
            }

            // Non-whitelisted domains get an empty body, so the player session and access token
            // are only posted to whitelisted hosts.
            val postData = when (HiveWebView.isWhitelistDomain(targetUrl)) {
                false -> ""
                true -> {
                    val postParam = JSONObject().putCI()
                    val did = HiveLifecycle.getDid()

                    // The refresh may do network work, so it runs on IO, and the coroutine waits
                    // for it before reading accessToken below.
                    withContext(Dispatchers.IO) {
                        playerInfo.oauthToken?.let { oAuthToken ->
                            if (oAuthToken.isExpire(1800)) {
                                oAuthToken.refresh()
                            }
                        }
                    }

                    // Read after the refresh step, so a refreshed token is the one sent.
                    val accessToken = playerInfo.oauthToken?.accessToken

                    try {
                        postParam.put(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                        postParam.put(HiveKeys.KEY_did, did)
                        postParam.put(HiveKeys.KEY_sdk_version, "4.26.4.0")
                        postParam.put(HiveKeys.KEY_os_version, Android.OSVersion)
                        postParam.put(HiveKeys.KEY_os_api_level, Android.OSVersionCode.toString())
                        postParam.put(HiveKeys.KEY_os, Platform.getPlatform())
                        postParam.put(HiveKeys.KEY_device_model, Android.getDeviceModel())
                        postParam.put(HiveKeys.KEY_country, Android.country)
                        postParam.put(HiveKeys.KEY_game_language, ConfigurationImpl.hiveLanguage)
                        postParam.put(HiveKeys.KEY_player_id, playerInfo.vid)
                        postParam.put(HiveKeys.KEY_player_token, playerInfo.vidSession)
                        // The access token field is added only when the account holds an OAuth
                        // token.
                        accessToken?.let {
                            postParam.put(HiveKeys.KEY_X_Access_Token, accessToken)
                        }
                    } catch(exception: Exception) {
                        LoggerImpl.w(SocialV4Impl.TAG, "showCommunity() Invalid post data. ${exception.message}")
                        listener.onShowCommunity(ResultAPI(-1, ResultAPI.Code.SocialInvalidParam))
                        return@launch
                    }

                    postParam.toString()
                }
            }

            val schemeHandler = SocialV4SchemeHandler()
            val chromeClient = SocialV4ChromeClient()
            // Success is reported when the view closes, not when it opens; both view types share
            // this listener.
            val closeListener = HiveUi.onClosedListener {
                listener.onShowCommunity(ResultAPI())
            }

            when (viewType) {
                SocialV4.ViewType.FullScreen -> {
                    // The account is fetched again here for the token passed to the view, rather
                    // than reusing playerInfo.
                    HiveUi(activity, HiveFullscreenViewData(targetUrl, postData, HiveLifecycle.getAccount().oauthToken, schemeHandler, chromeClient))
                        .addOnClosedListener(closeListener).show()
                }
                SocialV4.ViewType.Frame -> {
                    HiveUi(activity, HiveCustomViewBannerData(HiveCustomViewBanner.ViewAppearance("#2A84D8", "#000000", "#61676d"), targetUrl, postData, HiveLifecycle.getAccount().oauthToken, schemeHandler, chromeClient))
                        .addOnClosedListener(closeListener).show()
                }
            }
        }
    }

    /**
     * Recomputed on every read. The community flag wins over custom_community, and each flag is
     * accepted only as "1", "true" or "TRUE". With neither flag set, a non-blank
     * Configuration.hiveCommunityUrl is used, else UrlManager.CommunityWeb.view. Null metadata
     * gives null, and showCommunity then reports an invalid URL.
     */
    private val communityUrl: String? get() {
        try {
            var hubCommunityUrl: String? = null

            Configuration.metaData?.let {
                val support = it.opt("community") as? String
                val supportCustom = it.opt("custom_community") as? String
                LoggerImpl.d("[SocialV4ProviderHive] Community communityFlag {$support}, customCommunityFlag {$supportCustom}")

                if (support == "1" || support == "true" || support == "TRUE") {
                    // getString throws JSONException when the flag is set but the URL key is
                    // missing, and the catch below turns that into null.
                    hubCommunityUrl = it.getString("community_url")
                } else if (supportCustom == "1" || supportCustom == "true" || supportCustom == "TRUE") {
                    hubCommunityUrl = it.getString("custom_community_url")
                } else {
                    hubCommunityUrl = Configuration.hiveCommunityUrl.takeIf { it.isBlank().not() } ?: UrlManager.CommunityWeb.view
                }
            }
            return hubCommunityUrl
        } catch (exception: JSONException) {
            LoggerImpl.d("[SocialV4ProviderHive] getCommunityUrl exception ${exception.message}")
        }
        return null
    }

    /**
     * Intercepts custom schemes raised inside the community web view.
     */
    class SocialV4SchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent: $scheme")

            if (scheme.scheme == "hivesocial" && scheme.host == "sharesns") {
                LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"")

                val title = scheme.parameter["title"] as? String ?: ""

                // Stays empty when the url parameter is missing or fails to decode, and the share
                // is still attempted with that empty URL.
                var url = ""
                (scheme.parameter["url"] as? String)?.let {
                    try {
                        url = URLDecoder.decode(it, Charsets.UTF_8.name())
                    } catch (e: Exception) {
                        LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle \"sharesns\"\n exception: ${e.message}")
                    }
                } ?: LoggerImpl.d("[SocialV4WebViewClient] schemeEvent handle url is null")

                (HiveModuleManager.getHiveModule(HivePromotion::class.java.name) as? HivePromotion)?.let {
                    it.showUAShare(title, url, false, object : Promotion.PromotionShareListener {
                        override fun onPromotionShare(result: ResultAPI) {
                            LoggerImpl.d("[SocialV4WebViewClient] schemeEvent showUAShare(result: $result)")
                        }
                    })
                }

                // True tells the web view the scheme was consumed, so it does not navigate to it.
                return true
            }
            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Routes the web page's file input to the app's picture chooser.
     */
    class SocialV4ChromeClient : WebChromeClient() {
        /**
         * Returning true tells WebView the callback will be answered; each branch of the chooser
         * result below calls onReceiveValue once.
         */
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {

            LoggerImpl.i("[SocialV4ChromeClient] Call SocialV4ChromeClient.onShowFileChooser()")

            HivePicture.getPictureFromChooser(object : HivePicture.ChooserResultListener {
                override fun onChooserResult(result: ResultAPI, uri: Uri?) {
                    LoggerImpl.i("[SocialV4ChromeClient] HivePicture.onChooserResult()\nResultAPI: $result Uri: $uri")

                    if (result.isSuccess && uri != null) {
                        // Grants read access on the picked URI to this app's own package before
                        // passing the URI to the page.
                        HiveActivity.recentActivity.grantUriPermission(HiveActivity.recentActivity.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        filePathCallback?.onReceiveValue(arrayOf(uri))
                    } else {
                        // A failed or cancelled pick is answered with null, so WebView is not left
                        // waiting on the callback.
                        filePathCallback?.onReceiveValue(null)
                    }
                }
            })
            return true
        }
    }
}
