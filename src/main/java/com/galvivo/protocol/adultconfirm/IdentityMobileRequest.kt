/*
 * Body keys are seeded at construction and the url is set in toCoreRequest. toResponse wraps the
 * answer in IdentityMobileResponse, which reads result_code and the identity fields only from a
 * successful transport and falls back to -1 on any parse error.
 */
package com.galvivo.protocol.adultconfirm

import com.galvivo.core.HiveKeys
import com.galvivo.core.Logger
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.protocol.UrlManager

/**
 * Verifies a person's identity by their mobile phone: the name, birth date (yyyyMMdd) and phone the
 * person entered go to the server, which has the phone's telecom check them.
 */
class IdentityMobileRequest : AdultConfirm() {
    class IdentityMobileResponse(coreResponse: Response) : AdultConfirmResponse(coreResponse) {
        /**
         * -1 stays when the transport failed, so isSuccess is false then without a separate
         * transport check.
         */
        var resultCode: Int = -1
        var resultMsg: String? = null
        var diHash: String? = null
        var phoneCode: String? = null
        var phoneNumber: String? = null
        var birymd: String? = null
        var dateOfBirth: String? = null
        var identitySignature: String? = null

        /**
         * Only result_code 0 is success.
         */
        override val isSuccess: Boolean get() = (resultCode == 0)

        init {
            runCatching {
                if (coreResponse.isSuccess) {
                    // getInt throws when result_code is missing or not numeric, for example on a
                    // non-JSON body where contentJSONObject is empty. The catch then sets -1 and
                    // the later fields stay null.
                    resultCode = contentJSONObject.getInt("result_code")
                    resultMsg = contentJSONObject.optString("result_msg")
                    diHash = contentJSONObject.optString("di_hash")
                    phoneCode = contentJSONObject.optString("phone_code")
                    phoneNumber = contentJSONObject.optString("phone_number")
                    birymd = contentJSONObject.optString("birymd")
                    dateOfBirth = contentJSONObject.optString("date_of_birth")
                    identitySignature = contentJSONObject.optString("identity_signature")
                }
            }.onFailure { e ->
                Logger.protocolLog(e.toString(), Logger.LogType.Warning)
                resultCode = -1
                resultMsg = "[Exception] $e"
            }
        }
    }

    /**
     * Assigned only by toResponse, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var response: IdentityMobileResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.AdultConfirm.identityMobileRequest
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: Response) {
        super.toResponse(coreResponse)
        response = IdentityMobileResponse(coreResponse)
    }

    /**
     * The keys are added with no value passed here, and setParam with the same key writes to this
     * same jsonBody.
     */
    init {
        jsonBody.put(HiveKeys.KEY_appid)
        jsonBody.put(HiveKeys.KEY_did)
        jsonBody.put(HiveKeys.KEY_realname)
        jsonBody.put(HiveKeys.KEY_birymd)
        jsonBody.put(HiveKeys.KEY_phone_code)
        jsonBody.put(HiveKeys.KEY_phone_number)
    }
}
