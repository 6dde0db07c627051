/*
 * Collects display helpers for the SDK's UI: unit and resource lookups, screen size and
 * orientation queries, and system-bar and cutout handling. The only shared state is systemUI, set
 * through setSystemUI; when it is nonzero, the deprecated visibility methods apply it instead of
 * their default immersive flags. isPortrait and isLandscape both derive from getScreenSize, so the
 * UNDEFINED case of getSystemScreenOrientation depends on that measurement too. hideSystemUI hides
 * bars through the WindowInsetsController path, while the setSystemUiVisibility pair drives the
 * older View flag API and reapplies it whenever visibility changes.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Point
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveOrientation

object Util {
    /**
     * Flags supplied by the caller; zero means hiveUiFlags falls back to its built-in immersive
     * sticky set.
     */
    private var systemUI = 0

    /**
     * Flags for the deprecated View.systemUiVisibility path: the fixed stable, fullscreen,
     * hide-navigation, immersive-sticky combination, unless setSystemUI stored a nonzero value,
     * which is returned unchanged.
     */
    private val hiveUiFlags: Int @Deprecated("Setting only for GameActivity. Use hideSystemUI() instead.")
    get() = if (systemUI == 0) {
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        } else {
            systemUI
        }

    /**
     * Scales by the display density, so 10 dp on a density of 2.0 gives 20.0 px.
     */
    fun convertDpToPx(context: Context, dp: Float): Float {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics)
    }

    /**
     * Looks up a dimen by name in the app's own package and reads its raw float, following
     * references. An unknown name gives identifier 0, for which getValue throws
     * Resources.NotFoundException.
     */
    fun getFloat(context: Context, name: String): Float {
        val identifier = context.resources.getIdentifier(name, "dimen", context.packageName)
        val typedValue = TypedValue()
        context.resources.getValue(identifier, typedValue, true)
        return typedValue.float
    }

    @Suppress("DEPRECATION")
    fun getScreenSize(activity: Activity): Point {
        val point = Point()
        // On API 30 and later, the size is the window bounds minus navigation-bar and cutout
        // insets. The insets ignore visibility, so hiding the bars does not change the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val currentWindowMetrics = activity.windowManager.currentWindowMetrics
            val insets = currentWindowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.navigationBars() or WindowInsets.Type.displayCutout())
            // For example, bounds of 1080x2400 with zero side insets, a top inset of 80 and a
            // bottom inset of 120 give 1080 by 2200.
            val width = currentWindowMetrics.bounds.width() - (insets.right + insets.left)
            val height = currentWindowMetrics.bounds.height() - (insets.top + insets.bottom)
            point.x = width
            point.y = height
            // Only above API 30 is the pair checked against the configured orientation. Landscape
            // with width not above height, or portrait with width not below height, swaps the two
            // values; && binds tighter than ||, so each orientation is paired with its own
            // comparison.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R
                && (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
                        && point.x <= point.y || activity.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
                        && point.x >= point.y)
            ) {
                // Swap width and height when they contradict the configured orientation
                point.x = height
                point.y = width
            }
        } else {
            // Before API 30, the deprecated Display.getSize fills the point directly, and no inset
            // or orientation adjustment is applied.
            val display = (activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
            display.getSize(point)
        }
        return point
    }

    /**
     * Maps the SDK orientation setting to an ActivityInfo constant. UNDEFINED locks to the sensor
     * variant of whatever the screen currently measures as; with no activity, it falls back to
     * SCREEN_ORIENTATION_BEHIND.
     */
    fun getSystemScreenOrientation(activity: Activity? = null, hiveOrientation: HiveOrientation): Int {
        return when (hiveOrientation) {
            HiveOrientation.UNDEFINED -> {
                if (activity == null) ActivityInfo.SCREEN_ORIENTATION_BEHIND
                else if (isPortrait(activity)) ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                else ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }

            HiveOrientation.ALL -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
            HiveOrientation.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
            HiveOrientation.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            HiveOrientation.SYSTEM -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    fun getSystemUI(): Int {
        return systemUI
    }

    /**
     * Lets content draw edge to edge, then hides status bars, navigation bars and the cutout area,
     * with bars reappearing briefly on a swipe. A null window is only logged, and any Throwable is
     * logged rather than rethrown.
     */
    fun hideSystemUI(window: Window?) {
        if (window == null) {
            Logger.w("[Util] hideSystemUI() window is null.")
            return
        }
        try {
            // Comes before hiding so the layout extends under the bars instead of leaving blank
            // space where they were.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val windowInsetController = WindowInsetsControllerCompat(window, window.decorView)
            windowInsetController.hide(
                WindowInsetsCompat.Type.statusBars()
                        or WindowInsetsCompat.Type.navigationBars()
                        or WindowInsetsCompat.Type.displayCutout()
            )
            windowInsetController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } catch (th: Throwable) {
            Logger.w("[Util] Failed hideSystemUI().\nMessage = ${th.message}")
        }
    }

    fun isLandscape(activity: Activity): Boolean {
        return isPortrait(activity).not()
    }

    /**
     * A device counts as mobile exactly when the tablet bool resource is false.
     */
    fun isMobile(context: Context): Boolean {
        return isTable(context).not()
    }

    /**
     * Portrait means strictly taller than wide, so a square screen counts as landscape here and in
     * isLandscape.
     */
    fun isPortrait(activity: Activity): Boolean {
        val screenSize = getScreenSize(activity)
        return screenSize.y > screenSize.x
    }

    fun isTable(context: Context): Boolean {
        // If this resource is absent, the identifier is 0 and getBoolean throws
        // Resources.NotFoundException.
        val identifier = context.resources.getIdentifier("com_galvivo_sdk_ui_is_tablet", "bool", context.packageName)
        return context.resources.getBoolean(identifier)
    }

    /**
     * On API 28 and later, paints the root black and pads it by the cutout's safe insets so
     * content stays clear of the cutout. rootWindowInsets is null while the view is detached; the
     * catch turns the resulting exception into a log line.
     */
    fun setDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        rootView.setBackgroundColor(Color.BLACK)
        try {
            val cutout = rootView.rootWindowInsets.displayCutout
            if (cutout != null) {
                rootView.setPadding(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight, cutout.safeInsetBottom)
            }
        } catch (e: Exception) {
            Logger.w("[Util] setDisplayCutoutNever() \ne: ${e.message}")
        }
    }

    fun setOnDisplayCutoutNever(rootView: View) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        // Reapplies the padding on every insets dispatch and returns the insets unconsumed, so
        // children still receive them.
        rootView.setOnApplyWindowInsetsListener { v, insets ->
            setDisplayCutoutNever(v)
            insets
        }
    }

    /**
     * Applies the legacy flags once, then reapplies them whenever the reported visibility differs
     * from hiveUiFlags, such as after the user swipes the bars back in.
     */
    @Deprecated("Setting only for GameActivity. Use hideSystemUI() instead.")
    fun setOnSystemUiVisibilityChangeListener(view: View?) {
        if (view == null) {
            return
        }

        setSystemUiVisibility(view)
        view.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility != hiveUiFlags) {
                setSystemUiVisibility(view)
            }
        }
    }

    /**
     * Sets the value read by hiveUiFlags; 0 restores the default set. Only later calls to the
     * deprecated visibility methods are affected.
     */
    fun setSystemUI(systemUI: Int) {
        this.systemUI = systemUI
    }

    @Deprecated("Setting only for GameActivity. Use hideSystemUI() instead.")
    fun setSystemUiVisibility(view: View?) {
        if (view == null) {
            return
        }

        view.systemUiVisibility = hiveUiFlags
    }
}
