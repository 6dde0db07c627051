/*
 * Holds an HTTP response's status code, headers, body, originating request and Result, plus
 * timing, network, session and TLS details, and takes success or failure from the Result.
 * logContent gives a human-readable body: the text set on it if not blank, otherwise the content
 * as JSON indented by 4 spaces, or as raw text when it is not a JSON object. The first assignment
 * to logContent also logs the whole response once through toString, if the request has network
 * logging on.
 */
package com.galvivo.core

import org.json.JSONObject

open class Response(
    var httpStatusCode: Int = 0,
    var header: MutableMap<String, String> = mutableMapOf(),
    var content: ByteArray? = null,
    var request: Request,
    var result: Result
) {
    /**
     * Becomes true on the first logContent assignment whether or not logging was on, so each
     * instance writes at most one log line.
     */
    private var isPrintedLogContent: Boolean = false

    // Falls back to the content (pretty-printed when it is JSON) while no log text is set
    var logContent: String? = null
        get() {
            return field?.takeIf { it.isNotBlank() } ?: content?.let {
                try {
                    // JSONObject throws for content that is not a JSON object, such as an array or
                    // plain text, which then falls through to the raw string.
                    JSONObject(String(it)).toString(4)
                } catch (e: Exception) {
                    String(it)
                }
            }
        }
        set(value) {
            field = value

            if (isPrintedLogContent.not()) {
                if (request.printNetworkLog) {
                    // toString reads logContent back, so the log shows the value just set, or the
                    // content fallback when that value is blank.
                    Logger.coreLog("Network [${request.hashCode()}] network response. ${this@Response}")
                }
                isPrintedLogContent = true
            }
        }

    /**
     * Each latency stays -1 until something assigns a measured value.
     */
    var connectLatency: Long = -1L
    var transportLatency: Long = -1L
    var responseLatency: Long = -1L

    var networkType: String = "unknown"

    var sessionGuid: String = ""
    var sessionIndex: Int = 0

    var dnsIp: String = "unknown"
    var tlsProtocol: String = "unknown"
    var tlsNote: String = "unknown"

    /**
     * The header map, content array, request and result are passed as the same references, so
     * changes through one instance show in the other; logContent and its printed flag are not
     * carried over, so the copy falls back to content and logs again on its next assignment.
     */
    constructor(srcResponse: Response) : this(
        srcResponse.httpStatusCode,
        srcResponse.header,
        srcResponse.content,
        srcResponse.request,
        srcResponse.result
    ) {
        connectLatency = srcResponse.connectLatency
        transportLatency = srcResponse.transportLatency
        responseLatency = srcResponse.responseLatency

        networkType = srcResponse.networkType

        sessionGuid = srcResponse.sessionGuid
        sessionIndex = srcResponse.sessionIndex

        dnsIp = srcResponse.dnsIp
        tlsProtocol = srcResponse.tlsProtocol
        tlsNote = srcResponse.tlsNote
    }

    open val isFailure: Boolean
        get() = isSuccess.not()

    open val isSuccess: Boolean
        get() = result.isSuccess

    override fun toString(): String {
        var headerValue = StringBuffer()
        var first = true
        header.forEach {
            // Later entries start on a new line indented under "header = ", e.g. {a=1, b=2} gives
            // "a=[1]" then "         b=[2]".
            headerValue.append("${if (first) "" else "\n         "}${it.key}=[${it.value}]")
            first = false
        }

        return "\n\n  [Response] : \n" +
                "url = ${request.url}\n" +
                "result = $result\n" +
                "sessionGuid = $sessionGuid\n" +
                "sessionIndex = $sessionIndex\n" +
                "httpStatusCode = $httpStatusCode\n" +
                "header = $headerValue\n" +
                "human readable content = \n$logContent\n"
    }
}
