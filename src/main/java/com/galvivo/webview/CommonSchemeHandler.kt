/*
 * Routes a parsed Scheme whose scheme part is the common client scheme to one action chosen by its
 * host, reading percent-encoded query parameters for the actions that need them. execute() is the
 * single entry point: it checks the scheme, dispatches to one of the CommonScheme methods, and
 * reports whether the URI belonged to this handler. Only the in-app browser and external browser
 * actions do any work, and the others only log.
 */
package com.galvivo.webview

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.galvivo.ResultAPI
import com.galvivo.core.Logger
import com.galvivo.core.Scheme
import com.galvivo.core.startActivityCatching
import com.galvivo.platformhelper.InAppBrowser
import com.galvivo.platformhelper.InAppBrowserData
import java.net.URLDecoder

class CommonSchemeHandler(val scheme: Scheme, val context: Context) : CommonScheme {

    /**
     * Returns true for every URI with the common scheme, including unknown hosts, so callers stop
     * looking for another handler. A null scheme or host raises an error inside the try and yields
     * false.
     */
    fun execute(): Boolean {
        try {
            val scheme = this.scheme.scheme ?: error("scheme is null.")
            val host = this.scheme.host ?: error("host is null.")

            if (scheme != COMMON_SCHEME) {
                return false
            }

            when (host) {
                "inappbrowser" -> inappbrowser()
                "gobrowser" -> gobrowser()
                "sharesns" -> sharesns()
                "sendsms" -> sendsms()
                "getpicture" -> getpicture()
                else -> Logger.d("[SchemeController] This host($host) is not supported.")
            }

            return true
        } catch (e: Exception) {
            Logger.w("[SchemeController] execute() Exception.\nMessage: ${e.message}")
            return false
        }
    }

    override fun inappbrowser() {
        Logger.d("[SchemeController] inappbrowser().")

        // A missing or undecodable url parameter ends the method before any browser is shown.
        val decodedUrl = try {
            val url = scheme.parameter["url"] ?: error("url is null.")
            URLDecoder.decode(url, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.w("[SchemeController] inappbrowser() decodedUrl parse\nException: ${e.message}")
            return
        }

        // The navigation color is optional; a failure to decode it does not stop the browser.
        var decodedColor: String? = null
        try {
            val color = scheme.parameter["navigation_color"]
            if (color != null) {
                decodedColor = URLDecoder.decode(color, Charsets.UTF_8.name())
            }
        } catch (e: Exception) {
            Logger.w("[SchemeController] inappbrowser() decodedColor parse\nException: ${e.message}")
        }

        val data = InAppBrowserData(decodedUrl, true, decodedColor)

        // The listener only logs the returned result, and nothing flows back to execute().
        InAppBrowser.show(context, data, object : InAppBrowser.InAppBrowserListener {
            override fun onInAppBrowser(result: ResultAPI) {
                Logger.d("[SchemeController] inappbrowser resultAPI = $result")
            }
        })
    }

    override fun gobrowser() {
        Logger.d("[SchemeController] gobrowser().")

        try {
            val url = scheme.parameter["url"] ?: error("url is null.")
            // URLDecoder turns %2F into / and + into a space before the string is parsed into the
            // intent's data URI.
            val decodedUrl = URLDecoder.decode(url, Charsets.UTF_8.name())

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(decodedUrl)
            // Any failure here, including a missing url, is only logged, so execute() still
            // reports the URI as handled.
            context.startActivityCatching(intent)
        } catch (e: Exception) {
            Logger.w("[SchemeController] gobrowser()\nException: ${e.message}")
        }
    }

    override fun sharesns() {
        Logger.d("[SchemeController] sharesns(). This is not yet supported.")
    }

    override fun sendsms() {
        Logger.d("[SchemeController] sendsms(). This is not yet supported.")
    }

    override fun getpicture() {
        Logger.d("[SchemeController] getpicture(). This is not yet supported.")
    }

    companion object {
        private const val COMMON_SCHEME = "hiveclient"
    }
}
