/*
 * Singleton that starts platform actions on HiveActivity.recentActivity (the system share chooser,
 * runtime permission requests, the in-app browser and the in-app web view) and passes their
 * results back to caller listeners. Android delivers share and permission outcomes later, through
 * the host activity, so those calls keep the listener in a field. The matching onActivityResult or
 * onRequestPermissionsResult call, which the host must forward here, reads that field. Only one
 * share listener and one permission listener are held at a time, so a new call replaces any
 * pending one.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.PlatformHelper
import com.galvivo.ResultAPI
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.analytics.provider.AnalyticsProviderAdapter
import com.galvivo.authv4.appupdate.AppUpdate
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl

internal object PlatformHelperImpl {

    /**
     * Set by share before anything else and never cleared here. Both onActivityResult and the
     * chooser's launch error callback read it, so a later share replaces the listener that an
     * earlier, still-open chooser would report to.
     */
    private var mPlatformHelperListener: PlatformHelper.PlatformHelperListener? = null
    private const val REQUEST_CODE_SHARE_TEXT = 1623
    private const val REQUEST_CODE_SHARE_MEDIA = 1624
    private const val REQUEST_CODE_SHARE = 1625

    /**
     * Always answers at once with code -2, CommonNotSupported and an empty parameter string;
     * nothing is read from the launch.
     */
    fun getLaunchParameters(listener: PlatformHelper.PlatformHelperParametersListener) {
        listener.onParameters(ResultAPI(-2, ResultAPI.Code.CommonNotSupported, ""), "")
    }

    fun completeUpdate(@AppUpdate.CompleteState completeState: Int = 1) {
        AppUpdate.completeUpdate(completeState)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        LoggerImpl.d(PlatformHelper.TAG, "onActivityResult :: requestCode :  $requestCode, resultCode : $resultCode")

        when (requestCode) {
            // Only the share request codes are handled; every other request code is ignored.
            REQUEST_CODE_SHARE_TEXT, REQUEST_CODE_SHARE_MEDIA, REQUEST_CODE_SHARE -> {
                mPlatformHelperListener?.run {
                    // A cancelled chooser counts as success just like RESULT_OK, so either one
                    // leads to onShare(true) and the SHARE analytics event. Any other result code
                    // reports false with no event. If no listener is stored, nothing is reported
                    // and no event is sent.
                    if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
                        onShare(true)
                        AnalyticsImpl.sendStandardEvent(AnalyticsProviderAdapter.StandardEventType.SHARE)

                    } else {
                        onShare(false)
                    }
                }
            }
            else -> {}
        }
    }

    private var requestUserPermissionsListener: PlatformHelper.RequestUserPermissionsListener? = null
    fun requestUserPermissions(requests: List<String>, listListener: PlatformHelper.RequestUserPermissionsListener) {
        // An empty list is answered at once with -1 and two empty lists, without asking the system
        // or touching the stored listener.
        if (requests.isEmpty()) {
            listListener.onRequestUserPermissions(ResultAPI(-1, ResultAPI.Code.PlatformHelperEmptyPermissions), mutableListOf(), mutableListOf())
            return
        }

        // Stored before the request because the system answers later through
        // onRequestPermissionsResult; a second call made before that answer replaces the first
        // caller's listener.
        requestUserPermissionsListener = listListener

        try {
            // 29512 is the request code matched in onRequestPermissionsResult
            HiveActivity.recentActivity.requestPermissions(requests.toTypedArray(), 29512)
        } catch (e: Exception) {
            LoggerImpl.w(PlatformHelper.TAG, e.toString())

            // On a failed request the caller gets -6 with empty lists, and the listener is cleared
            // so that a later result for this code finds nothing to call.
            listListener.onRequestUserPermissions(ResultAPI(-6, ResultAPI.Code.CommonUnknown), mutableListOf(), mutableListOf())
            requestUserPermissionsListener = null
        }
    }


    fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        LoggerImpl.d(PlatformHelper.TAG, "requestUserPermissionResult")


        when (requestCode) {
            29512 -> {
                val granted = hashSetOf<String>()
                val denied = hashSetOf<String>()


                // Permissions and grantResults are paired by index, and any result other than
                // PERMISSION_GRANTED counts as denied. The sets drop duplicates, so [CAMERA,
                // CAMERA] with both granted yields a single granted entry.
                permissions.forEachIndexed { index, permission ->
                    LoggerImpl.d(PlatformHelper.TAG, "$permission : (${grantResults[index]}), ${if (grantResults[index] == PackageManager.PERMISSION_GRANTED) "granted" else "denied"}.")
                    if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        granted.add(permission)
                    } else {
                        denied.add(permission)
                    }
                }

                // Reported as Success even when every permission was denied; clearing the listener
                // afterwards means each request gets at most one callback.
                requestUserPermissionsListener?.run { onRequestUserPermissions(ResultAPI(0, ResultAPI.Code.Success), ArrayList(granted), ArrayList(denied)) }
                requestUserPermissionsListener = null
            }
            else -> {}
        }

    }

    fun share(platformShare: PlatformShare?, listener: PlatformHelper.PlatformHelperListener) {
        // Stored even when platformShare is null, so onActivityResult can still find it.
        mPlatformHelperListener = listener

        if (platformShare == null) {
            listener.onShare(false)
            return
        }

        val intent = Intent()
        var subject: String? = platformShare.subject
        // A blank or empty subject falls back to "Share", which also becomes the chooser title.
        subject = if (subject.isNullOrBlank()) {
            null
        } else {
            subject
        }
        subject = subject ?: "Share"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)

        when (platformShare.shareType) {
            PlatformShare.SHARE_TEXT -> {
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_TEXT, platformShare.text)
                intent.type = "text/plain"
            }

            PlatformShare.SHARE_MEDIA -> {
                // The text goes in as a one-item list rather than a single string.
                intent.action = Intent.ACTION_SEND_MULTIPLE
                val shareTexts = arrayListOf<String>()
                shareTexts.add(platformShare.text)
                intent.putExtra(Intent.EXTRA_TEXT, shareTexts)

                val mediaUris = arrayListOf<Uri>()
                for (media in platformShare.media) {
                    // An entry that throws while parsing is skipped silently, and the remaining
                    // entries are still shared.
                    runCatching {
                        val uri = Uri.parse(media)
                        if (uri != null) {
                            mediaUris.add(uri)
                        }
                    }
                }

                LoggerImpl.v("uris to string() : $mediaUris")

                // With no usable URI, nothing is launched and the listener hears false.
                if (mediaUris.isNullOrEmpty()) {

                    listener.onShare(false)
                    return
                }
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mediaUris)
                intent.setDataAndType(mediaUris[0], "image/*")
            }
        }
        // Assigning the flags replaces any set earlier; the read grant lets the receiving app open
        // the content URIs.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        val chooserIntent = Intent.createChooser(intent, subject)
        // Launched under REQUEST_CODE_SHARE, so the outcome arrives in onActivityResult; if the
        // launch fails, the stored listener gets false.
        HiveActivity.recentActivity.startActivityForResultCatching(chooserIntent, REQUEST_CODE_SHARE, onError = {
            mPlatformHelperListener?.onShare(false)
        })
    }

    fun showInAppBrowser(param: PlatformHelper.InAppBrowserParam, listener: PlatformHelper.InAppBrowserListener) {
        val url = param.url
        val navigationColor = param.navigationColor
        val urlBarHiding = param.urlBarHiding
        val autoRedirectToExternalBrowser = param.autoRedirectToExternalBrowser

        // The param fields are repacked into InAppBrowserData, and the browser's result is passed
        // to the caller unchanged.
        InAppBrowser.show(HiveActivity.recentActivity, InAppBrowserData(url, autoRedirectToExternalBrowser, navigationColor, urlBarHiding), object : InAppBrowser.InAppBrowserListener {
            override fun onInAppBrowser(result: ResultAPI) {
                listener.onInAppBrowser(result)
            }
        })
    }

    fun showInAppWebView(param: PlatformHelper.InAppWebViewParam, listener: PlatformHelper.InAppWebViewListener) {
        InAppWebView(HiveActivity.recentActivity, param).show(listener)
    }

}
