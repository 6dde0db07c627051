/*
 * Exercises chat messaging end to end between the signed-in player and a second player who drives
 * the backend directly through raw socket frames and REST calls. Before each test, both players
 * connect and enter the same public channel "room". The tests read the player's side through the
 * events the channel and user listeners record, which next<T>() takes in order. They read the
 * other side through OtherPlayer.next. Each test checks one outcome: channel messages with replies
 * and reactions, direct messages with blocking, or translation, reporting and send failures.
 */
package com.galvivo.chat

import com.galvivo.Chat
import com.galvivo.Chat.ReactionType
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Chat messages of the connected player, with another connected player of the app on the stand-in. */
@RunWith(StartupRobolectricTestRunner::class)
class ChatMessageTest : ChatGame() {

    private val other by lazy { OtherPlayer(backend, player.playerId + 1000) }
    private lateinit var room: Chat.Channel

    /**
     * The order matters. The channel listeners must be in place before anything is sent, and the
     * channel must exist before the other player can enter it.
     */
    @Before
    fun connectWithAChannelBothAreIn() {
        connected()
        hearChannels()
        other.connectChat()
        assertTrue(createChannel("room", Chat.ChannelType.PUBLIC).isSuccess)
        // The other player joins over REST under its own game index, read from its socket token,
        // because only the signed-in player created the channel.
        other.ok("POST", "/client/v1/games/${other.socketToken().getInt("gameIndex")}/channels/room/enter", JSONObject())
        // The channel is looked up after both players are members. The `!!` fails the setup if no
        // channel comes back.
        room = ok { done -> Chat.getChannelInfo("room") { r, channel, _ -> done(r, channel!!) } }
    }

    @After
    fun disconnectOther() = other.disconnect()

    /**
     * Turns the listener form of sendMessage into a blocking call that yields only the result; the
     * retry parameters are ignored.
     */
    private fun send(params: Chat.ChannelSendMessageParams) = TestHost.await<ResultAPI> { done ->
        Chat.sendMessage(params, object : Chat.ChannelSendMessageListener {
            override fun onResult(result: ResultAPI, retryPrams: Chat.ChannelSendMessageParams) = done(result)
        })
    }

    /**
     * Queries the room's message history; ok yields the response.
     */
    private fun history(params: Chat.ChannelMessageListQueryParams) =
        ok<Chat.ChannelMessageListQueryResponse> { done -> room.query(params) { r, response -> done(r, response!!) } }

    @Test
    fun channelMessagesReachMembersAndTheHistoryWithReplyAndReactions() {
        assertTrue(send(Chat.ChannelSendMessageParams("room", "hello", "x1")).isSuccess)
        val mine = next<Chat.ChannelMessage>()
        // The sender hears its own message back, with sender, channel, text and extra data intact.
        assertEquals(listOf<Any>(player.playerId, "room", "hello", "x1"), listOf(mine.from, mine.to, mine.message, mine.extraData))
        assertEquals("hello", other.next("ChannelMessage").getString("message"))

        // The reply is a raw frame that points at the first message's id and mentions the
        // signed-in player.
        other.send(JSONObject().put("type", "ChannelMessage").put("channelId", "room").put("message", "hi back")
            .put("replyMessageId", mine.messageId).put("mentionedPlayerIds", JSONArray(listOf(player.playerId))))
        val reply = next<Chat.ChannelMessage>()
        // The received reply carries the quoted text "hello", looked up from replyMessageId, as
        // well as the id itself.
        assertEquals(listOf(other.playerId, "hi back", mine.messageId, "hello"), listOf(reply.from, reply.message, reply.replyMessageId, reply.replyMessage))
        assertEquals(listOf(player.playerId), reply.mentionedPlayerIds)

        val added = TestHost.await<Pair<ResultAPI, ReactionType>> { done -> room.addReaction(reply.messageId, ReactionType.Like) { r, t -> done(r to t) } }
        assertTrue("${added.first}", added.first.isSuccess)
        // A reaction event is recorded as the pair of "add" and the Reaction.
        assertEquals("add" to Chat.Reaction("room", reply.messageId, player.playerId, ReactionType.Like), next<Pair<*, *>>())

        // prevSize = 10 with no anchor returns up to ten recent messages, oldest first, so the
        // list reads "hello", then "hi back".
        val page = history(Chat.ChannelMessageListQueryParams(prevSize = 10))
        assertEquals(listOf("hello", "hi back"), page.content.map { it.message })
        assertEquals(mapOf(ReactionType.Like to listOf(player.playerId)), page.content.last().reactions)
        // Anchored on "hello" with prevSize 0 and nextSize 5, the query returns only the messages
        // after the anchor, which is just "hi back".
        assertEquals(listOf("hi back"), history(Chat.ChannelMessageListQueryParams(prevSize = 0, nextSize = 5, messageId = mine.messageId)).content.map { it.message })

        assertTrue(TestHost.await<ResultAPI> { done -> room.removeReaction(reply.messageId, ReactionType.Like) { r, _ -> done(r) } }.isSuccess)
        assertEquals("remove", next<Pair<*, *>>().first)
        // Removing the same reaction a second time fails because nothing is left to remove.
        assertTrue(TestHost.await<ResultAPI> { done -> room.removeReaction(reply.messageId, ReactionType.Like) { r, _ -> done(r) } }.isFailure)
    }

