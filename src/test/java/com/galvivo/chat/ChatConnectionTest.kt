/*
 * Checks the chat connection and its listeners. A connection listener records each callback as a
 * tag in heard, and heardNow drains those tags so each check sees only what is new. The tests
 * cover shared connects, disconnect, listener removal, reconnect with the player's channels,
 * connecting without a player, and the server dropping the connection.
 */
package com.galvivo.chat

import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The chat connection (the stand-in answers the WebSocket) and its listeners. */
@RunWith(StartupRobolectricTestRunner::class)
class ChatConnectionTest : ChatGame() {

    /**
     * Records each callback in heard as a short tag, so the order of calls can be compared.
     */
    private val connection = object : Chat.ConnectionListener {
        override fun onConnectStarted() { heard += "started" }
        override fun onConnectCompleted(result: ResultAPI) { heard += "completed ${result.isSuccess}" }
        override fun onDisconnected() { heard += "disconnected" }
        override fun onReconnectStarted() { heard += "reconnectStarted" }
        override fun onConnected() { heard += "connected" }
        override fun onReconnected(result: ResultAPI, channelIds: ArrayList<String>, failChannelIds: ArrayList<String>) { heard += "reconnected" }
    }

    /**
     * Takes everything heard so far and leaves the queue empty for the next check.
     */
    private fun heardNow(): List<Any> = ArrayList<Any>().also { heard.drainTo(it) }

    @Test
    fun connectsTellsTheListenersAndDisconnects() {
        Chat.addConnectionListener("test", connection)
        assertFalse(Chat.isConnected())
        // two callers at once share one connect
        val answers = TestHost.await<List<ResultAPI>> { done ->
            val got = ArrayList<ResultAPI>()
            // done is called only when the second answer arrives, so both callers must be
            // answered.
            repeat(2) { Chat.connect { got += it; if (got.size == 2) done(got) } }
        }
        assertEquals(listOf(true, true), answers.map { it.isSuccess })
        assertTrue(Chat.isConnected())
        // A single started, completed, connected sequence for two callers shows they shared one
        // connect.
        assertEquals(listOf("started", "completed true", "connected"), heardNow())

        assertTrue(result { done -> Chat.disconnect { done(it) } }.isSuccess)
        assertFalse(Chat.isConnected())
        assertEquals(listOf("disconnected"), heardNow())

        Chat.removeConnectionListener("test")
        connected()
        // After the listener is removed, a new connect adds nothing to heard.
        assertEquals(emptyList<Any>(), heardNow())
    }

    @Test
    fun reconnectAnswersThePlayersChannels() {
        connected()
        assertTrue(createChannel("room", Chat.ChannelType.PUBLIC).isSuccess)
        // The disconnect's result is not checked; only the connection needs to end.
        result { done -> Chat.disconnect { done(it) } }

        // reconnect answers the ids of the channels the player was in; the list of failed ids is
        // ignored.
        val (result, channelIds) = TestHost.await<Pair<ResultAPI, List<String>>> { done ->
            @Suppress("DEPRECATION") Chat.reconnect { r, ids, _ -> done(r to ids) }
        }
        assertTrue("$result", result.isSuccess)
        assertTrue(Chat.isConnected())
        assertEquals(listOf("room"), channelIds)
    }

    @Test
    fun connectFailsWithoutASignedInPlayer() {
        signOut()
        val result = connect()
        // Without a signed-in player, connect answers SigninFirst and stays disconnected.
        assertEquals(ResultAPI.Code.AuthV4SigninFirst, result.code)
        assertFalse(Chat.isConnected())
    }

    @Test
    fun theServerEndingTheConnectionIsHeard() {
        Chat.addConnectionListener("test", connection)
        connected()
        // Clears the connect tags so the next read is the disconnect.
        heardNow()
        // Stopping the backend ends the connection from the server side, and the listener must
        // hear it.
        backend.stop()
        assertEquals("disconnected", next<String>())
        assertFalse(Chat.isConnected())
        Chat.removeConnectionListener("test")
    }
}
