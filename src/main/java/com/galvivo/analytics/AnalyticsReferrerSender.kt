/*
 * Obtains the Play Store install referrer through InstallReferrerClient and can forward the stored
 * referrer to a third-party tracking path. playServiceReferrerStart reports its outcome only
 * through the listener: the referrer string on success, and null on any error code, exception or
 * service disconnect. sendToThirdParty reads the referrer saved under auth.referrer in Property
 * and wraps it in an INSTALL_REFERRER intent for AnalyticsImpl. It then records that the referrer
 * was sent, so later calls do nothing.
 */
package com.galvivo.analytics

import android.content.Context
import android.content.Intent
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl

object AnalyticsReferrerSender {

    /**
     * Returns the value stored in Property, not the result of a live InstallReferrerClient query.
     */
    fun getReferrer() = Property.INSTANCE.getValue("auth.referrer")

    fun playServiceReferrerStart(context: Context,
                                 listener: (String?) -> Unit
    ) {
        LoggerImpl.d(
            "[AnalyticsReferrerSender] isExistInstallReferrerClient(true)"
        )
        // Errors thrown while building the client or starting the connection are caught below and
        // reported as a null referrer.
        try {
            val referrerClient = InstallReferrerClient.newBuilder(context).build()
            referrerClient.startConnection(object : InstallReferrerStateListener {
                override
                fun onInstallReferrerSetupFinished(responseCode: Int) {
                    when (responseCode) {
                        InstallReferrerClient.InstallReferrerResponse.OK -> {
                            // Reading the referrer can still throw after an OK setup, so it is
                            // wrapped; success and failure each call the listener once.
                            val result = runCatching { referrerClient.installReferrer.installReferrer }
                            if (result.isSuccess) {
                                val response = result.getOrNull()
                                LoggerImpl.dL("[AnalyticsReferrerSender] InstallReferrerClient response OK \n  " + response)
                                LoggerImpl.dR("[AnalyticsReferrerSender] InstallReferrerClient response OK")
                                listener(response)
                            }
                            result.onFailure {
                                LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient response OK. but failed getInstallReferrer\nthrowable: " + it.message)
                                listener(null)
                            }
                        }
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED,
                        InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED,
                        InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE,
                        InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
                            LoggerImpl.w(
                                "[AnalyticsReferrerSender] InstallReferrerClient response FAILED (" + responseCode + ")"
                            )
                            listener(null)
                        }
                        else -> {
                            LoggerImpl.w(
                                "[AnalyticsReferrerSender] InstallReferrerClient response FAILED else (" + responseCode + ")"
                            )
                            listener(null)
                        }
                    }
                    // Closes the connection after every setup result, but only when the client
                    // reports it is ready.
                    if (referrerClient.isReady) {
                        referrerClient.endConnection()
                    }
                }

                override
                fun onInstallReferrerServiceDisconnected() {
                    LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrer Service Disconnected")
                    // A disconnect also reports null, so callers must handle null as a possible
                    // result.
                    listener(null)
                }
            })
        } catch (exception: Exception) {
            LoggerImpl.w("[AnalyticsReferrerSender] InstallReferrerClient Exception: " + exception)
            listener(null)
        }
    }

    internal fun sendToThirdParty(context: Context) {
        LoggerImpl.i("[AnalyticsReferrerSender] send")
        // Forwarding happens only when the flag is exactly the string "false"; an absent flag or
        // any other value skips it.
        if ("false" == Property.INSTANCE.getValue("auth.is_sent_referrer_to_third_party")) {
            LoggerImpl.i("[AnalyticsReferrerSender] Send Referrer to 3rd-party tracking module")
            val referer = Intent()
            // The action matches the Play Store install-referrer broadcast and the referrer goes
            // in the "referrer" extra. The intent is passed directly to AnalyticsImpl rather than
            // broadcast.
            referer.action = "com.android.vending.INSTALL_REFERRER"
            referer.putExtra("referrer", getReferrer())
            AnalyticsImpl.onReferrerReceive(context, referer)

            // Setting and persisting the flag after forwarding makes later calls skip the send.
            Property.INSTANCE.setValue("auth.is_sent_referrer_to_third_party", "true")
            Property.INSTANCE.writeProperties()
        }
    }
}
