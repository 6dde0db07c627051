/*
 * Sits between a permission view data request and the caller's listener. It normalises two pairs
 * of result codes before logging and forwarding them.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.Permission
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * Maps legacy Auth result codes to their AuthV4 equivalents, logs the callback
 * and forwards it to the wrapped listener.
 */
internal class PermissionViewDataCallback(private val fApiName: String, private val listener: Permission.PermissionViewDataListener) : Permission.PermissionViewDataListener {
    override fun onPermissionViewData(result: ResultAPI, data: Permission.PermissionViewData?) {
        // Each pair collapses to its AuthV4 code inside a new ResultAPI with error code 0, and the
        // original message is not passed into it. Any other result passes through unchanged.
        val callbackResult = when (result.code) {
            ResultAPI.Code.AuthSkipPermissionView,
            ResultAPI.Code.AuthV4SkipPermissionView -> {
                ResultAPI(0, ResultAPI.Code.AuthV4SkipPermissionView)
            }
            ResultAPI.Code.AuthInProgressRequestPermissionViewData,
            ResultAPI.Code.AuthV4InProgress -> {
                ResultAPI(0, ResultAPI.Code.AuthV4InProgress)
            }
            else -> {
                result
            }
        }

        // When data is null, the elvis falls back to an empty string, so only the result is
        // logged.
        LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, "$callbackResult${data?.toString() ?: ""}")
        listener.onPermissionViewData(callbackResult, data)
    }
}
