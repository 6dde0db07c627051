/*
 * Performs one blocking HTTP or HTTPS request described by a Request and returns a Response with
 * status, headers, raw body bytes, timings, resolved address and TLS details. sync starts from a
 * Response marked failed, sends any non-GET body, reads the status and headers, unpacks gzip or
 * deflate bodies and stores the bytes. Exceptions are caught and mapped to result codes instead of
 * being thrown. The finally block always fills in latencies and network type and disconnects, and
 * the optional observer then sees every response.
 */
package com.galvivo.core

import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.MalformedURLException
import java.net.SocketTimeoutException
import java.net.URL
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater
import java.util.zip.InflaterInputStream

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection

import kotlin.math.abs

object Network {

    /**
     * Single optional callback that receives the finished Response at the end of every sync call,
     * on the calling thread.
     */
    internal var observer: ((response: Response) -> Unit)? = null

    /**
     * Converts a nanoTime difference to whole milliseconds, for example 2,500,000,000 ns gives
     * 2500 ms; end defaults to now.
     */
    private fun elapsedMilliTime(start: Long, end: Long = System.nanoTime()): Long = abs(end - start) / 1000000

    /**
     * Logging is controlled per request, so one request can be traced while others stay quiet.
     */
    private fun log(request: Request, message: String, type: Logger.LogType = Logger.LogType.Debug) {
        if (request.printNetworkLog)
            Logger.coreLog(message, type)
    }

