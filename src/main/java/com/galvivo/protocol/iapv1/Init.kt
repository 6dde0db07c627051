/*
 * Builds the iap_v1 init call. IapV1's shared keys go into jsonBody first, then this init adds
 * market, uid, did, hive country and api version. toCoreRequest points coreRequest at the init URL
 * before IapV1 adds CI data and serializes the body, and toResponse stores the reply as
 * InitResponse.
 */
package com.galvivo.protocol.iapv1

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Init : IapV1() {
    class InitResponse(coreResponse: Response) : IapV1Response(coreResponse)

    /**
     * Assigned only by toResponse; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: InitResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        jsonBody.put(HiveKeys.KEY_market)

        jsonBody.put(HiveKeys.KEY_uid)

        jsonBody.put(HiveKeys.KEY_did)

        jsonBody.put(HiveKeys.KEY_hive_country)

        jsonBody.put(HiveKeys.KEY_api_ver)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV1.init

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = InitResponse(coreResponse)
    }
}
