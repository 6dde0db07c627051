/*
 * Shows a terms page in a full-screen web view inside the host activity, building on AuthV4WebView
 * for loading and dismissal. createWebView inflates the terms layout, styles the window and web
 * view, wires the close button to dismiss() and installs a callback whose scheme handler decides
 * where each link opens. Links on the terms page's own host load in place; any other link is
 * handed to an external activity with an ACTION_VIEW intent.
 */
package com.galvivo.authv4.webviewflow

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.core.webview.HiveWebView
import com.galvivo.core.webview.HiveWebViewClient
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.Resource
import com.galvivo.ui.applyDisplayCutoutMargin
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.webview.HiveSchemeHandler

/**
 * The three empty strings and the themed close-button type are fixed here, so callers supply only
 * the activity, the start URL and the listener.
 */
class AuthV4TermsView(activity: Activity, url: String, onPostWebViewListener: AuthV4WebView.AuthV4WebViewListener) : AuthV4WebView(
	activity,
	url,
	"",
	"",
	"",
	AuthV4WebView.CloseButtonType.TYPE_THEME,
	onPostWebViewListener
) {
	inner class AuthV4TermsSchemeHandler : HiveSchemeHandler() {
		/**
		 * Returning false lets the web view load the link itself; returning true means the link
		 * was handled outside it.
		 */
		override fun schemeEvent(view: WebView, scheme: Scheme): Boolean {
			LoggerImpl.d(AuthV4.TAG, "[AuthV4TermsSchemeHandler] \nschemeEvent: $scheme\n")
			// runCatching is inline, so the returns inside it leave schemeEvent directly; only
			// when something in the block throws does control fall through to the superclass
			// handler below.
			kotlin.runCatching {
				// Links on the terms page's own host stay in the web view
				if (Uri.parse(url).host == scheme.host) {
					return false
				}

				// Domain blacklisting is switched off only for HiveWebView instances, before the
				// link is handed to another app.
				if (view is HiveWebView) {
					view.blacklistDomain(false)
				}
				val intent = Intent(Intent.ACTION_VIEW, Uri.parse(scheme.url))
				// NEW_TASK lets the external viewer start as its own task rather than stacking on
				// top of this activity.
				intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
				activity.startActivityCatching(intent)
				return true
			}
			return super.schemeEvent(view, scheme)
		}
	}

	/**
	 * Binds the terms scheme handler into the base class's web view callback so that
	 * setWebViewSettings routes link events through it.
	 */
	inner class AuthV4TermsWebViewCallback: WebViewCallBack(AuthV4TermsSchemeHandler())

	override fun createWebView(webViewClient: HiveWebViewClient) {
		/**
		 * The layout must be set before the findViewById lookups below, or they find nothing.
		 */
		activity.setContentView(Resource.getLayoutId(activity, "hive_authv4_terms_dialog"))

		/**
		 * The decor view is painted white and the web view is made transparent, so the white
		 * window shows behind the page.
		 */
		val backgroundDrawable: Drawable = ColorDrawable(Color.WHITE)
		if (activity.window != null && activity.window!!.decorView != null) {
			activity.window!!.decorView.background = backgroundDrawable
		}
		webView = activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview"))
		webView!!.setBackgroundColor(Color.TRANSPARENT)

		progressBar =
			activity.findViewById(Resource.getViewId(activity, "hive_authv4_webview_spinner"))
		/**
		 * The spinner is hidden from the start on this screen.
		 */
		progressBar?.visibility = View.GONE
		val btn =
			activity.findViewById<HiveAnimationButton>(Resource.getViewId(activity, "hive_authv4_close_button"))

		/**
		 * Applies the themed close-button style given to the superclass; a click then calls
		 * dismiss().
		 */
		setButtonType(closeButtonType, btn)
		btn.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
			override fun onClick() {
				dismiss()
			}
		})
		btn.applyDisplayCutoutMargin()

		/**
		 * Runs last, after webView has been assigned, because the settings are applied to that
		 * view.
		 */
		setWebViewSettings(AuthV4TermsWebViewCallback())
	}
}
