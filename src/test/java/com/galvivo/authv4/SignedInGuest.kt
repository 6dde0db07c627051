package com.galvivo.authv4

import android.accounts.AccountManager
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/**
 * A game started as games start (host activity, AuthV4.setup) and signed in as a guest, against a fresh
 * backend stand-in; a session left by an earlier test in the same process is signed out first. [answer]
 * plays the person in front of the screens the library opens meanwhile.
 */
abstract class SignedInGuest {
    lateinit var backend: BackendServer
    lateinit var guest: AuthV4.PlayerInfo
    val appId: String get() = Configuration.appId

    /** The library's screens opened so far, in order. */
    val screens = ArrayList<ActivityController<out Activity>>()

    @Before
    fun startAsGuest() {
        backend = TestHost.backend()
        TestHost.launchHost()
        val setup = setup()
        assertTrue("setup: $setup", setup.isSuccess)
        if (AuthV4.getPlayerInfo() != null) signOut()
        guest = signIn(AuthV4.ProviderType.GUEST).second!!
    }

    @After
    fun stopBackend() = backend.stop()

    fun setup(onOpen: (Activity) -> Unit = {}): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
        })
    }

    fun signIn(type: AuthV4.ProviderType, account: String? = null): Pair<ResultAPI, AuthV4.PlayerInfo?> = answer(account) { done ->
        AuthV4.signIn(type, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        })
    }

    fun signOut(): ResultAPI = answer { done -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) }) }

    fun connect(type: AuthV4.ProviderType, account: String?): Pair<ResultAPI, AuthV4.PlayerInfo?> = answer(account) { done ->
        AuthV4.connect(type, object : AuthV4.AuthV4ConnectListener {
            override fun onAuthV4Connect(result: ResultAPI, conflictPlayer: AuthV4.PlayerInfo?) = done(result to conflictPlayer)
        })
    }

    /** The player that the Facebook user of [account] signs in as on this device; the guest is signed in again after. */
    fun facebookPlayer(account: String): Long {
        signOut()
        val player = signIn(AuthV4.ProviderType.FACEBOOK, account).second!!.playerId
        signOut()
        assertEquals(guest.playerId, signIn(AuthV4.ProviderType.GUEST).second!!.playerId)
        return player
    }

    /**
     * Calls [call] with a callback and runs the app until the callback is called. Meanwhile each library
     * screen that is started opens and the person does [onOpen] there; an account picker started from one
     * gets [account] picked (none: the person backs out); a screen that finishes is taken down.
     */
    fun <T> answer(account: String? = null, onOpen: (Activity) -> Unit = {}, timeoutMillis: Long = 20_000, call: ((T) -> Unit) -> Unit): T {
        var answer: Any? = NONE
        call { answer = it }
        val end = System.currentTimeMillis() + timeoutMillis
        while (answer === NONE) {
            if (System.currentTimeMillis() > end) fail("no answer within $timeoutMillis ms")
            idle()
            openStarted(account, onOpen)
            screens.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { it.pause().stop().destroy() }
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return answer as T
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openStarted(account: String?, onOpen: (Activity) -> Unit) {
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
        val name = started.component?.className ?: return
        if (name == PICKER) {
            val result = Intent().apply { account?.let { putExtra(AccountManager.KEY_ACCOUNT_NAME, it) } }
            shadowOf(screens.last().get()).receiveResult(started, if (account != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, result)
            return
        }
        val type = runCatching { Class.forName(name) }.getOrNull()
        if (type != null && name.startsWith("com.galvivo") && Activity::class.java.isAssignableFrom(type)) {
            @Suppress("UNCHECKED_CAST")
            screens += Robolectric.buildActivity(type as Class<Activity>, started).setup()
            idle()
            onOpen(screens.last().get())
        }
    }

    /** The web page a screen shows. */
    fun Activity.page(): WebView = views(window.decorView).filterIsInstance<WebView>().first()

    fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    /** The page a screen shows goes to [url], as its links and scripts do. */
    fun Activity.follow(url: String) {
        val page = page()
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
    }

    /** The view named [name] in [window] (a screen's or a dialog's). */
    fun view(window: Window, name: String): View =
        window.findViewById(window.context.resources.getIdentifier(name, "id", window.context.packageName))

    /** The dialog shown last. */
    fun dialog(): Dialog = ShadowDialog.getLatestDialog()

    /** A finger goes down on [view] and up again. */
    fun touch(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            MotionEvent.obtain(0, 0, action, 0f, 0f, 0).also { view.dispatchTouchEvent(it) }.recycle()
        }
        idle()
    }

    private companion object {
        val NONE = Any()
        const val PICKER = "android.accounts.ChooseTypeAndAccountActivity"
    }
}