    @Test
    fun directMessagesGoBothWaysUntilBlocked() {
        // Both direct and notice messages go into the same recorded event sequence.
        val user = object : Chat.UserListener {
            override fun onDirectMessage(message: Chat.DirectMessage) { heard += message }
            override fun onNoticeMessage(message: Chat.NoticeMessage) { heard += message }
        }
        Chat.addUserListener("test", user)
        // The deprecated listener records its message as a pair with "old", so the test can check
        // that both listener paths fire and in which order.
        @Suppress("DEPRECATION") Chat.addDirectMessageListener("test") { heard += "old" to it }
        // The result of this overload is not checked. Delivery is checked on the other player's
        // socket instead.
        Chat.sendMessage(Chat.DirectSendMessageParams(other.playerId, "psst", "d"))
        val received = other.next("DirectMessage")
        assertEquals(listOf<Any>(player.playerId, "psst", "d"), listOf(received.getLong("from"), received.getString("message"), received.getString("extraData")))

        other.send(JSONObject().put("type", "DirectMessage").put("toPlayerId", player.playerId).put("message", "yes?"))
        val answer = next<Chat.DirectMessage>()
        assertEquals(listOf<Any>(other.playerId, player.playerId, "yes?"), listOf(answer.from, answer.to, answer.message))
        // The old listener hears the same message object right after the user listener does.
        assertEquals("old" to answer, next<Pair<*, *>>())

        assertTrue(result { done -> Chat.blockMember(other.playerId) { done(it) } }.isSuccess)
        assertEquals(listOf(other.playerId), ok<List<Long>> { done -> Chat.getBlockMembers { r, list -> done(r, list.map { it.playerId }) } })
        other.send(JSONObject().put("type", "DirectMessage").put("toPlayerId", player.playerId).put("message", "blocked"))
        assertTrue(result { done -> Chat.unblockMember(other.playerId) { done(it) } }.isSuccess)
        other.send(JSONObject().put("type", "DirectMessage").put("toPlayerId", player.playerId).put("message", "unblocked"))
        assertEquals("unblocked", next<Chat.DirectMessage>().message)
        // A second unblock fails because the player is no longer blocked.
        assertTrue(result { done -> Chat.unblockMember(other.playerId) { done(it) } }.isFailure)
    }

    @Test
    fun translationReportAndSendFailures() {
        // A null translation result becomes an empty map, so a missing answer fails on the key
        // check rather than with a null error.
        val translated = ok<Map<String, String>> { done ->
            Chat.translate(Chat.TranslateParams("hello", "en", arrayListOf("ko", "ja"))) { r, data -> done(r, data?.translations.orEmpty()) }
        }
        assertEquals(setOf("ko", "ja"), translated.keys)
        assertTrue(result { done -> room.setTranslationEnabled(true) { done(it) } }.isSuccess)
        other.send(JSONObject().put("type", "ChannelMessage").put("channelId", "room").put("message", "rude"))
        val rude = next<Chat.ChannelMessage>()
        // With translation enabled on the room, incoming channel messages are marked as
        // translated.
        assertTrue(rude.translated)

        fun report(params: Chat.ReportMessageParams) = result { done -> Chat.reportMessage(params) { done(it) } }
        assertTrue(report(Chat.ReportMessageParams("room", rude.messageId, other.playerId, Chat.ReportReasonType.INSULT, "rude")).isSuccess)
        // This report names the reporting player instead of the message's author and has no text;
        // the server refuses it.
        assertTrue(report(Chat.ReportMessageParams("room", rude.messageId, player.playerId, Chat.ReportReasonType.SPAM, null)).isFailure)

        // A channel that does not exist fails even while connected.
        assertTrue(send(Chat.ChannelSendMessageParams("nowhere", "lost")).isFailure)
        // The result of the disconnect is ignored. After it, both channel and direct sends must
        // fail.
        result { done -> Chat.disconnect { done(it) } }
        assertTrue(send(Chat.ChannelSendMessageParams("room", "offline")).isFailure)
        val failedDirect = TestHost.await<ResultAPI> { done ->
            Chat.sendMessage(Chat.DirectSendMessageParams(other.playerId, "offline"), object : Chat.DirectSendMessageListener {
                override fun onResult(result: ResultAPI, retryPrams: Chat.DirectSendMessageParams) = done(result)
            })
        }
        assertTrue(failedDirect.isFailure)
    }
}
