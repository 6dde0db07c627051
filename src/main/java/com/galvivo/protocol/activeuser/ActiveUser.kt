/*
 * Builds the encrypted request shared by the active-user endpoints and decodes their replies.
 * toCoreRequest serializes jsonBody, adds a seconds timestamp header and an MD5 hex digest of the
 * plain body, then AES-encrypts and Base64-encodes the body before the superclass finishes it.
 * ActiveUserResponse reverses this with the headers the reply carries, checks the digest, and only
 * then reads errno and error. Subclasses set the URL before calling super.
 */
package com.galvivo.protocol.activeuser

import com.galvivo.core.Crypto
import com.galvivo.core.Crypto.CryptoType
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

open class ActiveUser : ProtocolRequest() {
    override fun toCoreRequest(): Request {
        jsonBody.putCI()

        coreRequest.body = jsonBody.toString().toByteArray()
        val reqTimestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["REQ-TIMESTAMP"] = reqTimestamp
        // The digest is taken before encryption, so it covers the plaintext JSON; the response
        // side compares against the decrypted bytes the same way.
        val authKey = Crypto.md5(coreRequest.body)?.toHexString()
        if (authKey != null) coreRequest.header["REQ-AUTHKEY"] = authKey

        // AES key: first 16 hex characters of the timestamp's MD5
        val tempKey = Crypto.md5(reqTimestamp.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        // If encryption yields null, let is skipped and the body stays as plain JSON.
        Crypto.encrypt(CryptoType.AES128, tempKey, coreRequest.body)?.toBase64Encode()?.let {
            coreRequest.body = it
        }

        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call super and then build their own response type.
     */
    override fun toResponse(coreResponse: Response) {}

    open class ActiveUserResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {

        var errno = -1
        var error = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    //解密数据
                    val reqTimestamp = coreResponse.header["REQ-TIMESTAMP"]
                    val reqAuthKey = coreResponse.header["REQ-AUTHKEY"]

                    val tempKey =
                        Crypto.md5(reqTimestamp?.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
                    val bytes = Crypto.decrypt(CryptoType.AES128, tempKey, content?.toBase64Decode())
                    // A missing header, failed decryption or digest mismatch all land in the else
                    // branch.
                    if (bytes != null && reqAuthKey == Crypto.md5(bytes)?.toHexString()) {
                        contentString = String(bytes)
                    } else {
                        contentString = ""
                        this.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }
                    if (this.result.isSuccess) {
                        // getInt throws when errno is absent; the catch then leaves errno at -1.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }

        override val isSuccess: Boolean get() {
            // errno starts at -1, so transport failure, decryption failure or an exception all
            // count as unsuccessful, while errno 0 succeeds.
            return errno >= 0
        }
    }
}
