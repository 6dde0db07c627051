/*
 * Holds a mutable description of one HTTP request (URL, method, headers, content type, body and
 * timeouts) plus logging flags. addUrlParam builds a query string on the URL step by step.
 * copyMirrorInstance clones the request for another URL while keeping the state that data-class
 * copy would drop. toString prints the request for logs, using logBody for the body.
 */
package com.galvivo.core

import java.net.URLEncoder

import org.json.JSONObject

data class Request(
    var url: String,
    var method: MethodType = MethodType.POST,
    var header : MutableMap<String, String> = mutableMapOf(),
    var contentType: ContentType = ContentType.TEXT_HTML,
    var body: ByteArray = byteArrayOf(),
    var readTimeoutSeconds: Int = Configuration.readTimeoutSeconds,
    var connectTimeoutSeconds: Int = Configuration.connectTimeoutSeconds
){
    /**
     * Each secondary constructor fixes the method and body and leaves the remaining parameters at
     * their defaults, taken from Configuration for the timeouts.
     */
    constructor(url:String, body: ByteArray): this(url, method = MethodType.POST, body = body)
    constructor(url: String, method: MethodType): this(url, method, body = byteArrayOf())
    constructor(): this("", method = MethodType.POST)

    // Falls back to the body (pretty-printed when it is JSON) if no log body was set
    var logBody : String? = null
        get() {
            // A body of {"a":1} is returned as JSON re-indented by 4 spaces. A body that is not
            // JSON is returned as the raw string. An explicitly set non-blank value wins over
            // both.
            return if (field.isNullOrBlank()) {
                try {
                    JSONObject(String(body)).toString(4)
                } catch (e: Exception) {
                    String(body)
                }
            } else {
                field
            }
        }
    var sendObserver : Boolean = false
    var printNetworkLog : Boolean = true
        get() {
            // When Logger.debugNetworkLog is on, this reads true even if the field was set to
            // false.
            return Logger.debugNetworkLog || field
        }

    /**
     * Decides whether the next parameter starts the query with "?" or continues it with "&".
     */
    private var isUrlParamFirst = true

    enum class ContentType(val value: String){
        TEXT_HTML("text/html"),
        TEXT_PLAIN("text/plain"),
        URL_ENCODING("application/x-www-form-urlencoded"),
        JSON("application/json"),
        GZIP("gzip"),
        OCTET_STREAM("application/octet-stream"),
        ALL("*/*"),
        NONE("none")
    }

    enum class MethodType(val value: String){
        POST("POST"),
        GET("GET"),
        DELETE("DELETE"),
        PUT("PUT")
    }

    fun copyMirrorInstance(mirrorUrl: String = url): Request {
        // copy() only carries constructor properties, so the properties declared in the body are
        // copied by hand. The header map and body array are shared with the original, not
        // duplicated.
        return copy(url = mirrorUrl).also {
            it.logBody = logBody
            it.sendObserver = sendObserver
            it.printNetworkLog = printNetworkLog
            // Carrying this flag over means a parameter added to the mirror continues the existing
            // query with "&".
            it.isUrlParamFirst = isUrlParamFirst
        }
    }

    fun addUrlParam(key: String, value: String){
        // Both parts are form-encoded, so for url "/p", addUrlParam("a b", "1") then
        // addUrlParam("c", "&") gives "/p?a+b=1&c=%26".
        val encoderKey = URLEncoder.encode(key, Charsets.UTF_8.name())
        val encoderValue = URLEncoder.encode(value, Charsets.UTF_8.name())
        if(isUrlParamFirst){
            isUrlParamFirst = false
            url += "?$encoderKey=$encoderValue"
        }else{
            url += "&$encoderKey=$encoderValue"
        }
    }


    override fun toString(): String {
        val headerString = StringBuffer().apply {
            var isFirst = true
            // After the first header, each header starts on a new line indented by nine spaces.
            header.forEach { (key, value) ->
                append("${if(isFirst) "" else "\n         "}$key=[$value]")
                isFirst = false
            }
        }
        return "\n\n" +
                "  [Request] : \n" +
                "url = $url\n" +
                "method = $method\n" +
                "readTimeoutSeconds = $readTimeoutSeconds\n" +
                "connectTimeoutSeconds = $connectTimeoutSeconds\n" +
                "header = $headerString\n" +
                "contentType = ${contentType.value}\n" +
                "human readable body = \n$logBody\n"
    }
}
