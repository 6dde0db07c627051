/*
 * Fetches a stored value. The init block seeds the body with app id, player id, did, token and
 * data key. toCoreRequest points the request at the get endpoint before the base class signs it.
 * toResponse wraps the reply in GetResponse.
 */
package com.galvivo.protocol.datastore

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

class Get : DataStore() {
    /**
     * lateinit, so reading it before toResponse has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: GetResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.DataStore.get
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = GetResponse(coreResponse)
    }

    init {
        jsonBody.put(HiveKeys.KEY_app_id)
        jsonBody.put(HiveKeys.KEY_player_id)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_token)
        jsonBody.put(HiveKeys.KEY_data_key)
    }

    class GetResponse(coreResponse: Response) : DataStoreResponse(coreResponse)
}
