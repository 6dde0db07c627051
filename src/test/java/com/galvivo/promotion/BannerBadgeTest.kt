/*
 * Covers the banner and badge queries against the test promotion server. Before each test, offers
 * seeds banners of the event and notice campaigns, some of them rolling, a custom view under a key
 * unique to this run, and one news menu. It keeps the ids the server assigns for the assertions.
 * The bannerInfo and badges helpers wrap the listener callbacks into result pairs. The badge test
 * depends on call order: it opens and then closes the custom view before asking again, so the
 * second answer reflects what the device recorded as opened.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionBadgeTarget
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import java.util.UUID

/** Banner and badge data (Promotion.getBannerInfo, getBannerInfoString, getBadgeInfo). */
@RunWith(StartupRobolectricTestRunner::class)
class BannerBadgeTest : PromotionGame() {
    /**
     * Server-assigned ids of the event banner and the news menu, compared with pid and contentsKey
     * below.
     */
    private var eventBanner = 0
    private var newsMenu = 0
    /** A key no earlier test of this JVM has opened (what the user opened is kept on the device). */
    private val viewKey = "shop-${UUID.randomUUID()}"

    override fun offers(promotion: server.PromotionEndpoints) {
        eventBanner = promotion.addContent(app, "banner", image = "${backend.url}/img/event.png", link = "http://example.com/event")
        promotion.addContent(app, "banner", campaign = "notice", image = "${backend.url}/img/notice.png")
        promotion.addContent(app, "banner", bannerType = "rolling", image = "${backend.url}/img/r1.png")
        promotion.addContent(app, "banner", campaign = "notice", bannerType = "rolling", image = "${backend.url}/img/r2.png")
        promotion.addContent(app, "custom_view", contentKey = viewKey)
        newsMenu = promotion.addMenu(app, "Events")
    }

    /**
     * call chooses which query runs; the helper supplies the listener and waits for its single
     * answer.
     */
    private fun bannerInfo(call: (Promotion.PromotionBannerInfoListener) -> Unit) =
        TestHost.await<Pair<ResultAPI, ArrayList<Promotion.PromotionBanner>?>> { done ->
            call(object : Promotion.PromotionBannerInfoListener {
                override fun onReceiveInfo(result: ResultAPI, bannerInfoList: ArrayList<Promotion.PromotionBanner>?) = done(result to bannerInfoList)
            })
        }

    private fun badges() = TestHost.await<Pair<ResultAPI, ArrayList<Promotion.PromotionBadge>?>> { done ->
        Promotion.getBadgeInfo(object : Promotion.PromotionBadgeInfoListener {
            override fun onReceiveInfo(result: ResultAPI, badgeInfoList: ArrayList<Promotion.PromotionBadge>?) = done(result to badgeInfoList)
        })
    }

    @Test
    fun bannerInfoAnswersTheLiveBannersOfACampaignAndType() {
        // The event campaign has one banner that is not rolling, so the answer must be a single
        // entry.
        val (result, great) = bannerInfo { Promotion.getBannerInfo(Promotion.PromotionCampaignType.EVENT, Promotion.PromotionBannerType.GREAT, it) }
        assertTrue("$result", result.isSuccess)
        val banner = great!!.single()
        assertEquals(eventBanner, banner.pid)
        assertEquals("${backend.url}/img/event.png", banner.imageUrl)
        assertEquals("http://example.com/event", banner.linkUrl)
        assertEquals("event", banner.typeCampaign)
        assertTrue(banner.utcStartDate < banner.utcEndDate)

        // The string form with all and rolling returns both rolling banners, one for each
        // campaign.
        val (all, rolling) = bannerInfo { Promotion.getBannerInfoString("all", "rolling", it) }
        assertTrue("$all", all.isSuccess)
        assertEquals(setOf("event", "notice"), rolling!!.map { it.typeCampaign }.toSet())
    }

    @Test
    fun unreachableServerAnswersNetworkError() {
        // With the backend stopped, the call must fail with PromotionNetworkError and a null list,
        // not an empty one.
        backend.stop()
        val (result, banners) = bannerInfo { Promotion.getBannerInfo(Promotion.PromotionCampaignType.ALL, Promotion.PromotionBannerType.SMALL, it) }
        assertEquals(ResultAPI.Code.PromotionNetworkError, result.code)
        assertNull(banners)
    }

    @Test
    fun badgesMarkWhatChangedSinceTheUserLastOpenedIt() {
        val (result, before) = badges()
        assertTrue("$result", result.isSuccess)
        assertEquals(setOf(PromotionBadgeTarget.NEWS to "$newsMenu", PromotionBadgeTarget.CUSTOMVIEW to viewKey),
            before!!.map { it.target to it.contentsKey }.toSet())
        // Nothing has been opened yet, so both badges are of type new.
        assertTrue(before.all { it.badgeType == "new" })

        // the user opens the custom view: its badge goes, the news one stays
        val answers = ViewAnswers()
        Promotion.showCustomContents(Promotion.PromotionCustomType.VIEW, viewKey, answers)
        screen()
        answers.await(OPENED)
        // Closes the view, so the badge query below runs after the opening was recorded.
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        val after = badges().second!!
        // Only the news badge is left, as a list of exactly one.
        assertEquals(listOf(PromotionBadgeTarget.NEWS to "$newsMenu"), after.map { it.target to it.contentsKey })
    }
}
