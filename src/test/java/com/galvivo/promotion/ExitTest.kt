/*
 * Tests the exit popup: it opens once, and a second request is refused while it shows. Each way
 * out answers the listener, and the test server counts it under exit/app/ with cancel, close or
 * more. The more-games button opens the cross banner's link.
 */
package com.galvivo.promotion

import android.content.Intent
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.NEED_TO_EXIT
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The exit popup (Promotion.showExit), its buttons and what the server records of them. */
@RunWith(StartupRobolectricTestRunner::class)
class ExitTest : PromotionGame() {
    /**
     * Link of the cross banner; the more-games button must start a view intent with exactly this
     * data.
     */
    private val crossLink = "market://details?id=com.other.game"

    override fun offers(promotion: server.PromotionEndpoints) {
        promotion.addContent(app, "banner", campaign = "cross", link = crossLink)
    }

    @Test
    fun exitPopupOpensOnceAndBackClosesIt() {
        val answers = ViewAnswers()
        Promotion.showExit(answers)
        val screen = screen()
        assertTrue(answers.await(OPENED).isSuccess)

        val again = ViewAnswers()
        Promotion.showExit(again)
        assertEquals(ResultAPI.Code.PromotionAlreadyShowing, again.awaitFirst().first.code)

        // Cancelling the dialog answers closed, finishes the screen and is counted as cancel.
        dialog().cancel()
        assertTrue(answers.await(CLOSED).isSuccess)
        assertTrue(screen.isFinishing)
        eventually("the cancel is logged") { backend.promotion.records["exit/$app/cancel"] == 1 }
    }

    @Test
    fun exitButtonAsksTheGameToQuit() {
        val answers = ViewAnswers()
        Promotion.showExit(answers)
        screen()
        // The sub button is the exit button; it answers NEED_TO_EXIT so the game can quit.
        tap(dialog(), "hive_default_popup_dialog_sub_button")
        assertTrue(answers.await(NEED_TO_EXIT).isSuccess)
        eventually("the exit is logged") { backend.promotion.records["exit/$app/close"] == 1 }
    }

    @Test
    fun moreGamesOpensTheCrossPromotionLink() {
        val answers = ViewAnswers()
        Promotion.showExit(answers)
        screen()
        // The main button closes the popup and starts the cross link.
        tap(dialog(), "hive_default_popup_dialog_main_button")
        assertTrue(answers.await(CLOSED).isSuccess)
        val opened = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(crossLink, opened.dataString)
        eventually("the more-games choice is logged") { backend.promotion.records["exit/$app/more"] == 1 }
    }

    @Test
    fun unreachableServerAnswersNetworkError() {
        backend.stop()
        val answers = ViewAnswers()
        Promotion.showExit(answers)
        // Without the server the popup never opens; the only answer is a network error paired with
        // closed.
        val (result, type) = answers.awaitFirst()
        assertEquals(ResultAPI.Code.PromotionNetworkError, result.code)
        assertEquals(CLOSED, type)
    }
}
