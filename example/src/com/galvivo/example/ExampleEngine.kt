package com.galvivo.example

import android.os.Looper
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.plugin.HivePlugin
import java.io.File
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import server.BackendServer

/**
 * An engine game under Robolectric: the app starts, the game's activity comes up, the backend stand-in
 * answers, and each line of the input file (one engine-bridge JSON request a line, -Dexample.input)
 * goes to the bridge. Every response the bridge sends back to the engine is printed, one a line.
 */
@RunWith(StartupRobolectricTestRunner::class)
class ExampleEngine {

    private val responses = ConcurrentLinkedQueue<String>()

    /** The engine's side of the bridge: what it hands back is printed. */
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, response: String) {
            responses.add(response)
        }
    }

    @Test
    fun run() {
        BackendServer().start().pointHostTables()
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        val input = File(System.getProperty("example.input") ?: error("-Dexample.input=<file> is missing"))
        input.readLines().filter { it.isNotBlank() }.forEach { request ->
            engine.executeNative(request)?.takeIf { it.isNotEmpty() }?.let { responses.add(it) }
            settle()
            while (true) println(responses.poll() ?: break)
        }
    }

    /** Lets the main looper and the library's background work run until no answer has come for a while. */
    private fun settle() {
        var quiet = 0
        var seen = responses.size
        while (quiet < 20) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            if (responses.size == seen) quiet++ else { seen = responses.size; quiet = 0 }
        }
    }
}