    fun sync(request: Request): Response {
        // The result starts as Failed, so any path that never reaches a 200 status keeps a
        // non-success code without further work.
        val response = Response(request = request, result = Result(Result.Code.Failed))
        response.sessionGuid = NetworkSessionDelimiter.currentSessionGuid()
        response.sessionIndex = NetworkSessionDelimiter.incrementAndGetSessionIndex()
        val requestHashCode: Int = request.hashCode()
        // -1 marks that the connect phase never finished; the finally block replaces it so
        // latencies still come out non-negative.
        var connectEndTime: Long = -1
        var networkConnection: HttpURLConnection? = null
        val dispatchTime: Long = System.nanoTime()
        log(request, "Network [${requestHashCode}] Start network sync. $request")
        try {
            val url = URL(request.url)
            try {
                // Resolves the host separately only to record its address; a lookup failure
                // records "unknown" and does not stop the request.
                response.dnsIp = InetAddress.getByName(url.host).hostAddress ?: "unknown"
            } catch (ignore: Exception) {
                response.dnsIp = "unknown"
            }

            networkConnection = url.openConnection() as HttpURLConnection
            if (networkConnection is HttpsURLConnection) {
                val defaultHostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                // Records the negotiated TLS protocol and cipher suite during the handshake, then
                // leaves the accept or reject decision to the default verifier.
                networkConnection.hostnameVerifier = HostnameVerifier { hostName, sslSession ->
                    response.tlsProtocol = sslSession.protocol ?: "unknown"
                    response.tlsNote = sslSession.cipherSuite ?: "unknown"
                    val verified = defaultHostnameVerifier.verify(hostName, sslSession)
                    log(request, "Network [${requestHashCode}] ($hostName) host verifier: $verified")
                    verified
                }
            }

            with(networkConnection) {
                requestMethod = request.method.value
                useCaches = false
                instanceFollowRedirects = true
                // Request timeouts are in seconds and the connection expects milliseconds, so 30
                // becomes 30000.
                readTimeout = request.readTimeoutSeconds * 1000
                connectTimeout = request.connectTimeoutSeconds * 1000

                // setRequestProperty replaces same-named values, whereas the addRequestProperty
                // calls below append, so a matching key in request.header is kept alongside them.
                request.header.forEach { (key, value) ->
                    setRequestProperty(key, value)
                }
                addRequestProperty("Content-Type", request.contentType.value)
                addRequestProperty("Connection", "close")
                addRequestProperty("HiveCore-Agent", "Hive_Core_v26.4.0")

                if (request.method == Request.MethodType.GET) {
                    doOutput = false
                } else {
                    // Declaring the exact body length lets the body stream out without buffering;
                    // the body must be written before connect and the stream is closed by use.
                    setFixedLengthStreamingMode(request.body.size)
                    doOutput = true
                    outputStream.apply {
                        use { out ->
                            out.write(request.body)
                            out.flush()
                        }
                    }
                }

                connect()
                // Reading responseCode completes the exchange, so connectEndTime marks the moment
                // the status line was available.
                response.httpStatusCode = responseCode
                response.result.message = responseMessage
                connectEndTime = System.nanoTime()
                log(request, "Network [${requestHashCode}] response [HttpStatusCode] : ${response.httpStatusCode} [Message] : ${response.result.message}")
                // Only exactly 200 counts as success; a 204 or 404 still carries its status code
                // but keeps the Failed result.
                if (response.httpStatusCode == 200) {
                    response.result.code = Result.Code.Success
                }

                // The null key holds the status line and is skipped; for repeated headers only the
                // first value is kept.
                headerFields.forEach { (key, values) ->
                    if (key != null)
                        response.header[key] = values[0]
                }

                log(request, "Network [${requestHashCode}] response [Header Fields] : ${headerFields}")
                log(request, "Network [${requestHashCode}] response [Content Encoding Type] : ${contentEncoding}")
                // Falls back to the connection's error stream when the input stream can't be opened.
                val bodyStream = runCatching {
                    when {
                        contentEncoding.equals("gzip", ignoreCase = true) -> GZIPInputStream(inputStream)
                        contentEncoding.equals("deflate", ignoreCase = true) -> InflaterInputStream(inputStream, Inflater(false))
                        else -> inputStream
                    }
                }.onFailure {
                    log(request, "Network [${requestHashCode}] response [ErrorStream] : $it")
                }.getOrElse { errorStream }
                // Avoids wrapping a stream that is already buffered.
                val buff = when (bodyStream) {
                    is BufferedInputStream -> bodyStream
                    else -> BufferedInputStream(bodyStream, 8 * 1024)
                }
                val content = buff.use { it.readBytes() }
                // Only text and JSON bodies are decoded as UTF-8, and only for the log; the raw
                // bytes are stored either way.
                val contentText = contentType?.run {
                    if (
                        contains("text/plain", ignoreCase = true) ||
                        contains("text/html", ignoreCase = true) ||
                        contains("json", ignoreCase = true)
                    ) {
                        String(content, Charsets.UTF_8)
                    } else {
                        "Can't human-readable content type: $contentType"
                    }
                } ?: "No Content Type"
                log(request, "Network [${requestHashCode}] response [Content] : \n$contentText")
                response.content = content
            }
        } catch (ia: IllegalArgumentException) {
            // Each failure sets a specific code and replaces the result message with the exception
            // details.
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "Network [${requestHashCode}] IllegalArgumentException(${request.url}) : $ia"
            log(request, response.result.message, Logger.LogType.Error)
            response.tlsNote = NetworkFailureAnalyzer.detectNetworkFailure(ia)
        } catch (mu: MalformedURLException) {
            response.result.code = Result.Code.InvalidParameters
            response.result.message = "Network [${requestHashCode}] Invalid Url(${request.url}) : $mu"
            log(request, response.result.message, Logger.LogType.Error)
            response.tlsNote = NetworkFailureAnalyzer.detectNetworkFailure(mu)
        } catch (st: SocketTimeoutException) {
            response.result.code = Result.Code.Timeout
            response.result.message = "Network [${requestHashCode}] SocketTimeoutException(${request.url}) : $st"
            log(request, response.result.message, Logger.LogType.Error)
            response.tlsNote = NetworkFailureAnalyzer.detectNetworkFailure(st)
        } catch (e: Exception) {
            val message = "Network [${requestHashCode}] Exception(${request.url}) : $e"
            response.result.code = Result.Code.Unknown
            // These two catch-all branches append to the message, so any server reason phrase
            // already set stays in front.
            response.result.message += " $message"
            log(request, message, Logger.LogType.Error)
            response.tlsNote = NetworkFailureAnalyzer.detectNetworkFailure(e)
        } catch (t: Throwable) {
            val message = "Network [${requestHashCode}] Throwable(${request.url}) : $t"
            response.result.code = Result.Code.Unknown
            response.result.message += " $message"
            log(request, message, Logger.LogType.Error)
            response.tlsNote = NetworkFailureAnalyzer.detectNetworkFailure(t)
        } finally {
            val finishTime = System.nanoTime()
            // When nothing connected, the whole elapsed time counts as connect latency and
            // transport latency becomes 0.
            if (connectEndTime == -1L)
                connectEndTime = finishTime

            response.connectLatency = elapsedMilliTime(dispatchTime, connectEndTime)
            response.transportLatency = elapsedMilliTime(connectEndTime, finishTime)
            response.responseLatency = elapsedMilliTime(dispatchTime, finishTime)
            // Runs on every path, so even failed responses carry timing and network type.
            response.networkType = Platform.readNetworkType()
            try {
                // Disconnect errors are ignored so they cannot replace the result already built.
                networkConnection?.disconnect()
            } catch (ignore: Exception) {
            }
        }

        log(request, "Network [${requestHashCode}] network connectLatency: ${response.connectLatency} ms.")
        log(request, "Network [${requestHashCode}] network transportLatency: ${response.transportLatency} ms.")
        log(request, "Network [${requestHashCode}] network sync ended. It took ${response.responseLatency} ms.")
        // Called after logging, once the response is final.
        observer?.invoke(response)
        return response
    }
}
