/*
 * Stores data through the insert endpoint. The body carries a data field in place of the data key,
 * along with app id, player id, did and token. Signing and the msg_code handling come from
 * DataStore, and the result is read from response once toResponse has run.
 */
package com.galvivo.protocol.datastore

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Insert : DataStore() {
    lateinit var response: InsertResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.insert
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = InsertResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_app_id)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_data)
    }

    class InsertResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
