/*
 * Checks the engine bridge by having a HivePlugin subclass stand in for the engine and collect
 * every callback JSON in a queue. ask sends one request tagged with a fresh handlerId. It takes
 * either the answer executeNative returns at once or the later callEngine answer that carries the
 * same handlerId. The test first sets up and signs in through the bridge, and only then sends one
 * request per route class. Each answer must echo the method and carry the expected key.
 */
package com.galvivo.plugin

import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Engine requests reach every route class through the bridge and the answers come back to the engine. */
@RunWith(StartupRobolectricTestRunner::class)
class BridgeTest {

    private val backend = TestHost.backend()
    /**
     * callEngine adds to this queue while the polling thread started in ask reads it, hence a
     * concurrent queue.
     */
    private val answers = ConcurrentLinkedQueue<JSONObject>()
    private val engine = object : HivePlugin() {
        override fun callEngine(targetObject: String, response: String) {
            answers.add(JSONObject(response))
        }
    }
    private var handlerId = 0

    @After
    fun stop() = backend.stop()

    /** Sends one request; the answer is the one returned at once, or the one called back with its handlerId. */
    private fun ask(request: String): JSONObject {
        // Each request gets a new id, starting at 1, so a callback left over from an earlier
        // request is never taken as this one's answer.
        val id = ++handlerId
        val json = JSONObject(request).put("handler", "h").put("handlerId", id)
        // A null or empty return means the answer will come later through callEngine.
        engine.executeNative(json.toString())?.takeIf { it.isNotEmpty() }?.let { return JSONObject(it) }
        return TestHost.await { done ->
            Thread {
                while (true) {
                    // Polls every 10 ms; answers are never removed, so matching is by handlerId
                    // rather than by arrival order.
                    answers.firstOrNull { it.optInt("handlerId") == id }?.let { done(it); return@Thread }
                    Thread.sleep(10)
                }
            }.start()
        }
    }

    @Test
    fun everyRouteAnswersTheEngine() {
        TestHost.launchHost()
        assertEquals("Success", ask("""{"class":"AuthV4","method":"setup"}""").getJSONObject("resultAPI").getString("code"))
        val signIn = ask("""{"class":"AuthV4","method":"signIn","providerType":"GUEST"}""")
        assertTrue(signIn.getJSONObject("playerInfo").getLong("playerId") > 0)

        // the engine's own entry point answers synchronous calls directly
        val appId = JSONObject(HivePluginUnreal.callNativeApi("""{"class":"Configuration","method":"getAppId"}"""))
        assertEquals("com.galvivo.example", appId.getString("appId"))

        val routes = mapOf(
            """{"class":"Analytics","method":"getRemainAnalyticsLogCount"}""" to "remainAnalyticsLogCount",
            """{"class":"Logger","method":"isActivateLogging"}""" to "isActivateLogging",
            """{"class":"AuthV4Helper","method":"getAgeGateU13"}""" to "ageGateU13",
            """{"class":"Push","method":"getForegroundPush"}""" to "resultAPI",
            """{"class":"Promotion","method":"getOfferwallState"}""" to "offerwallState",
            """{"class":"ProviderFuntap","method":"isFunTapUnderGovernmentReview"}""" to "result",
            """{"class":"SocialHive","method":"getBadgeInfo"}""" to "resultAPI",
            """{"class":"DataStore","method":"get","key":"level"}""" to "resultAPI",
            """{"class":"IAPV4","method":"getSelectedMarket"}""" to "iapv4Type",
            """{"class":"MatchMaking","method":"getRequestingStatus","matchId":1}""" to "resultAPI",
            """{"class":"Chat","method":"isConnected"}""" to "isConnected",
            """{"class":"PlatformHelper","method":"getLaunchParameters"}""" to "resultAPI",
        )
        routes.forEach { (request, key) ->
            val answer = ask(request)
            // The request is the failure message, so a failing assertion names its route.
            assertEquals(request, JSONObject(request).getString("method"), answer.getString("method"))
            assertTrue("$request -> $answer", answer.has(key))
        }
    }
}
