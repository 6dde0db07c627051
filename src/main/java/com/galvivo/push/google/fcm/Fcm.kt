/*
 * Acts as the FCM backend for remote push. initialize first fetches FCM settings from the server
 * through PushNetwork.fcmInfo. On success it builds a named FirebaseApp from those settings and
 * asks Firebase Messaging for a token. Once a non-blank token arrives, it stores the token and the
 * sender id in Property and calls registerToken. The FirebaseApp is built once and kept in
 * firebaseApp for later calls.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.pushv4.FcmInfo
import com.galvivo.push.BaseRemotePush
import com.galvivo.push.PushImpl
import com.galvivo.push.PushKeys
import com.galvivo.push.PushNetwork
import com.galvivo.standalone.HiveLifecycle

internal class Fcm(context: Context, remotePushType: PushImpl.RemotePushType) :
    BaseRemotePush(context, remotePushType) {
    /**
     * This is cached so FirebaseApp.initializeApp runs only once per instance, because
     * initializing a second app under the same name throws.
     */
    private var firebaseApp: FirebaseApp? = null

    init {
        isEnablePush = true
        // getFirebaseApp passes this context to FirebaseApp.initializeApp, so it has to be set
        // here before initialize can run.
        baseRemotePushContext = context
        LoggerImpl.d(Push.TAG, "FCM enable.")
    }

    /**
     * Blank server values fall back: apiKey to UrlManager.Fcm.apiKey, and the project and
     * application ids to fixed strings. The sender id is set only when it is not blank. A cached
     * app is returned as is, even if a later fcmInfo holds different values.
     */
    private fun getFirebaseApp(fcmInfo: FcmInfo): FirebaseApp =
        firebaseApp ?: run {
            val currentApiKey =
                fcmInfo.response.apiKey.ifBlank { null }
                    ?: UrlManager.Fcm.apiKey
            val currentProjectId = fcmInfo.response.projectId.ifBlank { null } ?: "YOUR_FIREBASE_PROJECT_ID"
            val currentApplicationId =
                fcmInfo.response.applicationId.ifBlank { null }
                    ?: "YOUR_FIREBASE_APPLICATION_ID"

            val currentSenderId = fcmInfo.response.senderId

            val options =
                FirebaseOptions
                    .Builder()
                    .apply {
                        setApiKey(currentApiKey)
                        setProjectId(currentProjectId)
                        setApplicationId(currentApplicationId)
                        if (currentSenderId.isNotBlank()) {
                            setGcmSenderId(currentSenderId)
                        }
                    }.build()
            FirebaseApp.initializeApp(baseRemotePushContext, options, "hivesdkfcm").also { firebaseApp = it }
        }

    override fun initialize(cachedAccount: HiveLifecycle.HiveAccount?) {
        super.initialize(cachedAccount)

        // The callback gives up when the request failed, or when the info is invalid and the
        // sender id is also empty. Invalid info that still has a sender id goes on.
        PushNetwork.fcmInfo { fcmInfo ->
            if (fcmInfo.response.isFailure || (fcmInfo.response.isInvalidFcmInfo && fcmInfo.response.isEmptySenderId)) {
                LoggerImpl.w(
                    Push.TAG,
                    """
                    [FCM initialize] <PushNetwork.fcmInfo> failed
                        reason: ${fcmInfo.response.reason}
                        isInvalidFcmInfo: ${fcmInfo.response.isInvalidFcmInfo}
                        isEmptySenderId: ${fcmInfo.response.isEmptySenderId}
                        """.trimIndent(),
                )

                return@fcmInfo
            }

            LoggerImpl.d(Push.TAG, "[FCM initialize] <PushNetwork.fcmInfo> success")

            // init FCM
            try {
                // These stored values are only logged; the old sender id is never compared with
                // the new one.
                val fcmRegId = Property.INSTANCE.getValue(PushKeys.REGID_FCM)
                val oldSenderIds = Property.INSTANCE.getValue(PushKeys.FCM_SENDER_ID)
                val newSenderIds = fcmInfo.response.senderId

                LoggerImpl.d(
                    Push.TAG,
                    """
                        [FCM initialize] - RegistrationId : $fcmRegId
                                           old senderIDs : $oldSenderIds
                                           new senderIDs : $newSenderIds
                        """.trimIndent(),
                )

                // runCatching catches errors thrown while building the app or requesting the
                // token. The outer try covers the Property reads before it.
                runCatching {
                    LoggerImpl.d(Push.TAG, "[FCM initialize] : register")
                    FirebaseMessaging
                        .getInstance(getFirebaseApp(fcmInfo))
                        .token
                        .addOnCompleteListener { task ->
                            if (task.isSuccessful) {
                                // This runs when the token task finishes, which can be long after
                                // initialize has returned.
                                val token = task.result
                                LoggerImpl.iL(Push.TAG, "[FCM initialize] - FirebaseMessaging token : $token")
                                LoggerImpl.iR(Push.TAG, "[FCM initialize] - FirebaseMessaging token(length) : ${token.length}")
                                // A blank token stores nothing and skips registration.
                                if (token.isNullOrBlank()) {
                                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : is Blank")
                                } else {
                                    // Both values are set before writeProperties persists them,
                                    // and registerToken runs only after the token is saved.
                                    Property.INSTANCE.setValue(PushKeys.FCM_SENDER_ID, newSenderIds)
                                    Property.INSTANCE.setValue(PushKeys.REGID_FCM, token)
                                    Property.INSTANCE.writeProperties()

                                    // token 을 등록한다.
                                    registerToken(null, "initialize")
                                }
                            } else {
                                runCatching {
                                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : ${task.exception}")
                                }.onFailure {
                                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize throw : $it")
                                }
                            }
                        }
                }.onFailure { fwThr ->
                    fwThr.printStackTrace()
                    LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FirebaseMessaging getToken. : $fwThr")
                }
            } catch (thr: Exception) {
                LoggerImpl.w(Push.TAG, "[FCM initialize] - failed to FCM initialize : $thr")
            }
        }
    }
}
