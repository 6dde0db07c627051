/*
 * Obtains reCAPTCHA tokens for a custom SIGNIN action and reports each outcome as an integer code
 * plus an optional token. The client is built lazily and then cached: initializeRecaptchaClient
 * fetches the remote recaptcha_info_list metadata twice, once for the enable flag and once for the
 * site key, and creates a client only when both allow it. Lookups start on the IO dispatcher,
 * while client creation and token requests run on the main dispatcher. handleFailure turns library
 * failures into codes.
 */
package com.galvivo.authv4.google.recaptcha

import com.google.android.gms.common.api.ApiException
import com.google.android.recaptcha.RecaptchaAction
import com.google.android.recaptcha.RecaptchaClient
import com.google.android.recaptcha.RecaptchaException
import com.galvivo.Configuration
import com.galvivo.HiveActivity
import com.galvivo.core.Logger
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import org.json.JSONArray
import org.json.JSONObject

@Suppress("MemberVisibilityCanBePrivate", "unused")
object Recaptcha {
    /**
     * This is set only after a successful init, so while it stays null each execute retries
     * initialization and both metadata lookups.
     */
    private var recaptchaClient: RecaptchaClient? = null

    private suspend fun getClient(): RecaptchaClient? = recaptchaClient ?: initializeRecaptchaClient()

    fun execute(completion: (result: Int, token: String?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            // The codes are 0 with a non-empty token, -1 for an empty token, the handleFailure
            // code on failure, and -3 when no client is available. The completion runs on the main
            // thread for client results but on an IO thread for -3.
            getClient()?.let { client ->
                withContext(Dispatchers.Main) {
                    client.execute(RecaptchaAction.custom("SIGNIN"))
                        .onSuccess { token ->
                            if (token.isNotEmpty()) {
                                LoggerImpl.d("[Recaptcha] execute success.")
                                completion(0, token)
                            } else {
                                LoggerImpl.w("[Recaptcha] execute token is empty.")
                                completion(-1, null)
                            }
                        }.onFailure {
                            completion(handleFailure("execute", it), null)
                        }
                }
            } ?: run {
                completion(-3, null)
            }
        }
    }

    private suspend fun initializeRecaptchaClient(): RecaptchaClient? {
        val isEnable = isRecaptchaEnable()
        val siteKey = getRecaptchaSiteKey()
        // This wraps the callback-based client creation so the IO coroutine can wait for it. Each
        // branch resumes once, guarded by isActive in case the waiting coroutine was cancelled.
        return suspendCancellableCoroutine { continuation ->
            if (isEnable && siteKey.isNotBlank()) {
                CoroutineScope(Dispatchers.Main).launch {
                    val application = HiveActivity.recentActivity.application
                    com.google.android.recaptcha.Recaptcha.getClient(application, siteKey)
                        .onSuccess {
                            LoggerImpl.d("[Recaptcha] init success.")
                            recaptchaClient = it
                            if (continuation.isActive) continuation.resume(it)
                        }.onFailure {
                            // The mapped code is discarded here, so an init failure reaches the
                            // caller of execute only as -3.
                            handleFailure("init", it)
                            if (continuation.isActive) continuation.resume(null)
                        }
                }
            } else {
                if (continuation.isActive) continuation.resume(null)
            }
        }
    }

    private suspend fun isRecaptchaEnable(): Boolean {
        val isRecaptcha = recaptchaInfoList()?.optString("is_recaptcha") ?: ""
        // Only the exact strings TRUE, true or 1 enable the feature. A missing list or key gives
        // an empty string and therefore false, as does a value such as True.
        val result = when (isRecaptcha) {
            "TRUE", "true", "1" -> true
            else -> false
        }
        Logger.d("[Recaptcha] isRecaptchaEnable: $result")
        return result
    }

    private suspend fun getRecaptchaSiteKey(): String {
        val isRecaptcha = recaptchaInfoList()?.optString("site_key") ?: ""
        Logger.d("[Recaptcha] recaptchaSiteKey: $isRecaptcha")
        return isRecaptcha
    }

    private suspend fun recaptchaInfoList(): JSONObject? {
        // This suspends until the metadata callback fires, then returns the first array element
        // whose recaptcha_type is v3_app. It returns null when no element matches or parsing
        // throws. The ResultAPI outcome is ignored, and only the data string is used.
        return suspendCancellableCoroutine { continuation ->
            Configuration.getMetaData("recaptcha_info_list", false, object : Configuration.GetMetaDataListener {
                override fun onGetMetaData(result: ResultAPI, data: String) {
                    Logger.d("[Recaptcha] recaptchaInfoList: $data")
                    val recaptchaInfo = runCatching {
                        val recaptchaJsonArray = JSONArray(data)
                        var targetObject: JSONObject? = null
                        for (index in 0 until recaptchaJsonArray.length()) {
                            val json = recaptchaJsonArray.optJSONObject(index)
                            if (json?.optString("recaptcha_type") == "v3_app") {
                                targetObject = json
                                break
                            }
                        }
                        targetObject
                    }.getOrElse { null }
                    if (continuation.isActive) continuation.resume(recaptchaInfo)
                }
            })
        }
    }

    private fun handleFailure(callFrom: String, throwable: Throwable): Int {
        // For example, an ApiException with status code 10 returns 10, and any throwable that is
        // neither an ApiException nor a RecaptchaException returns -2.
        return when (throwable) {
            is ApiException -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(${throwable.statusCode}): \n  ApiException(${throwable.status})")
                throwable.statusCode
            }
            is RecaptchaException -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(${throwable.errorCode}): \n  RecaptchaException(${throwable.errorMessage})")
                // The first error code is reported as -1, the others by their ordinal
                if (throwable.errorCode.ordinal == 0) -1 else throwable.errorCode.ordinal
            }
            else -> {
                LoggerImpl.w("[Recaptcha] $callFrom failed(-2): \n  Other failures($throwable)")
                -2
            }
        }
    }
}
