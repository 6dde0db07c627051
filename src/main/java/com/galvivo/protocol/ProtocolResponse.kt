package com.galvivo.protocol

import com.galvivo.core.Response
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
            parsed = null
            logContent = value
        }

    private var parsed: JSONObject? = null

    /** [contentString] parsed as a JSON object; an empty object when it is not one. */
    val contentJSONObject: JSONObject
        get() = parsed ?: (runCatching { JSONObject(contentString) }.getOrNull() ?: JSONObject()).also { parsed = it }
}
