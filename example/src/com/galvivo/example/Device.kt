package com.galvivo.example

import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import java.util.Collections
import java.util.IdentityHashMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * The device's part, as Robolectric hosts the game: the system creates each activity that the library starts,
 * the person at the device's account picker picks [account] (or backs out when it is null), runtime permission
 * requests are granted when [grantsPermissions], [back] presses Back on the screen on top, and [follow] takes the
 * page a screen shows where the person's tap on it goes. [onScreen] hears
 * of each screen the library opens (an activity, or a dialog over one).
 */
class Device(var account: String? = null, var grantsPermissions: Boolean = true, var onScreen: (Any) -> Unit = {}) {

    /** The game's activity, once [launch]ed. */
    lateinit var game: ActivityController<ExampleActivity>

    /** The library's screens opened so far, oldest first; one that finishes is taken down, as Android does. */
    val screens = ArrayList<ActivityController<out Activity>>()

    /** What the app started that the device does not open itself (links, stores, share sheets), oldest first. */
    val others = ArrayDeque<Intent>()

    private val app get() = RuntimeEnvironment.getApplication()
    private var dialog: Dialog? = null
    private val answered = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /** Starts the game's activity, as the launcher does, with the install-time permissions the app asks for granted. */
    fun launch(): ActivityController<ExampleActivity> {
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*asked.filter { it in INSTALL_TIME }.toTypedArray())
        return Robolectric.buildActivity(ExampleActivity::class.java).setup().also { game = it }
    }

    /** The activities open now, the game's first. */
    private fun open() = (listOf(game) + screens).map { it.get() }.filter { !it.isFinishing && !it.isDestroyed }

    /** Runs the main looper, then does what the device does for what the app asked meanwhile. */
    fun step() {
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedActivity
        val name = started?.component?.className
        if (name == PICKER) {
            // the picker answers the activity that asked for it: the newest one open
            val picked = account?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) }
            shadowOf(open().last()).receiveResult(started, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
        } else if (name != null && name.startsWith("com.galvivo")) {
            val type = runCatching { Class.forName(name) }.getOrNull()
            if (type != null && Activity::class.java.isAssignableFrom(type)) {
                @Suppress("UNCHECKED_CAST")
                screens += Robolectric.buildActivity(type as Class<Activity>, started).setup()
                shadowOf(Looper.getMainLooper()).idle()
                onScreen(screens.last().get())
            } else others += started
        } else if (started != null) {
            others += started
        }
        if (grantsPermissions) for (activity in open()) {
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            if (!answered.add(request)) continue
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // the permission screen's answer, as the system hands it back to the activity that asked
            val answer = Intent().putExtra(PERMISSIONS, request.requestedPermissions)
                .putExtra(RESULTS, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
        val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        if (shown != null && shown !== dialog) onScreen(shown)
        dialog = shown
        screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /** The page that [screen] (by default the screen on top) shows goes to [url], as the page's links and scripts take it. */
    fun follow(url: String, screen: Activity = open().last()) {
        val page = views(screen.window.decorView).filterIsInstance<WebView>().first()
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        step()
    }

    /** Presses Back on the screen on top: a dialog showing, else the newest activity open. */
    fun back() {
        val shown = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        @Suppress("DEPRECATION")
        if (shown != null) shown.onBackPressed() else open().last().onBackPressed()
        step()
    }

    companion object {
        const val PICKER = "android.accounts.ChooseTypeAndAccountActivity"
        private const val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        /** Permissions of normal protection, which Android grants when the app is installed. */
        private val INSTALL_TIME = setOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WAKE_LOCK", "android.permission.VIBRATE")

        /** A screen as a person sees it: its class and the texts (and web page) it shows. */
        fun describe(screen: Any): String {
            val root = when (screen) {
                is Activity -> screen.window.decorView
                is Dialog -> screen.window!!.decorView
                else -> return screen.toString()
            }
            val shown = views(root).filter { it.isShown }.mapNotNull { view ->
                when (view) {
                    is TextView -> view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    is WebView -> view.url?.let { "page $it" }
                    else -> null
                }
            }
            return "${screen.javaClass.simpleName.ifEmpty { screen.javaClass.name }} $shown"
        }

        /** The view and all the views inside it. */
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    }
}
