/*
 * Tests invitations and sharing against the test promotion server. offers sets the app's invite
 * message and two missions: one counted per friend with a limit of 3, and a staged one with a goal
 * of 5. Tests record invitations on the server. They then check that getAppInvitationData counts
 * only invitations sent by the signed-in player and that the sender info names the inviter. They
 * also check that the share dialog copies the message and link to the clipboard.
 */
package com.galvivo.promotion

import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.galvivo.Promotion
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Invite and share (Promotion.showUAShare, getAppInvitationData, getAppInvitationSenderInfo). */
@RunWith(StartupRobolectricTestRunner::class)
class InviteShareTest : PromotionGame() {

    override fun offers(promotion: server.PromotionEndpoints) {
        promotion.inviteMessages[app] = "Play with me"
        promotion.addInviteCampaign(app, "Each friend", limit = 3)
        promotion.addInviteCampaign(app, "Five friends", limit = 5, stage = true)
    }

    private fun invitationData() = TestHost.await<Pair<ResultAPI, Promotion.AppInvitationData?>> { done ->
        Promotion.getAppInvitationData(object : Promotion.AppInvitationDataListener {
            override fun onAppInvitationData(result: ResultAPI, appInvitationData: Promotion.AppInvitationData?) = done(result to appInvitationData)
        })
    }

    @Test
    fun invitationDataCountsThePlayersInvitedForEachMission() {
        // The player's id as a string, which is the sender key the server counts by.
        val me = "${player.playerId}"
        backend.promotion.invite(app, me, "20000001")
        backend.promotion.invite(app, me, "20000002")
        // Sent by another player, so it must not count toward this player's missions.
        backend.promotion.invite(app, "30000001", "20000003")

        val (result, data) = invitationData()
        assertTrue("$result", result.isSuccess)
        assertEquals("Play with me", data!!.inviteMessage)
        assertTrue(data.inviteCommonLink, data.inviteCommonLink.contains("sender=$me"))
        val each = data.eachCampaignList.single()
        // Two of this player's invitations count: count 2 of limit 3 here, and goalCount 2 of
        // goalTotal 5 for the staged mission.
        assertEquals(Triple("Each friend", 2, 3), Triple(each.title, each.count, each.limit))
        val stage = data.stageCampaignList.single()
        assertEquals(Triple("Five friends", 2, 5), Triple(stage.title, stage.goalCount, stage.goalTotal))
        // the engine gets each mission as an object
        assertEquals("Each friend", data.toJson().getJSONArray("eachCampaignList").getJSONObject(0).getString("title"))
    }

    @Test
    fun signedOutInvitationDataAnswersNetworkError() {
        // Signed out, the data call fails with a network error and null data rather than empty
        // data.
        signOut()
        val (result, data) = invitationData()
        assertEquals(ResultAPI.Code.PromotionNetworkError, result.code)
        assertEquals(null, data)
    }

    @Test
    fun senderInfoNamesWhoInvitedThePlayer() {
        backend.promotion.invite(app, "30000001", "${player.playerId}")
        val (result, info) = TestHost.await<Pair<ResultAPI, Promotion.AppInvitationSenderInfo?>> { done ->
            Promotion.getAppInvitationSenderInfo(object : Promotion.AppInvitationSenderInfoListener {
                override fun onAppInvitationSenderInfo(result: ResultAPI, appInvitationSenderInfo: Promotion.AppInvitationSenderInfo?) = done(result to appInvitationSenderInfo)
            })
        }
        assertTrue("$result", result.isSuccess)
        assertEquals("30000001", info!!.senderVid)
    }

    @Test
    fun shareCopiesTheInvitationWithItsSourceAndClosingReportsBack() {
        val answers = ArrayList<ResultAPI>()
        Promotion.showUAShare("Play with me", "http://example.com/invite?sender=1", object : Promotion.PromotionShareListener {
            override fun onPromotionShare(result: ResultAPI) { answers += result }
        })
        val screen = screen()
        val dialog = dialog()
        // The URL button is picked by its SNS type from among the dialog's share buttons.
        tap(dialog.window!!.decorView.shareButtons().single { it.buttonSNSType == PromotionUAShareDialog.SnsType.URL })
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the message, a newline, and the link with st=14 appended after its
        // existing query using &.
        assertEquals("Play with me\nhttp://example.com/invite?sender=1&st=14", clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap(dialog, "promotion_ua_share_btn_close_image")
        eventually("the share reports back") { answers.isNotEmpty() }
        assertTrue(answers.single().isSuccess)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun shareWithNothingToShareFails() {
        // Destructures the one-element list to get its single result.
        val (result) = TestHost.await<List<ResultAPI>> { done ->
            Promotion.showUAShare("", "", object : Promotion.PromotionShareListener {
                override fun onPromotionShare(result: ResultAPI) = done(listOf(result))
            })
        }
        assertEquals(ResultAPI.Code.PromotionShareFailed, result.code)
    }

    /**
     * Depth-first walk that collects share buttons from the dialog's view tree.
     */
    private fun View.shareButtons(): List<PromotionUAShareButton> = when (this) {
        is PromotionUAShareButton -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).shareButtons() }
        else -> emptyList()
    }
}
