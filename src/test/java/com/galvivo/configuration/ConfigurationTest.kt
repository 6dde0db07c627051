/*
 * Checks configuration handling and server metadata for a game that is not signed in. setup()
 * reads the settings file from the app's resources, keeps a server id the game set earlier, and
 * fixes the zone. Updating the server id or game language is checked through the push-device
 * registration the backend records. Tests that change the shared static Configuration restore the
 * old values in finally blocks, so later tests see the values they expect.
 */
package com.galvivo.configuration

import com.galvivo.Game
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/**
 * Configuration (the settings file, the game's settings, server and language updates, zone) and server
 * metadata. setConfigurations is tested with the Google sign-in it serves (SignInTest).
 */
@RunWith(StartupRobolectricTestRunner::class)
class ConfigurationTest : Game(signedIn = false) {

    /**
     * Turns the listener form of getMetaData into a blocking call that yields both the result and
     * the data string.
     */
    private fun metaData(key: String, forceReload: Boolean) = TestHost.await<Pair<ResultAPI, String>> { done ->
        Configuration.getMetaData(key, forceReload, object : Configuration.GetMetaDataListener {
            override fun onGetMetaData(result: ResultAPI, data: String) = done(result to data)
        })
    }

    @Test
    fun theSettingsFileIsReadAtSetupAndTheGamesOwnSettingsWin() {
        // The old server id is saved so the finally block can put it back whatever the assertions
        // do.
        val serverId = Configuration.serverId
        try {
            Configuration.serverId = "server-of-the-game"
            // The server id was set before setup, so setup must not overwrite it with the value
            // from the file.
            assertTrue(setup().result.isSuccess)
            // res/raw/hive_config.xml names the app; the server id the game set before stays
            assertEquals("com.galvivo.example", Configuration.appId)
            assertEquals("com.galvivo.example", Configuration.configuration?.get("appId"))
            assertEquals("server-of-the-game", Configuration.serverId)
            // the zone can no longer change once set up
            val zone = Configuration.isTestZone()
            Configuration.setTestZone()
            // setTestZone is called after setup, and the zone read before and after must match.
            assertEquals(zone, Configuration.isTestZone())
        } finally {
            Configuration.serverId = serverId
        }
    }

    @Test
    fun serverAndLanguageUpdatesReachTheDevicesPushRegistration() {
        // Both values are saved so the finally block can restore them for later tests.
        val (serverId, language) = Configuration.serverId to Configuration.gameLanguage
        try {
            guest()
            // the device has registered its push token (which comes from the messaging service after the start)
            eventually("the device's push registration") { backend.push.devices(Configuration.appId).isNotEmpty() }
            Configuration.updateServerId("server-two")
            Configuration.updateGameLanguage("ko")
            assertEquals("server-two", Configuration.serverId)
            assertEquals("ko", Configuration.gameLanguage)
            // The update is also asynchronous; the test waits until one registration shows both
            // new values.
            eventually("the update reaches the registration") {
                backend.push.devices(Configuration.appId).any { it.getString("server_id") == "server-two" && it.getString("game_language") == "ko" }
            }
        } finally {
            Configuration.serverId = serverId
            Configuration.gameLanguage = language
        }
    }

    // ---------------------------------------------------------------- server metadata

    @Test
    fun metadataComesFromTheServerOrFromWhatSetupKept() {
        assertTrue(setup().result.isSuccess)
        val country = Locale.getDefault().country
        // A forced reload asks the server, which answers the device locale's country code for
        // "hive_country".
        assertEquals(ResultAPI.Code.Success to country, metaData("hive_country", true).let { it.first.code to it.second })
        // An unknown key answers an empty string rather than null.
        assertEquals("", metaData("no_such_key", true).second)

        // With the server stopped, a non-forced read still succeeds with the value kept from
        // setup. A forced read fails with AuthV4InvalidResponseData and empty data.
        backend.stop()
        assertEquals(ResultAPI.Code.Success to country, metaData("hive_country", false).let { it.first.code to it.second })
        val (failed, nothing) = metaData("hive_country", true)
        assertEquals(ResultAPI.Code.AuthV4InvalidResponseData, failed.code)
        assertEquals("", nothing)
    }
}
