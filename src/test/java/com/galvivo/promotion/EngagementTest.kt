/*
 * Drives deep links through the engagement flow and checks the events reported to the game's
 * listener. Before each test, UserEngagement's pending events are cleared by reflection and a
 * listener that appends to a synchronized list is registered. After each test, the ready flag and
 * the additional info are reset. A link proceeds only once setEngagementReady(true) is called, and
 * each handled link reports start and end events; coupon events are also wrapped in an event-type
 * begin and finish. awaitEvent searches the list from an offset, so a repeated link's events are
 * told apart from earlier ones.
 */
package com.galvivo.promotion

import com.galvivo.example.ExampleActivity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Promotion
import com.galvivo.Promotion.EngagementEventState
import com.galvivo.Promotion.EngagementEventType
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.promotion.ui.news.NewsV2Activity
import com.galvivo.userengagement.UserEngagement
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import java.net.URLEncoder
import java.time.Duration
import java.util.Collections
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * Deep links and coupons (Promotion.processURI, setEngagementListener, setEngagementReady, setAdditionalInfo,
 * updatePromotionData).
 */
@RunWith(StartupRobolectricTestRunner::class)
class EngagementTest : PromotionGame() {

    /**
     * One listener call kept whole, so a test can check result, type, state and param together.
     */
    private class Event(val result: ResultAPI, val type: EngagementEventType, val state: EngagementEventState, val param: JSONObject?)

    /**
     * The listener fills this list and awaitEvent reads it; reads that iterate take its lock, as a
     * synchronized list requires.
     */
    private val events: MutableList<Event> = Collections.synchronizedList(ArrayList())

    override fun offers(promotion: server.PromotionEndpoints) {
        promotion.addCoupon(app, "WELCOME", quantity = 5)
        promotion.addContent(app, "custom_view", contentKey = "shop")
        promotion.addMenu(app, "Events")
    }

    @Before
    fun listen() {
        // A process starts with no link pending; earlier tests of this JVM leave theirs (store updates above all).
        (UserEngagement::class.java.getDeclaredField("userEngagementEvents").apply { isAccessible = true }.get(UserEngagement) as MutableList<*>).clear()
        Promotion.setEngagementListener(object : Promotion.EngagementListener {
            override fun onEngagement(result: ResultAPI, engagementEventType: EngagementEventType, engagementEventState: EngagementEventState, param: JSONObject?) {
                events += Event(result, engagementEventType, engagementEventState, param)
            }
        })
    }

    @After
    fun notReady() {
        // Resets shared state, so the next test starts not ready and without extra info; the
        // direct-link test relies on that to observe the wait.
        Promotion.setEngagementReady(false)
        Promotion.setAdditionalInfo("")
    }

    /**
     * after skips events already seen; e.g. after = 5 ignores the first five, so a second coupon
     * use finds its own END.
     */
    private fun awaitEvent(type: EngagementEventType, state: EngagementEventState, after: Int = 0): Event {
        // Polls under the list's lock, then takes the first match under the lock in the same way.
        eventually("$type $state") { synchronized(events) { events.drop(after).any { it.type == type && it.state == state } } }
        return synchronized(events) { events.drop(after).first { it.type == type && it.state == state } }
    }

    @Test
    fun couponLinkIsUsedOnceByThePlayer() {
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        assertTrue(Promotion.processURI("interwork://hive/promotion/coupon?couponid=WELCOME"))
        awaitEvent(EngagementEventType.EVENT_TYPE, EngagementEventState.BEGIN)
        awaitEvent(EngagementEventType.COUPON, EngagementEventState.START)
        val used = awaitEvent(EngagementEventType.COUPON, EngagementEventState.END)
        assertTrue(used.result.isSuccess)
        // The first use ends with code 100 in its param; the same coupon used again ends with 304
        // below.
        assertEquals(100, used.param!!.getInt("code"))
        awaitEvent(EngagementEventType.EVENT_TYPE, EngagementEventState.FINISH)

        // Number of events so far, passed as after so the earlier END is not matched again.
        val seen = events.size
        assertTrue(Promotion.processURI("interwork://hive/promotion/coupon?couponid=WELCOME"))
        assertEquals(304, awaitEvent(EngagementEventType.COUPON, EngagementEventState.END, seen).param!!.getInt("code"))
    }

