/*
 * Builds the iap_v1 log call. After IapV1's shared keys, this init adds market, device identifiers
 * (mac, udid, androidid), uid, library version, did and vid. toCoreRequest sets the log URL before
 * IapV1 adds CI data and writes the UTF-8 body. toResponse keeps the parsed reply as LogResponse,
 * whose isSuccess depends on result.
 */
package com.galvivo.protocol.iapv1

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class Log : IapV1() {
    class LogResponse(coreResponse: Response) : IapV1Response(coreResponse)

    /**
     * Holds nothing until toResponse runs, and reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: LogResponse
        private set

    init {
        /********************************************
         * Json Body Header injection
         ********************************************/

        jsonBody.put(HiveKeys.KEY_market)

        jsonBody.put(HiveKeys.KEY_mac)

        jsonBody.put(HiveKeys.KEY_udid)

        jsonBody.put(HiveKeys.KEY_androidid)

        jsonBody.put(HiveKeys.KEY_uid)

        jsonBody.put(HiveKeys.KEY_libver)

        jsonBody.put(HiveKeys.KEY_did)

        jsonBody.put(HiveKeys.KEY_vid)

        /********************************************
         * Json Body Header injection
         ********************************************/
    }

    override fun toCoreRequest(): Request {
        // Add core request url
        coreRequest.url = UrlManager.IapV1.log

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = LogResponse(coreResponse)
    }
}
