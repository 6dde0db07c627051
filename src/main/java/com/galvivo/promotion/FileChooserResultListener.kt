/*
 * Passes the picture chooser's result back to a WebView file-chooser callback. A failed result or
 * a missing Uri delivers null, which cancels the pick. A chosen Uri is first granted read
 * permission and then delivered as a one-element array.
 */
package com.galvivo.promotion

import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.base.HivePicture
import com.galvivo.logger.LoggerImpl

class FileChooserResultListener(private val filePathCallback: ValueCallback<Array<Uri>>?) : HivePicture.ChooserResultListener {
    override fun onChooserResult(result: ResultAPI, uri: Uri?) {
        LoggerImpl.d("""[PromotionChromeClient] HivePicture.onChooserResult()
ResultAPI: $result Uri: $uri""")
        if (!result.isSuccess || uri == null) {
            filePathCallback?.onReceiveValue(null)
        } else {
            // Read permission goes to the app's own package, granted through the most recently
            // recorded activity.
            HiveActivity.recentActivity.grantUriPermission(
                HiveActivity.recentActivity.packageName,
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            filePathCallback?.onReceiveValue(arrayOf(uri))
        }
    }
}
