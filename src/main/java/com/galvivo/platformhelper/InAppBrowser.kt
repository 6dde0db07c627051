/*
 * Opens a URL in a Custom Tab hosted by a helper activity and reports the outcome through a
 * listener. show first rejects an invalid toolbar color. It then checks that the default browser
 * supports Custom Tabs, optionally falling back to an external browser. It then launches
 * HiveUiActivity, whose onCreate registers an activity-result launcher, builds the tab intent from
 * InAppBrowserData and launches it. The listener gets ResultAPI() when the tab returns or when
 * onDestroy runs while isCalledFinish is false, and an error result for a bad color, an
 * unsupported browser or a failure while registering or launching.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.URLUtil
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsIntent
import com.galvivo.ResultAPI
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle

object InAppBrowser {
    const val TAG = "InAppBrowser"

    interface InAppBrowserListener {
        fun onInAppBrowser(result: ResultAPI)
    }

    private fun isSupportCustomTabsOnDefaultBrowser(context: Context): Boolean {
        // With an empty candidate list, only the default browser is considered; null means it
        // offers no Custom Tabs service.
        return CustomTabsClient.getPackageName(context, emptyList()) != null
    }

    /**
     * Blank strings are rejected before parsing; Color.parseColor throws IllegalArgumentException
     * for text it cannot read, such as "#12", which maps to false.
     */
    private fun isValidHexColorString(color: String): Boolean {
        return color.run {
            if (this.isBlank()) {
                return false
            }
            try {
                Color.parseColor(this)
                true
            } catch (e: IllegalArgumentException) {
                false
            }
        }
    }

    private fun isValidUrl(url: String): Boolean {
        return URLUtil.isValidUrl(url)
    }

    private fun openExternalBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)

        // A failure to start the view intent is handed to the block and only logged, so the caller
        // is not told about it.
        context.startActivityCatching(intent) {
            LoggerImpl.w(TAG, "openExternalBrowser exception: ${it.message}")
        }
    }

    fun show(context: Context, data: InAppBrowserData, listener: InAppBrowserListener) {
        // A null color passes; only a non-null string that fails validation ends the call with -1.
        if (data.navigationColor?.let { isValidHexColorString(it) }?.not() == true) {
            "is invalid hex color string".let {
                LoggerImpl.w(TAG, it)
                listener.onInAppBrowser(ResultAPI(-1, ResultAPI.Code.PlatformHelperInvalidParam, it))
            }
            return
        }

        // The -2 result is reported first, and the URL is then opened externally when
        // autoRedirectToExternalBrowser is true.
        if (isSupportCustomTabsOnDefaultBrowser(context).not()) {
            "In-app browser is not supported on device browser.".let {
                LoggerImpl.i(TAG, it)
                listener.onInAppBrowser(ResultAPI(-2, ResultAPI.Code.PlatformHelperNotSupported, it))

                if (data.autoRedirectToExternalBrowser) {
                    // in-app browser 가 제공되지 않으면 외부 브라우저로 redirect 가 된다면 오픈
                    openExternalBrowser(context, data.url)
                }
            }
            return
        }

        val intent = Intent().apply {
            putExtra("hive_ui_clear_background", true)
        }
        HiveUiActivity.launch(context, intent, object: OnActivityLifecycle() {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                kotlin.runCatching {
                    // The cast and the registration sit inside runCatching, so a host that is not
                    // an AppCompatActivity ends in onFailure with -99.
                    val launcher = (activity as AppCompatActivity).registerForActivityResult(object:
                        ActivityResultContract<Uri, Int>() {
                        override fun createIntent(context: Context, input: Uri): Intent {
                            val builder = CustomTabsIntent.Builder().apply {
                                // Options left null keep the Custom Tabs defaults.
                                data.urlBarHiding?.let {
                                    setUrlBarHidingEnabled(it)
                                }

                                data.shareState?.let {
                                    setShareState(
                                        when (it) {
                                            true -> CustomTabsIntent.SHARE_STATE_ON
                                            else -> CustomTabsIntent.SHARE_STATE_OFF
                                        }
                                    )
                                }

                                data.navigationColor?.let {
                                    // parseColor cannot throw here, because show already rejected
                                    // any color string that fails to parse.
                                    CustomTabColorSchemeParams.Builder()
                                        .setToolbarColor(Color.parseColor(it))
                                        .build()
                                        .also {
                                            setDefaultColorSchemeParams(it)
                                        }
                                }

                            }

                            // The URL passed to launch becomes the data of the tab's intent, which
                            // is what the launcher starts.
                            return builder.build().apply {
                                // this.intent: the local launch intent above would otherwise shadow the tab's own
                                this.intent.data = input
                            }.intent
                        }

                        override fun parseResult(resultCode: Int, intent: Intent?): Int {
                            // The raw result code is passed through and is only logged by the
                            // callback.
                            return resultCode
                        }

                    }) {
                        LoggerImpl.d(TAG, "ActivityResultCallback statusCode($it)")
                        // The helper activity is finished before the listener is told the tab
                        // closed.
                        activity.finish()
                        listener.onInAppBrowser(ResultAPI())
                    }

                    launcher.launch(Uri.parse(data.url))
                }
                    .onFailure {
                        LoggerImpl.d(TAG, "registerForActivityResult onFailure(${it.message})")
                        activity.finish()
                        listener.onInAppBrowser(ResultAPI(-99, ResultAPI.Code.CommonUnknown, it.message))
                    }
            }

            // This reports a result when the helper activity is destroyed while isCalledFinish is
            // false.
            override fun onDestroy(activity: Activity) {
                // finish 를 하지 않았다면 강제 종료이니 콜백으로 응답
                if (this.isCalledFinish.not()) {
                    listener.onInAppBrowser(ResultAPI())
                }
            }
        })

    }
}
