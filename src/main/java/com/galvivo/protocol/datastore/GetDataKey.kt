/*
 * Requests the data-key endpoint with the same body fields as Get: app id, player id, did, token
 * and data key. The URL is set before the base class signs the request. The parsed reply is stored
 * in response, which can't be read until toResponse has assigned it.
 */
package com.galvivo.protocol.datastore

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetDataKey : DataStore() {
    lateinit var response: GetDataKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.getDataKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetDataKeyResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_app_id)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_data_key)
    }

    class GetDataKeyResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
