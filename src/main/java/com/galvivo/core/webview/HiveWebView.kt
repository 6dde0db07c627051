/*
 * A WebView subclass that fixes its text zoom and initial scale, and gates each request on a
 * domain whitelist read from Configuration. Before every load, isWhitelistDomain decides whether
 * JavaScript and mixed content are allowed, through blacklistDomain. A background coroutine then
 * adds the theme value and, for whitelisted hosts only, the OAuth access token. It refreshes the
 * token first when isExpire(1800) reports it, and finally calls the WebView loader on the main
 * thread. loadUrlCI and postUrlCI first pass the body through putCI and then go through postUrl,
 * or through loadUrl if that fails.
 */
package com.galvivo.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.webkit.WebSettings
import android.webkit.WebView
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.OauthToken
import com.galvivo.core.put
import com.galvivo.core.putCI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

open class HiveWebView : WebView {
    constructor(context: Context) : super(context) {
        settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT

            // WebView 컨텐츠를 WebView 의 너비에 적합한 크기로 축소시킨다.
            loadWithOverviewMode = true
            useWideViewPort = true

            // 로컬 스토리지(html5란지) 사용 여부를 설정한다.
            // local-storage: 만료 기한이 없는 데이터를 저장할 수 있다.
            domStorageEnabled = true

            defaultTextEncodingName = kotlin.text.Charsets.UTF_8.name()
            textZoom = 100
        }
        // This must run after the settings block, because it may switch off overview mode and wide
        // viewport, which the block has just set. In the other order the block would re-enable
        // them and the initial scale would not take effect.
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT

            // WebView 컨텐츠를 WebView 의 너비에 적합한 크기로 축소시킨다.
            loadWithOverviewMode = true
            useWideViewPort = true

            // 로컬 스토리지(html5란지) 사용 여부를 설정한다.
            // local-storage: 만료 기한이 없는 데이터를 저장할 수 있다.
            domStorageEnabled = true

