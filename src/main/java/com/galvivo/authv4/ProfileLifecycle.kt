/*
 * Hosts a profile web view for one target player inside an activity. onCreate opens the profile
 * view URL with the target id appended and sends postData with it. ProfileWebCallback handles the
 * view's results, back presses go to the view, and onDestroy dismisses it unless finish was
 * already called.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.protocol.UrlManager
import com.galvivo.ui.OnActivityLifecycle

internal class ProfileLifecycle(
    private val targetPlayerId: Long,
    private val postData: String,
    private val playerInfo: AuthV4.PlayerInfo,
    private val apiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : OnActivityLifecycle() {

    lateinit var authV4WebView: AuthV4WebView

    override fun onBackPressed(): Boolean {
        return authV4WebView.onBackPressed()
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        // For example, target id 42 gives the profile view URL followed by "/42".
        authV4WebView = AuthV4WebView(
            activity,
            UrlManager.ProfileWeb.view + "/" + targetPlayerId,
            postData,
            "",
            "",
            AuthV4WebView.CloseButtonType.TYPE_THEME,
            ProfileWebCallback(playerInfo, targetPlayerId, activity, apiName, listener)
        )
        authV4WebView.show()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) {
            authV4WebView.dismiss()
        }
        super.onDestroy(activity)
    }
}
