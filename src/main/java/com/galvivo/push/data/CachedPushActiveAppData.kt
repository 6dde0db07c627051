/*
 * Keeps one in-memory copy of a Bundle, so later changes to the caller's Bundle don't change what
 * getString returns.
 */
package com.galvivo.push.data

import android.os.Bundle

internal object CachedPushActiveAppData {
    private var cachedData: Bundle? = null

    fun save(data: Bundle) {
        cachedData = Bundle(data)
    }

    fun getString(key: String): String? {
        return cachedData?.getString(key)
    }

    fun clear() {
        cachedData?.clear()
        cachedData = null
    }
}
