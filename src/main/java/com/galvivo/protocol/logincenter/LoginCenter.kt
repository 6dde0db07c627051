/*
 * Base for the login center calls. It adds the shared app, device and locale keys, then turns
 * jsonBody into a hashed, AES-128-encrypted, Base64 body keyed from a timestamp header.
 * LoginCenterResponse reverses that: it rebuilds the key from the reply's timestamp, decrypts,
 * checks the hash and parses errno. Subclasses set the URL before calling toCoreRequest and build
 * their own response from toResponse.
 */
package com.galvivo.protocol.logincenter

import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse

/**
 * LoginCenter
 */
open class LoginCenter : ProtocolRequest() {
    /**
     * Runs before any subclass init, so these keys are in every login center body.
     */
    init {
        jsonBody.apply {
            put(HiveKeys.KEY_appid)
            put(HiveKeys.KEY_did)
            put(HiveKeys.KEY_game_language)
            put(HiveKeys.KEY_hive_country)
            put(HiveKeys.KEY_timezone)
        }
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()
        // Seconds since the epoch, for example 1234567890123 ms gives "1234567890". The same
        // string goes into the header and into the key, so the key can be rebuilt from the header,
        // as LoginCenterResponse does for replies.
        val currentTimeStr = "${System.currentTimeMillis() / 1000}"
        coreRequest.header.put("Timestamp", currentTimeStr)
        // The hash is taken over the plain JSON before encryption, and the reply is checked the
        // same way against its decrypted bytes.
        Crypto.sha1(coreRequest.body)?.let { hash ->
            with(StringUtil) { hash.toHexString() }?.let { s ->
                coreRequest.header.put("Hash", s)
            }
        }
        // AES key: first 16 hex chars of the SHA-1 of the timestamp
        val key = Crypto.sha1(currentTimeStr.toByteArray())?.let { sha1 ->
            with(StringUtil) { sha1.toHexString() }?.substring(0, 16)?.toByteArray()
        }
        // A SHA-1 hex string has 40 characters; keeping 16 gives a 16-byte AES-128 key. If
        // encryption or encoding returns null, the body stays as plain JSON bytes.
        Crypto.encrypt(
            Crypto.CryptoType.AES128,
            key,
            coreRequest.body
        )?.let {
            with(StringUtil) { it.toBase64Encode() }?.let { s ->
                coreRequest.body = s
            }
        }
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {

    }

    open class LoginCenterResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        /**
         * Both errno 0 and 2300 count as success for the subclass parsers.
         */
        override val isSuccess: Boolean
            get() = errno == 0 || errno == 2300
        /**
         * Stays -1 unless a verified body supplies errno, so a failed transport or decryption
         * reads as failure.
         */
        var errno: Int = -1
        var error: String = ""

        var block_title: String = ""
        var block_message: String = ""
        var block_html_message: String = ""
        var block_button: String = ""
        var block_action: Int = -1
        var block_customerButton: String = ""
        var block_customerLink: String = ""
        init {
            try {
                if (coreResponse.isSuccess) {
                    // A blank or absent "Timestamp" header falls back to lower-case "timestamp";
                    // the hash header is looked up the same way.
                    val timestamp = coreResponse.header["Timestamp"]?.let { s ->
                        s.ifBlank { null } ?: coreResponse.header["timestamp"]
                    } ?: coreResponse.header["timestamp"]
                    val hash = coreResponse.header["Hash"]?.let { s ->
                        s.ifBlank { null } ?: coreResponse.header["hash"]
                    } ?: coreResponse.header["hash"]
                    val key = Crypto.sha1(timestamp?.toByteArray())?.let { sha1 ->
                        with(StringUtil) { sha1.toHexString() }?.substring(0, 16)?.toByteArray()
                    }
                    val decryptedBytes = Crypto.decrypt(
                        Crypto.CryptoType.AES128,
                        key,
                        content?.let { with(StringUtil) { it.toBase64Decode() } }
                    )
                    // The body counts only if it decrypts and its SHA-1 hex matches the hash
                    // header exactly; otherwise content is cleared and result becomes
                    // DecryptionFailed.
                    if (decryptedBytes == null || hash != Crypto.sha1(decryptedBytes)?.let { i -> with(StringUtil) { i.toHexString() } }) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else {
                        contentString = String(decryptedBytes)
                    }
                    if (result.isSuccess) {
                        // getInt throws if errno is missing, and the catch below then sets errno
                        // to -1.
                        errno = contentJSONObject.getInt("errno")
                        error = contentJSONObject.optString("error")
                        // Only errno 2000 fills the block fields. action, customerButton and
                        // customerLink use get methods, so if one is missing the catch sets errno
                        // to -1, while fields already read keep their values.
                        if (errno == 2000) {
                            contentJSONObject.optJSONObject("block")?.let { b ->
                                block_title = b.optString("title")
                                block_message = b.optString("message")
                                block_html_message = b.optString("html_message")
                                block_button = b.optString("button")
                                block_action = b.getInt("action")
                                block_customerButton = b.getString("customerButton")
                                block_customerLink = b.getString("customerLink")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errno = -1
                error = "[Exception] $e"
            }
        }
    }

}
