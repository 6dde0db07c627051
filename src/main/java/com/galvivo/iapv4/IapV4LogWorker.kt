/*
 * Drains the pending purchase-log queue held by IapV4LogSender on one background thread, posting
 * each entry's stored JSON to its URL and passing the parsed result and detail codes to
 * IapV4Network.sendAnalyticsRevenue. The isIdle flag, checked and set inside the synchronized
 * work(), turns a call made while a drain is running into a logged no-op. Entries whose response
 * can't be read, or whose revenue report is refused, are offered back to the queue once the drain
 * ends.
 */
package com.galvivo.iapv4

import com.galvivo.core.Network
import com.galvivo.core.Request
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

class IapV4LogWorker {
    /**
     * Identity hash of this worker, used only to tell instances apart in log lines.
     */
    private val hashCode = this.hashCode()
    private var isIdle = true

    @Synchronized
    fun work() {
        if (isIdle.not()) {
            LoggerImpl.d("[${NAME}](${hashCode}) is working")
            return
        }

        LoggerImpl.d("[${NAME}](${hashCode}) work!")
        isIdle = false

        Thread {
            val analyticsRevenueList = mutableListOf<IapV4LogRequestData>()

            // Failed entries are held in a local list instead of being offered back right away, so
            // this loop can't keep polling the same failures within one run.
            while (IapV4LogSender.peek() != null) {
                IapV4LogSender.poll()?.let { requestData ->
                    val request = Request(
                        requestData.url,
                        requestData.originalJson.toByteArray()
                    )

                    val response = Network.sync(request)
                    try {
                        // A missing body throws here, so the entry lands in the catch below and is
                        // kept for retry, the same as malformed JSON or a missing result field.
                        val responseJsonObject = JSONObject(response.content?.toString(Charsets.UTF_8) ?: throw Exception(""))
                        val resultCode = responseJsonObject.getInt("result")
                        val detailCode = responseJsonObject.optJSONObject("hiveiap_info")?.optInt("detail_code", -1) ?: -1
                        if (IapV4Network.sendAnalyticsRevenue(resultCode, detailCode, requestData.analyticsRevenue).not()) {
                            analyticsRevenueList.add(requestData)
                        }
                    } catch (e: Exception) {
                        analyticsRevenueList.add(requestData)
                    }
                }
            }

            // Requests that failed are queued again for the next run
            if (analyticsRevenueList.isNotEmpty()) {
                IapV4LogSender.offer(analyticsRevenueList)
            }

            isIdle = true
        }.start()
    }

    companion object {
        private const val NAME = "IAPV4LogWorker"
    }
}
