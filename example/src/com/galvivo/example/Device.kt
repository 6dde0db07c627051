/*
 * Plays the device and the person around the library under Robolectric, so the game runs without a
 * phone. launch prepares the package manager, permissions and network and builds the game's
 * activity. Every action a person takes then ends in step, which runs the main looper and answers
 * whatever the app started meanwhile. step routes a started intent three ways: pickers and share
 * sheets get a result delivered to the newest open activity, the library's own activities are
 * built and kept in screens, and anything else goes to others. It then grants pending permission
 * requests once each, reports a dialog that newly shows and takes down screens that are finishing;
 * launch must run first, since every action reads game.
 */
package com.galvivo.example

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.DatePicker
import android.widget.TextView
import androidx.browser.customtabs.CustomTabsService
import com.galvivo.push.google.fcm.MessagingService
import java.io.File
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * The device's part, as Robolectric hosts the game: the system creates each activity that the library starts,
 * the person at the device's account picker picks [account] (or backs out when it is null), runtime permission
 * requests are granted when [grantsPermissions], [back] presses Back on the screen on top, and [follow] takes the
 * page a screen shows where the person's tap on it goes. The person also [tap]s, [type]s, picks a [date], [open]s
 * the game with a link, [leave]s it and [comeBack]s; the photo picker answers with the newest picture of the
 * [gallery] and share sheets as a person who shares. A browser offering Custom Tabs and a validated network are
 * there, as on a phone. [onScreen] hears of each screen the library opens (an activity, or a dialog over one)
 * and of each one of another app the device opens (an intent).
 */
class Device(var account: String? = null, var grantsPermissions: Boolean = true, var onScreen: (Any) -> Unit = {}) {

    /** The game's activity, once [launch]ed. */
    lateinit var game: ActivityController<ExampleActivity>

    /** The library's screens opened so far, oldest first; one that finishes is taken down, as Android does. */
    val screens = ArrayList<ActivityController<out Activity>>()

    /** What the app started that the device does not open itself (links, stores, browser tabs), oldest first. */
    val others = ArrayDeque<Intent>()

    /** The device's pictures, oldest first. */
    val gallery = ArrayList<File>()

    /** The share sheets the person shared through, oldest first. */
    val sheets = ArrayList<Intent>()

    // Read anew on each use rather than held, so it is the Application of the test running now.
    private val app get() = RuntimeEnvironment.getApplication()
    // The dialog step last found showing; comparing against it keeps onScreen from hearing of the
    // same dialog on every step.
    private var dialog: Dialog? = null
    // Permission requests already answered, kept by identity. The activity keeps its last request
    // after it is answered, so without this set every step would grant and deliver it again, while
    // a new request naming the same permissions is a new object and still gets answered.
    private val answered = Collections.newSetFromMap(IdentityHashMap<Any, Boolean>())

