/*
 * Base for the other social endpoints, where requestType picks how jsonBody is sent: 1
 * RSA-encrypts it with publicKey and sends Base64 text, and any other value sends plain JSON with
 * the putCI fields added. Subclasses set coreRequest.url, and requestType and publicKey must be
 * set before toCoreRequest runs. The response type treats only error_code 0 as success.
 */
package com.galvivo.protocol.socialotherapi

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialOtherApi : ProtocolRequest() {
    /**
     * Values 2 and 0 behave the same; only 1 switches to encryption.
     */
    var requestType: Int = 0
    var publicKey: String = ""

    override fun toCoreRequest(): Request {
        // putCI is not called on this path, so the encrypted JSON holds only what the caller put
        // in jsonBody.
        if(requestType == 1) {
            coreRequest.header.put("Accept", Request.ContentType.JSON.value)
            coreRequest.contentType = Request.ContentType.TEXT_PLAIN
            // RSA-encrypt the JSON body with the public key; on failure send no body
            try {
                val enByte = Crypto.encrypt(Crypto.CryptoType.RSA, publicKey.toByteArray(charset = Charsets.UTF_8), jsonBody.toString().toByteArray(charset = Charsets.UTF_8), Crypto.BlockType.None, Crypto.PaddingType.PKCS1Padding)
                if(null != enByte) {
                    // A null Base64 result is turned into an exception so it reaches the same
                    // fallback as a failed encryption.
                    coreRequest.body = with(StringUtil) { enByte.toBase64Encode(Base64.NO_WRAP) } ?: throw Exception("Encrypt failed.")
                } else {
                    throw Exception("Encrypt failed.")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                // The request is still sent, with an empty body, rather than aborted.
                coreRequest.body = ByteArray(0)
            }

        } else if(requestType == 2) {
            jsonBody.putCI()
            coreRequest.header.put("Accept", Request.ContentType.JSON.value)
            coreRequest.contentType = Request.ContentType.TEXT_PLAIN
            coreRequest.body = jsonBody.toString().toByteArray()
        } else {
            jsonBody.putCI()
            coreRequest.header.put("Accept", Request.ContentType.JSON.value)
            coreRequest.contentType = Request.ContentType.TEXT_PLAIN
            coreRequest.body = jsonBody.toString().toByteArray()
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

    open class SocialOtherApiResponse : ProtocolResponse {
        var errorCode: Int = -1
        var errorMsg: String = ""

        constructor(coreResponse: Response) : super(coreResponse) {
            try {
                if(coreResponse.isSuccess) {
                    // getInt throws when error_code is missing or not numeric, and the catch turns
                    // that into -1.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            return (errorCode == 0)
        }
    }
}
