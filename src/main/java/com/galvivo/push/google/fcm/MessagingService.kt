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

        val mContext: Context = if (HiveCoreInitializer.isInitContextInitialized) {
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

            val bundle = Intent()
            for (key in data.keys) {
                LoggerImpl.dL("[FirebaseMsgService] $key = ${data[key]}")
                bundle.putExtra(key, data[key])
            }

            runCatching {
                bundle.getStringExtra("noticeID")?.let {
                    bundle.putExtra("noticeID", it.toInt())
                }

                bundle.getStringExtra("buckettype")?.let {
                    bundle.putExtra("buckettype", it.toInt())
                }

                bundle.getStringExtra("bucketsize")?.let {
                    bundle.putExtra("bucketsize", it.toInt())
                }
            }

            bundle.putExtra("isRemotePush", true)

            val convertedData = PushConfig.setReceiveDataNew(mContext, bundle)
            val extras = PushConfig.setReceiveData(mContext, convertedData) ?: return

            // 원격 푸시에 의해 push 타입을 계산해야되는지 여부. (일부는 원격 푸시에 의해 타입을 바꿔서 동작시킬수도 있다.)
            // true - 계산해야 됨, false - 계산하지 말아야함.
            val isRemotePushOperation = extras.getBooleanExtra("isRemotePushOperation", true)
            if (!isRemotePushOperation) return

            LoggerImpl.d("[FirebaseMsgService] setPushType")
            PushConfig.setPushType(mContext, extras)

            val hiveBroadcastActionString =
                extras.getStringExtra("broadcastAction") ?: ""
            if (hiveBroadcastActionString.isNotBlank()) {
                LoggerImpl.d("[FirebaseMsgService] start broadcasting : $hiveBroadcastActionString")
                val hiveBroadcastIntent = Intent(hiveBroadcastActionString).apply {
                    putExtras(extras)
                }

                LoggerImpl.d("[FirebaseMsgService] context.getPackageName() : ${mContext.packageName}")
                mContext.sendBroadcast(hiveBroadcastIntent)
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.let {
            LoggerImpl.d("[FirebaseMsgService] Message Notification Body: ${it.body}")
        }
    }
}
