/*
 * Drives the game from a script: each input line is either an action by the person, handed to
 * Device, or a request for the bridge, whose direct answer joins the queue. After every line
 * settle steps the device until answers stop arriving. Then all queued answers and screen reports
 * are printed, and the log entries not yet scanned are checked for the chosen tags. Screens reach
 * the same queue through the device's onScreen and engine callbacks through callEngine, so the
 * output keeps the order things happened in.
 */
package com.galvivo.example

import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.plugin.HivePlugin
import java.io.File
import org.json.JSONObject
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import server.BackendServer

/**
 * An engine game under Robolectric: the app starts on a device with Google Play services, the game's activity
 * comes up, the backend stand-in answers with what the operator set up (-Dexample.backend, a console file), and
 * each line of the input file (-Dexample.input) goes to the bridge: one engine-bridge JSON request a line, or
 * the person's part: `back`, `link <url>`, `tap <text or id>`, `type <id> <text>`, `date <y> <m> <d>`,
 * `open <uri>`, `leave`, `return`, `account <name>` (see [Device]). The main looper's clock moves by the time
 * waited between steps. Every response the bridge sends back to the engine, and each screen
 * the library opens (`screen: <class> [<texts>]`) or the device opens for it (`screen: Intent {...}`), is printed,
 * one a line. The device's account picker is answered with -Dexample.account (cancelled when none is named),
 * which is also the device's Google account; its gallery holds one picture.
 */
@RunWith(StartupRobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class, WebViewOnDevice::class], instrumentedPackages = ["com.google.android.gms.common"])
class ExampleEngine {

    /**
     * A concurrent queue: settle lets the library's background work run while the test thread
     * counts and drains it.
     */
    private val responses = ConcurrentLinkedQueue<String>()

    /** The engine's side of the bridge: what it hands back is printed. */
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, response: String) {
            responses.add(response)
        }
    }

    /**
     * A blank property counts as none, so the picker is cancelled and no Google account is added.
     */
    private val device = Device(System.getProperty("example.account")?.takeIf { it.isNotBlank() }) { screen ->
        responses.add("screen: " + Device.describe(screen))
    }

    /** The device's log (logcat) lines of the tags named by -Dexample.log (comma-separated) are printed too. */
    private val logTags = System.getProperty("example.log").orEmpty().split(',').filter { it.isNotBlank() }
    /**
     * How many log entries earlier lines already scanned, so each entry is printed at most once.
     */
    private var logsSeen = 0

    @Test
    fun run() {
        // Started before the device launches, so the library's first calls find it answering.
        val backend = BackendServer().start().pointHostTables()
        System.getProperty("example.backend")?.takeIf { it.isNotBlank() }?.let { backend.loadConsole(File(it)) }
        // the person's Google account is on the device, as on a phone, and a picture in its gallery
        device.account?.let { device.googleAccount(it) }
        // A path relative to the working directory.
        device.gallery += File("example/photo.png")
        device.launch()
        val input = File(System.getProperty("example.input") ?: error("-Dexample.input=<file> is missing"))
        // Blank lines are skipped; a bridge request is passed on as written, untrimmed.
        input.readLines().filter { it.isNotBlank() }.forEach { request ->
            val line = request.trim()
            // Empty when the line is a single word, as with back or leave.
            val rest = line.substringAfter(' ', "")
            // Any other first word, such as a JSON object's opening brace, sends the whole line to
            // the bridge.
            when (line.substringBefore(' ')) {
                "back" -> device.back()
                "link" -> device.follow(rest)
                "tap" -> device.tap(rest)
                "type" -> device.type(rest.substringBefore(' '), rest.substringAfter(' ', ""))
                "date" -> rest.split(" ").map { it.toInt() }.let { (y, m, d) -> device.date(y, m, d) }
                "open" -> device.open(rest)
                "leave" -> device.leave()
                "return" -> device.comeBack()
                "account" -> device.googleAccount(rest)
                "push" -> device.push(JSONObject(rest))
                "notification" -> device.notificationAction(rest)
                else -> engine.executeNative(request)?.takeIf { it.isNotEmpty() }?.let { responses.add(it) }
            }
            // Printing waits until the line's effects have settled.
            settle()
            // Drains the queue; poll returns null once it is empty, which ends the loop.
            while (true) println(responses.poll() ?: break)
            ShadowLog.getLogs().drop(logsSeen).also { logsSeen += it.size }.filter { it.tag in logTags }.forEach { println("log: ${it.tag} ${it.msg}") }
        }
        backend.stop()
    }

    /** Lets the device, the main looper and the library's background work run until no answer has come for a while. */
    private fun settle() {
        // Stops after 20 quiet rounds of 100 ms, so at least 2 s per line. A new answer resets the
        // count, so one arriving in round 5 makes it at least 2.5 s.
        var quiet = 0
        var seen = responses.size
        while (quiet < 20) {
            // Real time lets background threads answer, and the step then moves the looper's clock
            // by the same 100 ms.
            Thread.sleep(100)
            device.step(Duration.ofMillis(100))
            if (responses.size == seen) quiet++ else { seen = responses.size; quiet = 0 }
        }
    }
}
