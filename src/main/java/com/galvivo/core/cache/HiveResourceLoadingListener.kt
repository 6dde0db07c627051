/*
 * Reports a resource load's outcome: its bytes by URL, or a failure text.
 */
package com.galvivo.core.cache

/** Told on the request's handler thread when a resource of [HiveResourceLoader] is loaded or fails. */
interface HiveResourceLoadingListener {
    fun onLoadingComplete(url: String, data: ByteArray)
    fun onLoadingFailed(url: String, message: String)
}
