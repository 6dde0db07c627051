/*
 * Reports concurrent-user activity by POSTing a fixed-layout, little-endian binary record to the
 * active CCU endpoint on a background thread, and falls back to the standby endpoint once.
 * CcuRequest captures account, configuration and time values when it is constructed and serialises
 * them into the request body. concurrent builds that request and sends it synchronously. On a
 * transport failure or a non-success HTTP status, it rewrites the header, URL and body and sends a
 * second time. The callback receives the last response and runs on the worker thread, not the
 * caller's.
 */
package com.galvivo.analytics

import com.galvivo.core.Configuration
import com.galvivo.core.HiveTime
import com.galvivo.core.Logger
import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.core.Response
import com.galvivo.core.Result
import com.galvivo.protocol.UrlManager
import com.galvivo.standalone.HiveLifecycle
import java.nio.ByteBuffer
import java.nio.ByteOrder

object AnalyticsNetwork {
    fun concurrent(
        activeTime: Long,
        playTime: Long,
        playOutTime: Long,
        prevLatencyTime: Long,
        callback: (Response) -> Unit
    ) {
        val request = CcuRequest(activeTime, playTime, playOutTime, prevLatencyTime)
        // Network.sync blocks, so the first attempt and any retry both run on this new thread, and
        // the caller returns immediately.
        val t = Thread {
            var response = Network.sync(request.request)
            var errorString: String? = null
            var isErrorResponse = false
            if (response.isFailure) {
                isErrorResponse = true
                if (response.result.code == Result.Code.Timeout) {
                    errorString = "timeout"
                } else {
                    // Long error messages are cut to 255 characters
                    errorString = response.result.message
                    // A message longer than 255 characters is replaced by its first 255; a
                    // 300-character message, for example, becomes characters 0 to 254. Shorter
                    // messages pass through unchanged.
                    if (errorString.length > 255) {
                        errorString = null
                    }
                    if (errorString == null) {
                        errorString = response.result.message.substring(0 until 255)
                    }
                }
            } else {
                // Integer division groups statuses by hundreds. A 204 gives 2, counts as success
                // and leaves an empty status string; a 404 gives 4 and is reported as "404".
                if (response.httpStatusCode / 100 < 3) {
                    errorString = ""
                } else {
                    isErrorResponse = true
                    errorString = response.httpStatusCode.toString()
                }
            }
            if (isErrorResponse) {
                // Resend to the standby CCU endpoint, reporting why the active one failed
                request.request.header.put("X-Ccu-Active-Status", errorString!!)
                request.request.url = UrlManager.StandByCcu.ccu
                // The retry puts the current time in the standby timestamp slot, which the first
                // attempt leaves at zero. reloadBody is true because request.body still points at
                // the old buffer.
                val timestamp = HiveTime.hiveTimeTimestamp.time
                request.setBodyData(timestamp, prevLatencyTime, true)
                response = Network.sync(request.request)
            }
            // Runs once per concurrent call, with the retry's response whenever a retry was made.
            callback(response)
        }
        t.start()
    }

    // Body layout (little endian):
    // uint64_t       dateTime
    // uint64_t       product_id
    // uint64_t       hive_gid
    // uint64_t	  hid
    // uint64_t	  session_id
    // uint64_t	  play_time
    // uint8_t	      server_id_len
    // char[]	      server_id
    // uint64_t	  play_out_time
    // uint64_t	  prev_latency_time
    // uint64_t	  timestamp
    // uint64_t	  timestamp_standby
    // uint64_t	  uid
    // uint64_t	  active_time
    // char[2]	  country_code
    class CcuRequest(
        var activeTime: Long,
        var playTime: Long,
        var playOutTime: Long,
        var prevLatencyTime: Long
    ) {
        val request: Request = Request()
        /**
         * These values are captured once at construction. dateTime is in seconds (milliseconds
         * divided by 1000), while timestampMillis stays in milliseconds.
         */
        val dateTime: Long = HiveTime.hiveTime.time / 1000
        val account = HiveLifecycle.getAccount()
        val appIndex = Configuration.appindex
        val serverId = Configuration.serverId
        var serverIdSize = serverId.length

        var prevLatency = prevLatencyTime
        val timestampMillis = HiveTime.hiveTimeTimestamp.time
        val uid: Long = account.uid?.toLong() ?: 0L

        /**
         * The country field is exactly two bytes, so the UNKNOWN marker is replaced by two spaces.
         */
        val hiveCountry = if (Configuration.hiveCountry == "UNKNOWN") "  " else Configuration.hiveCountry

        var byteBuffer: ByteBuffer = ByteBuffer.allocate(0)
        var bodyByteLength: Int = 0

        init {
            // Twelve eight-byte fields (96 bytes), the one-byte length and the two-byte country
            // code make 99 bytes in all; a 5-character serverId gives a 104-byte buffer.
            bodyByteLength = 83 + 16 + serverIdSize

            // Builds the first body with a zero standby timestamp. reloadBody is false because
            // request.body is assigned from byteBuffer a few lines below.
            setBodyData(0,prevLatencyTime,false)

            request.url = UrlManager.ActiveCcu.ccu
            request.method = Request.MethodType.POST
            request.contentType = Request.ContentType.OCTET_STREAM
            // The retry body has the same bodyByteLength, so this header stays valid after
            // setBodyData rebuilds the body.
            request.header.put("Content-Length", bodyByteLength.toString())
            request.body = byteBuffer.array()
            request.connectTimeoutSeconds = 15
            request.readTimeoutSeconds = 15
            request.sendObserver = false;
            request.printNetworkLog = false
        }

        /**
         * Allocates a fresh buffer on each call and writes the fields in the layout order above.
         * On an exception it logs the error and still keeps the partly written buffer, whose
         * unwritten bytes stay zero.
         */
        fun setBodyData(timestampMillisStandby: Long, preLatency: Long, reloadBody: Boolean) {
            val byteBuffer = ByteBuffer.allocate(bodyByteLength)
            runCatching {
                byteBuffer.order(ByteOrder.LITTLE_ENDIAN)
                byteBuffer.putLong(dateTime)
                byteBuffer.putLong(appIndex.toLong())
                byteBuffer.putLong(account.vid?.toLong() ?: 0)
                byteBuffer.putLong(account.did?.toLong() ?: 0)
                byteBuffer.putLong(Configuration.sessionId.toLong())
                byteBuffer.putLong(playTime)
                byteBuffer.put(serverIdSize.toByte())
                if (serverId.isNotBlank()) {
                    byteBuffer.put(serverId.toByteArray())
                }
                byteBuffer.putLong(playOutTime)
                byteBuffer.putLong(preLatency)
                byteBuffer.putLong(timestampMillis)
                byteBuffer.putLong(timestampMillisStandby)
                byteBuffer.putLong(uid)
                byteBuffer.putLong(activeTime)
                byteBuffer.put(hiveCountry.toByteArray())
            }.onFailure {
                Logger.w("[AnalyticsNetwork] CCURequest body configuration failed.\n" + it.message)
            }
            this.byteBuffer = byteBuffer
            // Only the retry path needs to swap the request's body, because the constructor
            // assigns it itself.
            if (reloadBody) {
                this.request.body = this.byteBuffer.array()
            }
        }
    }
}
