/*
 * Implements the data store calls on top of one private send(). Each public method builds a
 * protocol.datastore request with its own parameters. send() adds the app id, player id, device id
 * and token, runs the request, and posts the outcome to the main thread. The public method's
 * callback then turns the response data into a String, a map or nothing for its listener. On
 * failure the data is null, so listeners get null or an empty map together with the failing
 * result.
 */
package com.galvivo.datastore

import android.os.Handler
import android.os.Looper
import com.galvivo.DataStore
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.putCheck
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.datastore.DataStore.DataStoreResponse
import com.galvivo.protocol.datastore.Get
import com.galvivo.protocol.datastore.GetDataKey
import com.galvivo.protocol.datastore.GetUserKey
import com.galvivo.protocol.datastore.Insert
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject

/**
 * The data store module behind [DataStore]: each call sends its request of protocol.datastore for
 * the signed-in player and answers the listener on the main thread.
 */
object DataStoreImpl : HiveDataStore {

    override fun get(key: String?, listener: DataStore.DataStoreGetListener) {
        send(Protocol { Get() }.setParam(HiveKeys.KEY_data_key, key), { it.response }) { result, data ->
            // A key the player never set comes back as JSON null, handed on as null.
            val value = data?.takeUnless { key == null || it.isNull(key) }?.optString(key)
            listener.onDataStoreGet(result, value)
        }
    }

    override fun getMyData(listener: DataStore.DataStoreMyDataListener) {
        send(Protocol { GetUserKey() }, { it.response }) { result, data ->
            val myData = mutableMapOf<String, String>()
            // On failure data is null and the listener gets an empty map; keys whose value is JSON
            // null are left out.
            data?.keys()?.forEach { key -> if (!data.isNull(key)) myData[key] = data.optString(key) }
            listener.onDataStoreMyData(result, myData)
        }
    }

    override fun getUsersData(key: String?, listener: DataStore.DataStoreUsersDataListener) {
        send(Protocol { GetDataKey() }.setParam(HiveKeys.KEY_data_key, key), { it.response }) { result, data ->
            // The server answers player id -> value; an entry whose id is no number is skipped.
            val usersData = mutableMapOf<Long, String>()
            data?.keys()?.forEach { playerId ->
                val id = playerId.toLongOrNull()
                // For example, {"42":"x","abc":"y","7":null} gives a map with only 42 -> "x".
                if (id != null && !data.isNull(playerId)) usersData[id] = data.optString(playerId)
            }
            listener.onDataStoreUsersData(result, key, usersData)
        }
    }

    /**
     * A null key is sent as the empty string key.
     */
    override fun set(key: String?, value: String?, listener: DataStore.DataStoreSetListener) {
        set(mapOf((key ?: "") to value), listener)
    }

    override fun set(data: Map<String, String?>, listener: DataStore.DataStoreSetListener) {
        // A null value goes as JSON null, which removes the key.
        val json = JSONObject()
        data.forEach { (key, value) -> json.putCheck(key, value) }
        send(Protocol { Insert() }.setParam(HiveKeys.KEY_data, json), { it.response }) { result, _ ->
            listener.onDataStoreSet(result)
        }
    }

    /**
     * Fills the signed-in player's ids into the request, sends it on the protocol's thread and
     * calls back on the main thread with the result and the response's data (null on failure).
     */
    private fun <T : com.galvivo.protocol.datastore.DataStore> send(
        protocol: Protocol<T>,
        response: (T) -> DataStoreResponse,
        callback: (ResultAPI, JSONObject?) -> Unit
    ) {
        val account = HiveLifecycle.getAccount()
        // The account and device id are read at each call, so a request carries whichever player
        // is signed in at that moment.
        protocol.setParam(HiveKeys.KEY_app_id, Configuration.appId)
            .setParam(HiveKeys.KEY_player_id, account.vid)
            .setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
            .setParam(HiveKeys.KEY_token, account.vidSession)
        protocol.request {
            val res = response(it)
            val result = res.resultAPI(res.msgCode, res.msg)
            // The log names the request class, such as Get or Insert, to show which call failed.
            if (result.isFailure) LoggerImpl.w("[DataStore] ${it.javaClass.simpleName} failed: $result")
            // Data is handed on only when the result succeeded, so a callback for a failed result
            // always gets null.
            Handler(Looper.getMainLooper()).post { callback(result, if (result.isSuccess) res.data else null) }
        }
    }
}
