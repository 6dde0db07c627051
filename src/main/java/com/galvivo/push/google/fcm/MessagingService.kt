/*
 * Receives FCM messages, skips uninstall-tracking pings and turns the data payload into Intent
 * extras. Those extras pass through PushConfig.setReceiveDataNew and setReceiveData, then
 * setPushType. They are finally broadcast under the action named in broadcastAction. A
 * notification payload is only logged.
 */
package com.galvivo.push.google.fcm

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig

/**
 * FCM Push 메시지를 수신하는 Service
 */
@SuppressLint("MissingFirebaseInstanceTokenRefresh")
class MessagingService : FirebaseMessagingService() {
    /**
     * Returns true when the data holds any of the uninstall-tracking keys below. Such messages are
     * dropped before any other work.
     */
    private fun isUninstallTrackingPush(remoteMessage: RemoteMessage) =
        with(remoteMessage.data) {
            // appsflyer uninstall tracking push
            containsKey("af-uinstall-tracking") ||
                // airbridge uninstall tracking push
                containsKey("airbridge-uninstall-tracking") ||
                // adjust uninstall tracking push
                containsKey("adjust_purpose")
        }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        if (isUninstallTrackingPush(remoteMessage)) {
            LoggerImpl.d("[FirebaseMsgService] Message data uninstall tracking data : ${remoteMessage.data}")
            return
        }

        // Falls back to the service's own context when the core initializer has not set one. It
        // stores that context's application context for later calls.
        val context: Context = if (HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext
        } else {
            baseContext.also {
                HiveCoreInitializer.initContext = it.applicationContext
            }
        }

        LoggerImpl.dL("[FirebaseMsgService] From: ${remoteMessage.from}")
        LoggerImpl.dR("[FirebaseMsgService] From")

        val data = remoteMessage.data
        if (data.isNotEmpty()) {
            LoggerImpl.dL("[FirebaseMsgService] Message data payload: $data")
            LoggerImpl.dR("[FirebaseMsgService] Message data payload")

            val intent = Intent()
            for (key in data.keys) {
                LoggerImpl.dL("[FirebaseMsgService] $key = ${data[key]}")
                // Every value goes in as a String; the numeric fields are converted below.
                intent.putExtra(key, data[key])
            }

            // Each field that holds an integer string is replaced by an Int, for example "12"
            // becomes 12. A value that is not a number throws and runCatching swallows it, so that
            // field and the ones after it stay strings.
            runCatching {
                intent.getStringExtra("noticeID")?.let {
                    intent.putExtra("noticeID", it.toInt())
                }

                intent.getStringExtra("buckettype")?.let {
                    intent.putExtra("buckettype", it.toInt())
                }

                intent.getStringExtra("bucketsize")?.let {
                    intent.putExtra("bucketsize", it.toInt())
                }
            }

            // Marks the intent as received through remote push before PushConfig reads it.
            intent.putExtra("isRemotePush", true)

            val convertedData = PushConfig.setReceiveDataNew(context, intent)
            // A null result from setReceiveData ends handling with no push type set and no
            // broadcast sent.
            val extras = PushConfig.setReceiveData(context, convertedData) ?: return

            // 원격 푸시에 의해 push 타입을 계산해야되는지 여부. (일부는 원격 푸시에 의해 타입을 바꿔서 동작시킬수도 있다.)
            // true - 계산해야 됨, false - 계산하지 말아야함.
            val isRemotePushOperation = extras.getBooleanExtra("isRemotePushOperation", true)
            if (!isRemotePushOperation) return

            LoggerImpl.d("[FirebaseMsgService] setPushType")
            PushConfig.setPushType(context, extras)

            val hiveBroadcastActionString =
                extras.getStringExtra("broadcastAction") ?: ""
            // A blank or missing action sends no broadcast. Otherwise all extras go out in an
            // implicit broadcast under that action.
            if (hiveBroadcastActionString.isNotBlank()) {
                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $hiveBroadcastActionString")
                val hiveBroadcastIntent = Intent(hiveBroadcastActionString).apply {
                    putExtras(extras)
                }

                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : ${context.packageName}")
                context.sendBroadcast(hiveBroadcastIntent)
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: ${it.body}")
        }
    }
}
