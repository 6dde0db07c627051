/*
 * Tests the match-making API for a signed-in player, with OtherPlayer objects acting as further
 * players who call the backend routes directly. Three helpers turn each listener-style call into a
 * result through TestHost.await, and body builds the point and extra data that those other players
 * send. Each test runs one sequence: request or group creation, then lookup, then a change, then
 * leaving or deleting. It checks the state the backend reports after each step, so the steps must
 * keep their order.
 */
package com.galvivo.matchmaking

import com.galvivo.Game
import com.galvivo.MatchMaking
import com.galvivo.MatchMaking.MatchMakingData
import com.galvivo.MatchMaking.MatchMakingGroupData
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.chat.OtherPlayer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Match-making for the signed-in player against another player of the app (driven on the stand-in). */
@RunWith(StartupRobolectricTestRunner::class)
class MatchMakingTest : Game() {

    /**
     * One match id is shared by every request, group and route path in a test.
     */
    private val matchId = 3
    /**
     * Offsetting the signed-in player's id gives ids that differ from it and from each other; lazy
     * defers reading player until a test body first uses them.
     */
    private val other by lazy { OtherPlayer(backend, player.playerId + 1000) }
    private val third by lazy { OtherPlayer(backend, player.playerId + 2000) }

    private fun data(call: (MatchMaking.MatchMakingDataListener) -> Unit) = TestHost.await<Pair<ResultAPI, MatchMakingData>> { done ->
        call(object : MatchMaking.MatchMakingDataListener {
            override fun onMatchMakingData(result: ResultAPI, data: MatchMakingData) = done(result to data)
        })
    }

    private fun group(call: (MatchMaking.MatchMakingGroupDataListener) -> Unit) = TestHost.await<Pair<ResultAPI, MatchMakingGroupData>> { done ->
        call(object : MatchMaking.MatchMakingGroupDataListener {
            override fun onMatchMakingGroupData(result: ResultAPI, data: MatchMakingGroupData) = done(result to data)
        })
    }

    private fun result(call: (MatchMaking.MatchMakingResultListener) -> Unit) = TestHost.await<ResultAPI> { done ->
        call(object : MatchMaking.MatchMakingResultListener {
            override fun onMatchMakingResult(result: ResultAPI) = done(result)
        })
    }

    /**
     * For example, body(100) gives {"point":100,"extraData":"p100"}.
     */
    private fun body(point: Int) = JSONObject().put("point", point).put("extraData", "p$point")

    @Test
    fun requestIsMatchedWithTheOtherPlayerThenDeleted() {
        // The other player requests first, so the signed-in player's request below can be matched
        // at once.
        other.ok("POST", "/client/matchmakings/$matchId/request", body(100))
        val (result, requested) = data { MatchMaking.requestMatchMaking(matchId, 110, "mine", it) }
        assertTrue("$result", result.isSuccess)
        assertEquals(player.playerId, requested.requestPlayerId)
        assertEquals(matchId, requested.requestMatchId)
        assertEquals(110 to "mine", requested.requestPoint to requested.requestExtraData)

        val (statusResult, status) = data { MatchMaking.getRequestingStatus(matchId, it) }
        assertTrue("$statusResult", statusResult.isSuccess)
        assertEquals("matched", status.matchingStatus)
        assertEquals(MatchMaking.MatchingType.PLAYER.value, status.matchingType)
        // The expected list puts the earlier requester first, each paired with the point that
        // player sent.
        assertEquals(listOf(other.playerId to 100, player.playerId to 110), status.matchingPlayerInfoList!!.map { it.playerId to it.point })

        assertTrue(result { MatchMaking.deleteRequesting(matchId, it) }.isSuccess)
        // After deletion the status lookup fails, and a second delete fails as well.
        assertTrue(data { MatchMaking.getRequestingStatus(matchId, it) }.first.isFailure)
        assertTrue(result { MatchMaking.deleteRequesting(matchId, it) }.isFailure)
    }

