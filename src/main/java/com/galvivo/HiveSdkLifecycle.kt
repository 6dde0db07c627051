/*
 * Relays Android activity callbacks and SDK lifecycle events to the auth, social, push and
 * platform-helper modules. Activity events arrive through the OnActivityLifecycle overrides. Init,
 * setup and sign-in events arrive through HiveLifecycleListener and mostly drive PushImpl. On the
 * first onCreate it installs a process-wide uncaught-exception handler. That handler shares
 * crashActivity and crashHandlerInstalled with onCreate, so later onCreate calls only update which
 * activity it reports.
 */
package com.galvivo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.PersistableBundle
import android.os.Process

import com.galvivo.auth.AuthImpl
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.platformhelper.PlatformHelperImpl
import com.galvivo.push.PushImpl
import com.galvivo.socialv4.provider.SocialV4ProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Util

import java.lang.ref.WeakReference
import kotlin.system.exitProcess

internal object HiveSdkLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {

    /**
     * Weak, so a finished activity is not kept alive by the handler. The crash handler reads it to
     * call analytics onPause.
     */
    private var crashActivity: WeakReference<Activity>? = null
    /**
     * Set once and never cleared, so the handler stays installed for the rest of the process.
     */
    private var crashHandlerInstalled = false

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        Util.setOnSystemUiVisibilityChangeListener(activity.window?.decorView)
        // Assigned before the modules below are notified, so they run with this activity as the
        // shared context.
        com.galvivo.Configuration.context = activity
        PushImpl.onCreate(activity, savedInstanceState)
        AuthV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)
        SocialV4ProviderAdapter.onActivityCreated(activity, savedInstanceState)

        // Capture the current default handler before replacing it, so the new handler can chain to
        // it. The handler is installed once; later onCreate calls only update the activity it reports.
        crashActivity = WeakReference(activity)
        // For example, a second activity's onCreate updates crashActivity and returns here, so the
        // handler is never wrapped around itself.
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Runs for an uncaught exception on any thread. Analytics is paused only if the module is
        // registered and the last activity is still reachable.
        Thread.setDefaultUncaughtExceptionHandler { t: Thread?, e: Throwable ->
            val hiveAnalytics = HiveModuleManager.getHiveModule(HiveAnalytics::class.java.name) as? HiveAnalytics
            crashActivity?.get()?.let { hiveAnalytics?.onPause(it) }

            // With no earlier handler, the stack trace is printed and the process is killed here,
            // so execution never reaches the delegation below.
            if (previousHandler == null) {
                e.printStackTrace()

                Process.killProcess(Process.myPid())
                exitProcess(0)
            }
            // Delegating keeps the previously installed crash behaviour after analytics has been
            // paused.
            previousHandler.uncaughtException(t, e)
        }
    }

    override fun onInitializeFinished() {
        com.galvivo.configuration.ConfigurationImpl.useHercules
        // Push is initialized with the most recent account as soon as initialization finishes.
        PushImpl.initialize(HiveLifecycle.getRecentHiveAccount())
    }

    override fun onSetupFinished() {
        com.galvivo.configuration.ConfigurationImpl.useHercules
        // Push is initialized here only when getAgeGateU13("deviceToken") returns false; otherwise
        // setup leaves push untouched.
        if (!com.galvivo.configuration.ConfigurationImpl.getAgeGateU13("deviceToken")) {
            PushImpl.initialize(HiveLifecycle.getRecentHiveAccount())
        }
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PushImpl.onLogin()
    }

    override fun onSignOut() {
        PushImpl.onLogout()
    }

    override fun onRestart(activity: Activity) {
    }

    override fun onStart(activity: Activity) {
        // onStop notifies the same modules in the same order, not reversed.
        AuthImpl.onStart(activity)
        AuthV4Impl.onStart(activity)
        AuthV4ProviderAdapter.onActivityStarted()
        SocialV4ProviderAdapter.onActivityStarted()
        PushImpl.onStart(activity)
    }

    override fun onStop(activity: Activity) {
        AuthImpl.onStop(activity)
        AuthV4Impl.onStop(activity)
        AuthV4ProviderAdapter.onActivityStopped()
        SocialV4ProviderAdapter.onActivityStopped()
        PushImpl.onStop(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        AuthV4ProviderAdapter.onActivitySaveInstanceState(outState)
        SocialV4ProviderAdapter.onActivitySaveInstanceState(outState)
    }

    override fun onReset() {
        // Only the two auth implementations are reset; push and the provider adapters keep their
        // state.
        AuthImpl.memoryReset()
        AuthV4Impl.memoryReset()
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        // A null intent is passed through unchanged to every receiver.
        AuthV4ProviderAdapter.onActivityNewIntent(intent)
        SocialV4ProviderAdapter.onActivityNewIntent(intent)
        PushImpl.onNewIntent(activity, intent)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        // No request-code filtering happens here, so each of the four receivers sees every result
        // and must ignore codes it does not own.
        AuthImpl.onActivityResult(activity, requestCode, resultCode, data)
        PlatformHelperImpl.onActivityResult(activity, requestCode, resultCode, data)
        AuthV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
        SocialV4ProviderAdapter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The advertising id arrives asynchronously through the callback. If no GoogleBase module is
     * registered, the lookup is skipped.
     */
    override fun onResume(activity: Activity) {
        (HiveModuleManager.getHiveModule(GoogleBase::class.java.name) as? GoogleBase)
                ?.getAdvertisingClientInfo(activity) { id, isLAT ->
                    Android.updateAdvertisingId(id, isLAT)
                }

        AuthV4ProviderAdapter.onActivityResumed(activity)
        SocialV4ProviderAdapter.onActivityResumed(activity)
        PushImpl.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        // Only push is told about pauses.
        PushImpl.onPause(activity)
    }

    override fun onDestroy(activity: Activity) {
        PushImpl.onDestroy(activity)
        AuthV4ProviderAdapter.onActivityDestroyed()
        SocialV4ProviderAdapter.onActivityDestroyed()
        // The network callback is unregistered on every activity destroy, not only the last one.
        HiveLifecycle.unregisterNetworkCallback()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: android.content.res.Configuration) {
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Permission results go only to AuthImpl and PlatformHelperImpl.
        AuthImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
        PlatformHelperImpl.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
    }

}
