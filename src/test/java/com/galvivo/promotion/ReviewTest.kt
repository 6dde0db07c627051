/*
 * Covers the rating prompt: the default dialog, a custom screen supplied by the game, no prompt at
 * all, and the native request falling back to the dialog. offers picks the backend setup from the
 * test method's name before setup runs. Each test starts showReview with a listener, waits for
 * OPENED, acts on the dialog or screen, and then checks the CLOSED answer, any store or URL intent
 * that was started, and the choice the backend recorded.
 */
package com.galvivo.promotion

import android.content.Intent
import android.widget.TextView
import com.galvivo.Promotion
import com.galvivo.Promotion.PromotionViewResultType.CLOSED
import com.galvivo.Promotion.PromotionViewResultType.OPENED
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.ui.Resource
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The review prompt (Promotion.showReview, showNativeReview). */
@RunWith(StartupRobolectricTestRunner::class)
class ReviewTest : PromotionGame() {
    @get:Rule val test = TestName()
    private val store = "market://details?id=com.galvivo.example"

    override fun offers(promotion: server.PromotionEndpoints) {
        val label = JSONObject().put("title", "Enjoying it?").put("msg", "Rate us").put("ok", "Rate").put("no", "Never").put("next", "Later")
        // The choice is made from the method name: "withoutPrompt..." adds nothing,
        // "customPrompt..." adds labels plus a custom button of type "help", and any other method
        // gets only the default labels.
        when {
            test.methodName.startsWith("withoutPrompt") -> {}
            test.methodName.startsWith("customPrompt") -> promotion.setReview(app, store, label, customLabel = JSONObject()
                .put("title", "Love it?").put("msg", "Tell others").put("review_button_msg", "Review").put("review_button_url", store)
                .put("custom_button_msg", "Help").put("custom_button_url", "http://example.com/help").put("custom_button_type", "help"))
            else -> promotion.setReview(app, store, label)
        }
    }

    /**
     * CLOSED carries the user's choice in errorMessage, so a code and choice pair such as Success
     * to "NEXT" describes the whole outcome.
     */
    private fun ViewAnswers.closedWith() = await(CLOSED).let { it.code to it.errorMessage }

    @Test
    fun laterAsksAgainAndRatingOpensTheStoreAndEndsTheAsking() {
        val later = ViewAnswers()
        Promotion.showReview(later)
        screen()
        later.await(OPENED)
        val dialog = dialog()
        assertEquals("Enjoying it?", dialog.findViewById<TextView>(Resource.getViewId(dialog.context, "hive_default_popup_dialog_title")).text.toString())
        // Cancelling the dialog counts as "Later", which answers "NEXT" and leaves the prompt
        // available to be shown again.
        dialog.cancel()
        assertEquals(ResultAPI.Code.Success to "NEXT", later.closedWith())

        val rate = ViewAnswers()
        Promotion.showReview(rate)
        screen()
        rate.await(OPENED)
        // The main button is the rating choice: it answers "OK", starts a VIEW intent for the
        // store URL and makes the backend record one "ok" choice for the app.
        tap(dialog(), "hive_default_popup_dialog_main_button")
        assertEquals(ResultAPI.Code.Success to "OK", rate.closedWith())
        val opened = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW to store, opened.action to opened.dataString)
        eventually("the rating is logged") { backend.promotion.records["review/$app/ok"] == 1 }

        val after = ViewAnswers()
        // Once the player has rated, the prompt is not shown again: showReview closes at once with
        // "CLOSE" and starts no intent.
        Promotion.showReview(after)
        assertEquals(ResultAPI.Code.Success to "CLOSE", after.closedWith())
        assertNull(nextStarted())
    }

    @Test
    fun withoutPromptTheReviewClosesAtOnce() {
        val answers = ViewAnswers()
        Promotion.showReview(answers)
        // With no prompt configured, the answer is an immediate Success "CLOSE" without any
        // OPENED, and nothing is launched.
        assertEquals(ResultAPI.Code.Success to "CLOSE", answers.closedWith())
        assertNull(nextStarted())
    }

    @Test
    fun customPromptShowsTheGamesOwnScreen() {
        val answers = ViewAnswers()
        Promotion.showReview(answers)
        val screen = screen()
        answers.await(OPENED)
        assertEquals("Love it?", screen.findViewById<TextView>(R.id.titleTextView).text.toString())
        // leftButton is the custom button; its type, "help", becomes the closing answer, and its
        // URL is what gets started.
        tap(screen.findViewById(R.id.leftButton))
        assertEquals(ResultAPI.Code.Success to "help", answers.closedWith())
        assertEquals("http://example.com/help", nextStarted()?.dataString)
        eventually("the custom button is logged") { backend.promotion.records["review/$app/help"] == 1 }
    }

    @Test
    fun nativeReviewWithoutPlayServicesFallsBackToThePrompt() {
        // showNativeReview takes no listener, so the outcome is checked only through the dialog it
        // falls back to and the backend record; the sub button is the "Later" choice, logged as
        // "next".
        Promotion.showNativeReview()
        screen()
        tap(dialog(), "hive_default_popup_dialog_sub_button")
        eventually("the later choice is logged") { backend.promotion.records["review/$app/next"] == 1 }
    }
}
