/*
 * Logs an error and, if a listener is given, reports a setup failure. The report carries error
 * code -2, AuthV4OnRunningV1, no auto sign-in, an empty did and no providers.
 */
package com.galvivo.authv4

import android.util.Log

import com.galvivo.AuthV4
import com.galvivo.ResultAPI

internal fun reportAlreadyInitialized(setupListener: AuthV4.AuthV4SetupListener?) {
    val msg = "Auth is already initialized. Please use Auth class."
    Log.e("Hive", msg)
    setupListener?.onAuthV4Setup(ResultAPI(-2, ResultAPI.Code.AuthV4OnRunningV1, msg), false, "", arrayListOf())
}
