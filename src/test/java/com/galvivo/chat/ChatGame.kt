/*
 * A base class for chat tests on a signed-in game. It wraps the callback-style Chat calls so they
 * answer directly, and it collects listener events in one queue that next reads by type. Tests
 * connect, and may register the channel listener, under the tag "test". After each test every
 * listener with that tag is removed and chat disconnects, so no connection or listener carries
 * into the next test.
 */
package com.galvivo.chat

import com.galvivo.Game
import android.os.Looper
import com.galvivo.Chat
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** A signed-in game that uses chat: connects, hears the channel events, and disconnects after each test. */
abstract class ChatGame : Game() {

    /** What the listeners heard (the events, or tagged pairs), in order. */
    val heard = LinkedBlockingQueue<Any>()

    /**
     * Answers the ResultAPI of one connect.
     */
    fun connect() = TestHost.await<ResultAPI> { done -> Chat.connect { done(it) } }

    fun connected() = assertTrue("connect: ${connect()}", Chat.isConnected())

    /**
     * For calls whose callback gives a result and a value: it fails the test unless the result
     * succeeds, then answers the value.
     */
    fun <T> ok(call: ((ResultAPI, T) -> Unit) -> Unit): T = TestHost.await<Pair<ResultAPI, T>> { done -> call { r, v -> done(r to v) } }
        .also { assertTrue("${it.first}", it.first.isSuccess) }.second

    fun result(call: ((ResultAPI) -> Unit) -> Unit) = TestHost.await<ResultAPI> { done -> call(done) }

    /**
     * Answers the create result without asserting it, so tests can check refused creations too.
     */
    fun createChannel(id: String, type: Chat.ChannelType, name: String = id, password: String? = null, otherPlayerId: Long = 0) = result { done ->
        Chat.createChannel(Chat.CreateChannelParams(id, password, name, 4, type, true, otherPlayerId),
            object : Chat.CreateChannelListener { override fun onResult(result: ResultAPI) = done(result) })
    }

    /** Waits for the next heard event of the given type (dropping the ones of other types before it). */
    inline fun <reified T> next(): T {
        // Tries for up to 10 seconds. Each round first runs the main looper's pending tasks so
        // posted callbacks can reach heard, then waits 20 ms for an event.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val event = heard.poll(20, TimeUnit.MILLISECONDS)
            // Events of other types are taken off the queue and lost.
            if (event is T) return event
        }
        fail("no ${T::class.simpleName} heard")
        // fail always throws; this line only gives the function a way to end that fits the T
        // return type.
        throw AssertionError()
    }

    /**
     * Reactions are paired with "add" or "remove", because both events carry the same Reaction
     * type.
     */
    fun hearChannels() = Chat.addChannelListener("test", object : Chat.ChannelListener {
        override fun onEnteredMember(member: Chat.EnteredMember) { heard += member }
        override fun onExitedMember(member: Chat.ExitedMember) { heard += member }
        override fun onChannelMessage(message: Chat.ChannelMessage) { heard += message }
        override fun onNoticeMessage(message: Chat.ChannelNoticeMessage) { heard += message }
        override fun onDeletedChannel(channel: Chat.DeletedChannel) { heard += channel }
        override fun onAddReaction(reaction: Chat.Reaction) { heard += "add" to reaction }
        override fun onRemoveReaction(reaction: Chat.Reaction) { heard += "remove" to reaction }
    })

    @After
    fun disconnectChat() {
        // Removes every listener registered under "test" and waits for the disconnect, so the next
        // test starts unconnected.
        Chat.removeChannelListener("test")
        Chat.removeConnectionListener("test")
        Chat.removeUserListener("test")
        @Suppress("DEPRECATION") Chat.removeDirectMessageListener("test")
        TestHost.await<ResultAPI> { done -> Chat.disconnect { done(it) } }
    }
}
