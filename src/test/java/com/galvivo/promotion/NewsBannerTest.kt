/*
 * Tests the news screen and the banner popup against the test promotion server, including the
 * user's choices to hide them. offers seeds a menu and a banner unless the test name, read through
 * the TestName rule, starts with withoutMenus. The After hook removes the device properties those
 * choices write, so no test sees another's choices. Tests chain calls: hiding news or a banner
 * through its force layout makes the next unforced request answer success and closed without
 * starting a screen. A forced request still opens.
 */
package com.galvivo.promotion

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.Promotion.PromotionViewType
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.base.Property
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Banners, news and notices (Promotion.showPromotion, showNews). */
@RunWith(StartupRobolectricTestRunner::class)
class NewsBannerTest : PromotionGame() {
    /**
     * Server id of the banner; it is also part of a property key removed after each test.
     */
    private var banner = 0

    @get:Rule val test = TestName()

    override fun offers(promotion: server.PromotionEndpoints) {
        // The rule's method name gives this test an empty server.
        if (test.methodName.startsWith("withoutMenus")) return
        promotion.addMenu(app, "Events")
        banner = promotion.addContent(app, "banner", image = image, link = "http://example.com/event")
    }

    /** What the user chose on this device ("not today", "don't show again") is forgotten after each test. */
    @After
    fun forgetTheUsersChoices() {
        // These are the keys the choice buttons write; the banner key ends with its id, e.g.
        // offautobanner7 for banner id 7.
        listOf("offautonews", "offautobanner$banner", "promotion.dont_show_again_click_period_data").forEach { Property.INSTANCE.removeValue(it) }
    }

    @Test
    fun newsShowsTheServersMenusAndBannersUntilItsCloseButton() {
        val answers = ViewAnswers()
        Promotion.showNews("event", null, answers)
        assertTrue(answers.await(OPENED).isSuccess)
        val news = screen()
        val tabs = news.findViewById<RecyclerView>(R.id.tabList)
        // The first tab row holding a TextView gives the menu title.
        assertEquals("Events", (0 until tabs.childCount).map { tabs.getChildAt(it) }.firstNotNullOf { it.findTextView() }.text.toString())

        val again = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.BANNER, true, again)
        // While news is showing, a banner request is refused as already showing.
        assertEquals(ResultAPI.Code.PromotionAlreadyShowing, again.awaitFirst().first.code)

        val banners = news.findViewById<RecyclerView>(R.id.promotion_news_banner_listView)
        tap(banners.getChildAt(0).findViewById(R.id.promotion_news_banner_item_imageView))
        // Tapping the banner image logs exactly one click under the banner's id.
        eventually("the banner's click is logged") { backend.promotion.records["click/$banner"] == 1 }

        tap(news.findViewById(R.id.frame_close_btn))
        assertTrue(answers.await(CLOSED).isSuccess)
    }

    @Test
    fun newsTheUserTurnedOffForTodayOpensOnlyWhenForced() {
        val answers = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.NEWS, false, answers)
        answers.await(OPENED)
        val news = screen()
        // The force layout turns news off for today and closes the screen.
        tap(news.findViewById(R.id.forceLayout))
        assertTrue(answers.await(CLOSED).isSuccess)

        val today = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.NEWS, false, today)
        assertEquals(Pair(ResultAPI.Code.Success, CLOSED), today.awaitFirst().let { it.first.code to it.second })
        assertNull(nextStarted())

        val forced = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.NEWS, true, forced)
        assertEquals(OPENED, forced.awaitFirst().second)
        tap(screen().findViewById(R.id.frame_close_btn))
        forced.await(CLOSED)
    }

    @Test
    fun withoutMenusNoticesAnswerShowDialogFail() {
        val answers = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.NOTICE, true, answers)
        // With no menus, notices can't be shown; the answer is a show-dialog failure paired with
        // closed.
        assertEquals(Pair(ResultAPI.Code.PromotionShowDialogFail, CLOSED), answers.awaitFirst().let { it.first.code to it.second })
    }

    @Test
    fun bannerTheUserWillNotSeeAgainIsLeftOut() {
        val answers = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.BANNER, false, answers)
        screen()
        assertTrue(answers.await(OPENED).isSuccess)
        eventually("the banner's opening is logged") { backend.promotion.records["open/$banner"] == 1 }
        // The banner's force layout hides it, so the unforced request below opens nothing.
        tap(dialog(), "promotion_view_banner_force_layout")
        assertTrue(answers.await(CLOSED).isSuccess)

        val again = ViewAnswers()
        Promotion.showPromotion(PromotionViewType.BANNER, false, again)
        assertEquals(Pair(ResultAPI.Code.Success, CLOSED), again.awaitFirst().let { it.first.code to it.second })
        assertNull(nextStarted())
    }

    /**
     * Depth-first search that returns the first TextView found.
     */
    private fun View.findTextView(): TextView? = when (this) {
        is TextView -> this
        is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).findTextView() }
        else -> null
    }
}
