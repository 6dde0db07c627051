/*
 * Tests how custom contents are shown. A view opens in its own HiveUiActivity, and a second show
 * is refused while it is open. A key with no content of the requested type answers success and
 * closed without starting anything. Direct content on the game window uses the host activity.
 * offers seeds a view under the key shop and a framed direct content under sale. pageLink feeds a
 * URL to the client of the showing dialog's last WebView, the way a tapped link would.
 */
package com.galvivo.promotion

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionCustomType
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.ui.HiveUiActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Custom contents (Promotion.showCustomContents, showCustomContentsOnGameWindow, getViewInfo). */
@RunWith(StartupRobolectricTestRunner::class)
class CustomContentsTest : PromotionGame() {
    /**
     * Server pid of the shop view, expected in the page URL and the post data returned by
     * getViewInfo.
     */
    private var view = 0

    override fun offers(promotion: server.PromotionEndpoints) {
        view = promotion.addContent(app, "custom_view", contentKey = "shop")
        promotion.addContent(app, "direct", contentKey = "sale", style = "frame")
    }

    /** The page of the dialog showing now follows a link. */
    private fun pageLink(url: String) {
        // Takes the last WebView in the depth-first order produced by webViews.
        val page = dialog().window!!.decorView.webViews().last()
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, url)
    }

    /**
     * Depth-first walk that collects WebViews in child order.
     */
    private fun View.webViews(): List<WebView> = when (this) {
        is WebView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).webViews() }
        else -> emptyList()
    }

    @Test
    fun customViewOpensInItsOwnScreenAndThePagesCloseLinkClosesIt() {
        val answers = ViewAnswers()
        Promotion.showCustomContents(PromotionCustomType.VIEW, "shop", answers)
        val screen = screen()
        assertTrue(screen is HiveUiActivity)
        assertTrue(answers.await(OPENED).isSuccess)

        val again = ViewAnswers()
        Promotion.showCustomContents(PromotionCustomType.VIEW, "shop", again)
        // awaitFirst takes the first answer, which here is the refusal.
        assertEquals(ResultAPI.Code.PromotionAlreadyShowing, again.awaitFirst().first.code)

        // The page's client handles the close link, which ends the view and finishes its activity.
        pageLink("hivepromotion://close")
        assertTrue(answers.await(CLOSED).isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun aKeyWithoutContentClosesAtOnce() {
        val answers = ViewAnswers()
        // shop exists only as a view, so asking for a board finds nothing.
        Promotion.showCustomContents(PromotionCustomType.BOARD, "shop", answers)
        assertEquals(Pair(ResultAPI.Code.Success, CLOSED), answers.awaitFirst().let { it.first.code to it.second })
        assertNull(nextStarted())
    }

    @Test
    fun directContentOnTheGameWindowOpensOverTheGamesActivity() {
        val answers = ViewAnswers()
        Promotion.showCustomContentsOnGameWindow(PromotionCustomType.DIRECT, "sale", answers)
        assertTrue(answers.await(OPENED).isSuccess)
        // On the game window the dialog is built on the host activity instead of a new screen, so
        // nextStarted stays null and closing leaves the host running.
        assertSame(host, PromotionImpl.mPromotionDialog!!.activity)
        assertNull(nextStarted())
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertTrue(answers.await(CLOSED).isSuccess)
        assertTrue(!host.isFinishing)
    }

    @Test
    fun viewInfoGivesThePageAndWhatToPostToIt() {
        val (result, info) = TestHost.await<Pair<ResultAPI, ArrayList<Promotion.PromotionViewInfo>?>> { done ->
            Promotion.getViewInfo(PromotionCustomType.VIEW, "shop", object : Promotion.PromotionViewInfoListener {
                override fun onReceiveInfo(result: ResultAPI, viewInfo: ArrayList<Promotion.PromotionViewInfo>?) = done(result to viewInfo)
            })
        }
        assertTrue("$result", result.isSuccess)
        val page = info!!.single()
        // The page URL carries the pid, and the post data names the content, the player and the
        // app.
        assertEquals("${backend.url}/custom/view?pid=$view", page.url)
        val post = JSONObject(page.postString)
        assertEquals("shop", post.getJSONObject("promotion").getString("content_key"))
        assertEquals(view, post.getJSONObject("promotion").getInt("pid"))
        assertEquals("${player.playerId}", post.getJSONObject("user").getString("vid"))
        assertEquals(app, post.getJSONObject("game").getString("appid"))
    }
}
