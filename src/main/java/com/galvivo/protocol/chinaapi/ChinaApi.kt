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
                    val tt = coreResponse.header["TIMESTAMP"]?.takeIf { it.isNotBlank() }
                        ?: coreResponse.header["timestamp"]
                    val tc = coreResponse.header["SIGNATURE"]?.takeIf { it.isNotBlank() }
                        ?: coreResponse.header["signature"]
                    val iv = sha256(tt?.toByteArray())?.toHexString()?.substring(0, 16)
                        ?.toByteArray()
                    val nbuf = Crypto.decrypt(
                        Crypto.CryptoType.AES128,
                        iv,
                        content?.toBase64Decode()
                    )
                    if (!(nbuf != null && sha256(nbuf)?.toHexString() == tc)) {
                        contentString = ""
                        result = Result(Result.Code.DecryptionFailed, "decrypt failed.")
                    } else {
                        contentString = String(nbuf)
                    }
                    if (result.isSuccess) {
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

        override val isSuccess: Boolean get() {
            return resultCode == 0
        }

    }

    override fun toCoreRequest(): Request {
        jsonBody.putCI()
        coreRequest.body = jsonBody.toString().toByteArray()

        //sha256, timestamp
        val tt = (System.currentTimeMillis() / 1000).toString()
        coreRequest.header["TIMESTAMP"] = tt
        sha256(coreRequest.body)?.toHexString()?.let {
            coreRequest.header["SIGNATURE"] = it
        }

        // encrypt
        coreRequest.header["ISCRYPT"] = "1"
        val iv = sha256(tt.toByteArray())?.toHexString()?.substring(0, 16)?.toByteArray()
        Crypto.encrypt(Crypto.CryptoType.AES128, iv, coreRequest.body)
            ?.toBase64Encode()?.let { nbuf ->
                coreRequest.body = nbuf
            }

        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
    }

}
