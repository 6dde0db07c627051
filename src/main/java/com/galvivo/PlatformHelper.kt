/*
 * Exposes a static set of platform operations (update completion, launch parameters, permission
 * requests, sharing, in-app browser and web view) that logs each call and hands it to
 * PlatformHelperImpl, which answers through the listener interfaces declared here. The two
 * parameter classes have private constructors, so callers get them either by chaining Builder
 * setters and calling build, or by passing a JSON string to createFromJson. Both routes apply the
 * same defaults. createFromJson returns null instead of throwing, so its result must be
 * null-checked before it is passed to showInAppBrowser or showInAppWebView.
 */
package com.galvivo

import com.galvivo.logger.LoggerImpl
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.platformhelper.PlatformShare
import org.json.JSONObject

object PlatformHelper {

    @JvmStatic
    val TAG = PlatformHelper::class.java.simpleName

    /**
     * Notifies the completion state of an update.
     *
     * @param completeState Status of the update completion
     */
    @JvmStatic
    fun completeUpdate(completeState: Int = 1) {
        // Passes the state straight through, using 1 when the caller omits it; unlike the other
        // entry points, no call or return log is written around it.
        PlatformHelperImpl.completeUpdate(completeState)
    }

    /**
     * Requests the parameters the app was launched with.
     *
     * @param listener PlatformHelperParametersListener
     */
    @JvmStatic
    fun getLaunchParameters(listener: PlatformHelperParametersListener) {
        // Each entry point brackets its delegation with a call log and a return log; the return
        // log is written once the delegated call returns and is not tied to when the listener
        // fires.
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.getLaunchParameters(listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Requests the given user permissions and reports which were granted and which were denied.
     *
     * @param requests
     * @param listener
     */
    @JvmStatic
    fun requestUserPermissions(
        requests: List<String>,
        listener: RequestUserPermissionsListener
    ) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.requestUserPermissions(requests, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Shares content from the game.
     *
     * @param platformShare
     * @param listener
     */
    @JvmStatic
    fun share(
        platformShare: PlatformShare,
        listener: PlatformHelperListener
    ) {
        LoggerImpl.apiCalledLog(TAG, "")
        PlatformHelperImpl.share(platformShare, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Load a web based opened by a in-app browser
     *
     * @param param
     * @param listener
     */
    @JvmStatic
    fun showInAppBrowser(
        param: InAppBrowserParam,
        listener: InAppBrowserListener
    ) {
        // Only the browser and web view entry points put their parameters in the call log, through
        // the toString overrides below; the others log an empty message.
        LoggerImpl.apiCalledLog(TAG, param.toString())
        PlatformHelperImpl.showInAppBrowser(param, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Load a web based opened by a InAppWebView
     *
     * @param param
     * @param listener
     */
    @JvmStatic
    fun showInAppWebView(param: InAppWebViewParam, listener: InAppWebViewListener) {
        LoggerImpl.apiCalledLog(TAG, param.toString())
        PlatformHelperImpl.showInAppWebView(param, listener)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    //region interface
    interface PlatformHelperListener {
        /**
         * The Boolean? type lets the callback carry null in place of a success flag.
         */
        fun onShare(isSuccess: Boolean?)
    }

    interface PlatformHelperParametersListener {
        fun onParameters(result: ResultAPI, parameters: String)
    }

    interface RequestUserPermissionsListener {
        /**
         * granted and denied split the requested permission names into those given and those
         * refused.
         */
        fun onRequestUserPermissions(result: ResultAPI, granted: List<String>, denied: List<String>)
    }

    interface InAppBrowserListener {
        fun onInAppBrowser(result: ResultAPI)
    }

    interface InAppWebViewListener {
        fun onInAppWebView(result: ResultAPI)
    }
    //endregion

    //region InAppBrowserParam
    class InAppBrowserParam private constructor(
        val url: String,
        val navigationColor: String?,
        val urlBarHiding: Boolean,
        val autoRedirectToExternalBrowser: Boolean
    ) {

        /**
         * Formats the fields as a bracketed list for the call log in showInAppBrowser.
         */
        override fun toString(): String {
            return "[" +
                    "url = $url, " +
                    "navigationColor = $navigationColor, " +
                    "enableUrlBarHiding = $urlBarHiding" +
                    "]"
        }

        /**
         * Only the url is required; navigationColor starts null and both flags start true,
         * matching the defaults createFromJson uses when keys are absent.
         */
        class Builder(private var url: String) {
            private var navigationColor: String? = null
            private var urlBarHiding: Boolean = true
            private var autoRedirectToExternalBrowser: Boolean = true

            /**
             * build may be called more than once; each call makes a new instance from the
             * builder's current values.
             */
            fun build() = InAppBrowserParam(
                url = url,
                navigationColor = navigationColor,
                urlBarHiding = urlBarHiding,
                autoRedirectToExternalBrowser = autoRedirectToExternalBrowser
            )

            /**
             * Each setter returns the same Builder so calls chain, e.g.
             * Builder(url).setUrlBarHiding(false).build().
             */
            fun setNavigationColor(color: String): Builder {
                navigationColor = color
                return this
            }

            fun setUrlBarHiding(enable: Boolean): Builder {
                urlBarHiding = enable
                return this
            }

            fun setAutoRedirectToExternalBrowser(enable: Boolean): Builder {
                autoRedirectToExternalBrowser = enable
                return this
            }
        }

        companion object {
            // Returns null when the source cannot be parsed
            fun createFromJson(source: String): InAppBrowserParam? {
                return try {
                    // JSONObject throws when the source is not a JSON object, and that is caught
                    // below; absent keys do not throw, since optString yields an empty string and
                    // optBoolean the default given.
                    val jsonObject = JSONObject(source)
                    // A blank colour is stored as null, so {"url":"a","navigationColor":" "} gives
                    // navigationColor null with urlBarHiding and autoRedirectToExternalBrowser
                    // both true; an absent url is not rejected.
                    InAppBrowserParam(
                        url = jsonObject.optString("url"),
                        navigationColor = jsonObject.optString(
                            "navigationColor"
                        ).let { if (it.isBlank()) null else it },
                        urlBarHiding = jsonObject.optBoolean("urlBarHiding", true),
                        autoRedirectToExternalBrowser = jsonObject.optBoolean(
                            "autoRedirectToExternalBrowser",
                            true
                        )
                    )
                } catch (_: Throwable) {
                    // Catching Throwable turns any failure in parsing or construction into null
                    // instead of letting it propagate.
                    null
                }
            }
        }
    }
    //endregion

    //region InAppWebViewParam
    class InAppWebViewParam private constructor(val url: String, val postData: String?, val useUserSession: Boolean = false, val useGameWindow: Boolean = false) {

        override fun toString(): String {
            return "[" +
                    "url = $url, " +
                    "postData = $postData, " +
                    "useUserSession = $useUserSession, " +
                    "useGameWindow = $useGameWindow" +
                    "]"
        }

        /**
         * Unlike the browser builder, every flag here starts false and postData starts null, again
         * matching the JSON defaults.
         */
        class Builder(private var url: String) {
            private var postData: String? = null
            private var useUserSession: Boolean = false
            private var useGameWindow: Boolean = false

            fun build() = InAppWebViewParam(
                url = url,
                postData = postData,
                useUserSession = useUserSession,
                useGameWindow = useGameWindow
            )

            /**
             * Accepts null, so a caller can clear postData that was set earlier.
             */
            fun setPostData(postData: String?): Builder {
                this.postData = postData
                return this
            }

            fun setUseUserSession(enable: Boolean): Builder {
                useUserSession = enable
                return this
            }

            fun setUseGameWindow(enable: Boolean): Builder {
                useGameWindow = enable
                return this
            }
        }

        companion object {
            // Returns null when the source cannot be parsed
            fun createFromJson(source: String): InAppWebViewParam? {
                return try {
                    val jsonObject = JSONObject(source)
                    // Blank postData is stored as null, so {"url":"a","postData":""} gives
                    // postData null with useUserSession and useGameWindow both false.
                    InAppWebViewParam(
                        url = jsonObject.optString("url"),
                        postData = jsonObject.optString(
                            "postData"
                        ).let { if (it.isBlank()) null else it },
                        useUserSession = jsonObject.optBoolean("useUserSession", false),
                        useGameWindow = jsonObject.optBoolean("useGameWindow", false)
                    )
                } catch (_: Throwable) {
                    // As in the browser parser, any failure ends as null.
                    null
                }
            }
        }
    }
    //endregion

}
