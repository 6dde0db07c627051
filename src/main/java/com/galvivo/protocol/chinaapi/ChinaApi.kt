/*
 * Wraps the China API endpoints in one signed, encrypted exchange. Subclasses fill jsonBody and
 * set the URL. toCoreRequest then signs the plaintext JSON with a hex SHA-256 digest, encrypts it
 * with AES-128 under a key derived from the timestamp, and Base64-encodes it. ChinaApiResponse
 * reverses this in its constructor using the TIMESTAMP and SIGNATURE headers, then reads
 * result_code, which alone decides isSuccess.
 */
package com.galvivo.protocol.chinaapi

import com.galvivo.core.Crypto
import com.galvivo.core.Crypto.sha256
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

open class ChinaApi : ProtocolRequest() {

    open class ChinaApiResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var resultCode: Int = -1
        var resultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // decrypt
                    val timestamp = coreResponse.header["TIMESTAMP"]?.takeIf { it.isNotBlank() }
                        ?: coreResponse.header["timestamp"]
                    val signature = coreResponse.header["SIGNATURE"]?.takeIf { it.isNotBlank() }
                        ?: coreResponse.header["signature"]
                    // The key is the first 16 hex characters of the SHA-256 of the timestamp,
                    // taken as ASCII bytes, so it is 16 bytes long and matches the key the request
                    // side derives.
                    val key = sha256(timestamp?.toByteArray())?.toHexString()?.substring(0, 16)
                        ?.toByteArray()
                    val decrypted = Crypto.decrypt(
                        Crypto.CryptoType.AES128,
                        key,
                        content?.toBase64Decode()
                    )
                    // A null decrypt, or a digest that differs from the signature, empties the
                    // content and marks the result DecryptionFailed.
                    if (!(decrypted != null && sha256(decrypted)?.toHexString() == signature)) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else {
                        contentString = String(decrypted)
                    }
                    if (result.isSuccess) {
                        // A missing result_code makes getInt throw, and the catch then leaves
                        // resultCode at -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        /**
         * Transport, decryption and parse failures all leave resultCode at -1, so each of them
         * reads as false here.
         */
        override val isSuccess: Boolean get() {
            return resultCode == 0
        }

    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        //sha256, timestamp
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["TIMESTAMP"] = timestamp
        // The signature is taken over the plaintext JSON, before encryption replaces the body.
        sha256(coreRequest.body)?.toHexString()?.let {
            coreRequest.header["SIGNATURE"] = it
        }

        // encrypt
        coreRequest.header["ISCRYPT"] = "1"
        val key = sha256(timestamp.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)
            ?.toBase64Encode()?.let { encrypted ->
                coreRequest.body = encrypted
            }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

}
