package com.galvivo.authv4

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.AuthV4.ProviderType
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import com.galvivo.ui.Resource
import java.util.concurrent.atomic.AtomicReference
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/**
 * A game started as games start (host activity forwarding to HiveActivity) against a fresh backend stand-in,
 * with the AuthV4 calls the sign-in tests make. A session left by an earlier test is signed out at the start.
 */
abstract class AuthV4Game {
    lateinit var backend: BackendServer
    lateinit var host: Activity

    class Setup(val result: ResultAPI, val isAutoSignIn: Boolean, val did: String, val providers: List<ProviderType>)

    @Before
    fun startGame() {
        backend = TestHost.backend()
        host = TestHost.launchHost()
        if (AuthV4.getPlayerInfo() != null || AuthV4.isAutoSignIn()) {
            setup()
            signOut()
        }
    }

    @After
    fun stopGame() {
        if (AuthV4.getPlayerInfo() != null) signOut()
        backend.stop()
    }

    fun setup(): Setup = TestHost.await { done -> setup(done) }

    fun setup(done: (Setup) -> Unit) = AuthV4.setup(object : AuthV4.AuthV4SetupListener {
        override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<ProviderType>) =
            done(Setup(result, isAutoSignIn, did, providerTypeList))
    })

    fun signInListener(done: (Pair<ResultAPI, AuthV4.PlayerInfo?>) -> Unit) = object : AuthV4.AuthV4SignInListener {
        override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
    }

    fun signIn(type: ProviderType) = TestHost.await { done -> AuthV4.signIn(type, signInListener(done)) }

    /** Sets up and signs in as a guest; answers the player. */
    fun guest(): AuthV4.PlayerInfo {
        assertTrue(setup().result.isSuccess)
        val (result, player) = signIn(ProviderType.GUEST)
        assertTrue("guest sign-in: $result", result.isSuccess)
        return player!!
    }

    fun signOut(): ResultAPI = TestHost.await { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) })
    }

    /**
     * As [TestHost.await], and also plays the device's part in between: each activity the library starts is
     * created (as the system would), [onActivity] may act on it, and a device account picker started for a
     * result is answered with [account] (a person picking it), or cancelled when [account] is null.
     */
    fun <T> awaitUi(account: String? = null, onActivity: (Activity) -> Unit = {}, call: ((T) -> Unit) -> Unit): T {
        val answer = AtomicReference<Any?>(NONE)
        call { answer.set(it) }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val started = mutableListOf(host)
        val end = System.currentTimeMillis() + 20_000
        while (answer.get() === NONE) {
            if (System.currentTimeMillis() > end) fail("no answer within 20 s")
            shadowOf(Looper.getMainLooper()).idle()
            val intent = app.nextStartedActivity
            val component = intent?.component?.className
            if (component != null && component.startsWith("com.galvivo")) {
                @Suppress("UNCHECKED_CAST")
                val activity = Robolectric.buildActivity(Class.forName(component) as Class<Activity>, intent).setup().get()
                started.add(activity)
                shadowOf(Looper.getMainLooper()).idle()
                onActivity(activity)
            }
            val picker = shadowOf(host).nextStartedActivityForResult
            if (picker != null) {
                // the picker answers the activity that asked for it: the newest one still open
                val asker = started.last { !it.isFinishing && !it.isDestroyed }
                val picked = account?.let { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, it) }
                shadowOf(asker).receiveResult(picker.intent, if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, picked)
            }
            Thread.sleep(10)
        }
        @Suppress("UNCHECKED_CAST")
        return answer.get() as T
    }

    /** Runs the main looper (and lets background work run) until [condition] holds. */
    fun eventually(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("not so within 20 s")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Taps a view as a finger does (touch down and up). */
    fun tap(view: View) {
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0f, 0f, 0))
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A view of the dialog shown last, by its id name in the library's layouts. */
    fun dialogView(name: String): View = ShadowDialog.getLatestDialog().let { it.findViewById(Resource.getViewId(it.context, name)) }

    /** A view of an activity, by its id name in the library's layouts. */
    fun Activity.view(name: String): View = findViewById(Resource.getViewId(this, name))

    private val NONE = Any()
}
