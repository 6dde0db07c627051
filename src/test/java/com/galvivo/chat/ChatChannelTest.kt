/*
 * Checks chat channels for a connected player who hears channel events. A second player of the app
 * calls the chat server directly, at paths built from the gameIndex in its socket token. The
 * connected player should hear that player enter and exit as events. ok fails the test on any
 * unsuccessful result, while result answers the code so failures can be checked. Channels are
 * created through createChannel from ChatGame.
 */
package com.galvivo.chat

import com.galvivo.Chat
import com.galvivo.Chat.ChannelType
import com.galvivo.StartupRobolectricTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Chat channels of the connected player, with another player of the app driving the stand-in. */
@RunWith(StartupRobolectricTestRunner::class)
class ChatChannelTest : ChatGame() {

    /**
     * The other player's id is 1000 above the signed-in one, so a player 5 gives 1005. It is lazy
     * so it is built inside a test, once player is known.
     */
    private val other by lazy { OtherPlayer(backend, player.playerId + 1000) }
    /**
     * Read from the other player's socket token; it fills the paths of that player's direct calls.
     */
    private val gameIndex by lazy { other.socketToken().getInt("gameIndex") }

    /**
     * Runs before each test: connects, then registers the channel listener that fills heard.
     */
    @Before
    fun connectAndListen() {
        connected()
        hearChannels()
    }

    /**
     * A null list becomes empty, and ok fails the test unless the result is a success.
     */
    private fun channels(params: Chat.GetChannelsParams?) = ok<Pair<List<Chat.Channel>, Chat.ChannelPage?>> { done ->
        Chat.getChannels(params) { r, list, page -> done(r, list.orEmpty() to page) }
    }

    /**
     * Answers the channel and its members' player ids, in the order the server gives them.
     */
    private fun channelInfo(id: String) = ok<Pair<Chat.Channel?, List<Long>>> { done ->
        Chat.getChannelInfo(id) { r, channel, members -> done(r, channel to members.map { it.playerId }) }
    }

    @Test
    fun createdChannelIsListedEnteredExitedAndDeleted() {
        assertTrue(createChannel("lobby", ChannelType.PUBLIC, "Lobby").isSuccess)
        val listed = channels(null).first.single()
        // The creator owns the new channel and is its only member.
        assertEquals(listOf("lobby", "Lobby", "${player.playerId}", 1), listOf(listed.channelId, listed.channelName, listed.owner, listed.memberCount))
        assertEquals(ChannelType.PUBLIC, listed.type)

        // The other player enters through the server directly, and the connected player hears it
        // as an EnteredMember.
        other.ok("POST", "/client/v1/games/$gameIndex/channels/lobby/enter", JSONObject())
        assertEquals(other.playerId, next<Chat.EnteredMember>().playerId)
        val (info, members) = channelInfo("lobby")
        assertEquals(2, info!!.memberCount)
        // Members come owner first, then the player who entered.
        assertEquals(listOf(player.playerId, other.playerId), members)
        assertEquals(members, ok<List<Long>> { done -> Chat.getChannelMembers("lobby") { r, m -> done(r, m.map { it.playerId }) } })
        assertEquals(listOf("lobby"), ok<List<String>> { done -> Chat.getChannelsByUser { r, list -> done(r, list.map { it.channelId }) } })

        other.ok("POST", "/client/v1/games/$gameIndex/channels/lobby/exit", JSONObject())
        assertEquals(other.playerId, next<Chat.ExitedMember>().playerId)
        // Deleting is heard as a DeletedChannel, after which the channel's info can no longer be
        // read.
        assertTrue(result { done -> Chat.deleteChannel("lobby") { done(it) } }.isSuccess)
        assertEquals("lobby", next<Chat.DeletedChannel>().channelId)
        assertTrue(result { done -> Chat.getChannelInfo("lobby") { r, _, _ -> done(r) } }.isFailure)
    }

    @Test
    fun enteringAnotherPlayersChannelNeedsItsPasswordAndOnlyTheOwnerDeletes() {
        // The other player makes a private channel with a password.
        other.ok("POST", "/client/v1/games/$gameIndex/channel", JSONObject().put("channelId", "den").put("channelName", "Den")
            .put("type", "PRIVATE").put("maxMemberCount", 3).put("password", "pw"))
        // A wrong password fails, and the right one enters.
        assertTrue(result { done -> Chat.enterChannel(Chat.EnterChannelParams("den", "wrong")) { done(it) } }.isFailure)
        assertTrue(result { done -> Chat.enterChannel(Chat.EnterChannelParams("den", "pw")) { done(it) } }.isSuccess)
        assertEquals(listOf("den"), ok<List<String>> { done -> Chat.getChannelsByUser { r, list -> done(r, list.map { it.channelId }) } })
        // Only the owner deletes, so this member's delete fails.
        assertTrue(result { done -> Chat.deleteChannel("den") { done(it) } }.isFailure)

        assertTrue(result { done -> Chat.exitChannel("den") { done(it) } }.isSuccess)
        assertEquals(emptyList<String>(), ok<List<String>> { done -> Chat.getChannelsByUser { r, list -> done(r, list.map { it.channelId }) } })
        // Exiting a channel the player has already left fails.
        assertTrue(result { done -> Chat.exitChannel("den") { done(it) } }.isFailure)
    }

    @Test
    fun channelsAreFilteredSortedAndPaged() {
        listOf("c1" to "Bravo", "c2" to "Alpha", "c3" to "Charlie").forEach { (id, name) -> assertTrue(createChannel(id, ChannelType.PUBLIC, name).isSuccess) }
        assertTrue(createChannel("c4", ChannelType.PRIVATE, "Delta").isSuccess)
        // Public channels only, since c4 is private, sorted by name descending, two per page. Page
        // 1 is therefore Charlie and Bravo, which leaves Alpha for page 2.
        val (page1, page) = channels(Chat.GetChannelsParams(type = ChannelType.PUBLIC, sort = Chat.SortType.ChannelName, pageOrder = "desc", pageSize = 2, pageNumber = 1))
        assertEquals(listOf("Charlie", "Bravo"), page1.map { it.channelName })
        assertEquals(Chat.ChannelPage(2, 1, 3, 2), page)
        // A part of a name is enough: "Alp" finds only c2.
        assertEquals(listOf("c2"), channels(Chat.GetChannelsParams(channelName = "Alp")).first.map { it.channelId })
    }

    @Test
    fun oneOnOneChannelHoldsBothPlayers() {
        // A one-on-one channel names the other player. Without one, otherPlayerId stays at its
        // default of 0 and creation fails.
        assertTrue(createChannel("pair", ChannelType.ONE_ON_ONE, otherPlayerId = other.playerId).isSuccess)
        val (info, members) = channelInfo("pair")
        assertEquals(ChannelType.ONE_ON_ONE, info!!.type)
        assertEquals(listOf(player.playerId, other.playerId), members)
        assertTrue(createChannel("pair2", ChannelType.ONE_ON_ONE).isFailure)
    }
}
