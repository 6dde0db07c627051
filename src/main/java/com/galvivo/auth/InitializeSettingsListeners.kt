/*
 * Builds the Runnables that deliver each outcome of settings initialization to an
 * AuthInitializeListener: already set up, already in progress, configuration parse error, or the
 * final result. Nothing is logged or reported until the caller runs the returned Runnable, and
 * every error path hands the listener a null AuthInitResult.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

/**
 * The answers initializeSettingsInternal posts to the main thread. A null listener only logs.
 */
internal fun initializeSettingsOnAlreadySetUp(initializeListener: AuthDataInterface.AuthInitializeListener?) = Runnable {
    val msg = "AuthV4 is already set up. Please use AuthV4 class."
    LoggerImpl.e(AuthDataInterface.TAG, msg)
    initializeListener?.onAuthInitialize(ResultAPI(-2, ResultAPI.Code.CommonNotSupported, msg), null)
}

/**
 * Unlike the -2 and -1 errors, this result is built from its code alone and is logged as a
 * warning, not an error.
 */
internal fun initializeSettingsOnInProgress(initializeListener: AuthDataInterface.AuthInitializeListener?) = Runnable {
    val msg = "initializing is in progress."
    LoggerImpl.w(AuthDataInterface.TAG, msg)
    initializeListener?.onAuthInitialize(ResultAPI(ResultAPI.Code.ExistSameAction, msg), null)
}

internal fun initializeSettingsOnParseError(initializeListener: AuthDataInterface.AuthInitializeListener?) = Runnable {
    val msg = "parse error - check configuration xml file"
    LoggerImpl.e(AuthDataInterface.TAG, msg)
    initializeListener?.onAuthInitialize(ResultAPI(-1, ResultAPI.Code.AuthV4InvalidConfigurationXml, msg), null)
}

/**
 * Passes the initialize result on to the caller's listener, logged under the caller's name.
 */
internal fun initializeSettingsOnAuthInitialize(
    fnName: String,
    result: ResultAPI,
    initializeListener: AuthDataInterface.AuthInitializeListener?,
    authInitResult: AuthDataInterface.AuthInitResult?
) = Runnable {
    // The callback log is written before the listener runs.
    LoggerImpl.apiCallbackLog(AuthDataInterface.TAG, fnName, result.toString())
    initializeListener?.onAuthInitialize(result, authInitResult)
}
