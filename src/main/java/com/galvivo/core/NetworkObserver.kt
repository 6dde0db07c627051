/*
 * Fans out each Response reported by Network to the attached callbacks. The init block installs
 * notify as Network.observer, so observation starts only once this object is first accessed.
 * Responses are dropped when no callbacks are attached or when request.sendObserver is false. The
 * rest are delivered on one shared background thread.
 */
package com.galvivo.core

import android.os.Handler
import android.os.HandlerThread
import java.util.concurrent.CopyOnWriteArraySet

object NetworkObserver {

    /**
     * Iteration works on a snapshot, so attach or detach during a delivery does not change the
     * loop in progress.
     */
    private val observers = CopyOnWriteArraySet<(Response) -> Unit>()

    private val observerThread by lazy {
        HandlerThread("networkObserverThread").apply {
            isDaemon = true
            start()
        }
    }

    init {
        Network.observer = { notify(it) }
    }

    private fun notify(response: Response) {
        if (observers.isNotEmpty()) {
            if (response.request.sendObserver) {
                Handler(observerThread.looper).post {
                    runCatching {
                        for (observer in observers) {
                            // Each callback is guarded on its own, so one failure is logged and
                            // the others still run.
                            runCatching {
                                observer.invoke(response)
                            }.onFailure { e ->
                                Logger.w("NetworkObserver observer invoke failed: $e")
                            }
                        }
                    }.onFailure { e ->
                        Logger.w("NetworkObserver notify failed: $e")
                    }
                }
            }
        }
    }

    /**
     * Returns false when this same function instance is already attached.
     */
    fun attach(observer: (Response) -> Unit): Boolean {
        return observers.add(observer)
    }

    fun detach(observer: (Response) -> Unit): Boolean {
        return observers.remove(observer)
    }
}
