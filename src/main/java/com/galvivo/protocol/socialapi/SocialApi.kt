/*
 * Base for the social and profile requests. Subclasses set the URL; this class then writes headers
 * and body from jsonBody according to requestType before passing the request to ProtocolRequest.
 * SocialApiResponse parses the shared error_code and error_msg and defines success as error_code
 * 0, and every subclass response builds on it. Subclasses call super.toResponse and then construct
 * their own response object.
 */
package com.galvivo.protocol.socialapi

import android.util.Base64
import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class SocialApi : ProtocolRequest() {

    /**
     * 1 selects RSA encryption of the body; 2 and any other value send plain JSON text.
     */
    var requestType: Int = 0

    /**
     * for [UndefinedRequest]
     * default or blank means the device registered URL is used
     */
    var subPath: String = ""

    /**
     * Used as the RSA key bytes only when requestType is 1.
     */
    var publicKey: String = ""

    override fun toCoreRequest(): Request {

        when (requestType) {
            // body is RSA encrypted with publicKey, empty if encryption fails
            1 -> {
                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN

                try {
                    // Encrypts the UTF-8 JSON with RSA and PKCS1 padding; a null result makes the
                    // elvis below throw, which lands in the catch.
                    val cipherText =
                        Crypto.encrypt(
                            Crypto.CryptoType.RSA,
                            publicKey.toByteArray(Charsets.UTF_8),
                            jsonBody.toString().toByteArray(Charsets.UTF_8),
                            Crypto.BlockType.None,
                            Crypto.PaddingType.PKCS1Padding
                        )
                    val base64EncodedCipherText =
                        cipherText?.let { with(StringUtil) { it.toBase64Encode(Base64.NO_WRAP) } }

                    coreRequest.body = base64EncodedCipherText
                        ?: throw Exception("Encrypt failed.")
                } catch (e: Exception) {
                    Logger.protocolLog("$e", Logger.LogType.Warning)
                    // On failure an empty body is sent rather than falling back to plain JSON.
                    coreRequest.body = ByteArray(0)
                }
            }

            2 -> {
                // putCI runs only in the plain branches, so the encrypted body carries jsonBody as
                // the caller left it.
                jsonBody.putCI()
                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
            }

            else -> {
                jsonBody.putCI()

                coreRequest.header["Accept"] = Request.ContentType.JSON.value
                coreRequest.contentType = Request.ContentType.TEXT_PLAIN
                coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
            }
        }

        // Called last so ProtocolRequest sees the URL set by the subclass and the body set here.
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {}

    open class SocialApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var errorCode: Int = -1

        var errorMsg: String = ""

        // common error code
        init {

            try {
                if (coreResponse.isSuccess) {
                    // getInt throws when error_code is missing or not numeric, which resets
                    // errorCode to -1. A failed transport skips parsing, leaving -1 and an empty
                    // message.
                    errorCode = contentJSONObject.getInt("error_code")
                    errorMsg = contentJSONObject.optString("error_msg")
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }

        /**
         * Subclass init blocks run after this one, so their isSuccess checks see the parsed
         * error_code.
         */
        override val isSuccess: Boolean
            get() = errorCode == 0
    }

}
