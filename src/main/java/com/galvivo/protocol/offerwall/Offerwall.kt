/*
 * Provides the shared request and response behaviour for the offerwall calls. Subclasses add body
 * keys and a URL, then call toCoreRequest here, which attaches client fields and serializes the
 * JSON body. Replies are parsed by OfferwallResponse, which turns the body's error field into the
 * success flag.
 */
package com.galvivo.protocol.offerwall

import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

internal open class Offerwall : ProtocolRequest() {

    open class OfferwallResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 unless a successful transport reply carries an integer error field.
         */
        var error: Int = -1

        var errormsg: String? = null

        /**
         * getInt throws when "error" is missing or not numeric; the catch then resets error to -1
         * so isSuccess is false. optString yields an empty string when "errormsg" is absent.
         */
        init {
            try {
                if (coreResponse.isSuccess) {
                    error = contentJSONObject!!.getInt("error")
                    errormsg = contentJSONObject!!.optString("errormsg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), type = Logger.LogType.Warning)
                error = -1
                errormsg = "[Exception] ${e.message}"
            }
        }

        /**
         * Transport success alone is not enough: a reply with error 3 reports false.
         */
        override val isSuccess: Boolean get() { return error == 0 }
    }

    override fun toCoreRequest() : Request {
        // putCI runs before toString so its fields are part of the serialized body.
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it first and then build their own typed response.
     */
    override fun toResponse(coreResponse: Response) {

    }
}
