/*
 * Checks the signed-in player's key-value data store against the backend. Each listener-based
 * DataStore call is wrapped in TestHost.await so the test reads its result in line. The tests
 * cover overwriting values, removing a key by setting it to null, reading the values of all users
 * for one key, and the result codes for a refused request and for an unreachable server.
 */
package com.galvivo.datastore

import com.galvivo.Game
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The signed-in player's data store. */
@RunWith(StartupRobolectricTestRunner::class)
class DataStoreTest : Game() {

    /**
     * Blocking wrapper for setting a batch of values; a null value in the map asks for removal.
     */
    private fun set(data: Map<String, String?>) = TestHost.await<ResultAPI> { done -> DataStore.set(data) { done(it) } }

    @Test
    fun setThenGetMyDataAndUsersData() {
        assertTrue(TestHost.await<ResultAPI> { done -> DataStore.set("level", "7") { done(it) } }.isSuccess)
        // Setting "level" again in a batch overwrites the earlier "7" with "8".
        assertTrue(set(mapOf("coins" to "120", "level" to "8")).isSuccess)

        val (result, value) = TestHost.await<Pair<ResultAPI, String?>> { done -> DataStore.get("level") { r, v -> done(r to v) } }
        assertTrue("$result", result.isSuccess)
        assertEquals("8", value)

        // The assertion runs inside the callback, so a failed result fails the test before the map
        // is compared.
        val mine = TestHost.await<Map<String, String>> { done -> DataStore.getMyData { r, data -> assertTrue("$r", r.isSuccess); done(data) } }
        assertEquals(mapOf("coins" to "120", "level" to "8"), mine)

        val users = TestHost.await<Pair<String?, Map<Long, String>>> { done ->
            DataStore.getUsersData("coins") { r, key, data -> assertTrue("$r", r.isSuccess); done(key to data) }
        }
        // Answers the queried key together with a map from player id to value; here the map holds
        // only the signed-in player.
        assertEquals("coins" to mapOf(player.playerId to "120"), users)
    }

    @Test
    fun aNullValueRemovesTheKeyAndAnUnsetKeyReadsNull() {
        set(mapOf("a" to "1", "b" to "2"))
        // Setting "a" to null removes the key rather than storing null.
        assertTrue(set(mapOf("a" to null)).isSuccess)
        val (result, value) = TestHost.await<Pair<ResultAPI, String?>> { done -> DataStore.get("a") { r, v -> done(r to v) } }
        assertTrue("$result", result.isSuccess)
        // Reading a removed key still succeeds, with a null value.
        assertNull(value)
        assertEquals(mapOf("b" to "2"), TestHost.await<Map<String, String>> { done -> DataStore.getMyData { _, data -> done(data) } })
    }

    @Test
    fun aRefusedRequestOrNoServerAnswersFailure() {
        // the server refuses an empty key
        val refused = TestHost.await<ResultAPI> { done -> DataStore.set("", "x") { done(it) } }
        // A refusal from the server maps to CommonUnknown.
        assertEquals(ResultAPI.Code.CommonUnknown, refused.code)
        backend.stop()
        val (unreachable, value) = TestHost.await<Pair<ResultAPI, String?>> { done -> DataStore.get("a") { r, v -> done(r to v) } }
        // When no server answers, the code is CommonHTTPNetworkError and the value is null.
        assertEquals(ResultAPI.Code.CommonHTTPNetworkError, unreachable.code)
        assertNull(value)
    }
}