    @Test
    fun ownerCreatesFindsKicksAndLeavesAGroup() {
        val (created, mine) = group { MatchMaking.createGroup(matchId, 50, "owner", it) }
        assertTrue("$created", created.isSuccess)
        assertEquals(player.playerId, mine.ownerPlayerId)
        assertEquals(listOf(player.playerId), mine.memberInfoList!!.map { it.playerId })

        // The other player joins by the code that creation returned, which is the code
        // getGroupInfoByGroupCode then looks up.
        other.ok("POST", "/client/matchmakings/$matchId/groups/code/${mine.groupCode}/member", body(60))
        val (found, byCode) = group { MatchMaking.getGroupInfoByGroupCode(mine.groupCode, it) }
        assertTrue("$found", found.isSuccess)
        assertEquals(listOf(player.playerId, other.playerId), byCode.memberInfoList!!.map { it.playerId })

        val (kicked, afterKick) = group { MatchMaking.kickGroupUser(matchId, other.playerId, it) }
        assertTrue("$kicked", kicked.isSuccess)
        assertEquals(listOf(player.playerId), afterKick.memberInfoList!!.map { it.playerId })

        assertTrue(result { MatchMaking.leaveGroup(matchId, it) }.isSuccess)
        // Once the owner has left, no group is found for this player.
        assertTrue(group { MatchMaking.getGroupInfoByUser(matchId, it) }.first.isFailure)
    }

    @Test
    fun memberJoinsUpdatesAndCannotRequestForTheOwner() {
        // Here the other player owns the group, and its code is read from the route's JSON reply.
        val code = other.ok("POST", "/client/matchmakings/$matchId/group", body(70)).getString("groupCode")
        val (joined, group) = group { MatchMaking.joinGroup(matchId, code, 80, "joiner", it) }
        assertTrue("$joined", joined.isSuccess)
        assertEquals(other.playerId, group.ownerPlayerId)

        val (updated, afterUpdate) = group { MatchMaking.updateGroupUser(matchId, true, 90, "ready", it) }
        assertTrue("$updated", updated.isSuccess)
        // The updated member is the last in the list, after the owner; comparing with a new
        // MatchMemberInfo checks every value the update sent.
        assertEquals(MatchMaking.MatchMemberInfo(player.playerId, true, 90, "ready"), afterUpdate.memberInfoList!!.last())

        val (byUser, mine) = group { MatchMaking.getGroupInfoByUser(matchId, it) }
        assertTrue("$byUser", byUser.isSuccess)
        assertEquals(code, mine.groupCode)
        // A member who does not own the group is refused when asking for group matching.
        assertTrue(group { MatchMaking.requestGroupMatching(matchId, it) }.first.isFailure)
    }

    @Test
    fun twoRequestingGroupsAreMatchedAsTeams() {
        assertTrue(group { MatchMaking.createGroup(matchId, 10, "a", it) }.first.isSuccess)
        val (requested, waiting) = group { MatchMaking.requestGroupMatching(matchId, it) }
        assertTrue("$requested", requested.isSuccess)
        assertEquals("requesting", waiting.requestStatus)
        // Requesting and then withdrawing shows the status switching between requesting and
        // notRequesting before any match.
        val (withdrawn, afterWithdraw) = group { MatchMaking.deleteGroupMatching(matchId, it) }
        assertTrue("$withdrawn", withdrawn.isSuccess)
        assertEquals("notRequesting", afterWithdraw.requestStatus)

        // The third player creates a group and requests matching first, so the signed-in group's
        // request finds a partner.
        third.ok("POST", "/client/matchmakings/$matchId/group", body(20))
        third.ok("POST", "/client/matchmakings/$matchId/group/request")
        assertTrue(group { MatchMaking.requestGroupMatching(matchId, it) }.first.isSuccess)
        val (info, matched) = group { MatchMaking.getGroupInfoByUser(matchId, it) }
        assertTrue("$info", info.isSuccess)
        assertEquals("matched", matched.matchingStatus)
        assertEquals(MatchMaking.MatchingType.TEAM.value, matched.matchingType)
        // Each team is reduced to its player ids; the third player's team is expected first.
        assertEquals(listOf(listOf(third.playerId), listOf(player.playerId)), matched.matchingTeamInfoList!!.map { t -> t.playerInfos.map { it.playerId } })
        // A group that is already matched can no longer withdraw its request.
        assertTrue(group { MatchMaking.deleteGroupMatching(matchId, it) }.first.isFailure)
        assertTrue(result { MatchMaking.leaveGroup(matchId, it) }.isSuccess)
    }
}
