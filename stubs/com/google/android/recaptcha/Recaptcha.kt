// Stand-in for reCAPTCHA Enterprise for Android (com.google.android.recaptcha), which needs Google's
// service and cannot run here. A client for a non-blank site key answers each action with a plain token
// made for that site key and action.
package com.google.android.recaptcha

import android.app.Application
import java.util.UUID

object Recaptcha {
    suspend fun getClient(application: Application, siteKey: String, timeout: Long = 10000L): Result<RecaptchaClient> =
        if (siteKey.isBlank()) {
            Result.failure(RecaptchaException(RecaptchaErrorCode.INVALID_SITEKEY, "site key is blank"))
        } else {
            Result.success(RecaptchaClient(siteKey))
        }
}

class RecaptchaClient internal constructor(private val siteKey: String) {
    suspend fun execute(action: RecaptchaAction, timeout: Long = 10000L): Result<String> =
        Result.success("$siteKey.${action.action}.${UUID.randomUUID()}")
}

class RecaptchaAction private constructor(val action: String) {
    companion object {
        fun custom(customAction: String): RecaptchaAction = RecaptchaAction(customAction)
    }
}

enum class RecaptchaErrorCode {
    UNKNOWN_ERROR,
    NETWORK_ERROR,
    INVALID_SITEKEY,
    INVALID_KEYTYPE,
    INVALID_PACKAGE_NAME,
    INVALID_ACTION,
    INTERNAL_ERROR,
}

class RecaptchaException(val errorCode: RecaptchaErrorCode, val errorMessage: String = errorCode.name) :
    Exception(errorMessage)
