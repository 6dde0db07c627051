/*
 * Sends a metadata request through Protocol to a local BackendServer and checks both the parsed
 * success response and a refusal. The core initializer is run through AppInitializer and the
 * server is started before each test, and the server is stopped afterwards. The metadata helper
 * builds a request with the given app id and fixed country and timezone values, and returns the
 * parsed response.
 */
package com.galvivo.protocol

import androidx.startup.AppInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.HiveKeys
import com.galvivo.core.Result
import com.galvivo.protocol.provision.MetadataInitInteraction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import server.BackendServer

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {

    private val backend = BackendServer()

    @Before
    fun start() {
        // This runner is plain Robolectric, so the core component is initialized here by hand
        // before any Protocol is built.
        AppInitializer.getInstance(RuntimeEnvironment.getApplication())
            .initializeComponent(HiveCoreInitializer::class.java)
        backend.start().pointHostTables()
    }

    @After
    fun stop() = backend.stop()

    /**
     * request() is read as returning its response directly, so each call waits for the server's
     * answer; a null appId is still passed to setParam.
     */
    private fun metadata(appId: String?) = Protocol<MetadataInitInteraction>().apply {
        setParam(HiveKeys.KEY_appid, appId)
        setParam(HiveKeys.KEY_country, "kr")
        setParam(HiveKeys.KEY_timezone_offset, 32400)
    }.request().response

    @Test
    fun metadataGoesEncryptedToTheBackendAndItsSignedAnswerIsParsed() {
        val response = metadata("com.example.game")
        assertEquals(Result.Code.Success, response.result.code)
        assertTrue(response.isSuccess)
        // Both come from the encrypted request body, so the server read it, and the client read
        // the encrypted answer back.
        assertEquals("KR", response.hiveCountry)
        assertEquals(32400, response.timezone?.optInt("offset"))

        // With no app id the backend refuses, and the response reports failure with resultCode 1.
        val refused = metadata(null)
        assertFalse(refused.isSuccess)
        assertEquals(1, refused.resultCode)
    }
}
