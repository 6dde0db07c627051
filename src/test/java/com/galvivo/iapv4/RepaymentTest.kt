/*
 * Drives a game through the refund repayment flow on Robolectric. The backend records a refund,
 * and an automatic sign-in then opens the repayment screen instead of answering, after which the
 * test taps that screen's views either to pay or to find payment refused. The sign-in listener in
 * signInToRepaymentScreen fills the shared answer field, so each test reads from that one field
 * whether sign-in has finished. rows and rowButton force a layout before looking up the first row.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.iapv4.repayment.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A player whose purchase the store refunded repays it on the repayment screen before the sign-in finishes. */
@RunWith(StartupRobolectricTestRunner::class)
class RepaymentTest : IapGame() {

    /**
     * Measures and lays out the list at a fixed 1080 by 1920 on every call, because the list binds
     * rows only during a layout pass and nothing else here triggers one.
     */
    private fun Activity.rows(): RecyclerView = findViewById<RecyclerView>(R.id.hive_repayment_rectangle_2_recycler_view).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Null until the adapter has bound row 0, so callers poll it inside eventually rather than
     * reading it once.
     */
    private fun Activity.rowButton(): TextView? = rows().findViewHolderForAdapterPosition(0)?.itemView?.findViewById(R.id.hive_repayment_rectangle_2_item_button)

    /**
     * Filled only by the sign-in listener; it stays null while the repayment screen holds the
     * sign-in open, which is what the assertNull calls check.
     */
    private var answer: Pair<ResultAPI, AuthV4.PlayerInfo?>? = null

    /** The game starts again and its player signs in automatically: the repayment screen opens before the sign-in answers. */
    private fun signInToRepaymentScreen(): Activity {
        AuthV4.signIn(AuthV4.ProviderType.AUTO, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) { answer = result to playerInfo }
        })
        // Stops as soon as either condition holds, so a sign-in that answers without showing the
        // screen fails at the assertNull below instead of timing out.
        eventually("repayment screen") { answer != null || screens.isNotEmpty() }
        assertNull(answer)
        return screen()
    }

    @Test
    fun aRefundUserRepaysOnTheRepaymentScreenAndThenPlays() {
        sell()
        // The refund record is kept so that its repaidBy can be read after the store flow; the
        // tests expect it to stay null until the backend sees the repayment.
        val refund = backend.iapV4.addRefund(app, vid, gem)

        val screen = signInToRepaymentScreen()
        // Waits for the button to become enabled, which happens here for a payable product; in the
        // retired-product test it stays disabled.
        eventually("refunded item") { screen.rowButton()?.isEnabled == true }

        // the player repays: the store takes the purchase unpaid until the payment completes
        tap(screen.rowButton()!!)
        // Retried until markPurchasePaid returns true, that is, until the purchase started by the
        // tap exists in the billing client.
        eventually("store purchase") { BillingClient.markPurchasePaid(gem) }
        // The refresh button is tapped at most once per second and only while the backend has not
        // recorded the repayment; the loop ends when the start button turns enabled.
        var lastRefresh = 0L
        eventually("repayment") {
            if (refund.repaidBy == null && System.currentTimeMillis() - lastRefresh > 1000) {
                tap(screen.findViewById(R.id.hive_repayment_rectangle_2_refresh))
                lastRefresh = System.currentTimeMillis()
            }
            screen.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button).isEnabled
        }
        assertNotNull(refund.repaidBy)
        // The paid purchase must also be finished at the backend, which is checked separately from
        // the refund's repayment record.
        eventually("finished transaction") { backend.iapV4.purchases(this.app).values.any { it.finished } }

        // Tapping start releases the sign-in that has waited since signInToRepaymentScreen, and
        // only then does answer fill.
        tap(screen.findViewById(R.id.hive_repayment_rectangle_2_start_game_button))
        eventually("sign-in") { answer != null }
        val (result, info) = answer!!
        assertTrue("$result", result.isSuccess && result.code == ResultAPI.Code.Success)
        // The answered player is the same one the game had signed in before.
        assertEquals(player.playerId, info!!.playerId)
    }

    @Test
    fun aRefundOfAProductNoLongerSoldCannotBeRepaidAndKeepsTheGameClosed() {
        sell()
        // The suffix makes the refund name a product id that is not sold, so its row has nothing
        // to pay with.
        backend.iapV4.addRefund(app, vid, "$gem.retired")
        val screen = signInToRepaymentScreen()
        // Waits only for the row to be bound, not enabled, because here it never becomes enabled.
        eventually("refunded item") { screen.rowButton() != null }
        // shown for the inquiry, not payable
        assertEquals(screen.getString(R.string.hive_repayment_non_payable_product), screen.rowButton()!!.text.toString())
        assertFalse(screen.rowButton()!!.isEnabled)
        val start = screen.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button)
        assertFalse(start.isEnabled)
        // Tapping the disabled start button must not release the sign-in, so answer stays null.
        tap(start)
        assertNull(answer)
    }
}
