/*
 * Delivers remote pushes to the device as key-value maps and checks what NotificationManager's
 * shadow shows. The noticeID value becomes the notification id, which the tests use to look each
 * one up. One test opens the notification's intent and watches the backend record the open.
 * Another taps an action button that calls a local HTTP server. A third turns off foreground
 * display and then puts it back on.
 */
package com.galvivo.push

import com.galvivo.Game
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** A remote push reaches the messaging service and is shown; opening it is reported to the server. */
@RunWith(StartupRobolectricTestRunner::class)
class IncomingPushTest : Game() {

    /**
     * The shadow is fetched again on each access, so every read sees the notifications posted up
     * to that point.
     */
    private val notifications get() = shadowOf(host.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * Every value is a string, so nested JSON such as "open" and "actions" is passed in serialized
     * form.
     */
    private fun receive(vararg data: Pair<String, String>) = device.push(JSONObject(data.toMap()))

    @Test
    fun pushIsShownAndItsOpeningReported() {
        val open = JSONObject().put("push_id", "p-42").put("campaign", "spring")
        receive("noticeID" to "42", "title" to "Gift", "msg" to "A gift is waiting", "open" to open.toString())

        val shown = notifications.getNotification(42)
        assertEquals("Gift", shown.extras.getString("android.title"))
        assertEquals("A gift is waiting", shown.extras.getString("android.text"))

        // The saved intent is what the notification would launch; building NotificationMessage
        // with it stands in for the user's tap, and the activity reports the open with the push_id
        // from "open".
        val tap = shadowOf(shown.contentIntent).savedIntent
        Robolectric.buildActivity(NotificationMessage::class.java, tap).create()
        eventually { backend.push.opens.isNotEmpty() }
        assertEquals("p-42", backend.push.opens.single().getString("push_id"))
    }

    /** An action button of the push closes it and calls its URL (in the background, through WorkManager). */
    @Test
    fun actionButtonClosesThePushAndCallsItsUrl() {
        val calls = CopyOnWriteArrayList<String>()
        // Port 0 lets the system choose a free loopback port; each request's path and query are
        // recorded and answered 200 with no body (-1).
        val site = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange -> calls += exchange.requestURI.toString(); exchange.sendResponseHeaders(200, -1); exchange.close() }
            start()
        }
        try {
            val claim = JSONObject().put("title", "Claim").put("actionType", "CURL").put("action", "http://127.0.0.1:${site.address.port}/claim?gift=7")
            receive("noticeID" to "44", "title" to "Gift", "msg" to "A gift is waiting", "actions" to JSONArray().put(claim).toString())
            val button = notifications.getNotification(44).actions.single()
            assertEquals("Claim", button.title)

            // Sending the button's PendingIntent and idling the main looper lets the handler run;
            // the notification is gone at once, but the URL call happens later, so it is polled
            // for.
            button.actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertNull(notifications.getNotification(44))
            eventually { calls.isNotEmpty() }
            // Only the path and query reach the server, so one call to /claim?gift=7 shows that
            // the action URL was used as given.
            assertEquals(listOf("/claim?gift=7"), calls)
        } finally {
            site.stop(0)
        }
    }

    /** With the remote foreground setting off, a push arriving while the game runs is not shown. */
    @Test
    fun pushIsNotShownInTheForegroundWhenTheSettingIsOff() {
        // PushSetting(false, true) turns off remote pushes while the game runs and keeps local
        // ones on; await blocks until the listener answers.
        TestHost.await { done -> Push.setForegroundPush(Push.PushSetting(false, true), object : Push.PushSettingListener {
            override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = done(result)
        }) }
        try {
            receive("noticeID" to "43", "title" to "Gift", "msg" to "A gift is waiting")
            assertNull(notifications.getNotification(43))
        } finally {
            // Remote display is put back to (true, true) in finally, so a failed assertion still
            // restores it.
            TestHost.await { done -> Push.setForegroundPush(Push.PushSetting(true, true), object : Push.PushSettingListener {
                override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = done(result)
            }) }
        }
    }
}
