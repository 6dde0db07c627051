/*
 * Collects purchase log requests in a ConcurrentLinkedQueue, so threads can offer without locking,
 * and runs the one IapV4LogWorker created with the object. peek reads the head without removing
 * it, poll removes it, and the list overload appends requests in list order.
 */
package com.galvivo.iapv4

import com.galvivo.Analytics
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Queue of purchase log requests to send again. doWork lets IapV4LogWorker drain it; requests that
 * fail again are offered back for the next run.
 */
internal object IapV4LogSender {
    private val queue = ConcurrentLinkedQueue<IapV4LogRequestData>()
    private val worker = IapV4LogWorker()

    fun offer(url: String, originalJson: String, analyticsRevenue: Analytics.AnalyticsRevenue?) {
        queue.offer(IapV4LogRequestData(url, originalJson, analyticsRevenue))
    }

    fun offer(requests: List<IapV4LogRequestData>) {
        queue.addAll(requests)
    }

    fun peek(): IapV4LogRequestData? = queue.peek()

    fun poll(): IapV4LogRequestData? = queue.poll()

    fun doWork() = worker.work()

    fun reset() = queue.clear()
}
