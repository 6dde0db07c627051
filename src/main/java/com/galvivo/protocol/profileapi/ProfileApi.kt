/*
 * Wraps profile API traffic in a signed, AES-encrypted envelope. Outgoing, toCoreRequest
 * serializes the JSON body and sends its SHA-256 hex as SIGNATURE with a seconds TIMESTAMP. It
 * then encrypts the body with a key derived from that timestamp and Base64-encodes it. Incoming,
 * ProfileApiResponse rebuilds the key from the reply's timestamp header and decrypts the content.
 * It accepts the plaintext only if its hash matches the reply's signature header, then reads
 * result_code.
 */
package com.galvivo.protocol.profileapi

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.core.StringUtil.toBase64Encode
import com.galvivo.core.StringUtil.toHexString
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class ProfileApi : ProtocolRequest() {

    open class ProfileApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Stays -1 on transport failure, decryption failure or a parse exception.
         */
        var resultCode: Int = -1

        var resultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // Header names may arrive in upper or lower case.
                    var timeStamp = coreResponse.header.get("TIMESTAMP")?.let {
                        it.ifBlank { null } ?: coreResponse.header.get("timestamp")
                    } ?: coreResponse.header.get("timestamp")

                    var signature = coreResponse.header.get("SIGNATURE")?.let {
                        it.ifBlank { null } ?: coreResponse.header.get("signature")
                    } ?: coreResponse.header.get("signature")

                    // The key is the SHA-256 of the timestamp string as 64 hex characters, of
                    // which the first 16 become the 16-byte AES-128 key. A null timestamp makes
                    // the chain yield a null key.
                    val cipherKey = Crypto.sha256(timeStamp?.toByteArray())?.let {
                        it.toHexString()?.let {
                            it.substring(0, 16)?.toByteArray()
                        }
                    }

                    val decodedContent = content?.toBase64Decode()

                    val decrypted = Crypto.decrypt(Crypto.CryptoType.AES128, cipherKey, decodedContent)

                    // Decryption alone is not trusted. The plaintext's SHA-256 hex must equal the
                    // reply's signature header, otherwise the content is cleared and marked
                    // DecryptionFailed.
                    if(decrypted!=null && Crypto.sha256(decrypted)?.toHexString() == signature) {
                        contentString = String(decrypted)
                    }
                    else {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    // After a decryption failure, parsing is skipped and resultCode keeps its -1
                    // default.
                    if(result.isSuccess) {
                        // getInt throws if result_code is absent; the catch below resets the code
                        // to -1.
                        resultCode = contentJSONObject!!.getInt("result_code")
                        resultMsg = contentJSONObject!!.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), type = Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        /**
         * Zero and positive codes both count as success; only negatives, such as the -1 default,
         * fail.
         */
        override val isSuccess: Boolean get() {
            return resultCode >= 0
        }
    }

    override fun toCoreRequest() : Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // Sign the plain body, then AES-encrypt it with a key derived from the timestamp.
        val timestamp = (System.currentTimeMillis()/1000).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)
        // The signature covers the plaintext JSON, so the server must decrypt before it can check
        // the hash.
        Crypto.sha256(coreRequest.body)?.let {
            it.toHexString()?.let { hex ->
                coreRequest.header.put("SIGNATURE", hex)
            }
        }

        coreRequest.header.put("ISCRYPT", "1")
        val cipherKey = Crypto.sha256(timestamp.toByteArray())?.let {
            it.toHexString()?.let {
                it.substring(0, 16)?.toByteArray()
            }
        }

        // If encrypt returns null, the elvis operator keeps the unencrypted body while the ISCRYPT
        // header still says "1".
        coreRequest.body = Crypto.encrypt(Crypto.CryptoType.AES128, cipherKey, coreRequest.body)?.let {
            it.toBase64Encode()
        } ?: coreRequest.body
        return super.toCoreRequest()
    }

    /**
     * Empty on purpose; subclasses call it and then build their typed response, whose init does
     * all the work.
     */
    override fun toResponse(coreResponse: Response) {

    }
}
