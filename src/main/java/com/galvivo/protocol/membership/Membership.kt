/*
 * Wraps membership calls in a signed, AES-encrypted exchange. toCoreRequest hashes the plaintext
 * JSON into a SIGNATURE header, derives a key from a TIMESTAMP header and sends Base64 ciphertext.
 * MembershipResponse decrypts with the server's timestamp and checks the hash before parsing
 * result_code.
 */
package com.galvivo.protocol.membership

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Membership: ProtocolRequest() {
    internal override fun toCoreRequest(): com.galvivo.core.Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        // This is seconds since the epoch: 1234567 ms gives "1234", which also seeds the key.
        val timeStamp: String = (System.currentTimeMillis() / 1000).toString()

        coreRequest.header["TIMESTAMP"] = timeStamp
        // This is the hex SHA-256 of the plaintext JSON, taken before encryption; no SIGNATURE
        // header is set if hashing returns null.
        Crypto.sha256(coreRequest.body)?.let { with(StringUtil) { it.toHexString() } }?.let { coreRequest.header["SIGNATURE"] = it }
        coreRequest.header["ISCRYPT"] = "1"

        // AES key: first 16 hex chars of the SHA-256 of the timestamp
        val baseKey: ByteArray? = Crypto.sha256(timeStamp.toByteArray())?.let { with(StringUtil) { it.toHexString() }?.substring(0, 16)?.toByteArray() }
        // Sixteen hex chars of the 64-char digest become 16 ASCII bytes, the 128-bit AES key; if
        // encryption returns null, the body stays plaintext JSON.
        val encryptedData: ByteArray? = Crypto.encrypt(Crypto.CryptoType.AES128, baseKey, coreRequest.body)
        encryptedData?.let { with(StringUtil) { it.toBase64Encode() } }?.let { coreRequest.body = it }

        return super.toCoreRequest()
    }

    internal override fun toResponse(coreResponse: com.galvivo.core.Response) { }

    open class MembershipResponse(coreResponse: com.galvivo.core.Response): ProtocolResponse(coreResponse) {
        var resultCode = -1
        var resultMsg: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // Uppercase header names are tried first; a missing or blank value falls back
                    // to the lowercase name.
                    var timeStamp: String? = coreResponse.header["TIMESTAMP"]?.takeIf { it.isNotBlank() }?:
                                             coreResponse.header["timestamp"]
                    var signature: String? = coreResponse.header["SIGNATURE"]?.takeIf { it.isNotBlank() }?:
                                             coreResponse.header["signature"]

                    var baseKey: ByteArray? = Crypto.sha256(timeStamp?.toByteArray())?.let { with(StringUtil) { it.toHexString() }?.substring(0, 16)?.toByteArray() }

                    // The content is Base64-decoded, then decrypted with the key derived from the
                    // response timestamp.
                    var decryptedData: ByteArray? = Crypto.decrypt(Crypto.CryptoType.AES128, baseKey, super.content?.let { with(StringUtil) { it.toBase64Decode() } })
                    // the decrypted body must match the SHA-256 signature from the header
                    if (decryptedData == null || Crypto.sha256(decryptedData)?.let { with(StringUtil) { it.toHexString() } } != signature) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else {
                        contentString = String(decryptedData)
                    }

                    if (result.isSuccess) {
                        // getInt throws when result_code is absent or not a number, and the catch
                        // then sets resultCode to -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (ex: Exception) {
                Logger.protocolLog(ex.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $ex"
            }
        }

        /**
         * A transport failure never reaches the parse, so resultCode stays -1 and this is false.
         */
        override val isSuccess: Boolean
            get() = resultCode == 0
    }
}
