/*
 * Shared base for the adult-confirm requests. toCoreRequest calls putCI on jsonBody and stores the
 * serialized JSON as the request body, after subclasses have set their URL. toResponse does
 * nothing.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class AdultConfirm : ProtocolRequest() {
    open class AdultConfirmResponse(coreResponse: Response) : ProtocolResponse(coreResponse)

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }
}
