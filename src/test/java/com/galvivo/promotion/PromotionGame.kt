package com.galvivo.promotion

import android.app.Activity
import android.app.Dialog
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.galvivo.AuthV4
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import com.galvivo.ui.Resource
import org.junit.After
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A game started as games start (host activity, AuthV4.setup) and signed in as a guest, against a fresh
 * backend stand-in; [offers] adds what the app's promotion offers before the game starts.
 */
abstract class PromotionGame {
    lateinit var backend: BackendServer
    lateinit var host: ActivityController<TestHost.HostActivity>
    lateinit var player: AuthV4.PlayerInfo

    /** The app id of the game's hive_config.xml (Configuration.appId once set up). */
    val app = "com.galvivo.example"

    /** A banner image that loads without a network (a 1x1 PNG). */
    val image = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="

    /** What the app's promotion offers, added to the backend before setup. */
    open fun offers(promotion: server.PromotionEndpoints) {}

    @Before
    fun startAndSignIn() {
        backend = TestHost.backend()
        offers(backend.promotion)
        host = Robolectric.buildActivity(TestHost.HostActivity::class.java).setup()
        val setup = TestHost.await<ResultAPI> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
            })
        }
        assertTrue("setup: $setup", setup.isSuccess)
        if (AuthV4.getPlayerInfo() != null || AuthV4.isAutoSignIn()) signOut()
        player = TestHost.await { done ->
            AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
                override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                    assertTrue("sign-in: $result", result.isSuccess)
                    done(playerInfo!!)
                }
            })
        }
    }

    @After
    fun signOutAndStop() {
        screens.forEach { it.get().finish() }
        idleUntil("the screens left open are closed") { screens.isEmpty() }
        if (AuthV4.getPlayerInfo() != null) signOut()
        host.pause().stop().destroy()
        backend.stop()
    }

    fun signOut() = TestHost.await<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) })
    }

    /** The screens opened so far; one that finishes is destroyed, as Android does. */
    private val screens = ArrayList<ActivityController<out Activity>>()

    /** Runs the main looper (its clock kept in step with the time waited, and background work running) until [done] holds. */
    fun idleUntil(what: String, timeoutMillis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("not within $timeoutMillis ms: $what")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            screens.filter { it.get().isFinishing }.forEach { screens -= it; it.pause().stop().destroy() }
            Thread.sleep(10)
        }
    }

    /** Opens the screen the library launched last (HiveUiActivity and the like), as Android would. */
    fun openLaunchedScreen(): Activity {
        var intent: android.content.Intent? = null
        idleUntil("a screen is launched") { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.also { intent = it } != null }
        @Suppress("UNCHECKED_CAST")
        val screen = Class.forName(intent!!.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(screen, intent).setup().also { screens += it }.get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The dialog showing now. */
    fun shownDialog(): Dialog = ShadowDialog.getLatestDialog().also { assertNotNull("no dialog", it); assertTrue("dialog not showing", it.isShowing) }

    /** A finger's tap on the view of the dialog named [id]. */
    fun tap(dialog: Dialog, id: String) = tap(dialog.findViewById<View>(Resource.getViewId(dialog.context, id)))

    /** A finger's tap on the view (its corner: the views check the finger is lifted inside them). */
    fun tap(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 0f, 0f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** What a PromotionViewListener was told, in order. */
    class ViewAnswers : Promotion.PromotionViewListener, CopyOnWriteArrayList<Pair<ResultAPI, PromotionViewResultType>>() {
        override fun onPromotionView(result: ResultAPI, promotionEventType: PromotionViewResultType) {
            add(result to promotionEventType)
        }
    }

    /** Waits for the answer of [type] and returns its result. */
    fun ViewAnswers.await(type: PromotionViewResultType): ResultAPI {
        idleUntil("$type answered") { any { it.second == type } }
        return first { it.second == type }.first
    }

    /** Waits for the first answer. */
    fun ViewAnswers.awaitFirst(): Pair<ResultAPI, PromotionViewResultType> {
        idleUntil("an answer") { isNotEmpty() }
        return first()
    }
}
