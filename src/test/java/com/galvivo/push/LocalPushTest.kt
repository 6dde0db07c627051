package com.galvivo.push

import com.galvivo.Game
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.push.local.DeviceStatusReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Local notifications, registered and unregistered; their alarms fire the receiver, which shows them. */
@RunWith(StartupRobolectricTestRunner::class)
class LocalPushTest : Game() {

    private val alarms: ShadowAlarmManager get() = shadowOf(host.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The notice ids whose alarms are set. */
    private fun armed() = alarms.scheduledAlarms.map { shadowOf(it.operation).requestCode }.toSet()

    private fun register(id: Int, afterSeconds: Long = 60): Pair<ResultAPI, Push.LocalPush?> {
        val push = Push.LocalPush().apply { noticeID = id; title = "Energy $id"; msg = "Your energy is full"; after = afterSeconds }
        return TestHost.await { done -> Push.registerLocalPush(push, object : Push.LocalPushListener {
            override fun onRegisterLocalPush(result: ResultAPI, localPush: Push.LocalPush?) = done(result to localPush)
        }) }
    }

    @Test
    fun alarmAtItsTimeShowsTheNotification() {
        val registered = register(7, afterSeconds = 60)
        assertTrue(registered.first.isSuccess)
        eventually { armed() == setOf(7) }
        val alarm = alarms.scheduledAlarms.single()
        assertEquals((SystemClock.elapsedRealtime() + 60_000).toDouble(), alarm.triggerAtTime.toDouble(), 5_000.0)

        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        val shown = notifications.getNotification(7)
        assertEquals("Energy 7", shown.extras.getString("android.title"))
        assertEquals("Your energy is full", shown.extras.getString("android.text"))
    }

    @Test
    fun pushTurnedOffShowsNoLocalNotification() {
        register(8)
        eventually { armed() == setOf(8) }
        PushImpl.setPush(PushImpl.UsePushType.USE_FALSE.value)
        try {
            alarms.fireAlarm(alarms.scheduledAlarms.single())
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(notifications.allNotifications.isEmpty())
        } finally {
            PushImpl.setPush(PushImpl.UsePushType.USE_TRUE.value)
        }
    }

    @Test
    fun unregisteringCancelsTheAlarms() {
        (1..4).forEach { register(it) }
        eventually { armed() == setOf(1, 2, 3, 4) }
        Push.unregisterLocalPush(1)
        eventually { armed() == setOf(2, 3, 4) }
        Push.unregisterLocalPushes(arrayListOf(2, 3))
        eventually { armed() == setOf(4) }
        Push.unregisterAllLocalPushes()
        eventually { armed().isEmpty() }
    }

    /** After a reboot the pushes not yet fired are armed again; a fired one is not. */
    @Test
    fun rebootArmsTheUnfiredPushesAgain() {
        register(1)
        register(2)
        eventually { armed() == setOf(1, 2) }
        alarms.fireAlarm(alarms.scheduledAlarms.first { shadowOf(it.operation).requestCode == 1 })
        shadowOf(Looper.getMainLooper()).idle()
        ShadowAlarmManager.reset()

        DeviceStatusReceiver().onReceive(host, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(setOf(2), armed())
    }
}
