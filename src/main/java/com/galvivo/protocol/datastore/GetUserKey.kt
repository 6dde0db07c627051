/*
 * Calls the user-key endpoint. Unlike the other requests, the body carries no data key or data,
 * only app id, player id, did and token. The base class signs the request after the URL is set,
 * and toResponse stores the parsed GetUserKeyResponse.
 */
package com.galvivo.protocol.datastore

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class GetUserKey : DataStore() {
    lateinit var response: GetUserKeyResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.getUserKey
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetUserKeyResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_app_id)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_token)
    }

    class GetUserKeyResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
