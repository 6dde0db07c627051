/*
 * Hands every lifecycle call, new intent, activity result and permission result of the game's
 * activity to HiveActivity. On the way up (create, start, resume, new intent and results) the
 * platform's method runs first; on the way down (pause, stop, destroy) the library runs first,
 * while the activity is still in its earlier state.
 */
package com.galvivo.example

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.HiveActivity

/** The game's activity: it forwards its lifecycle to the library, as a host game does (the tests' host too). */
class ExampleActivity : Activity() {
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

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        HiveActivity.onNewIntent(this, intent)
    }

    /**
     * Deprecated in the platform, yet still the route results take here, including the picker and
     * share results that Device delivers.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        HiveActivity.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }
}
