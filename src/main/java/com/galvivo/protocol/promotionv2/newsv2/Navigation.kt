/*
 * Sets the navigation url in toCoreRequest and wraps the answer in NavigationResponse. That class
 * builds directly on ProtocolResponse and judges success from the body's result and errors
 * entries.
 */
package com.galvivo.protocol.promotionv2.newsv2

import com.galvivo.core.Request
import com.galvivo.protocol.ProtocolResponse
import com.galvivo.protocol.UrlManager
import com.galvivo.protocol.promotionv2.PromotionV2
import org.json.JSONArray
import org.json.JSONObject

/**
 * The news dashboard navigation (gift box icon and menu list). The answer carries the navigation
 * under "result" and, on failure, a list of error objects under "errors".
 */
class Navigation : PromotionV2() {
    lateinit var response: NavigationResponse
        private set

    override fun toCoreRequest(): Request {
        coreRequest.url = UrlManager.PromotionV2.navigation
        return super.toCoreRequest()
    }

    override fun toResponse(coreResponse: com.galvivo.core.Response) {
        super.toResponse(coreResponse)
        response = NavigationResponse(coreResponse)
    }

    class NavigationResponse(response: com.galvivo.core.Response) : ProtocolResponse(response) {
        /**
         * Both getters read the cached contentJSONObject, so repeated access does not parse the
         * body again.
         */
        val resultObject: JSONObject? get() = contentJSONObject.optJSONObject("result")
        /**
         * With a successful transport, {"result":{},"errors":[]} succeeds, and so does a body with
         * no errors key. One error entry, or a result that is missing or not an object, fails.
         */
        val errors: JSONArray? get() = contentJSONObject.optJSONArray("errors")

        /** Success needs the transport to succeed, a result object and no error entry. */
        override val isSuccess: Boolean
            get() = super.isSuccess && resultObject != null && (errors?.length() ?: 0) == 0
    }
}
