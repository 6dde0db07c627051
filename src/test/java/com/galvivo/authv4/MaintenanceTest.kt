/*
 * Asks for maintenance notices or the player's block through one helper, either answered as data
 * or shown on a dialog that onOpen closes. The backend is seeded with a notice or a block first,
 * and the tests compare the answered titles and messages with what was seeded. Whether a screen
 * opened is read from screens.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Maintenance notices and the player's block, answered as data or put on screen. */
@RunWith(StartupRobolectricTestRunner::class)
class MaintenanceTest : Game() {

    /**
     * blacklist chooses checkBlacklist over checkMaintenance, and show is passed to either. Both
     * share one listener type, so each answer is the result with the list of notices, or null.
     */
    private fun check(blacklist: Boolean, show: Boolean, onOpen: (android.app.Activity) -> Unit = {}): Pair<ResultAPI, List<AuthV4.AuthV4MaintenanceInfo>?> =
        answer(onOpen = onOpen) { done ->
            val listener = object : AuthV4.AuthV4MaintenanceListener {
                override fun onAuthV4Maintenance(result: ResultAPI, maintenanceInfo: ArrayList<AuthV4.AuthV4MaintenanceInfo>?) = done(result to maintenanceInfo)
            }
            if (blacklist) AuthV4.checkBlacklist(show, listener) else AuthV4.checkMaintenance(show, listener)
        }

    /** The person closes the notice with its button. */
    private val closeNotice: (android.app.Activity) -> Unit = { tap(view(dialog().window!!, "hive_default_popup_dialog_close")) }

    /**
     * A single notice whose action is DONE, seeded through addMaintenance in the tests below.
     */
    private val notice = JSONObject().put("type", 1).put("title", "Maintenance").put("message", "Back at noon").put("button", "OK")
        .put("action", AuthV4.AuthV4MaintenanceActionType.DONE.value)

    @Test
    fun checkMaintenanceAnswersTheNoticesOfTheServer() {
        backend.authV4.addMaintenance(appId, notice)
        // With show false, the notice comes back as data and no screen opens.
        val (result, notices) = check(blacklist = false, show = false)
        assertTrue("checkMaintenance: $result", result.isSuccess)
        assertEquals(listOf("Maintenance" to "Back at noon"), notices!!.map { it.title to it.message })
        assertTrue(screens.isEmpty())
    }

    @Test
    fun checkMaintenanceShowsTheNoticeAndAnswersWhenThePersonClosesIt() {
        backend.authV4.addMaintenance(appId, notice)
        // With show true, the call answers only after the notice is closed, and its single screen
        // is then destroyed.
        val (result, notices) = check(blacklist = false, show = true, onOpen = closeNotice)
        assertTrue("checkMaintenance: $result", result.isSuccess)
        assertEquals("Maintenance", notices!!.single().title)
        assertTrue(screens.single().get().isDestroyed)
    }

    @Test
    fun checkBlacklistAnswersNoBlockForAPlayerInGoodStanding() {
        // A player without a block gets success with a null list, and nothing opens even with show
        // true.
        val (result, blocks) = check(blacklist = true, show = true)
        assertTrue("checkBlacklist: $result", result.isSuccess)
        assertNull(blocks)
        assertTrue(screens.isEmpty())
    }

    @Test
    fun checkBlacklistAnswersTheBlockOfABlockedPlayerAndShowsIt() {
        // block_category_title and block_msg come back as the title and message of the answer.
        backend.authV4.blockPlayer(player.playerId, JSONObject().put("block_category_title", "Blocked").put("block_msg", "Unfair play")
            .put("block_category_action", AuthV4.AuthV4MaintenanceActionType.DONE.value))
        val (result, blocks) = check(blacklist = true, show = false)
        assertTrue("checkBlacklist: $result", result.isSuccess)
        assertEquals(listOf("Blocked" to "Unfair play"), blocks!!.map { it.title to it.message })

        // Shown, the same block answers once its notice is closed.
        val (shown, shownBlocks) = check(blacklist = true, show = true, onOpen = closeNotice)
        assertTrue("checkBlacklist shown: $shown", shown.isSuccess)
        assertEquals("Blocked", shownBlocks!!.single().title)
    }
}
