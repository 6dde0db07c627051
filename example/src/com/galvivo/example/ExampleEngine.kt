package com.galvivo.example

import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.plugin.HivePlugin
import java.io.File
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.BackendServer

/**
 * An engine game under Robolectric: the app starts on a device with Google Play services, the game's activity
 * comes up, the backend stand-in answers with what the operator set up (-Dexample.backend, a console file), and
 * each line of the input file (-Dexample.input) goes to the bridge: one engine-bridge JSON request a line, or
 * `back` to press Back on the screen on top, or `link <url>` for the person's tap on a link of the page on top.
 * Every response the bridge sends back to the engine, and each screen
 * the library opens (`screen: <class> [<texts>]`), is printed, one a line. The device's account picker is
 * answered with -Dexample.account (cancelled when none is named), which is also the device's Google account.
 */
@RunWith(StartupRobolectricTestRunner::class)
@Config(shadows = [PlayServicesOnDevice::class], instrumentedPackages = ["com.google.android.gms.common"])
class ExampleEngine {

    private val responses = ConcurrentLinkedQueue<String>()

    /** The engine's side of the bridge: what it hands back is printed. */
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, response: String) {
            responses.add(response)
        }
    }

    private val device = Device(System.getProperty("example.account")?.takeIf { it.isNotBlank() }) { screen ->
        responses.add("screen: " + Device.describe(screen))
    }

    @Test
    fun run() {
        val backend = BackendServer().start().pointHostTables()
        System.getProperty("example.backend")?.takeIf { it.isNotBlank() }?.let { backend.loadConsole(File(it)) }
        // the person's Google account is on the device, as on a phone
        device.account?.let { shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(Account(it, "com.google")) }
        device.launch()
        val input = File(System.getProperty("example.input") ?: error("-Dexample.input=<file> is missing"))
        input.readLines().filter { it.isNotBlank() }.forEach { request ->
            if (request.trim() == "back") device.back()
            else if (request.startsWith("link ")) device.follow(request.removePrefix("link ").trim())
            else engine.executeNative(request)?.takeIf { it.isNotEmpty() }?.let { responses.add(it) }
            settle()
            while (true) println(responses.poll() ?: break)
        }
        backend.stop()
    }

    /** Lets the device, the main looper and the library's background work run until no answer has come for a while. */
    private fun settle() {
        var quiet = 0
        var seen = responses.size
        while (quiet < 20) {
            device.step()
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the device's clock goes on as well
            if (responses.size == seen) quiet++ else { seen = responses.size; quiet = 0 }
        }
    }
}
