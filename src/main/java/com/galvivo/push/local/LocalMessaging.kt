/*
 * Schedules and cancels local push alarms through AlarmManager and keeps each push's data in
 * PushResourceHandler, keyed by noticeID. Register and unregister requests are queued and run one
 * at a time on a single background thread, so a cancel issued after a register for the same id
 * runs after it. On first use of the object, each stored resource is re-armed from its saved
 * elapsedRealtime and triggerAtTime.
 */
package com.galvivo.push.local

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

object LocalMessaging {
    /**
     * Backed by one thread, so launched tasks never overlap.
     */
    private val scope = CoroutineScope(Executors.newSingleThreadExecutor().asCoroutineDispatcher())
    private val registerQueue = ConcurrentLinkedQueue<Runnable>()

    init {
        loadConfig()
    }

    /**
     * Each call offers one task and launches one coroutine that polls one task, so on the single
     * thread tasks run in FIFO order. runCatching discards any exception a task throws.
     */
    private fun addRegisterQueue(task: Runnable) {
        registerQueue.runCatching {
            offer(task)
        }
        scope.launch {
            registerQueue.runCatching { poll()?.run() }
        }
    }

    /**
     * Runs once from init. Because the noticeID is the request code, an alarm already set for the
     * same id is replaced rather than duplicated.
     */
    private fun loadConfig() {
        LoggerImpl.d(PushConfig.TAG, "loadConfig")
        val context = Configuration.context
        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val pushResources = PushResourceHandler.getMap()
        for (pushResource in pushResources.values) {
            // 리시버 생성 및 설정
            val receiverIntent = Intent(context.applicationContext, LocalPushReceiver::class.java)
            val alertIntent = PushResourceHandler.putIntentExtra(receiverIntent, pushResource)
            
            // Android 12 이상에서는 FLAG_IMMUTABLE 추가
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
            
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                pushResource.noticeID,
                alertIntent,
                flags
            )
            
            // AlarmManager 등록
            alarmManager[AlarmManager.ELAPSED_REALTIME_WAKEUP, pushResource.elapsedRealtime + pushResource.triggerAtTime] = pendingIntent
        }
    }

    /**
     * Schedules the alarm of a local push.
     * @param localPush data being sent with the local push.
     */
    fun registerLocalpush(localPush: Push.LocalPush) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "registerLocalPush start : " + localPush.noticeID)

            val context = Configuration.context

            //Create new intent
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)

            val elapsedRealtime = SystemClock.elapsedRealtime()
            val currentTimeMillis = System.currentTimeMillis()
            // after is in seconds; for example, 60 becomes 60,000 ms, so the alarm fires at
            // elapsedRealtime + 60,000.
            val after = localPush.after * 1000

            //Convert PushData into pushResource
            val pushResource = PushResource(
                context.packageName,
                elapsedRealtime,
                currentTimeMillis,
                after
            )
            pushResource.setData(localPush)

            //Save pushResource to Key-val Storage
            PushResourceHandler.add(context.applicationContext, pushResource.noticeID, pushResource)

            //Put PushResource into Intent
            val i = PushResourceHandler.putIntentExtra(intent, pushResource)

            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext,
                pushResource.noticeID,
                i,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            val am = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // setAndAllowWhileIdle lets the alarm fire while the device is in Doze, unlike the set
            // used by loadConfig and the boot receiver.
            am.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedRealtime + after, pendingIntent)
        }
    }

    /**
     * Only enqueues one cancel per stored resource; the cancels themselves run later on the queue
     * thread.
     */
    fun unRegisterAllLocalPush() {
        LoggerImpl.i(Push.TAG, "unRegisterAllLocalPush start")
        val pushResources = PushResourceHandler.getMap()
        for (pushResource in pushResources.values) {
            unRegisterLocalpush(pushResource.noticeID)
        }
    }

    /**
     * Cancels the alarm of a local push.
     * @param noticeID the noticeID linked to the alarm to be canceled.
     */
    fun unRegisterLocalpush(noticeID: Int) {
        addRegisterQueue {
            LoggerImpl.d(Push.TAG, "unRegisterLocalPush start : $noticeID")
            //Reference to context
            val context = Configuration.context

            //Create intent that was created before.
            val intent = Intent(context.applicationContext, LocalPushReceiver::class.java)

            //Create PendingIntent, like the one created before
            val pendingIntent = PendingIntent.getBroadcast(
                context.applicationContext, noticeID, intent, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else {
                    PendingIntent.FLAG_UPDATE_CURRENT
                }
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

            //Remove the pushResource from Key-Val Storage
            PushResourceHandler.remove(context, noticeID)

            //Cancel alarm
            am.cancel(pendingIntent)
        }
    }

    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        // A null list is ignored; each id is queued as a separate cancel task.
        if (noticeIDs == null) return;
        for (notice in noticeIDs) {
            unRegisterLocalpush(notice);
        }
    }
}
