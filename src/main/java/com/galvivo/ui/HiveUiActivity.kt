/*
 * Hosts UI screens whose behaviour comes from an OnActivityLifecycle object rather than from
 * subclasses. A launch call stores that object in a shared static SparseArray under a random free
 * index, puts the index into the intent, and starts this activity or HiveUiNonClearActivity on the
 * main thread. Each lifecycle callback looks the object up by that index and forwards the call to
 * it. The entry is removed in onDestroy unless recreate() marked the instance, so a recreated
 * activity finds the same object.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle
import android.util.SparseArray
import android.view.WindowManager
import androidx.activity.addCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import com.galvivo.core.Configuration
import com.galvivo.core.HiveContext
import com.galvivo.core.Logger
import com.galvivo.core.startActivityCatching
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.ui.common.controller.HiveUiOrientationController
import com.galvivo.ui.common.controller.HiveUiOrientationHelper
import java.security.SecureRandom

open class HiveUiActivity : AppCompatActivity(), HiveUiOrientationController {
    // variable

    private val tag: String = HiveUiActivity::class.java.simpleName

    /**
     * Key into the shared listener array, read once from the launching intent; it falls back to 0
     * when the extra is absent.
     */
    private val activityIndex by lazy {
        intent.getIntExtra(HIVE_UI_ACTIVITY_INDEX, 0)
    }

    /**
     * Set in onCreate only for the non-clear-background variant, where the decor view is kept out
     * of the cutout area.
     */
    var hasCutoutLetterbox = false

    /**
     * Assigned in onCreate from the requested orientation; lockOrientation, unlockOrientation and
     * finish use it.
     */
    lateinit var orientationHelper: HiveUiOrientationHelper

    private fun setOrientation(orientation: Int) {
        // Fixed and reverse orientations are widened to their sensor variants
        val value = when (orientation) {
            // Example: REVERSE_LANDSCAPE maps to SENSOR_LANDSCAPE, so either landscape side
            // follows the device; SCREEN_ORIENTATION_BEHIND reaches else and is kept.
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            else -> orientation
        }
        // Any throwable from the setter is logged rather than propagated, so onCreate goes on.
        try {
            requestedOrientation = value
        } catch (e: Throwable) {
            Logger.w(tag, "$tag ${hashCode()} - setOrientation() failed: $e")
        }
    }

    // inherit method

    override fun attachBaseContext(newBase: Context?) {
        Logger.d(tag, "$tag ${hashCode()} - attachBaseContext()")
        // The base context is swapped for a HiveContext wrapper with the configured game language;
        // with a null newBase, super.attachBaseContext is not called.
        newBase?.also {
            super.attachBaseContext(HiveContext.wrap(it, Configuration.gameLanguage))
        }
    }

    override fun finish() {
        Logger.d(tag, "$tag ${hashCode()} - finish()")
        // The flag is raised before super.finish runs, so callbacks during this teardown already
        // see it.
        HiveUiActivityListenerArray[activityIndex]?.isCalledFinish = true
        super.finish()
        // Both branches turn off the closing animation; API 34 and above use the per-activity
        // override.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_CLOSE, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        orientationHelper.destroy()
    }

    override fun lockOrientation(targetOrientation: Int) {
        orientationHelper.lock(targetOrientation)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d(tag, "$tag ${hashCode()} - onActivityResult($requestCode, $resultCode, $data)")
        HiveUiActivityListenerArray[activityIndex]?.onActivityResult(
            this,
            requestCode,
            resultCode,
            data
        )
        super.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        Logger.d(tag, "$tag ${hashCode()} - onBackPressed()")
        // The lifecycle object returns true when it handled back; only otherwise does the default
        // run, and with no registered object nothing happens.
        HiveUiActivityListenerArray[activityIndex]?.also {
            if (it.onBackPressed().not()) {
                super.onBackPressed()
            }
        }
    }

    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        Logger.d(tag, "$tag ${hashCode()} - onConfigurationChanged()")
        super.onConfigurationChanged(newConfig)
        // The new configuration is copied into resources first, so the listener reads updated
        // values from this activity's resources.
        resources.configuration.setTo(newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onConfigurationChanged(this, newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.d(tag, "$tag ${hashCode()} - onCreate()")
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Without the extra, SCREEN_ORIENTATION_BEHIND is used, which setOrientation passes
        // through unchanged.
        intent.getIntExtra(HIVE_UI_ACTIVITY_ORIENTATION, ActivityInfo.SCREEN_ORIENTATION_BEHIND).also {
            setOrientation(it)
            orientationHelper = HiveUiOrientationHelper(this, it)
        }
        // The non-clear variant gets an opaque theme and a layout kept out of the cutout;
        // otherwise a translucent style is forced over HiveTheme.
        if (intent.getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false)) {
            Util.setDisplayCutoutNever(window.decorView)
            Util.setOnDisplayCutoutNever(window.decorView)
            hasCutoutLetterbox = true
            setTheme(R.style.HiveNonClearTheme)
        } else {
            setTheme(R.style.HiveTheme)
            theme.applyStyle(R.style.Theme_Hive_AppCompat_Translucent, true)
        }
        // The caller's child style is layered last with force=false, so it only fills attributes
        // the themes above left undefined.
        theme.applyStyle(
            Resource.getHiveStyleId(
                this,
                intent.getStringExtra(HIVE_UI_ACTIVITY_CHILD_STYLE)
            ),
            false
        )
        super.onCreate(savedInstanceState)
        // When no lifecycle object is registered under the index, the activity finishes at once.
        HiveUiActivityListenerArray[activityIndex]?.onCreate(this, savedInstanceState) ?: finish()
        // Clears the flag that recreate() set on the previous instance.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, 0, 0)
        } else {
            overridePendingTransition(0, 0)
        }
        supportActionBar?.hide()
        Util.hideSystemUI(window)
        // If the lifecycle object does not consume back, the callback disables itself and
        // re-dispatches, so the default handling runs; it stays disabled afterwards.
        onBackPressedDispatcher.addCallback(this) {
            Logger.d(tag, "$tag ${hashCode()} - onBackPressedDispatcher()")
            HiveUiActivityListenerArray[activityIndex]?.also {
                if (it.onBackPressed().not()) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        }
    }

    override fun onDestroy() {
        Logger.d(tag, "$tag ${hashCode()} - onDestroy()")
        HiveUiActivityListenerArray[activityIndex]?.also {
            it.onDestroy(this)
            // After recreate() the entry is kept for the new instance, which carries the same
            // index; otherwise it is deleted and the index becomes free again.
            if (it.isRecreated.not()) {
                HiveUiActivityListenerArray.delete(activityIndex)
            }
        }
        super.onDestroy()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onMultiWindowModeChanged(
        isInMultiWindowMode: Boolean,
        newConfig: android.content.res.Configuration
    ) {
        Logger.d(tag, "$tag ${hashCode()} - onMultiWindowModeChanged()")
        super.onMultiWindowModeChanged(isInMultiWindowMode, newConfig)
        HiveUiActivityListenerArray[activityIndex]?.onMultiWindowModeChanged(
            this,
            isInMultiWindowMode,
            newConfig
        )
    }

    override fun onNewIntent(intent: Intent) {
        Logger.d(tag, "$tag ${hashCode()} - onNewIntent()")
        super.onNewIntent(intent)
        HiveUiActivityListenerArray[activityIndex]?.onNewIntent(this, intent)
    }

    override fun onPause() {
        Logger.d(tag, "$tag ${hashCode()} - onPause()")
        // Pause and stop reach the lifecycle object before the base class, while start, resume and
        // restart reach it after.
        HiveUiActivityListenerArray[activityIndex]?.onPause(this)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        Logger.d(tag, "$tag ${hashCode()} - onRequestPermissionsResult()")
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        HiveUiActivityListenerArray[activityIndex]?.onRequestPermissionsResult(
            this,
            requestCode,
            permissions,
            grantResults
        )
    }

    override fun onRestart() {
        Logger.d(tag, "$tag ${this.hashCode()} - onRestart()")
        super.onRestart()
        HiveUiActivityListenerArray[activityIndex]?.onRestart(this)
    }

    override fun onRestoreInstanceState(
        savedInstanceState: Bundle?,
        persistentState: PersistableBundle?
    ) {
        Logger.d(tag, "$tag ${this.hashCode()} - onRestoreInstanceState()")
        super.onRestoreInstanceState(savedInstanceState, persistentState)
        HiveUiActivityListenerArray[activityIndex]?.onRestoreInstanceState(
            this,
            savedInstanceState,
            persistentState
        )
    }

    override fun onResume() {
        Logger.d(tag, "$tag ${this.hashCode()} - onResume()")
        super.onResume()
        HiveUiActivityListenerArray[activityIndex]?.onResume(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        Logger.d(tag, "$tag ${hashCode()} - onSaveInstanceState()")
        // The lifecycle object writes into outState before the base class saves its own state.
        HiveUiActivityListenerArray[activityIndex]?.onSaveInstanceState(this, outState)
        super.onSaveInstanceState(outState)
    }

    override fun onStart() {
        Logger.d(tag, "$tag ${hashCode()} - onStart()")
        super.onStart()
        HiveUiActivityListenerArray[activityIndex]?.onStart(this)
    }

    override fun onStop() {
        Logger.d(tag, "$tag ${hashCode()} - onStop()")
        HiveUiActivityListenerArray[activityIndex]?.onStop(this)
        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        Logger.d(tag, "$tag ${hashCode()} - onWindowFocusChanged() $hasFocus")
        super.onWindowFocusChanged(hasFocus)
        // Hiding is repeated on every focus gain, not only in onCreate.
        if (hasFocus) {
            Util.hideSystemUI(window)
        }
        HiveUiActivityListenerArray[activityIndex]?.onWindowFocusChanged(this, hasFocus)
    }

    override fun recreate() {
        Logger.d(tag, "$tag ${hashCode()} - recreate()")
        // Marks the entry so that onDestroy of this instance keeps it.
        HiveUiActivityListenerArray[activityIndex]?.isRecreated = true
        super.recreate()
    }

    override fun unlockOrientation() {
        orientationHelper.unlock()
    }

    /**
     * Told when the HiveUiActivity launched for it is created.
     */
    interface UiActivityListener {
        /**
         * launch(Context, UiActivityListener) adapts this into a UiLifecycle that forwards only
         * onCreate.
         */
        fun onCreate(activity: HiveUiActivity)
    }

    // companion object
    companion object {
        /**
         * Intent extra keys; the index key is private because only innerLaunchForResult writes it.
         */
        private const val HIVE_UI_ACTIVITY_INDEX = "hive_ui_activity_index"
        const val HIVE_UI_ACTIVITY_CUSTOM_CLASS = "hive_ui_activity_custom_class"
        const val HIVE_UI_ACTIVITY_CHILD_STYLE = "hive_ui_activity_child_style"
        const val IS_HIVE_UI_NOT_CLEAR_BACKGROUND = "hive_ui_clear_background"
        const val HIVE_UI_ACTIVITY_ORIENTATION = "hive_ui_activity_orientation"
        /**
         * Shared by all instances and launches for the life of the process, keyed by random index.
         */
        private val HiveUiActivityListenerArray = SparseArray<OnActivityLifecycle>()

        /**
         * Draws random values in 0..65499 and retries until it finds one with no entry.
         */
        private fun getUniqueIndex(): Int {
            var index: Int
            do {
                index = SecureRandom().nextInt(65500)
            } while (HiveUiActivityListenerArray[index] != null)
            return index
        }

        private fun innerLaunchForResult(
            context: Context,
            intent: Intent? = null,
            requestCode: Int? = null,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            // The object is registered before the intent is sent, so the activity's onCreate can
            // find it.
            val uniqueIndex = getUniqueIndex().also {
                HiveUiActivityListenerArray.append(it, onActivityLifecycle)
            }
            (intent?.run {
                // The caller's intent is copied, so the extras below leave it unchanged; a null
                // intent starts from an empty one.
                Intent(this)
            } ?: Intent()).run {
                // With the custom-class flag set, the intent's own component is kept; otherwise
                // the clear-background flag picks between HiveUiActivity and
                // HiveUiNonClearActivity.
                if (getBooleanExtra(HIVE_UI_ACTIVITY_CUSTOM_CLASS, false).not()) {
                    setClass(
                        context,
                        if (getBooleanExtra(IS_HIVE_UI_NOT_CLEAR_BACKGROUND, false).not()) {
                            HiveUiActivity::class.java
                        } else {
                            HiveUiNonClearActivity::class.java
                        }
                    )
                }
                // Added because the context may not be an Activity, except when a result is
                // expected, since a new task would return a cancel at once.
                if (context !is Activity || requestCode == null) {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                putExtra(HIVE_UI_ACTIVITY_INDEX, uniqueIndex)
                val isActivity = context is Activity
                // An orientation already in the intent wins; otherwise one is derived from
                // hiveOrientation, passing the context only when it is an Activity.
                putExtra(
                    HIVE_UI_ACTIVITY_ORIENTATION,
                    getIntExtra(
                        HIVE_UI_ACTIVITY_ORIENTATION,
                        Util.getSystemScreenOrientation(
                            context.takeIf { isActivity } as? Activity?,
                            Configuration.hiveOrientation
                        )
                    )
                )
                // Only an Activity given a request code starts for a result; every other case
                // posts a plain start to the main looper.
                if (isActivity && requestCode != null) {
                    (context as Activity).runOnUiThread {
                        context.startActivityForResultCatching(this, requestCode)
                    }
                } else {
                    Handler(Looper.getMainLooper()).post {
                        context.startActivityCatching(this)
                    }
                }
            }
        }

        fun launch(context: Context, onActivityLifecycle: OnActivityLifecycle) {
            innerLaunchForResult(context, null, null, onActivityLifecycle)
        }

        /**
         * The listener is wrapped in a UiLifecycle whose onCreate drops savedInstanceState.
         */
        fun launch(context: Context, listener: UiActivityListener) {
            launch(context, object : UiLifecycle() {
                override fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {
                    listener.onCreate(activity)
                }
            })
        }

        fun launch(
            context: Context,
            intent: Intent? = null,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            innerLaunchForResult(context, intent, null, onActivityLifecycle)
        }

        /**
         * Takes an Activity because only that path starts for a result.
         */
        fun launchForResult(
            activity: Activity,
            intent: Intent? = null,
            requestCode: Int,
            onActivityLifecycle: OnActivityLifecycle
        ) {
            innerLaunchForResult(activity, intent, requestCode, onActivityLifecycle)
        }
    }
}