    @Test
    fun aLinkThatOpensTheGameWaitsUntilTheGameIsReady() {
        // The game link travels URL-encoded inside the payload of the app's direct-link scheme.
        val payload = URLEncoder.encode(JSONObject().put("scheme", "interwork://game/shop?item=7").toString(), "UTF-8")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$app.directlink://open?payload=$payload"))
        val opened = Robolectric.buildActivity(ExampleActivity::class.java, link).setup()
        // Launching with the link consumes it: the activity's intent data is cleared.
        assertNull("the link is taken", opened.get().intent.data)
        // A second of idle time shows that the event is held while the game is not ready, not
        // merely slow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(events.none { it.type == EngagementEventType.EVENT })

        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        val start = awaitEvent(EngagementEventType.EVENT, EngagementEventState.START)
        // The game link's path and query come back split into api and param.
        assertEquals("/shop", start.param!!.getString("api"))
        assertEquals("item=7", start.param.getString("param"))
        awaitEvent(EngagementEventType.EVENT, EngagementEventState.END)
        opened.pause().stop().destroy()
    }

    @Test
    fun promotionLinkShowsTheContentUntilItIsClosed() {
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        assertTrue(Promotion.processURI("interwork://hive/promotion/show?type=shop"))
        awaitEvent(EngagementEventType.PROMOTION_VIEW, EngagementEventState.START)
        val screen = screen()
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        val end = awaitEvent(EngagementEventType.PROMOTION_VIEW, EngagementEventState.END)
        assertEquals("close", end.param!!.getString("state"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun companionLinkIsReportedToTheServer() {
        assertTrue(Promotion.setEngagementReady(true).isSuccess)
        assertTrue(Promotion.processURI("interwork://hive/promotion/companion?cid=12&tid=ab"))
        val end = awaitEvent(EngagementEventType.COMPANION, EngagementEventState.END)
        assertTrue(end.result.isSuccess)
        assertEquals("12", end.param!!.getString("cid"))
        // The server counts exactly one report under the companion id.
        assertEquals(1, backend.promotion.records["companion/$app/12"])
    }

    @Test
    fun whatIsNoLinkOfTheGameIsRefused() {
        assertFalse(Promotion.processURI("https://example.com/shop"))
        // Both a foreign scheme and an unknown path under the game's scheme return false.
        assertFalse(Promotion.processURI("interwork://hive/nothing"))
    }

    @Test
    fun additionalInfoGoesWithTheContentsPage() {
        Promotion.setAdditionalInfo("""{"guild":"red"}""")
        val (_, info) = TestHost.await<Pair<ResultAPI, ArrayList<Promotion.PromotionViewInfo>?>> { done ->
            Promotion.getViewInfo(Promotion.PromotionCustomType.VIEW, "shop", object : Promotion.PromotionViewInfoListener {
                override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) = done(result to viewInfo)
            })
        }
        // The additional info string is passed unchanged as game.additionalinfo in the page's post
        // data.
        assertEquals("""{"guild":"red"}""", JSONObject(info!!.single().postString).getJSONObject("game").getString("additionalinfo"))
    }

    @Test
    fun anUpdateAskedForWhileAnotherEndsIsNotLost() {
        // Waits for the update started by sign-in, so the two calls below are the only ones
        // running.
        eventually("the sign-in's update ends") { !PromotionImpl.runningUpdate.get() }
        Promotion.updatePromotionData()
        Thread.sleep(1000) // the update fetches while the game's main thread is busy
        // A menu added after the first fetch can arrive only through the second update, which is
        // requested while the first may still be ending.
        backend.promotion.addMenu(app, "Notices", campaign = "fixed_notice")
        Promotion.updatePromotionData()
        eventually("the news menus are updated") { NewsV2Activity.navigation?.menuList?.size == 2 }

        val answers = ViewAnswers()
        Promotion.showPromotion(Promotion.PromotionViewType.NOTICE, true, answers)
        answers.await(OPENED)
        assertEquals(2, screen().findViewById<RecyclerView>(R.id.tabList).adapter!!.itemCount)
        // The notices menu is the second tab, index 1, and a notice view opens on it.
        assertEquals("the notices tab is open", 1, (screen() as NewsV2Activity).pageIndex)
    }
}
