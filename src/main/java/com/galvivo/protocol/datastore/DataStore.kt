/*
 * Builds signed JSON requests for data-store endpoints and parses their replies. toCoreRequest
 * adds a timestamp and nonce to the body, copies player id, did, token, timestamp and nonce into a
 * separate object, RSA-encrypts it with publicKey and puts the Base64 result in a "Signing"
 * header. It then serializes the body and hands off to the superclass. Subclasses set their URL
 * before calling super.toCoreRequest, and after super.toResponse they wrap the reply in a
 * DataStoreResponse subclass. publicKey has to be set before toCoreRequest runs, and if encryption
 * or encoding yields null the header is left out.
 */
package com.galvivo.protocol.datastore

import android.util.Base64
import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.StringUtil
import com.galvivo.core.Crypto
import com.galvivo.core.put
import com.galvivo.core.putCI
import com.galvivo.protocol.ProtocolRequest
import com.galvivo.protocol.ProtocolResponse
import java.security.SecureRandom
import kotlin.text.Charsets
import org.json.JSONObject

open class DataStore : ProtocolRequest() {
    /**
     * PEM or key text, turned into UTF-8 bytes and passed to Crypto.encrypt as the RSA key.
     */
    var publicKey : String? = null

    open class DataStoreResponse(coreResponse: Response) : ProtocolResponse(coreResponse) {
        var msgCode: Int = -1
        var msg: String = ""
        var data: JSONObject? = null

        /**
         * On HTTP failure msgCode stays -1 and msg comes from "detail". A missing "msg_code" makes
         * getInt throw, which lands in the catch with msgCode -1. data is read only when msg_code
         * is 0.
         */
        init {
            try {
                if (coreResponse.isSuccess) {
                    msgCode = contentJSONObject.getInt("msg_code")
                    msg = contentJSONObject.optString("msg")
                    if (msgCode == 0) {
                        data = contentJSONObject.optJSONObject("data")
                    }
                } else {
                    msg = contentJSONObject.optString("detail")
                }
            } catch (e: Exception) {
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                msgCode = -1
                msg = "[Exception] $e"
            }
        }

        /**
         * Success depends on the server code, not the transport: an HTTP 200 carrying msg_code 3
         * reports false.
         */
        override val isSuccess: Boolean
            get() = msgCode == 0
    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.contentType = Request.ContentType.JSON
        // Seconds since the epoch, not milliseconds.
        val timestamp = System.currentTimeMillis() / 1000
        // Ranges from 0 to 999 inclusive.
        val nonce = SecureRandom().nextInt(1000)
        jsonBody.put(HiveKeys.KEY_timestamp, timestamp)
        jsonBody.put(HiveKeys.KEY_nonce, nonce)
        // Identity fields plus timestamp and nonce, RSA-encrypted into the "Signing" header
        val signObject = JSONObject()
        // optString returns "" for a missing key, so absent identity fields are signed as empty
        // strings.
        signObject.put(
            HiveKeys.KEY_player_id,
            jsonBody.optString(HiveKeys.KEY_player_id.value)
        )
        signObject.put(HiveKeys.KEY_did, jsonBody.optString(HiveKeys.KEY_did.value))
        signObject.put(HiveKeys.KEY_token, jsonBody.optString(HiveKeys.KEY_token.value))
        signObject.put(HiveKeys.KEY_timestamp, timestamp)
        signObject.put(HiveKeys.KEY_nonce, nonce)
        val encryptedData = Crypto.encrypt(Crypto.CryptoType.RSA,
            publicKey?.toByteArray(Charsets.UTF_8),
            signObject.toString().toByteArray(Charsets.UTF_8),
            Crypto.BlockType.ECB,
            Crypto.PaddingType.PKCS1Padding)
        encryptedData?.let {
            // NO_WRAP keeps the Base64 text on one line, which a header value needs.
            val encoded = with(StringUtil) { it.toBase64Encode(Base64.NO_WRAP) }
            encoded?.let {
                coreRequest.header["Signing"] = it.toString(Charsets.UTF_8)
            }
        }
        // The body is serialized after the timestamp and nonce are added, so it carries the same
        // values as the signed header.
        coreRequest.body = jsonBody.toString().toByteArray(Charsets.UTF_8)
        return super.toCoreRequest()
    }

    /**
     * Does nothing here; subclasses call it first and then build their own response.
     */
    override fun toResponse(coreResponse: Response) {

    }
}
