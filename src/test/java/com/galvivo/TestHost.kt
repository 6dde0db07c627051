package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/**
 * What the job tests share: the game's host activity (forwarding its lifecycle to [HiveActivity], as a game
 * does), the backend stand-in pointed at by the host tables, and a wait for a listener's answer.
 */
object TestHost {

    class HostActivity : Activity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            HiveActivity.onCreate(this, savedInstanceState)
        }
        override fun onStart() {
            super.onStart()
            HiveActivity.onStart(this)
        }
        override fun onResume() {
            super.onResume()
            HiveActivity.onResume(this)
        }
        override fun onPause() {
            HiveActivity.onPause(this)
            super.onPause()
        }
        override fun onStop() {
            HiveActivity.onStop(this)
            super.onStop()
        }
        override fun onDestroy() {
            HiveActivity.onDestroy(this)
            super.onDestroy()
        }
        override fun onNewIntent(intent: Intent) {
            super.onNewIntent(intent)
            HiveActivity.onNewIntent(this, intent)
        }
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            HiveActivity.onActivityResult(this, requestCode, resultCode, data)
        }
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        }
    }

    /** A new backend stand-in for the test, with the host tables pointed at it; stop it in @After. */
    fun backend(): BackendServer = BackendServer().start().pointHostTables()

    fun launchHost(): HostActivity = Robolectric.buildActivity(HostActivity::class.java).setup().get()

    /**
     * Calls [call] with a callback and runs the main looper (and lets background work run) until the
     * callback has been called; returns what it was given.
     */
    fun <T> await(timeoutMillis: Long = 20_000, call: ((T) -> Unit) -> Unit): T {
        var answer: Any? = NONE
        call { answer = it }
        val end = System.currentTimeMillis() + timeoutMillis
        while (answer === NONE) {
            if (System.currentTimeMillis() > end) fail("no answer within $timeoutMillis ms")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return answer as T
    }

    private val NONE = Any()
}
