/*
 * Base for provisioning calls. The request side serializes the queued JSON body and puts the
 * SHA-256 hex of that plaintext in SIGNATURE. It sends a seconds TIMESTAMP and replaces the body
 * with Base64 AES-128 ciphertext keyed from that timestamp. ProvisionResponse reverses this with
 * the response's own timestamp, accepts the plaintext only if its SHA-256 hex equals the signature
 * header, and then reads result_code and result_msg.
 */
package com.galvivo.protocol.provision

import com.galvivo.core.Crypto
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

open class Provision : ProtocolRequest() {

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        // The body is captured as plaintext before signing, so SIGNATURE covers the plaintext
        // JSON, not the ciphertext that is finally sent.
        coreRequest.body = jsonBody.toString().toByteArray()

        // Seconds since epoch. The same string goes into the header and into key derivation, so
        // the receiver can rebuild the key from the header.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("TIMESTAMP", timestamp)

        Crypto.sha256(coreRequest.body)?.let { hash ->
            with(StringUtil) { hash.toHexString() }?.let {
                coreRequest.header.put("SIGNATURE", it)
            }
        }
        coreRequest.header.put("ISCRYPT", "1")

        // AES key: first 16 hex characters of the SHA-256 of the timestamp
        Crypto.sha256(timestamp.toByteArray())?.let {
            // Example: a 64-character hex digest cut to its first 16 characters gives 16 ASCII
            // bytes, which is the 128-bit key length AES128 needs.
            with(StringUtil) { it.toHexString() }?.substring(0, 16)?.toByteArray()
        }.let {
            Crypto.encrypt(Crypto.CryptoType.AES128, it, coreRequest.body)?.let {
                with(StringUtil) { it.toBase64Encode() }?.let {
                    coreRequest.body = it
                }
            }
        }
        return super.toCoreRequest()
    }

    /**
     * Empty on purpose for the base class; subclasses override it to build their typed response
     * after calling super.
     */
    override fun toResponse(coreResponse: Response) {}

    open class ProvisionResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        /**
         * Any code other than 0 counts as failure, including the default -1 left when decryption
         * or parsing fails.
         */
        override val isSuccess: Boolean
            get() = (resultCode == 0)

        init {
            try {
                coreResponse.apply {
                    if (isSuccess) {
                        // The uppercase header is preferred. A missing or blank value falls back
                        // to the lowercase name, covering header maps that are case-sensitive.
                        val timestamp: String? = header["TIMESTAMP"]?.takeIf { it.isNotBlank() } ?: header["timestamp"]
                        val signature: String? = header["SIGNATURE"]?.takeIf { it.isNotBlank() } ?: header["signature"]

                        // the key is derived from the response timestamp the same way as for requests
                        Crypto.sha256(timestamp?.toByteArray())?.let {
                            with(StringUtil) { it.toHexString() }?.substring(0, 16)?.toByteArray()
                        }.let { key ->
                            val encrypted = this@ProvisionResponse.content?.let {
                                with(StringUtil) { it.toBase64Decode() }
                            }
                            Crypto.decrypt(Crypto.CryptoType.AES128, key, encrypted).let {
                                val digest = it?.let {
                                    Crypto.sha256(it)?.let { hash -> with(StringUtil) { hash.toHexString() } }
                                }
                                // A null plaintext or a digest mismatch clears the content and
                                // records DecryptionFailed, so result_code is never read and
                                // resultCode stays -1.
                                if (it == null || signature != digest) {
                                    this@ProvisionResponse.contentString = ""
                                    this@ProvisionResponse.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                                } else {
                                    this@ProvisionResponse.contentString = String(it)
                                }
                            }
                        }

                        if (this@ProvisionResponse.result.isSuccess) {
                            // getInt throws when result_code is missing or not numeric; the catch
                            // below then forces resultCode to -1.
                            resultCode = this@ProvisionResponse.contentJSONObject.getInt("result_code")
                            resultMsg = this@ProvisionResponse.contentJSONObject.optString("result_msg")
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        open fun convertProvisionFlagResponse(data: String?): Boolean {
            val value = data?.lowercase()
            // The comparison is case-insensitive after lowercasing: "1", "T", "y" and "TRUE" give
            // true, while "yes", "0", empty or null give false.
            return value == "1" || value == "t" || value == "y" || value == "true"
        }
    }
}
