/*
 * Builds and reads the encrypted, signed exchange shared by the AuthV4 endpoints. toCoreRequest
 * adds common fields to the subclass's jsonBody and signs the plaintext with a SHA-256 hex digest.
 * It then AES-encrypts and Base64-encodes the body under a key derived from the request timestamp.
 * AuthV4Response reverses this: it derives the same key from the response TIMESTAMP header,
 * decrypts the Base64 content, checks its digest against the SIGNATURE header, and only then
 * parses result_code and result_msg. Subclasses set the URL before calling super.toCoreRequest and
 * build their own response in toResponse.
 */
package com.galvivo.protocol.authv4

import com.galvivo.core.Configuration
import com.galvivo.core.Crypto
import com.galvivo.core.HiveCoreInitializer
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
import java.util.Locale

open class AuthV4 : ProtocolRequest() {

    /**
     * Order matters here: every field must be in jsonBody before it is serialized, and the
     * signature is taken over the plaintext body before the body is replaced by ciphertext.
     */
    override fun toCoreRequest(): Request {
        jsonBody.putCI()

        jsonBody.put(HiveKeys.KEY_hive_theme, Configuration.hiveTheme.lowerCaseValue)

        coreRequest.body = jsonBody.toString().toByteArray()

        // header 설정.
        val timestamp = (System.currentTimeMillis() / 1000).toString()

        coreRequest.header["TIMESTAMP"] = timestamp
        // If sha256 returns null, the SIGNATURE header is not set.
        Crypto.sha256(coreRequest.body)?.let {
            with(StringUtil) { it.toHexString() }
        }?.let {
            coreRequest.header["SIGNATURE"] = it
        }

        coreRequest.header["ISCRYPT"] = "1"

        // body 설정
        val key = Crypto.sha256(timestamp.toByteArray())?.let {
            with(StringUtil) { it.toHexString() }
        }?.substring(0, 16)?.toByteArray()

        // If encryption or Base64 encoding yields null, coreRequest.body keeps the plaintext bytes
        // set above.
        Crypto.encrypt(Crypto.CryptoType.AES128, key, coreRequest.body)?.let {
            with(StringUtil) { it.toBase64Encode() }?.let {
                coreRequest.body = it
            }
        }

        return super.toCoreRequest()
    }

    /**
     * Left empty; subclasses call it and then build their own response object from coreResponse.
     */
    override fun toResponse(coreResponse: Response) {
    }

    /**
     * resultCode stays -1 unless result_code is parsed, which keeps isSuccess false; the block
     * fields keep these defaults until setBlacklistData fills them.
     */
    open class AuthV4Response(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var resultCode: Int = -1
        var resultMsg: String = ""

        var blockTitle: String = ""
        var blockMsg: String = ""
        var blockHtmlMsg: String = ""
        var blockUrl: String = ""
        var blockAction: Int = 2
        var remainingTime: Int = -1
        var remainingTimeMsg: String = ""
        var blockButton: String = ""
        var blockCustomerButton: String = ""
        var blockCustomerLink: String = ""

        init {
            try {
                if (coreResponse.isSuccess) {
                    // Reads the uppercase header first. A missing or blank value falls through to
                    // the lowercase name, because ifBlank turns a blank string into null for the
                    // elvis operator.
                    val timestamp = coreResponse.header["TIMESTAMP"]?.let {
                        it.ifBlank {
                            null
                        }
                    } ?: coreResponse.header["timestamp"]

                    val signature = coreResponse.header["SIGNATURE"]?.let {
                        it.ifBlank {
                            null
                        }
                    } ?: coreResponse.header["signature"]

                    // Uses the same derivation as the request key, so content encrypted under the
                    // response's own TIMESTAMP header can be decrypted here.
                    val key = Crypto.sha256(timestamp?.toByteArray())?.let {
                        with(StringUtil) { it.toHexString() }
                    }?.substring(0, 16)?.toByteArray()

                    // decryptedBody is true only when decryption succeeds and the SHA-256 hex of
                    // the plaintext equals the signature header; contentString is set only in that
                    // case.
                    val decryptedBody = Crypto.decrypt(Crypto.CryptoType.AES128, key, content?.let { with(StringUtil) { it.toBase64Decode() } })?.let { bytes ->
                        Crypto.sha256(bytes)?.let {
                            with(StringUtil) { it.toHexString() }
                        }.let { hex ->
                            if (signature == hex) {
                                contentString = String(bytes)
                                true
                            } else {
                                false
                            }
                        }
                    } ?: false

                    // On failure, contentString is cleared and result becomes DecryptionFailed, so
                    // the JSON parse below is skipped.
                    if (!decryptedBody) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // getInt throws if result_code is absent, which lands in the catch and
                        // leaves resultCode at -1.
                        resultCode = contentJSONObject.getInt("result_code")
                        resultMsg = contentJSONObject.optString("result_msg")
                    }
                }
            } catch (e: Exception) {
                Logger.protocolLog("$e", Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }

        /**
         * Only codes 0, 2100 and 2300 count as success; any other code, including the -1 default,
         * is a failure.
         */
        override val isSuccess: Boolean get() {
            return resultCode == 0 || resultCode == 2100 || resultCode == 2300
        }

        /**
         * Caches a successful parse, so repeated setBlacklistData calls return true without
         * reading data again.
         */
        private var isSetBlacklistData = false

        fun setBlacklistData(): Boolean {
            if (isSetBlacklistData) return true
            // isNull is true when data is missing or JSON null, which leaves no block details to
            // read.
            if (contentJSONObject.isNull("data")) {
                isSetBlacklistData = false
                return false
            }

            try {
                val dataObject = contentJSONObject.getJSONObject("data")
                blockTitle = dataObject.optString("block_category_title")
                blockMsg = dataObject.optString("block_msg")
                blockHtmlMsg = dataObject.optString("block_html_msg")
                blockUrl = dataObject.optString("block_category_url")
                // Missing numeric fields get the same defaults as the property initializers:
                // action 2 and remaining time -1.
                blockAction = dataObject.optInt("block_category_action", 2)
                remainingTime = dataObject.optInt("remaining_time", -1)
                remainingTimeMsg = dataObject.optString("remaining_time_msg", "")
                blockButton = dataObject.optString("block_button")
                blockCustomerButton = dataObject.optString("customerButton")
                blockCustomerLink = dataObject.optString("customerLink")

                // A blank button label falls back to the platform's localized OK string,
                // uppercased with Locale.US. If that string is blank, the label becomes "OK".
                if (blockButton.isBlank()) {
                    blockButton = HiveCoreInitializer.initContext.resources.getString(android.R.string.ok).let {
                        it.ifBlank {
                            "OK"
                        }.uppercase(Locale.US)
                    }
                }

                if (blockMsg.isBlank()) {
                    blockMsg = dataObject.optString("block_msg")
                    blockMsg = blockMsg.replace("\n", "<br>")
                }

                isSetBlacklistData = true
                return true
            } catch (e: Exception) {
                // The flag stays false, so a later call tries the parse again.
                Logger.protocolLog("invalid blacklist data: $e", Logger.LogType.Warning)
                isSetBlacklistData = false
                return true
            }
        }
    }
}
