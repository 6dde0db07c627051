/*
 * Relays a host activity's lifecycle calls to every registered OnActivityLifecycle listener and
 * keeps track of the latest activity seen. Each public method logs its name, then calls the
 * matching listener method in the order the listeners were registered. onCreate, onRestart,
 * onResume and onStart store the activity in recentActivity. onCreate also hooks an
 * application-wide callbacks object that turns concurrent-user analytics on when any activity
 * starts and off once the process leaves the foreground.
 */
package com.galvivo

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import androidx.emoji2.text.EmojiCompat
import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

object HiveActivity {
    /**
     * Reading this before onCreate, onRestart, onResume or onStart has set it throws
     * UninitializedPropertyAccessException, so check isActivityInitialized first.
     */
    lateinit var recentActivity: Activity
    @JvmStatic
    val isActivityInitialized: Boolean
        get() = this::recentActivity.isInitialized
    /**
     * Registered on the Application, so these callbacks fire for every activity in the app, not
     * only for the one passed to onCreate.
     */
    class HiveActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        }

        override fun onActivityStarted(activity: Activity) {
            // Runs on each activity start, so it can be called repeatedly while the app stays
            // visible.
            AnalyticsImpl.activateConCurrentUserLog()
        }

        override fun onActivityResumed(activity: Activity) {

        }

        override fun onActivityPaused(activity: Activity) {

        }

        override fun onActivityStopped(activity: Activity) {
            // getMyMemoryState fills this object with this process's state. If the importance is
            // still foreground, for example when another of the app's activities takes over,
            // logging stays active.
            val appProcessInfo = ActivityManager.RunningAppProcessInfo()
            ActivityManager.getMyMemoryState(appProcessInfo)
            if (appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                // app is still in foreground
                return
            }
            // app is in background
            AnalyticsImpl.deactivateConcurrentUserLog()
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

        }

        override fun onActivityDestroyed(activity: Activity) {

        }
    }

    /**
     * mutableSetOf keeps insertion order. Adding the same listener twice keeps one entry, so that
     * listener gets each event once, and removing a listener that was never added does nothing.
     */
    private val onActivityLifecycleList: MutableSet<OnActivityLifecycle> = mutableSetOf()

    /**
     * A single stored instance lets the unregister call in onCreate match the object that was
     * registered earlier.
     */
    private val hiveActivityLifecycleCallbacks = HiveActivityLifecycleCallbacks()

    @Deprecated("24.3.0")
    @JvmStatic
    fun attachBaseContext(newBase: Context): ContextWrapper {
        // initContext is set only if it is still unset, so the first context stored wins. The
        // returned wrapper adds nothing to newBase.
        HiveCoreInitializer.apply {
            if (!isInitContextInitialized) {
                initContext = newBase.applicationContext
            }
        }

        return ContextWrapper(newBase)
    }

    @JvmStatic
    fun registerHiveActivityLifecycleListeners(onActivityLifecycle: OnActivityLifecycle) {
        onActivityLifecycleList.add(onActivityLifecycle)
    }

    @JvmStatic
    fun unregisterHiveActivityLifecycleListeners(onActivityLifecycle: OnActivityLifecycle) {
        onActivityLifecycleList.remove(onActivityLifecycle)
    }

    @JvmStatic
    fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        Logger.d("[HiveActivity] onActivityResult")
        onActivityLifecycleList.forEach {
            it.onActivityResult(activity, requestCode, resultCode, data)
        }
    }

    @JvmStatic
    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        Logger.d("[HiveActivity] onConfigurationChanged")
        onActivityLifecycleList.forEach {
            it.onConfigurationChanged(activity, newConfig)
        }
        // The device info log is sent after all listeners have handled the change, on every
        // configuration change.
        AnalyticsImpl.sendDeviceInfoLog()
    }

    @JvmStatic
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Logger.d("[HiveActivity] onCreate")
        recentActivity = activity
        // The true flag forces the Hive style over attributes that the activity's own theme
        // already defines.
        activity.theme.applyStyle(Resource.getHiveStyleId(activity), true)
        // A single callbacks instance is kept registered, so every start and stop triggers the
        // analytics calls once however many times onCreate runs.
        activity.application.unregisterActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)
        activity.application.registerActivityLifecycleCallbacks(hiveActivityLifecycleCallbacks)
        onActivityLifecycleList.forEach {
            it.onCreate(activity, savedInstanceState)
        }
        // EmojiCompat is initialized only when its class can be loaded
        val result = runCatching {
            EmojiCompat::class.java
        }
        result.onSuccess {
            EmojiCompat.init(activity.applicationContext)
        }
    }

    @JvmStatic
    fun onDestroy(activity: Activity) {
        Logger.d("[HiveActivity] onDestroy")
        onActivityLifecycleList.forEach {
            it.onDestroy(activity)
        }
    }

    @JvmStatic
    fun onMultiWindowModeChanged(
        activity: Activity,
        isInMultiWindowMode: Boolean,
        newConfig: Configuration
    ) {
        Logger.d("[HiveActivity] onMultiWindowModeChanged")
        onActivityLifecycleList.forEach {
            it.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
        }
    }

    @JvmStatic
    fun onNewIntent(activity: Activity, intent: Intent?) {
        Logger.d("[HiveActivity] onNewIntent")
        onActivityLifecycleList.forEach {
            it.onNewIntent(activity, intent)
        }
    }

    @JvmStatic
    fun onPause(activity: Activity) {
        Logger.d("[HiveActivity] onPause")
        onActivityLifecycleList.forEach {
            it.onPause(activity)
        }
    }

    @JvmStatic
    fun onRequestPermissionsResult(
        activity: Activity,
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Logger.d("[HiveActivity] onRequestPermissionsResult")
        onActivityLifecycleList.forEach {
            it.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        }
    }

    @JvmStatic
    fun onRestart(activity: Activity) {
        Logger.d("[HiveActivity] onRestart")
        // Like onResume and onStart, this updates recentActivity, while onPause, onStop and
        // onDestroy leave it as it was, so it can still point to a stopped or destroyed activity.
        recentActivity = activity
        onActivityLifecycleList.forEach {
            it.onRestart(activity)
        }
    }

    @JvmStatic
    fun onRestoreInstanceState(
        activity: Activity,
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.d("[HiveActivity] onRestoreInstanceState")
        onActivityLifecycleList.forEach {
            it.onRestoreInstanceState(activity, savedInstanceState, persistentState)
        }
    }

    @JvmStatic
    fun onResume(activity: Activity) {
        Logger.d("[HiveActivity] onResume")
        recentActivity = activity
        onActivityLifecycleList.forEach {
            it.onResume(activity)
        }
    }

    @JvmStatic
    fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        Logger.d("[HiveActivity] onSaveInstanceState")
        onActivityLifecycleList.forEach {
            it.onSaveInstanceState(activity, outState)
        }
    }

    @JvmStatic
    fun onStart(activity: Activity) {
        Logger.d("[HiveActivity] onStart")
        recentActivity = activity
        onActivityLifecycleList.forEach {
            it.onStart(activity)
        }
    }

    @JvmStatic
    fun onStop(activity: Activity) {
        // This only forwards to listeners. The background check that stops concurrent-user logging
        // runs separately in onActivityStopped.
        Logger.d("[HiveActivity] onStop")
        onActivityLifecycleList.forEach {
            it.onStop(activity)
        }
    }

    @JvmStatic
    fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        Logger.d("[HiveActivity] onWindowFocusChanged")
        onActivityLifecycleList.forEach {
            it.onWindowFocusChanged(activity, hasFocus)
        }
    }
}
