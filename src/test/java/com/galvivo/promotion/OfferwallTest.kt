/*
 * Checks the offer wall when the backend has offer wall content and when it has none. The content
 * is added per test method in offers, before setup. The enabled case shows the wall on its own
 * screen and shows it again while the first is still open. It then closes the wall with a back
 * press and checks the answers that each listener receives.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.Promotion.OfferwallState
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith

/** The offer wall (Promotion.showOfferwall, offerwallState). */
@RunWith(StartupRobolectricTestRunner::class)
class OfferwallTest : PromotionGame() {
    @get:Rule val test = TestName()

    override fun offers(promotion: server.PromotionEndpoints) {
        // Every method except those named "without..." gets offer wall content, so
        // withoutAnOfferwallItIsDisabled starts from a backend with nothing to offer.
        if (!test.methodName.startsWith("without")) promotion.addContent(app, "offerwall")
    }

    @Test
    fun offerwallIsEnabledAtSetupAndOpensInItsOwnScreenUntilClosed() {
        eventually("the offer wall is enabled at setup") { Promotion.offerwallState == OfferwallState.ENABLED }
        val answers = ViewAnswers()
        Promotion.showOfferwall(answers)
        val screen = screen()
        assertTrue(answers.await(OPENED).isSuccess)

        val again = ViewAnswers()
        Promotion.showOfferwall(again)
        // The second request is refused while the first wall is still open, and the refusal is
        // that listener's first answer; the first listener has received only OPENED so far.
        assertEquals(ResultAPI.Code.PromotionAlreadyShowing, again.awaitFirst().first.code)

        // The back press goes to the open promotion dialog; this closes the wall, sends CLOSED to
        // the first listener and finishes the screen that hosted it.
        PromotionImpl.mPromotionDialog!!.onBackPressed()
        assertTrue(answers.await(CLOSED).isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun withoutAnOfferwallItIsDisabled() {
        eventually("the offer wall is disabled at setup") { Promotion.offerwallState == OfferwallState.DISABLED }
    }
}
