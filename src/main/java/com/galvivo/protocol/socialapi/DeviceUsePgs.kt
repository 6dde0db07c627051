/*
 * Calls the social API for PGS settings, with both the request body and the reply body encrypted.
 * The request carries the appid and retrypgs keys and a timestamp header in Unix seconds. It also
 * sends the MD5 hex of the plain body as an auth key, and the body itself is AES128-encrypted and
 * Base64-encoded under a key derived from the timestamp. The response side reverses this using the
 * timestamp header the server returns and checks the MD5 of the decrypted body against the
 * returned auth key. Only then does it parse error_code, use_pgs and maxretrypgs.
 */
package com.galvivo.protocol.socialapi

import com.galvivo.core.Crypto
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.core.StringUtil
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

internal class DeviceUsePgs : SocialApi() {

    lateinit var response: DeviceUsePgsResponse
        private set

    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_retrypgs)
    }

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.SocialApi.deviceUsePGS

        // Runs first, so the body hashed and encrypted below is whatever the base class left in
        // coreRequest. Its return value is unused, and coreRequest itself is returned.
        super.toCoreRequest()

        // Seconds since the epoch, so 12345678 ms becomes "12345". The same string feeds both the
        // header and the key.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header.put("REQ-TIMESTAMP", timestamp)

        // 원문 body의 md5를 인증키로 보낸다.
        val reqAuthkey1 = Crypto.md5(coreRequest.body)
        val reqAuthkeyHex = reqAuthkey1?.let { with(StringUtil) { it.toHexString() } }
        // If the digest is null, the auth-key header is omitted.
        if (reqAuthkeyHex != null) {
            coreRequest.header.put("REQ-AUTHKEY", reqAuthkeyHex)
        }

        // 암호화 키는 timestamp md5의 hex 문자열 앞 16자리
        val timestampMd5 = Crypto.md5(timestamp.toByteArray())
        val timestampMd5Hex = timestampMd5?.let { with(StringUtil) { it.toHexString() } }
        // The first 16 hex characters give 16 ASCII bytes, the 128-bit key length that AES128
        // uses. A null digest leaves the key null.
        val encryptKey = timestampMd5Hex?.substring(0, 16)?.toByteArray()

        val body = coreRequest.body

        val encryptedBytes = Crypto.encrypt(Crypto.CryptoType.AES128, encryptKey, body)
        val encryptedString = encryptedBytes?.let { with(StringUtil) { it.toBase64Encode() } }

        // If encryption returns null, the plain body stays in place.
        if (encryptedString != null) {
            coreRequest.body = encryptedString
        }

        return coreRequest
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)

        response = DeviceUsePgsResponse(coreResponse)
    }

    internal class DeviceUsePgsResponse(coreResponse: Response) : SocialApiResponse(coreResponse) {

        /**
         * These defaults hold when the reply fails, fails verification or omits the fields: one
         * retry, with usePgs false.
         */
        var maxRetryPgs = 1
        var usePgs = false

        init {
            try {
                if (coreResponse.isSuccess) {
                    // The key is rebuilt from the timestamp the server sends back, not from the
                    // one sent in the request.
                    val respTimestamp = coreResponse.header["REQ-TIMESTAMP"]
                    val resAuthkey = coreResponse.header["REQ-AUTHKEY"]

                    val timestampMd5 = Crypto.md5(respTimestamp?.toByteArray())
                    val keyHex: String?
                    if (timestampMd5 != null) {
                        keyHex = with(StringUtil) { timestampMd5.toHexString() }?.substring(0, 16)
                    } else {
                        keyHex = null
                    }

                    val key = keyHex?.toByteArray()

                    val encryptedBody = this.content?.let { with(StringUtil) { it.toBase64Decode() } }
                    val decryptedBody = Crypto.decrypt(Crypto.CryptoType.AES128, key, encryptedBody)

                    // The body is accepted only when it decrypts and its MD5 hex equals the
                    // REQ-AUTHKEY header. Otherwise, content is cleared and result becomes
                    // DecryptionFailed, which skips the parsing below.
                    if (decryptedBody != null && resAuthkey == Crypto.md5(decryptedBody)?.let { with(StringUtil) { it.toHexString() } }) {
                        this.contentString = String(decryptedBody)

                    } else {
                        this.contentString = ""
                        this.result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    }

                    if (result.isSuccess) {
                        // A missing error_code throws here and falls to the catch, which sets
                        // errorCode to -1.
                        errorCode = contentJSONObject.getInt("error_code")
                        errorMsg = contentJSONObject.optString("error_msg")

                        if (isSuccess) {
                            usePgs = contentJSONObject.optBoolean("use_pgs", false)
                            maxRetryPgs = contentJSONObject.optInt("maxretrypgs", 1)
                        }
                    }
                }

            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                errorCode = -1
                errorMsg = "[Exception] $e"
            }
        }
    }
}
