/*
 * Listens to the profile web view opened by showProfile and reports how it ended to an
 * AuthV4ShowProfileListener, either directly or after the profile is fetched again.
 */
package com.galvivo.authv4

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.authv4.webviewflow.AuthV4WebView
import com.galvivo.logger.LoggerImpl

/**
 * Ends the profile page. The player's own profile may have been edited there, so it is fetched
 * again before the caller hears of the close; another player's profile is reported closed at once.
 * A page that failed to load is reported as a web view error. The profile activity finishes in
 * every case.
 */
internal class ProfileWebCallback(
    private val playerInfo: AuthV4.PlayerInfo,
    private val targetPlayerId: Long,
    private val activity: Activity,
    private val apiName: String,
    private val listener: AuthV4.AuthV4ShowProfileListener
) : AuthV4WebView.AuthV4WebViewListener {

    override fun onWebViewFinish(scheme: String?) {
        LoggerImpl.d(AuthV4.TAG, "[showProfile] close : $scheme")
        // Only the signed-in player's own profile is fetched again, and the close is then handed
        // to ProfileFetchListener rather than to notify.
        if (targetPlayerId == playerInfo.playerId) {
            AuthV4Impl.getProfile(
                arrayListOf(playerInfo.playerId),
                ProfileFetchListener("[showProfile] profile closed.", apiName, listener)
            )
        } else {
            // ResultAPI() is the plain success result.
            notify(ResultAPI())
        }
        // notify only queues the callback on the main looper, so when this runs on the main thread
        // the activity is finished before the listener gets to run.
        activity.finish()
    }

    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
        LoggerImpl.w(AuthV4.TAG, "[showProfile] webView Error : $errorCode $description : $failingUrl")
        // The message carries the code in parentheses: error 404 with "Not Found" reads "(404) Not
        // Found".
        notify(ResultAPI(-8, ResultAPI.Code.AuthV4WebviewDialogError, "($errorCode) $description"))
        activity.finish()
    }

    private fun notify(result: ResultAPI) {
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, result.toString())
            listener.onAuthV4ShowProfile(result)
        }
    }
}
