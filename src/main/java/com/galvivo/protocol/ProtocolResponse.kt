/*
 * Lets a core response be read as text or JSON. contentString starts as the UTF-8 decoding of the
 * bytes, contentJSONObject parses it lazily and caches the result, and resultAPI turns the outcome
 * into a ResultAPI. asSignedInPlayer attaches the current account's credentials to a Protocol.
 */
package com.galvivo.protocol

import com.galvivo.ResultAPI
import com.galvivo.core.Response
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import org.json.JSONObject

/**
 * A response of core's Network as a protocol reads it. A service whose body is encrypted sets
 * [contentString] to the plain text once it has decrypted the content.
 */
open class ProtocolResponse(coreResponse: Response) : Response(coreResponse) {

    /** The content as text, at first the raw content. */
    var contentString: String = content?.let { String(it, Charsets.UTF_8) } ?: ""
        set(value) {
            field = value
            // Dropping the cache makes the next contentJSONObject read parse the new text instead
            // of the old.
            parsed = null
            logContent = value
        }

    /**
     * The empty fallback is cached too, so text that is not an object, such as [1], is parsed once
     * and the same empty object comes back afterwards.
     */
    private var parsed: JSONObject? = null

    /** [contentString] parsed as a JSON object; an empty object when it is not one. */
    val contentJSONObject: JSONObject
        get() = parsed ?: (runCatching { JSONObject(contentString) }.getOrNull() ?: JSONObject()).also { parsed = it }

    /**
     * The answer as the API objects report it: success; a network failure (-5) where no HTTP answer came;
     * else the server's [code] and [message] (-8).
     */
    fun resultAPI(code: Any?, message: String?): ResultAPI = when {
        // Order matters: success is checked first, then the case with no HTTP answer. Otherwise
        // code 1001 with message x becomes -8 with "[1001] x", and null arguments read as "[null]
        // null".
        isSuccess -> ResultAPI()
        httpStatusCode == 0 -> ResultAPI(-5, ResultAPI.Code.CommonHTTPNetworkError, result.message)
        else -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, "[$code] $message")
    }
}

/**
 * The request goes as the signed-in player: the access token when the account has one, and the player token,
 * player id and app id in the headers.
 */
fun <T : ProtocolRequest> Protocol<T>.asSignedInPlayer(): Protocol<T> {
    // The account is read on each call. Without an OAuth token none is set, and a missing session
    // or vid sends an empty header.
    val account = HiveLifecycle.getAccount()
    account.oauthToken?.let { setOauthToken(it) }
    return setHeader(HiveKeys.KEY_Authorization, account.vidSession ?: "")
        .setHeader(HiveKeys.KEY_playerId, account.vid ?: "")
        .setHeader(HiveKeys.KEY_appId, Configuration.appId)
}
