package com.galvivo.core.cache

import android.os.Handler

/** One queued load: the URL, who to tell, and the thread (handler) to tell it on. */
data class HiveResourceRequestData(
    val handler: Handler,
    val url: String,
    val listener: HiveResourceLoadingListener?
)
