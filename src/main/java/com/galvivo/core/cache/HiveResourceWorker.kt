/*
 * Drains the loader's shared request queue on the given dispatcher. work() starts at most one
 * coroutine per worker. That coroutine polls requests until the queue is empty or the loader
 * reports a delay, then clears isWorking so a later work() can start again. Each request is
 * answered from the loader's cache, or else downloaded, cached and reported. The listener is
 * always reached by posting to the request's handler.
 */
package com.galvivo.core.cache

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes requests from the loader's queue one at a time: answers from the cache, or downloads the
 * resource and caches it. A failed download pauses all workers for a while (HiveResourceLoader.delayed).
 */
internal class HiveResourceWorker(
    private val loader: HiveResourceLoader,
    private val dispatcher: CoroutineDispatcher
) {
    @Volatile
    private var isWorking = false

    /**
     * The synchronized check-and-set makes a second work() call during a run return at once
     * instead of launching a parallel loop.
     */
    fun work() {
        synchronized(this) {
            if (isWorking) return
            isWorking = true
        }
        CoroutineScope(dispatcher).launch {
            try {
                // Checked before each poll, so once a failed download sets the delay, the
                // remaining requests stay queued for a later work().
                while (!loader.isDelayed()) {
                    val request = loader.pollTaskQueue() ?: break
                    load(request)
                }
            } finally {
                synchronized(this@HiveResourceWorker) { isWorking = false }
            }
        }
    }

    private fun load(request: HiveResourceRequestData) {
        val cached = loader.readCache(request.url)
        if (cached != null) {
            request.listener?.let { listener -> request.handler.post { listener.onLoadingComplete(request.url, cached) } }
            return
        }
        val data = runCatching { download(request.url) }
            .onFailure { Logger.w("[HiveResourceWorker] download failed: ${request.url} $it") }
            .getOrNull()
        if (data == null) {
            // The listener hears only a fixed text; the exception itself goes to the log above.
            request.listener?.let { listener -> request.handler.post { listener.onLoadingFailed(request.url, "download failed") } }
            loader.delayed()
            return
        }
        // Cached before the listener is told, and cached even when no listener is set.
        loader.writeCache(request.url, data)
        request.listener?.let { listener -> request.handler.post { listener.onLoadingComplete(request.url, data) } }
    }

    private fun download(url: String): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The setting is in seconds: a value of 10 gives 10000 ms for both the connect and the
            // read timeout.
            connection.connectTimeout = Configuration.connectTimeoutSeconds * 1000
            connection.readTimeout = Configuration.connectTimeoutSeconds * 1000
            // A 404 throws "HTTP 404", which load() logs and treats as a failed download.
            if (connection.responseCode !in 200..299) error("HTTP ${connection.responseCode}")
            return connection.inputStream.use { it.readBytes() }
        } finally {
            connection.disconnect()
        }
    }
}
