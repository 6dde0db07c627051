/*
 * Each request owns a JSON body and a core Request, and the setters write into them. Subclasses
 * set the url in toCoreRequest and then call this base. An optional OAuth token adds its
 * access-token header there and answers the expiry and refresh checks.
 */
package com.galvivo.protocol

import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.put
import com.galvivo.core.putCheck
import org.json.JSONObject

/**
 * Base of every request that [Protocol] sends. A subclass fills [jsonBody] and [coreRequest] (url,
 * content type, headers, body scheme) in toCoreRequest() and builds its typed response in
 * toResponse().
 */
abstract class ProtocolRequest {

    /** The request parameters. Each service's base class turns them into the body. */
    val jsonBody = JSONObject()

    /** The request that goes to core's Network. */
    val coreRequest = Request()

    /**
     * Null until setOauthToken is called. While it is null, the token methods answer false and no
     * access-token header is added.
     */
    private var oauthToken: OauthToken? = null

    /**
     * Returns the request to send. A token set by setOauthToken goes along as the access-token
     * header.
     */
    internal open fun toCoreRequest(): Request {
        // Runs on every call, so the header carries the token's current access token, and a token
        // without an access token adds nothing.
        oauthToken?.accessToken?.let { setHeader(HiveKeys.KEY_X_Access_Token, it) }
        return coreRequest
    }

    internal open fun toResponse(coreResponse: Response) {}

    fun setOauthToken(token: OauthToken) {
        oauthToken = token
    }

    /** True when a token is set and it expires within margin seconds. Without a token, false. */
    fun isExpireOauthToken(margin: Int): Boolean = oauthToken?.isExpire(margin) ?: false

    /** Refreshes the set token. Without a token, false. */
    fun refreshOauthToken(): Boolean = oauthToken?.refresh() ?: false

    fun setHeader(name: String, value: String) {
        coreRequest.header[name] = value
    }

    fun setHeader(key: HiveKeys, value: String) = setHeader(key.value, value)

    /**
     * The string overload writes through core's putCheck and the key overload through put, and
     * both target the same jsonBody.
     */
    fun setParam(name: String, value: Any?) {
        jsonBody.putCheck(name, value)
    }

    fun setParam(key: HiveKeys, value: Any?) {
        jsonBody.put(key, value)
    }

    fun hasParam(name: String) = jsonBody.has(name)

    fun hasParam(key: HiveKeys) = hasParam(key.value)

    /** True when the parameter is missing or JSON null. */
    fun isNull(name: String) = jsonBody.isNull(name)

    fun isNull(key: HiveKeys) = isNull(key.value)

    /**
     * The subclasses here set the url only inside toCoreRequest, so before that call the logged
     * url is whatever coreRequest already held.
     */
    override fun toString() = "${javaClass.simpleName}(url=${coreRequest.url}, params=$jsonBody)"
}
