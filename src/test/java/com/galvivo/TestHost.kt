package com.galvivo

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.Window
import android.webkit.WebView
import com.galvivo.example.Device
import com.galvivo.example.ExampleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/**
 * What the job tests share: the backend stand-in pointed at by the host tables, the game's activity (the
 * example's, forwarding its lifecycle to [HiveActivity]) and a wait for a listener's answer.
 */
object TestHost {

    /** A new backend stand-in for the test, with the host tables pointed at it; stop it in @After. */
    fun backend(): BackendServer = BackendServer().start().pointHostTables()

    fun launchHost(): ExampleActivity = Device().launch().get()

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

/**
 * A game started as games start (app start, the game's activity, AuthV4.setup) against a fresh backend stand-in,
 * on a [device] that opens the library's screens and answers its account picker; [signedIn] games then sign in as
 * a guest ([player]). A session an earlier test left is signed out first. At the end the screens close, a session
 * signs out and the backend stops.
 */
abstract class Game(private val signedIn: Boolean = true) {
    lateinit var backend: BackendServer
    lateinit var player: AuthV4.PlayerInfo
    val device = Device(grantsPermissions = false)
    val host: ExampleActivity get() = device.game.get()

    val appId: String get() = Configuration.appId

    /** The library's screens opened so far, oldest first. */
    val screens get() = device.screens

    class Setup(val result: ResultAPI, val isAutoSignIn: Boolean, val did: String, val providers: List<AuthV4.ProviderType>)

    /** What a test class sets up on the backend before the game starts. */
    open fun beforeSetup() {}

    @Before
    fun startGame() {
        backend = TestHost.backend()
        beforeSetup()
        device.launch()
        if (AuthV4.getPlayerInfo() != null || AuthV4.isAutoSignIn()) {
            setup()
            signOut()
        }
        if (signedIn) player = guest()
    }

    @After
    fun stopGame() {
        screens.forEach { it.get().finish() }
        eventually("the screens left open are closed") { screens.all { it.get().isDestroyed } }
        if (AuthV4.getPlayerInfo() != null) signOut()
        device.game.pause().stop().destroy()
        backend.stop()
    }

    fun setup(onOpen: (Activity) -> Unit = {}): Setup = answer(onOpen = onOpen) { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) =
                done(Setup(result, isAutoSignIn, did, providerTypeList))
        })
    }

    fun signInListener(done: (Pair<ResultAPI, AuthV4.PlayerInfo?>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
    }

    fun signIn(type: AuthV4.ProviderType, account: String? = null): Pair<ResultAPI, AuthV4.PlayerInfo?> =
        answer(account) { done -> AuthV4.signIn(type, signInListener(done)) }

    /** Sets up and signs in as a guest; answers the player. */
    fun guest(): AuthV4.PlayerInfo {
        val setup = setup().result
        assertTrue("setup: $setup", setup.isSuccess)
        val (result, player) = signIn(AuthV4.ProviderType.GUEST)
        assertTrue("guest sign-in: $result", result.isSuccess)
        return player!!
    }

    fun signOut(): ResultAPI = answer { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) })
    }

    fun connect(type: AuthV4.ProviderType, account: String?): Pair<ResultAPI, AuthV4.PlayerInfo?> = answer(account) { done ->
        AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
        })
    }

    /** The player that the Facebook user of [account] signs in as on this device; the guest is signed in again after. */
    fun facebookPlayer(account: String): Long {
        signOut()
        val other = signIn(AuthV4.ProviderType.FACEBOOK, account).second!!.playerId
        signOut()
        assertEquals(player.playerId, signIn(AuthV4.ProviderType.GUEST).second!!.playerId)
        return other
    }

    /**
     * Calls [call] with a callback and runs the app on the device until the callback is called. Meanwhile each
     * library screen that is started opens and the person does [onOpen] there, and the device's account picker
     * gets [account] picked (none: the person backs out).
     */
    fun <T> answer(account: String? = null, onOpen: (Activity) -> Unit = {}, timeoutMillis: Long = 20_000, call: ((T) -> Unit) -> Unit): T {
        var answer: Any? = NONE
        device.account = account
        device.onScreen = { if (it is Activity) onOpen(it) }
        try {
            call { answer = it }
            eventually("an answer", timeoutMillis) { answer !== NONE }
        } finally {
            device.account = null
            device.onScreen = {}
        }
        @Suppress("UNCHECKED_CAST")
        return answer as T
    }

    /** Runs the app on the device (its clock kept in step with the time waited) until [condition] holds. */
    fun eventually(what: String = "the condition", timeoutMillis: Long = 20_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("not within $timeoutMillis ms: $what")
            device.step(java.time.Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    /** The next activity the app started that the device did not open itself (a link, a store page), or null. */
    fun nextStarted(): Intent? = device.others.removeFirstOrNull() ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Waits for a library screen to be open and answers the newest. */
    fun screen(): Activity {
        eventually("a screen opens") { screens.any { !it.get().isFinishing } }
        return screens.last { !it.get().isFinishing }.get()
    }

    /** The dialog showing now. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog().also { assertNotNull("no dialog", it); assertTrue("dialog not showing", it.isShowing) }

    /** The view named [name] in [window] (a screen's or a dialog's), by its id name in the library's layouts. */
    fun view(window: Window, name: String): View =
        window.findViewById(window.context.resources.getIdentifier(name, "id", window.context.packageName))

    fun Activity.view(name: String): View = view(window, name)

    fun Dialog.view(name: String): View = view(window!!, name)

    /** The web page a screen shows. */
    fun Activity.page(): WebView = Device.views(window.decorView).filterIsInstance<WebView>().first()

    /** The page a screen shows goes to [url], as its links and scripts do. */
    fun Activity.follow(url: String) = device.follow(url, this)

    /** A finger's tap on the view. */
    fun tap(view: View) = device.tap(view)

    private companion object {
        val NONE = Any()
    }
}
