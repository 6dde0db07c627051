/*
 * Sends a request carrying appid, did and player_id to the playerDelete URL. The reply is kept as
 * a PlayerDeleteResponse, which has no fields beyond those of AuthV4Response.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.HiveKeys
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class PlayerDelete: AuthV4() {
    class PlayerDeleteResponse(coreResponse: Response) : AuthV4Response(coreResponse)

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_player_id)
    }

    //Response
    lateinit var response: PlayerDeleteResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AuthV4.playerDelete
        return super.toCoreRequest()
    }

    /**
     * response stays unset until this runs, so reading it earlier throws.
     */
    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = PlayerDeleteResponse(coreResponse)
    }
}
