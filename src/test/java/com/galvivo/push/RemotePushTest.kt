/*
 * Covers the push settings API: remote consent and its registration at the backend, the foreground
 * display setting, refusals under the under-13 age gate, and the notification permission request.
 * remote and setting turn listener callbacks into result pairs that TestHost.await blocks on. The
 * backend's device record is read to see what the client sent. Tests that change the foreground
 * setting set it back to (true, true), the value read in the age gate test.
 */
package com.galvivo.push

import com.galvivo.Game
import android.Manifest
import com.galvivo.Configuration
import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Remote push consent and token, foreground display setting, notification permission. */
@RunWith(StartupRobolectricTestRunner::class)
class RemotePushTest : Game() {

    /**
     * Each adapter passes the result and payload as one pair to done, which completes the
     * surrounding TestHost.await.
     */
    private fun remote(done: (Pair<ResultAPI, Push.RemotePush?>) -> Unit) = object : Push.RemotePushListener {
        override fun onPushToken(result: ResultAPI, remotePush: Push.RemotePush?) = done(result to remotePush)
    }

    private fun setting(done: (Pair<ResultAPI, Push.PushSetting?>) -> Unit) = object : Push.PushSettingListener {
        override fun onPushSetting(result: ResultAPI, pushSetting: Push.PushSetting?) = done(result to pushSetting)
    }

    /**
     * single() fails unless exactly one device is registered for the app, so a second registration
     * would also fail these checks.
     */
    private fun device() = backend.push.devices(Configuration.appId).single()

    /** The consent set is read back and registered at the server with the device's token, for the player. */
    @Test
    fun consentIsReadBackAndRegisteredWithTheTokenForThePlayer() {
        // RemotePush(true, false) agrees to notices and declines night pushes; the server record
        // should show notice true and night false.
        val set = TestHost.await { done -> Push.setRemotePush(Push.RemotePush(true, false), remote(done)) }
        assertTrue(set.first.isSuccess)
        // The callback can arrive before the server has the device, so the record is polled until
        // notice is true.
        eventually { device().getBoolean("notice") }
        assertEquals(player.playerId.toString(), device().getString("player_id"))
        assertEquals(false, device().getBoolean("night"))
        assertTrue(device().getString("token").isNotBlank())

        val got = TestHost.await { done -> Push.getRemotePush(remote(done)) }
        assertTrue(got.first.isSuccess)
        assertEquals(true to false, got.second!!.isAgreeNotice to got.second!!.isAgreeNight)
    }

    @Test
    fun noConsentIsAnInvalidParameter() {
        // A null consent is refused with PushInvalidParamRemotePush through the listener rather
        // than by throwing.
        val set = TestHost.await { done -> Push.setRemotePush(null, remote(done)) }
        assertEquals(ResultAPI.Code.PushInvalidParamRemotePush, set.first.code)
    }

    /** The foreground setting is stored and read back. */
    @Test
    fun foregroundSettingIsReadBack() {
        val set = TestHost.await { done -> Push.setForegroundPush(Push.PushSetting(false, true), setting(done)) }
        assertTrue(set.first.isSuccess)
        // The setter's callback returns the setting it stored, so the remote flag (false) and
        // local flag (true) are checked both here and after reading them back.
        assertEquals(false to true, set.second!!.isRemotePushEnabledWhileRunning to set.second!!.isLocalPushEnabledWhileRunning)
        val got = TestHost.await { done -> Push.getForegroundPush(setting(done)) }
        assertEquals(false to true, got.second!!.isRemotePushEnabledWhileRunning to got.second!!.isLocalPushEnabledWhileRunning)
        TestHost.await { done -> Push.setForegroundPush(Push.PushSetting(true, true), setting(done)) }
    }

    /** Under the under-13 age gate push answers PushAgeGateUnder13 and keeps nothing. */
    @Test
    fun pushIsRefusedUnderTheAgeGate() {
        // The flag is cleared in finally so that the later read, and other tests, run without the
        // gate.
        Configuration.ageGateU13 = true
        try {
            val set = TestHost.await { done -> Push.setRemotePush(Push.RemotePush(true, true), remote(done)) }
            assertEquals(ResultAPI.Code.PushAgeGateUnder13, set.first.code)
            val foreground = TestHost.await { done -> Push.setForegroundPush(Push.PushSetting(false, false), setting(done)) }
            assertEquals(ResultAPI.Code.PushAgeGateUnder13, foreground.first.code)
        } finally {
            Configuration.ageGateU13 = false
        }
        val got = TestHost.await { done -> Push.getForegroundPush(setting(done)) }
        // Reading (true, true) shows that the refused (false, false) was never stored.
        assertEquals(true to true, got.second!!.isRemotePushEnabledWhileRunning to got.second!!.isLocalPushEnabledWhileRunning)
    }

    /** On Android 13+ an app targeting 13+ asks the user for the notification permission. */
    @Test
    fun notificationPermissionIsRequested() {
        // The shadow of host records the last permission request, which should ask only for
        // POST_NOTIFICATIONS.
        Push.requestPushPermission()
        assertArrayEquals(arrayOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(host).lastRequestedPermission.requestedPermissions)
    }
}
