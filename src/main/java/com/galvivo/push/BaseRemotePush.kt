/*
 * Shared base for remote-push providers, tying the activity lifecycle and login state to
 * device-token registration. Most hooks are empty. onStart retries registration while
 * isRequireSendToken is set, and onLogin and onLogout drop the cached account and re-register.
 * registerToken stops early under the under-13 age gate; otherwise it sends through
 * PushNetwork.tokens. It sets isRequireSendToken from that call's result and again from the
 * callback's success, so a failed send is retried on the next start. checkForAvailability tells
 * whether a class can be loaded by name.
 */
package com.galvivo.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.galvivo.Push
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

internal abstract class BaseRemotePush(val context: Context, val remotePushType: PushImpl.RemotePushType) {
    /**
     * Set by initialize and passed to every token send until login or logout clears it.
     */
    private var cachedAccount: HiveLifecycle.HiveAccount? = null
    var isInitializedPush: Boolean = false
    var isRequireSendToken: Boolean = false
    var packageName: String? = null
    var isEnablePush: Boolean = true
    var baseRemotePushContext: Context = context

    open fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        this.cachedAccount = cachedAccount
    }

    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
    }

    open fun onNewIntent(activity: Activity, intent: Intent?) {
    }

    open fun onResume(activity: Activity) {
    }

    open fun onPause(activity: Activity) {
    }

    open fun onDestroy() {
    }

    open fun onStart(activity: Activity) {
        // A retry happens only when an earlier registration reported failure; a successful send
        // clears the flag, so restarts send nothing.
        if (isRequireSendToken) registerToken(null, "resume")
    }

    open fun onStop(activity: Activity) {
    }

    open fun onLogin() {
        // The account is cleared before registering, so the send after login no longer carries the
        // previously cached account.
        cachedAccount = null
        registerToken(null, "login")
    }

    open fun onLogout() {
        cachedAccount = null
        registerToken(null, "logout")
    }

    fun registerToken(
        remotePush: Push.RemotePush?,
        logMessage: String
    ) {
        LoggerImpl.dL(Push.TAG, """
            [PushImpl::registerToken]
            remotePush     : $remotePush
            remotePushType : $remotePushType
            logMessage     : $logMessage
            
        """.trimIndent())

        // The caller's name is captured here, before the asynchronous callback, so the callback
        // log reports it.
        val currMethod = LoggerImpl.getCallMethodName(2)
        // An early return leaves isRequireSendToken unchanged, so each onStart calls again and
        // stops at this check again.
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[registerToken] Push can't use because of age gate under 13 rule.")
            return
        }
        // A false return from tokens sets the flag at once; the callback then overwrites it with
        // the negation of the response's success.
        isRequireSendToken = !PushNetwork.tokens(cachedAccount, remotePush, remotePushType, logMessage) {
            isRequireSendToken = !it.response.isSuccess
            LoggerImpl.apiCallbackLog(Push.TAG, currMethod, it.response.result.toString())
        }
    }

    fun checkForAvailability(className: String): Boolean {
        var result = false
        try {
            Log.d("Hive/Push", "checkIfServiceAvailable of <$className>")
            // When the class is absent, Class.forName throws ClassNotFoundException, which is
            // caught and gives false.
            Class.forName(className)
            result = true
            Log.d("Hive/Push", "checkIfServiceAvailable true : $className")
        } catch (e: Exception) {
            Log.d("Hive/Push", "checkIfServiceAvailable return false")
            Log.d("Hive/Push", "checkIfServiceAvailable false : $className")
        }
        return result
    }
}