    /** Starts the game's activity, as the launcher does, with the install-time permissions the app asks for granted. */
    fun launch(): ActivityController<ExampleActivity> {
        // requestedPermissions is null when the manifest asks for none. Only the names in
        // INSTALL_TIME are granted here; the rest wait for the app's runtime request, which step
        // answers.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        shadowOf(app).grantPermissions(*asked.filter { it in INSTALL_TIME }.toTypedArray())
        val pm = shadowOf(app.packageManager)
        // A browser that takes http and https links, so an intent to view a page resolves to an
        // app; TABS sits in the same package, so that browser also answers a Custom Tabs
        // connection.
        val browser = ComponentName("org.example.browser", "org.example.browser.Main")
        pm.addActivityIfNotPresent(browser)
        pm.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("http"); addDataScheme("https")
        })
        pm.addServiceIfNotPresent(TABS)
        pm.addIntentFilterForService(TABS, IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION))
        // The active network reports internet that is validated, so connectivity checks find the
        // device online.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().apply {
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(this).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // setup() takes the activity through create, start and resume and makes it visible; game
        // is set here, before any step reads it.
        return Robolectric.buildActivity(ExampleActivity::class.java).setup().also { game = it }
    }

    /** The activities open now, the game's first. */
    private fun open() = (listOf(game) + screens).map { it.get() }.filter { !it.isFinishing && !it.isDestroyed }

    /** Runs the main looper, its clock moved on by [waited], then does what the device does for what the app asked meanwhile. */
    fun step(waited: Duration = Duration.ZERO) {
        // idleFor moves the looper's clock by waited and runs every task due by then; with zero it
        // runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(waited)
        // nextStartedActivity takes the intent off Robolectric's queue, so one step handles at
        // most one started activity; any others wait for the later steps that settle keeps
        // calling.
        val started = shadowOf(app).nextStartedActivity
        val name = started?.component?.className
        // a picker or sheet answers the activity that asked for it: the newest one open
        val answer = when {
            // With no account the answer is null, yet the picker still gets a result below, as
            // RESULT_CANCELED, as when the person backs out.
            name == PICKER -> account?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) }
            // An empty gallery gives no answer, and the pick then falls through to the branches
            // below like any other app's screen.
            started?.action == MediaStore.ACTION_PICK_IMAGES || started?.action == Intent.ACTION_PICK -> gallery.lastOrNull()?.let { Intent().setData(Uri.fromFile(it)) }
            // A share always gets RESULT_OK with an empty intent, and its intent is kept in
            // sheets.
            started?.action in SHARES -> Intent().also { sheets += started!! }
            else -> null
        }
        // For example, with account null the picker's caller receives RESULT_CANCELED and no data,
        // through its onActivityResult.
        if (name == PICKER || answer != null) {
            shadowOf(open().last()).receiveResult(started, if (answer != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, answer)
        } else if (name != null && name.startsWith("com.galvivo")) {
            val type = runCatching { Class.forName(name) }.getOrNull()
            if (type != null && Activity::class.java.isAssignableFrom(type)) {
                @Suppress("UNCHECKED_CAST")
                screens += Robolectric.buildActivity(type as Class<Activity>, started).setup()
                // Runs what the new screen posted while it was set up, so describe sees its views
                // filled.
                shadowOf(Looper.getMainLooper()).idle()
                onScreen(screens.last().get())
            } else others += started
        } else if (started != null) {
            // Another app's screen: it is recorded and reported, never built.
            others += started
            onScreen(started)
        }
        // With grantsPermissions false the requests stay unanswered, as when the person leaves the
        // permission dialog open.
        if (grantsPermissions) for (activity in open()) {
            val request = shadowOf(activity).lastRequestedPermission ?: continue
            if (!answered.add(request)) continue
            // Granted before the answer is dispatched, so a check inside the callback already
            // finds the permissions held.
            shadowOf(app).grantPermissions(*request.requestedPermissions)
            // the permission screen's answer, as the system hands it back to the activity that asked
            val answer = Intent().putExtra(PERMISSIONS, request.requestedPermissions)
                .putExtra(RESULTS, IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
            // Activity hands a result under this who to onRequestPermissionsResult, reading the
            // names and results from the two extras; every result here says granted.
            shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer)
        }
        val shown = shownDialog()
        // A dialog is reported once, when it first shows; one that stays up across steps is not
        // reported again.
        if (shown != null && shown !== dialog) onScreen(shown)
        dialog = shown
        // Only activities in screens are taken down here; the game's activity is left to leave and
        // comeBack.
        screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
    }

    /** The page that [screen] (by default the screen on top) shows goes to [url], as the page's links and scripts take it. */
    fun follow(url: String, screen: Activity = open().last()) {
        // The first web view of the screen; with none, first() throws NoSuchElementException. The
        // page's client decides what the link does, as on a navigation the page makes, and
        // whatever it starts is handled by the step below.
        val page = views(screen.window.decorView).filterIsInstance<WebView>().first()
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
        step()
    }

    /** The dialog showing on top, if one is. */
    private fun shownDialog() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Presses Back on the screen on top: a dialog showing, else the newest activity open (none: the home screen). */
    fun back() {
        // A dialog takes Back before the activity under it; with nothing open, nothing is pressed.
        val shown = shownDialog()
        @Suppress("DEPRECATION")
        if (shown != null) shown.onBackPressed() else open().lastOrNull()?.onBackPressed()
        step()
    }

    /** The views shown on the screen on top (a dialog showing, else the newest activity open), [name]d by their text or id. */
    private fun shown(name: String? = null): List<View> {
        // With no dialog showing and no activity open, last() throws NoSuchElementException. A
        // view matches by its trimmed text or by its id's resource entry name; id > 0 skips views
        // with no id, and runCatching skips ids with no resource entry.
        val top = shownDialog()?.window ?: open().last().window
        return views(top.decorView).filter { view ->
            view.isShown && (name == null || (view as? TextView)?.text?.toString()?.trim() == name ||
                view.id > 0 && runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() == name)
        }
    }

    /** A finger's tap on the view (its corner: the views check the finger is lifted inside it); one that takes no touch passes it to its parent. */
    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        var touched: View? = view
        // The down goes to the view, then to each parent in turn, until one accepts it.
        while (touched != null && !touched.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0))) touched = touched.parent as? View
        // The up goes 50 ms later to the view that accepted the down; if none did, no up is sent.
        touched?.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
        step()
    }

    /** Taps the view on top whose text or id is [name]. */
    fun tap(name: String) = tap(shown(name).last())

    /** Types [text] into the field on top whose id is [name]. */
    fun type(name: String, text: String) {
        (shown(name).last() as TextView).text = text
        // Setting the text fires the field's text watchers, as typing would, and step then runs
        // what they posted.
        step()
    }

    /** Sets the date picker on top to [year], [month] (1 to 12), [day]. */
    fun date(year: Int, month: Int, day: Int) {
        // DatePicker months count from 0, so month 12 becomes 11 and month 1 becomes 0.
        shown().filterIsInstance<DatePicker>().last().updateDate(year, month - 1, day)
        step()
    }

    /** Opens the game with a link, as a tap on it in a browser or a message does. */
    fun open(uri: String) {
        // The link reaches the running game activity through its onNewIntent; no new activity is
        // made.
        game.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        step()
    }

    /** A push message with [data] as its keys arrives through the device's Firebase Messaging. */
    fun push(data: JSONObject) {
        val message = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "730468067432")
        // Each key of data becomes a string extra of the message, the form in which push data
        // arrives.
        data.keys().forEach { message.putExtra(it, data.getString(it)) }
        // startCommand(0, 1) passes no flags and start id 1, handing the message to the service's
        // onStartCommand.
        Robolectric.buildService(MessagingService::class.java, message).create().startCommand(0, 1)
        step()
    }

    /** The person taps the button [title] of the newest notification that has one. */
    fun notificationAction(title: String) {
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Throws NoSuchElementException when no notification has an action with this title; send()
        // fires the action's PendingIntent.
        shown.reversed().flatMap { it.actions.orEmpty().toList() }.first { it.title == title }.actionIntent.send()
        step()
    }

    /** The person goes Home: the game's activity stops. */
    fun leave() {
        // The activity is not destroyed, so comeBack resumes the same instance.
        game.pause().stop()
        step()
    }

    /** The person opens the game again. */
    fun comeBack() {
        // restart runs onRestart and onStart before resume.
        game.restart().resume()
        step()
    }

    /** Makes [name] the device's Google account, in place of the one it had, and the account the person picks. */
    fun googleAccount(name: String) {
        val accounts = AccountManager.get(app)
        // Every Google account is removed first, so the device then holds exactly this one.
        accounts.getAccountsByType("com.google").forEach { accounts.removeAccountExplicitly(it) }
        shadowOf(accounts).addAccount(Account(name, "com.google"))
        // The account picker now answers with this name too.
        account = name
    }

    companion object {
        /**
         * The system's account chooser; step matches a started intent's class name against it.
         */
        const val PICKER = "android.accounts.ChooseTypeAndAccountActivity"
        /** The browser's Custom Tabs service. */
        val TABS = ComponentName("org.example.browser", "org.example.browser.Tabs")
        /**
         * Actions that step answers as a person who shares.
         */
        private val SHARES = listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)
        /**
         * The extras Activity reads the permission names and results from when it dispatches a
         * permission answer.
         */
        private const val PERMISSIONS = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"
        /** Permissions of normal protection, which Android grants when the app is installed. */
        private val INSTALL_TIME = setOf("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
            "android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.WAKE_LOCK", "android.permission.VIBRATE")

        /** A screen as a person sees it: its class and the texts (and web page) it shows. */
        fun describe(screen: Any): String {
            // Anything but an activity or a dialog, such as an intent step passed on, is described
            // by its toString.
            val root = when (screen) {
                is Activity -> screen.window.decorView
                is Dialog -> screen.window!!.decorView
                else -> return screen.toString()
            }
            // Shown views only, in tree order; blank texts are left out, and a web view appears as
            // page followed by its URL.
            val shown = views(root).filter { it.isShown }.mapNotNull { view ->
                when (view) {
                    is TextView -> view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    is WebView -> view.url?.let { "page $it" }
                    else -> null
                }
            }
            // An anonymous class has an empty simple name, so its full name is used; a plain
            // Dialog showing OK and Cancel reads as Dialog [OK, Cancel].
            return "${screen.javaClass.simpleName.ifEmpty { screen.javaClass.name }} $shown"
        }

        /** The view and all the views inside it. */
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())
    }
}
