/*
 * Rejects a repeated setup call. It logs the error and gives the listener, if any, error code -3
 * with AuthV4InProgress and empty setup values.
 */
package com.galvivo.authv4

import android.util.Log

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun reportSetupInProgress(setupListener: AuthV4.AuthV4SetupListener?) {
    val msg = "AuthV4 Setup is already in progress!"
    Log.e("Hive", msg)
    setupListener?.onAuthV4Setup(ResultAPI(-3, ResultAPI.Code.AuthV4InProgress, msg), false, "", arrayListOf())
}
