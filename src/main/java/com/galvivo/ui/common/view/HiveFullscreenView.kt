/*
 * Shows a page in a full-screen web view with a loading spinner and an animated close button, and
 * reports a tap on that button to the optional listener. The init block calls HiveView.initialize,
 * which first runs onCreateView to inflate the layout and bind the views, then installs
 * mWebViewClient and mChromeClient and loads url, posting postData when it is non-empty. The page
 * client shows the spinner while a page loads and, on a load error, swaps in a bundled error page
 * tagged with the game language. The chrome client drives the progress bar and hands file choosers
 * to the caller's client.
 */
package com.galvivo.ui.common.view

import android.app.Activity
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import com.galvivo.core.Configuration
import com.galvivo.core.OauthToken
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.core.webview.SchemeHandler
import com.galvivo.ui.R
import com.galvivo.ui.Resource
import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.view.HiveAnimationButton

class HiveFullscreenView(
        activity: Activity,
        data: HiveFullscreenViewData,
        private val listener: OnClosedListener?
) : HiveView(activity) {

    private lateinit var progressBar: ProgressBar
    private lateinit var closeButton: HiveAnimationButton

    private val url: String = data.url
    private val postData: String = data.postData
    private val token: OauthToken? = data.token
    private val schemeHandler: SchemeHandler = data.schemeHandler
    private val chromeClient: WebChromeClient? = data.chromeClient
    /**
     * Prefix of the bundled error page; load errors append a lang query, so onPageStarted matches
     * it with startsWith rather than equality.
     */
    private val errorPageUrl = "file:///android_res/raw/hive_error_embed.html"

    private val mWebViewClient = object : HiveWebViewClient(schemeHandler) {

        override fun onPageFinished(view: WebView, url: String) {
            progressBar.visibility = View.GONE
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            progressBar.visibility = View.VISIBLE
            // Passes false while the error page itself starts loading and true for any other page.
            setCloseButtonColor(!url.startsWith(errorPageUrl))
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            showErrorPage(view)
        }

        private fun showErrorPage(view: WebView?) {
            // Stops the failed load first so the error page replaces it; with a game language of
            // en, the loaded address is errorPageUrl followed by ?lang=en.
            view?.stopLoading()

            val lang = Configuration.gameLanguage
            val errorUrl = "$errorPageUrl?lang=$lang"
            view?.loadUrl(errorUrl)

            setCloseButtonColor(false)
        }
    }

    private val mChromeClient = object : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) { progressBar.progress = newProgress }
        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
            // Uses the caller's chrome client when one was supplied; otherwise the default
            // WebChromeClient opens no chooser.
            chromeClient?.let {
                return it.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
            return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
        }
    }

    private fun setCloseButtonColor(isWhite : Boolean) {
        val resource = R.drawable.hive_view_close_btn_down_to_up

        closeButton.setImageResource(resource)
        closeButton.offAnimationResourcesId = R.drawable.hive_view_close_btn_up_to_down
        closeButton.onAnimationResourcesId = resource
    }

    init {
        // Runs after the property initializers above, so both clients already exist when
        // initialize hands them to the web view.
        initialize(activity, url, postData, token, mWebViewClient, mChromeClient)
    }

    override fun onCreateView(activity: Activity) {
        // Inflates with this view as the parent, so the returned root is this view itself, which
        // is what the cast relies on.
        mRoot = inflate(activity, Resource.getLayoutId(activity, "hive_authv4_dialog"), this) as HiveView
        webView = mRoot.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
        closeButton = mRoot.findViewById(Resource.getViewId(activity, "hive_authv4_close_button"))
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() { listener?.onClosed() }
        })
        // closeButton is bound on the line above, so it exists before setCloseButtonColor sets its
        // image and animation drawables.
        setCloseButtonColor(true)
        // Bound before onCreateView returns, which is before initialize starts any load that would
        // fire the client callbacks touching it.
        progressBar = mRoot.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
    }
}
