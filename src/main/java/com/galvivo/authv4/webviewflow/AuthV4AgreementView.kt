package com.galvivo.authv4.webviewflow

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Toast
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.auth.AuthDataInterface
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.webview.HiveSchemeHandler

class AuthV4AgreementView internal constructor(
    activity: Activity,
    private val agreementList: ArrayList<AuthV4Impl.Agreement>,
    agreementDialogListener: AuthV4AgreementDialogListener?
) : AuthV4WebView(activity) {

    private var mainHandler : Handler = Handler(Looper.getMainLooper())
    private var backKeyHandler: BackKeyHandler = BackKeyHandler()
    /**
     * Overwritten by each postMessage call from the page, so only the latest message is kept.
     */
    internal var jsMessage: String = ""

    interface AuthV4AgreementDialogListener {
        fun onAgreementFinish(agreementList: ArrayList<AuthV4Impl.Agreement>?, strHwIds: String)
        fun onAgreementDeny(resultAPI: ResultAPI)
    }

    private val agreementVersion = -1
    internal var destroyParentActivity = true // 종료하면 모든 동의서 창을 닫는다.
    /**
     * Index of the next entry nextAgreement returns; it only grows, so each agreement is handed
     * out once.
     */
    private var agreementCount = 0 // current count

    /**
     * Holds agreements finished through the completion scheme or skipped by show(); agreements
     * dropped by LocalDataRunnable are not added.
     */
    internal val agreedList: ArrayList<AuthV4Impl.Agreement> = ArrayList<AuthV4Impl.Agreement>()

    // 현재 보여지는 동의서
    private var currentAgreement: AuthV4Impl.Agreement? = null

    private var webViewTimeoutFlag = true
    private var webViewErrorFlag = false

    private var backKeyText: String = "Back press again to exit."

    init {
        backKeyFlag = false
        val bkString = Resource.getString("hive_useragree_dialog_backkey")
        if (bkString != null) {
            backKeyText = bkString
        } else {
            backKeyText = "Tap the Back Button again to exit."
        }

        // The first agreement is taken before the web view exists, so for a non-empty list
        // agreementCount is 1 after init.
        currentAgreement = nextAgreement()

        url = ""
        postData = if (TextUtils.isEmpty(postData)) "" else postData!!
        // Scheme and host together define the completion callback that AgreementSchemeHandler
        // watches for.
        scheme = "c2s"
        host = "activeuser"
        closeButtonType = CloseButtonType.TYPE_NONE
        authV4WebViewDialogListener = AgreementListenerAdapter(agreementDialogListener, this)
        createWebView(AgreementWebViewCallback())
    }

    inner class AgreementWebViewCallback : HiveWebViewClient(AgreementSchemeHandler()) {
        /**
         * A single runnable instance per client lets removeCallbacks in onPageStarted cancel a
         * pending timeout from an earlier page.
         */
        var localDataRunnable: LocalDataRunnable = LocalDataRunnable()

        // falls back to the next agreement when loading timed out or failed
        inner class LocalDataRunnable : Runnable {
            override fun run() {
                // The flags are checked when the runnable fires, so a timeout posted at page start
                // does nothing once onPageFinished has cleared both flags.
                if ((webViewTimeoutFlag || webViewErrorFlag).not()) {
                    return
                }
                if (progressBar != null) {
                    progressBar!!.visibility = View.GONE
                }
                destroyParentActivity = false
                // Clearing currentAgreement keeps closeAgreement from adding the failed agreement
                // to agreedList.
                currentAgreement = null
                closeAgreement()
            }
        }

        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageStarted url : $url")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageStarted")

            // progressBar
            if (progressBar != null) {
                progressBar!!.visibility = View.VISIBLE
            }

            webViewTimeoutFlag = true
            mainHandler.removeCallbacks(localDataRunnable)
            // A page that has not finished within 10 seconds is treated as failed.
            mainHandler.postDelayed(localDataRunnable, 10000)
            super.onPageStarted(view, url, favicon)
        }

        override fun onPageFinished(view: WebView, url: String) {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageFinished url : $url")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nonPageFinished")
            webViewTimeoutFlag = false
            webViewErrorFlag = false
            if (progressBar != null) {
                progressBar!!.visibility = View.GONE
            }
            super.onPageFinished(view, url)
            // A finished load of about:blank counts as a failure and is skipped at once.
            if (TextUtils.equals(url, "about:blank")) {
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] url is blank. try local view.\n")
                webViewErrorFlag = true
                mainHandler.postDelayed(localDataRunnable, 0)
            }
        }

        override fun receivedErrorEvent(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
            LoggerImpl.wL(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent url : $failingUrl")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent errorCode : $errorCode")
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] receivedErrorEvent description : $description")
            webViewErrorFlag = true
            // Errors wait 2 seconds; an onPageFinished in that time clears the flags and cancels
            // the skip.
            mainHandler.postDelayed(localDataRunnable, 2000)
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
            // Only main-frame HTTP errors count as load failures; sub-resource errors go to the
            // base client.
            if (request.isForMainFrame) {
                LoggerImpl.dL(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError url : " + request.url)
                LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedHttpError errorResponse : " + errorResponse.statusCode)
                webViewErrorFlag = true
                mainHandler.postDelayed(localDataRunnable, 2000)
            } else {
                super.onReceivedHttpError(view, request, errorResponse)
            }
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError ErrorCode : " + error.primaryError)
            LoggerImpl.w(AuthV4.TAG, "[AuthV4AgreementDialog] onReceivedSslError Description : $error")
            // The base client handles the SSL error first; the page is then treated as failed like
            // other errors.
            super.onReceivedSslError(view, handler, error)
            webViewErrorFlag = true
            mainHandler.postDelayed(localDataRunnable, 2000)
        }
    }

    inner class AgreementSchemeHandler : HiveSchemeHandler() {
        override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
            LoggerImpl.dL(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nschemeEvent url : $scheme")
            LoggerImpl.dR(AuthDataInterface.TAG, "[AuthV4AgreementDialog] \nschemeEvent")

            try {
                if (this@AuthV4AgreementView.scheme == scheme.scheme && this@AuthV4AgreementView.host == scheme.host ) {
                    // close flag set
                    destroyParentActivity = false

                    // These are stored before closeAgreement so the agreement placed in agreedList
                    // carries the callback URL and its parameters.
                    currentAgreement?.scheme = scheme.url
                    currentAgreement?.parameter = scheme.parameter
                    closeAgreement()
                    return true
                } else {
                    // links to other hosts are opened outside the web view
                    runCatching {
                        // Links on the same host as the current agreement page stay in the web
                        // view; others go to an ACTION_VIEW intent in a new task.
                        val hostURL: String? = Uri.parse(this@AuthV4AgreementView.url).host
                        if (hostURL == scheme.host) {
                            return false
                        }
                        if (view is HiveWebView) {
                            view.blacklistDomain(false)
                        }
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        this@AuthV4AgreementView.activity.startActivityCatching(intent)
                        return true
                    }
                }

            } catch (ex: Exception) {
                ex.printStackTrace()
            }
            // Reached when an exception was thrown or swallowed by runCatching, leaving the
            // decision to the base handler.
            return super.schemeEvent(view, scheme)
        }
    }

    /**
     * Example with [A REQUIRE, B with show false, C]: A's callback adds A and advances to B;
     * show() finds B hidden, sets destroyParentActivity false and calls back here, adding B and
     * showing C; after C the list is exhausted and dismiss() runs with destroyParentActivity
     * false.
     */
    private fun closeAgreement() {
        if (destroyParentActivity) {
            dismiss()
            return
        }

        currentAgreement?.apply { agreedList.add(this) }

        val agreement: AuthV4Impl.Agreement? = nextAgreement()
        currentAgreement = agreement

        if (agreement != null) {
            // show() sets this flag again from the same view mode.
            destroyParentActivity = (agreement!!.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE)

            val refineUrl = agreement.url
            url = if (refineUrl != null) refineUrl else ""

            show()
        } else {
            dismiss()
        }
    }

    private fun nextAgreement(): AuthV4Impl.Agreement? {
        LoggerImpl.d(AuthV4.TAG, "[AuthV4AgreementDialog] nextAgreement: $agreementCount")
        var agreement: AuthV4Impl.Agreement? = null
        try {
            // Returns null once the counter reaches the list size; exceptions are logged and also
            // give null.
            if (agreementList.size > agreementCount) {
                agreement = agreementList[agreementCount++]
            }
        } catch (e: Exception) {
            LoggerImpl.w(AuthV4.TAG, "nextAgreement exception: $e")
        }
        LoggerImpl.dL(AuthV4.TAG, "\n$agreement")
        return agreement
    }

    @SuppressLint("JavascriptInterface")
    override fun createWebView(webViewClient: HiveWebViewClient) {
        super.createWebView(webViewClient)

        // transparent background activity
        val window = activity.window
        if (window != null) {
            val decorView = window.decorView
            decorView?.background = ColorDrawable(Color.TRANSPARENT)
        }

        // The page reaches this object as hiveInterface and calls postMessage to hand text back to
        // jsMessage.
        webView.addJavascriptInterface(object{
            @JavascriptInterface
            fun postMessage(message: String) {
                LoggerImpl.dL(AuthV4.TAG, "JS Interface : $message")
                LoggerImpl.dR(AuthV4.TAG, "JS Interface")
                jsMessage = message
            }
        }, "hiveInterface")

    }

    override fun dismiss() {
        if (progressBar != null) {
            progressBar!!.visibility = View.GONE
        }
        // Loading is stopped only while the web view is on screen.
        if (webView.isShown) {
            webView.stopLoading()
        }
        // Dismissing with the flag set ends the whole flow; the app is finished unless exit events
        // are enabled in the configuration.
        if (destroyParentActivity) {
            super.dismiss()
            // gate app exit
            if (ConfigurationImpl.exitEventEnabled.not()) {
                Android.finish()
            }
        } else {
            super.dismiss()
        }
    }

    override fun internalBackPressed(): Boolean {
        // The page is told of every back press; the first press shows a toast and arms
        // backKeyFlag, and a second press within 2 seconds dismisses.
        webView.loadUrl("javascript:backKeyPressed();")
        if (backKeyFlag.not()) {
            val recentActivity = HiveActivity.recentActivity
            val message = Toast.makeText(recentActivity, backKeyText, Toast.LENGTH_SHORT)
            message.show()
            backKeyFlag = true
            // After 2 seconds message 0 reaches BackKeyHandler, which clears backKeyFlag so the
            // next press shows the toast again.
            backKeyHandler.sendEmptyMessageDelayed(0, 2000)
            return true
        } else {
            dismiss()
            return true
        }
    }

    override fun onBackPressed(): Boolean {
        return internalBackPressed()
    }

    override fun show() {
        if (currentAgreement != null) {
            val currentAgreementURL = currentAgreement!!.url
            // An agreement is displayed only when show is true and its URL is non-blank; otherwise
            // it is passed over without ending the flow.
            if (currentAgreement != null && currentAgreement!!.show && currentAgreementURL != null && currentAgreementURL!!.isBlank().not()) {
                destroyParentActivity = (currentAgreement!!.VIEWMODE == AuthV4Impl.Agreement.ViewMode.REQUIRE)
                url = currentAgreementURL
                super.show()
                return
            }
        }
        destroyParentActivity = false
        closeAgreement()
    }

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the view.
     */
    class BackKeyHandler() : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                0 -> backKeyFlag = false
            }
            super.handleMessage(msg)
        }
    }

    companion object {
        /**
         * Kept in the companion, so the flag is shared by every instance; init resets it to false.
         */
        private var backKeyFlag = false
    }
}