            defaultTextEncodingName = kotlin.text.Charsets.UTF_8.name()
            textZoom = 100
        }
        setInitialScaleWhenDifferentDensity()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT

            // WebView 컨텐츠를 WebView 의 너비에 적합한 크기로 축소시킨다.
            loadWithOverviewMode = true
            useWideViewPort = true

            // 로컬 스토리지(html5란지) 사용 여부를 설정한다.
            // local-storage: 만료 기한이 없는 데이터를 저장할 수 있다.
            domStorageEnabled = true

            defaultTextEncodingName = kotlin.text.Charsets.UTF_8.name()
            textZoom = 100
        }
        setInitialScaleWhenDifferentDensity()
    }

    /**
     * When supportHiveTheme is true, loadUrl appends the theme as a query parameter to http and
     * https URLs, and postUrl puts it into JSON bodies.
     */
    inner class RequestOptions(var supportHiveTheme: Boolean = true)

    var requestOptions = RequestOptions()

    /**
     * This is read once, when the view is created. While it is null, no access token is added to
     * any request.
     */
    var oauthToken: OauthToken? = OauthToken.currentOauthToken

    /**
     * 기기의 밀도와 HiveWebView의 초기 스케일 간의 차이가 있는 경우,
     * 기기의 밀도를 기준으로 HiveWebView의 초기 스케일을 설정합니다.
     *
     * 이를 통해 다양한 기기에서 일관된 화면 표시를 제공할 수 있습니다.
     */
    private fun setInitialScaleWhenDifferentDensity() {
        runCatching {
            // 기기의 밀도를 가져옵니다.
            val devicePixelRatio = context.resources.displayMetrics.density
            // The initial scale is derived from densityDpi, while the mismatch test below uses
            // density against the view's current scale with a tolerance of 0.0001.
            val densityDpi = context.resources.displayMetrics.densityDpi

            // 기기의 밀도와 HiveWebView의 초기 스케일 간의 차이가 있는 경우,
            // 기기의 밀도를 기준으로 HiveWebView의 초기 스케일을 설정합니다.
            if (abs(devicePixelRatio - scale) > 0.0001f) {
                // 아래 두줄은 setInitialScale 이 적용 되게 하기 위한 조치.
                // overvew 모드를 끄면, initial-scale 이 작동함
                // overview 모드에서는, 화면에 넘치는 부분은 스케일링 하지만, 이는 initial scale 보다 우선한다.
                settings.loadWithOverviewMode = false
                settings.useWideViewPort = false
                // For example, densityDpi 480 gives 480 / 160 = 3.0, so the initial scale is set
                // to 300 percent.
                setInitialScale((100 * (densityDpi / 160.0f)).toInt())
            }
        }.onFailure {
            // On failure, the view keeps the settings from the constructor.
            Logger.w("[HiveWebView] Failed setWebViewScale.\nmessage: ${it.message}")
        }
    }

    /**
     * Passing true turns JavaScript off and blocks all mixed content. Passing false turns
     * JavaScript on and allows mixed content in compatibility mode.
     */
    @SuppressLint("SetJavaScriptEnabled")
    open fun blacklistDomain(blacklistDomain: Boolean) {
        Logger.w("[HiveWebView - blacklistDomain($blacklistDomain)")
        // The JavaScript state is captured before the change, so that a reload happens only when
        // scripts go from off to on.
        val originalEnabled = settings.javaScriptEnabled
        if (blacklistDomain) {
            // 자바스크립트 미사용
            settings.javaScriptEnabled = false
            // Https Request 에서 Http(non-security) resources 로딩 차단
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        } else {
            // 자바스크립트 사용
            settings.javaScriptEnabled = true
            // Https Request 에서 Http(non-security) 이미지 등 수동 resources 만 로딩 허용 (스크립트 등은 차단)
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            if (!originalEnabled) reload()
        }
    }

    override fun loadUrl(url: String) {
        Logger.d("[HiveWebView - GET] $url")
        // The whitelist check and the settings change run on the caller's thread, before the
        // coroutine starts, so a non-whitelisted URL is never loaded with JavaScript on.
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        val requestUri = Uri.parse(url)
        var builtUrl = url
        val additionalHttpHeaders = mutableMapOf<String, String>()

        // 토큰 갱신은 IO 스레드에서, URL 로드는 Main 스레드에서 수행한다.
        CoroutineScope(Dispatchers.Default).launch {
            // An exception from the theme step or the token step is only logged. The page still
            // loads with whatever URL and headers were built before the failure.
            runCatching {
                if (requestOptions.supportHiveTheme && (requestUri.scheme == "http" || requestUri.scheme == "https")) {
                    val appendedUri = requestUri.buildUpon()
                        .appendQueryParameter(
                            HiveKeys.KEY_hive_theme.value,
                            Configuration.hiveTheme.lowerCaseValue
                        )
                        .build()
                    builtUrl = appendedUri.toString()
                }

                // access token header
                oauthToken?.run {
                    var accessToken: String? = null
                    // 토큰 만료 체크
                    withContext(Dispatchers.IO) {
                        // The expiry check and refresh run on the IO dispatcher. The token is read
                        // only after that, so a refreshed value is the one that gets sent.
                        if (isExpire(1800)) {
                            refresh()
                        }
                        accessToken = this@run.accessToken
                    }
                    // A token is attached only for whitelisted hosts, even when one is available.
                    if (accessToken != null && isWhitelistDomain) {
                        additionalHttpHeaders[HiveKeys.KEY_X_Access_Token.value] = accessToken!!
                    }
                }
            }.onFailure { exception -> Logger.d("[HiveWebView - GET] Exception: $exception") }

            // The parent's loadUrl is called on the main thread, and calling super avoids
            // re-entering this override.
            withContext(Dispatchers.Main) {
                // The overload that takes headers is used only when there is at least one header
                // to send.
                if (additionalHttpHeaders.isEmpty()) {
                    super.loadUrl(builtUrl)
                } else {
                    super.loadUrl(builtUrl, additionalHttpHeaders)
                }
            }
        }
    }

    /**
     * With a null body, postUrlCI builds a new JSON object through putCI, so this normally ends up
     * as a POST rather than a GET.
     */
    open fun loadUrlCI(url: String) {
        postUrlCI(url, null)
    }

    override fun postUrl(url: String, postData: ByteArray) {
        Logger.d("[HiveWebView - POST] url: $url\ndata: ${String(postData, kotlin.text.Charsets.UTF_8)}")
        val isWhitelistDomain = isWhitelistDomain(url)
        blacklistDomain(!isWhitelistDomain)

        CoroutineScope(Dispatchers.Default).launch {
            // post data 가 json-string 인 경우 테마와 access token 을 추가하고, 아니면 원본을 그대로 보낸다.
            val requestPostData = kotlin.runCatching {
                JSONObject(String(postData, kotlin.text.Charsets.UTF_8)).apply {
                    if (requestOptions.supportHiveTheme)
                        put(HiveKeys.KEY_hive_theme.value, Configuration.hiveTheme.lowerCaseValue)
                    // access token header
                    oauthToken?.run {
                        var accessToken: String? = null
                        // 토큰 만료 체크
                        withContext(Dispatchers.IO) {
                            if (isExpire(1800)) {
                                refresh()
                            }
                            accessToken = this@run.accessToken
                        }
                        if (accessToken != null && isWhitelistDomain) {
                            // Unlike loadUrl, which sends the token as a header, postUrl writes it
                            // into the JSON body, using the imported put extension with the key
                            // object itself.
                            put(HiveKeys.KEY_X_Access_Token, accessToken!!)
                        }
                    }
                }.toString().toByteArray(kotlin.text.Charsets.UTF_8)
            }.onFailure {
                Logger.d("[HiveWebView - POST] postData is not json-string")
            }
                .getOrDefault(postData)

            withContext(Dispatchers.Main) {
                // The body is sent on the main thread, either the rewritten JSON or the original
                // bytes.
                super.postUrl(url, requestPostData)
            }
        }
    }

    open fun postUrlCI(url: String, postData: ByteArray?) {
        var newPostData = postData
        try {
            // If the body is not valid JSON, the exception is caught and newPostData keeps the
            // original bytes.
            newPostData = (postData?.let {
                JSONObject(String(it, kotlin.text.Charsets.UTF_8)).putCI()
            } ?: JSONObject().putCI()).toString().toByteArray(kotlin.text.Charsets.UTF_8)
        } catch (e: Exception) {
            Logger.w("$e")
        }
        // newPostData is null only when postData was null and building the empty putCI object
        // threw.
        if (newPostData != null) {
            postUrl(url, newPostData)
        } else {
            loadUrl(url)
        }
    }

    companion object {
        /**
         * Any scheme other than http or https counts as whitelisted, including a URL that has no
         * scheme at all. For http and https, an entry must match to return true.
         */
        fun isWhitelistDomain(inputUrl: String): Boolean {
            runCatching {
                val requestUrl = Uri.parse(inputUrl)

                Logger.d("[HiveWebView - isWhitelistDomain] input protocol / domain : ${requestUrl.scheme} / ${requestUrl.host}")

                // 화이트리스트 도메인이 필요한 경우, (http or https) 에 대해서만 화이트리스트 도메인 검사를 진행.
                if (requestUrl.scheme == "http" || requestUrl.scheme == "https") {
                    // 1. hive config 에 whiteDomain 정보 있는지 확인
                    val whiteListDomains = Configuration.whiteListDomains

                    // When no whitelist is configured, every http and https URL is treated as not
                    // whitelisted.
                    if (whiteListDomains.isNullOrBlank()) {
                        Logger.w("[HiveWebView - isWhitelistDomain] whiteList is empty.")
                        return false
                    }

                    Logger.d("[HiveWebView - isWhitelistDomain] domain checking...")

                    // The configuration must be a JSON array. A malformed value throws, which is
                    // caught by the outer handler, and the function returns false.
                    val arrayOfWhiteList = JSONArray(whiteListDomains)

                    // 2. 요청 들어온 dest 의 prot, host(domain) 정보 추출
                    for (idx in 0 until arrayOfWhiteList.length()) {
                        val whiteDomainJson =
                            arrayOfWhiteList.optJSONObject(idx) ?: continue

                        runCatching {
                            val whiteListProtocol = whiteDomainJson.optString("protocol")
                            val whiteListDomain = whiteDomainJson.optString("domain")

                            // A blank protocol, or the literal text "null", matches any scheme.
                            val isMatchedProtocol = if (whiteListProtocol.isNotBlank()
                                && "null" != whiteListProtocol
                            ) {
                                whiteListProtocol == requestUrl.scheme
                            } else {
                                true
                            }
                            // An entry whose domain is blank or "null" never matches, whatever its
                            // protocol.
                            val isMatchedDomain = if (whiteListDomain.isNotBlank()
                                && "null" != whiteListDomain
                            ) {
                                // For example, domain example.com matches example.com and
                                // api.example.com but not badexample.com, because the suffix test
                                // requires the leading dot. The exact comparison is
                                // case-sensitive, while the suffix comparison ignores case.
                                requestUrl.host == whiteListDomain || requestUrl.host?.endsWith(
                                    ".$whiteListDomain",
                                    ignoreCase = true
                                ) == true
                            } else false

                            /**
                             * URL 로드에 붙일 추가 http header 정보를 붙일지 여부를 결정하기 위해
                             * 유효한 화이트리스트 도메인인지 판단.
                             */
                            if (isMatchedProtocol && isMatchedDomain) {
                                // runCatching is inline, so this return leaves isWhitelistDomain
                                // itself, not just the lambda.
                                return true
                            }
                        }.onFailure {
                            // A failing entry is logged, and the loop goes on to the next one.
                            Logger.w("[HiveWebView - isWhitelistDomain] whiteDomainJson Exception: $it")
                        }
                    }
                } else {
                    return true
                }

            }.onFailure {
                Logger.w("[HiveWebView - isWhitelistDomain] Exception: $it")
            }
            /**
             * inputUrl 가 유효한 domain 주소가 아니거나,
             * http or https 인 경우로서, whiteListDomain 불일치 인 경우,
             * isWhitelistUrl =false
             */
            Logger.w("[HiveWebView - isWhitelistDomain] inputDomain was invalid: $inputUrl")
            // This is reached when no entry matches, or when parsing failed.
            return false
        }
    }

}
