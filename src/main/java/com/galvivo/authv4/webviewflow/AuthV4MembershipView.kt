/*
 * Hosts the membership web page inside the activity on top of AuthV4WebView and turns login and
 * logout links from the page into HiveMembershipListener calls. createWebView builds the screen
 * from layout resources looked up by name, wires the close button to dismiss(), and installs a
 * callback whose scheme handler sends links with scheme hive, c2shub or the view's own scheme into
 * handleHiveScheme. It also pads the screen edges for a display cutout. handleHiveScheme then
 * either closes the view, first recording the triggering URI in select, or keeps it open and loads
 * a redirect supplied by the page. Hosts other than login and logout go to the base class.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.galvivo.AuthV4
import com.galvivo.core.Scheme
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

/**
 * 멤버십 웹뷰 View
 *
 * @param[activity] Activity Class
 * @param[url] 접속하려는 URL
 * @param[postData] Post data를 필요로하는 경우만 사용
 */
class AuthV4MembershipView(
    activity: Activity,
    url: String,
    postData: String,
    scheme: String?,
    private val onPostWebViewListener: HiveMembershipListener
) : AuthV4WebView(
    activity,
    url,
    postData,
    scheme,
    "",
    AuthV4WebView.CloseButtonType.TYPE_THEME,
    onPostWebViewListener
) {

    /**
     * Adds login and logout events to the base listener; handleHiveScheme calls both.
     */
    interface HiveMembershipListener : AuthV4WebView.AuthV4WebViewListener {
        /**
         * Each argument comes straight from a query parameter and is null when that parameter is
         * absent, except member, which is passed only when non-blank.
         */
        fun onLogin(uid: String?, sessionKey: String?, member: String?, name: String?, img: String?)
        fun onLogout()
    }

    /**
     * Routes the same schemes as HiveMembershipSchemeHandler, but logs with iL and iR instead of
     * i.
     */
    private val schemeHandler = object : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.iL(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent: $scheme\n")
            LoggerImpl.iR(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent")

            try {
                val myScheme = scheme.scheme
                // Matching the view's own scheme lets a caller-chosen scheme be handled the same
                // way as hive and c2shub.
                if (myScheme == "hive"
                    || myScheme == "c2shub"
                    || myScheme == this@AuthV4MembershipView.scheme
                ) {
                    // The Scheme's url is parsed again as a Uri so that handleHiveScheme can read
                    // its host and query parameters.
                    return this@AuthV4MembershipView.handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                // A parse or handler exception is swallowed, and the link falls through to the
                // base handler below.
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * createWebView installs this handler through HiveMembershipWebViewCallback.
     */
    private inner class HiveMembershipSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.i(AuthV4.TAG, "[AuthV4MembershipView] \nschemeEvent: $scheme\n")

            try {
                val myScheme = scheme.scheme
                if (myScheme == "hive"
                    || myScheme == "c2shub"
                    || myScheme == this@AuthV4MembershipView.scheme
                ) {
                    // The result of handleHiveScheme becomes this handler's answer, so the base
                    // handler is bypassed for the matched schemes.
                    return this@AuthV4MembershipView.handleHiveScheme(Uri.parse(scheme.url))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return super.schemeEvent(view, scheme)
        }
    }

    override fun handleHiveScheme(uri: Uri): Boolean {
        LoggerImpl.dL(AuthV4.TAG, "[AuthV4MembershipView] \nhandleHiveScheme: $uri\n")
        LoggerImpl.dR(AuthV4.TAG, "[AuthV4MembershipView] \nhandleHiveScheme: ${uri.toString().length}\n")

        // close defaults to true, so a login link without a close parameter dismisses the view.
        var close  = true
        var redirect: String? = null
        when (uri.host) {
            "login" -> {
                try {
                    // getBooleanQueryParameter treats "false" and "0" as false and any other
                    // present value as true. For example, close=false&redirect=r keeps the view
                    // open and loads r.
                    close = uri.getBooleanQueryParameter("close", true)
                    redirect = uri.getQueryParameter("redirect")
                    val member = uri.getQueryParameter("member")
                    // onLogin runs only when member is present and non-blank; a login link without
                    // it can still close the view or redirect.
                    member?.let {
                        if (it.isNotBlank()) {
                            val uid = uri.getQueryParameter("uid")
                            val sessionKey = uri.getQueryParameter("sessionkey")
                            val name = uri.getQueryParameter("profile_name")
                            val img = uri.getQueryParameter("profile_img")

                            onPostWebViewListener.onLogin(uid, sessionKey, member, name, img)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            "logout" -> {
                // onLogout is called before close or redirect is read, so it fires even if reading
                // them fails.
                onPostWebViewListener.onLogout()

                var logoutRedirect: String? = null
                try {
                    close = uri.getBooleanQueryParameter("close", true)
                    logoutRedirect = uri.getQueryParameter("redirect")
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // On close, the URI string is kept in select before dismiss(); otherwise a
                // non-blank redirect is loaded in place.
                if (close) {
                    select = uri.toString()
                    dismiss()
                } else if (!logoutRedirect.isNullOrBlank()) {
                    webView.loadUrl(logoutRedirect)
                }
            }

            else -> {
                // Other hosts return the base result directly and skip the close and redirect
                // handling below.
                return super.handleHiveScheme(uri)
            }
        }

        // For login, the URI is saved in select and the view is dismissed, or with close=false a
        // non-blank redirect is loaded; with neither, the page stays as it is.
        if (close) {
            select = uri.toString()
            dismiss()
        } else if (!redirect.isNullOrBlank()) {
            LoggerImpl.dL("[AuthV4MembershipView] redirect : $redirect")
            LoggerImpl.dR("[AuthV4MembershipView] redirect")
            webView.loadUrl(redirect)
        }

        // Returning true tells the scheme handler that the link was consumed.
        return true
    }

    override fun createWebView(webViewClient: HiveWebViewClient) {
        // The layout and view ids are resolved by name through Resource, so these names must exist
        // among the app's resources.
        activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_membership_dialog"))

        webView = activity.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview")) as HiveWebView
        // The transparent background lets the layout behind the page show through.
        webView.setBackgroundColor(Color.TRANSPARENT)

        progressBar = activity.findViewById<View>(Resource.getViewId(activity, "hive_authv4_webview_spinner")) as ProgressBar
        progressBar?.visibility = View.GONE

        val closeButton = activity.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))
        // closeButtonType is TYPE_THEME here, as fixed by the constructor's call to the base
        // class.
        setButtonType(closeButtonType, closeButton)
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                dismiss()
            }
        })

        // Installing this callback is what routes page links into HiveMembershipSchemeHandler and
        // from there into handleHiveScheme.
        setWebViewSettings(HiveMembershipWebViewCallback())

        onApplyWindowInsets()
    }

    /**
     * On API 28 and later, sizes three spacer layouts to the cutout's safe insets: the top one's
     * height, and the left and right ones' widths. Below API 28, nothing changes.
     */
    private fun onApplyWindowInsets() {
        // CutOut 대응
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Top
            activity.findViewById<LinearLayout>(
                Resource.getViewId(
                    activity,
                    "topCutoutLayout"
                )
            ).setOnApplyWindowInsetsListener { view, windowInsets ->
                val cutout: DisplayCutout? = windowInsets.getDisplayCutout()
                // Without a cutout, the spacer keeps its layout size. With a safe top inset of 80
                // px, for example, the top spacer becomes 80 px high.
                if (cutout != null) {
                    val params = view.layoutParams
                    params.height = cutout.getSafeInsetTop()
                    view.layoutParams = params
                }
                // The insets are returned as received, not consumed.
                windowInsets
            }

            // Left
            activity.findViewById<LinearLayout>(
                Resource.getViewId(
                    activity,
                    "leftCutoutLayout"
                )
            ).setOnApplyWindowInsetsListener { view, windowInsets ->
                val cutout = windowInsets.getDisplayCutout()
                if (cutout != null) {
                    val params = view.layoutParams
                    params.width = cutout.getSafeInsetLeft()
                    view.layoutParams = params
                }
                windowInsets
            }

            // Right
            activity.findViewById<LinearLayout>(Resource.getViewId(activity, "rightCutoutLayout")).setOnApplyWindowInsetsListener { view, windowInsets ->
                val cutout = windowInsets.getDisplayCutout()
                if (cutout != null) {
                    val params = view.layoutParams
                    params.width = cutout.getSafeInsetRight()
                    view.layoutParams = params
                }
                windowInsets
            }
        }
    }

    /**
     * Wraps a new HiveMembershipSchemeHandler in the base WebViewCallBack.
     */
    private inner class HiveMembershipWebViewCallback : AuthV4WebView.WebViewCallBack(HiveMembershipSchemeHandler())
}
