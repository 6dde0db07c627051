/*
 * Re-arms stored local push alarms after a reboot and rebases their saved wall-clock times after a
 * clock change. Both branches read the map from PushResourceHandler. The boot branch shortens each
 * remaining delay by the wall-clock time that has passed and schedules the alarm on the
 * elapsed-realtime clock. The time-change branch recomputes saved times from elapsed realtime,
 * saves the map, and updates the delay timestamp in Property before writing it out.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushKeys

class DeviceStatusReceiver : BroadcastReceiver() {
    private val TAG = "DeviceStatusReceiver"

    override fun onReceive(tcontext: Context, intent: Intent) {
        // 안전한 Context 사용 (초기화되지 않은 경우 대비)
        val context = if (HiveCoreInitializer.isInitContextInitialized) {
            HiveCoreInitializer.initContext
        } else {
            // 백업으로 전달받은 컨텍스트의 applicationContext 사용
            val appContext = tcontext.applicationContext
            HiveCoreInitializer.initContext = appContext // 전역 컨텍스트 설정
            appContext
        }
        
        LoggerImpl.i(TAG, "Intent ACTION: " + intent.action)
        // --- 디바이스가 재부팅되었을 때 ---
        if (Intent.ACTION_BOOT_COMPLETED == intent.action) {
            val pushResources = PushResourceHandler.getMap()
            for (pushResource in pushResources.values) {
                // elapsed is the wall-clock time since the resource was saved. For example, a
                // resource saved at 10:00 with a 60-minute triggerAtTime, after a boot at 10:20,
                // keeps a 40-minute delay counted from the new boot's elapsedRealtime.
                val elapsed = System.currentTimeMillis() - pushResource.savedCurrentTime
                pushResource.triggerAtTime -= elapsed
                pushResource.elapsedRealtime = SystemClock.elapsedRealtime()
                
                // 리시버 생성 및 설정
                val receiverIntent = Intent(context, LocalPushReceiver::class.java)
                val alertIntent = PushResourceHandler.putIntentExtra(receiverIntent, pushResource)
                
                // Android 12 이상에서는 FLAG_IMMUTABLE 추가
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
                
                // Uses the noticeID as the request code, the same key LocalMessaging registers and
                // cancels with.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,  // 안전한 컨텍스트 사용
                    pushResource.noticeID,
                    alertIntent,
                    flags
                )

                // AlarmManager 등록
                val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
                am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 
                       pushResource.elapsedRealtime + pushResource.triggerAtTime,
                       pendingIntent)
            }
        } else if (Intent.ACTION_TIME_CHANGED == intent.action) {
            // --- 디바이스 시간이 변경되었을 때 ---
            val resourceMap = PushResourceHandler.getMap()
            for (pushResource in resourceMap.values) {
                // Converts the stored elapsedRealtime back to wall-clock time under the new clock.
                // For example, a resource recorded at elapsed 1,000 ms, with the clock now at
                // 5,000 ms, gets savedCurrentTime = now - 4,000 ms.
                pushResource.savedCurrentTime = (System.currentTimeMillis()
                        - (SystemClock.elapsedRealtime() - pushResource.elapsedRealtime))
            }
            PushResourceHandler.save(context, resourceMap)

            try {
                // Applies the same conversion to the saved delay elapsed time. A missing value
                // stores "0", and a non-numeric value throws inside the try, so
                // SAVED_DELAY_CURRENT_TIME keeps its old value.
                val elapsedTime = Property.INSTANCE.getValue(PushKeys.SAVED_DELAY_ELAPSED_TIME)
                if (elapsedTime != null) {
                    val delayedTime = (System.currentTimeMillis()
                            - (SystemClock.elapsedRealtime() - elapsedTime.toLong()))
                    Property.INSTANCE.setValue(PushKeys.SAVED_DELAY_CURRENT_TIME, delayedTime.toString())
                } else {
                    Property.INSTANCE.setValue(PushKeys.SAVED_DELAY_CURRENT_TIME, "0")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Runs on both the success and failure paths, persisting whatever Property values were
            // set.
            Property.INSTANCE.writeProperties()
        }
    }
}
