/*
 * Base for per-provider attribute blocks, naming their tracker and serializing them.
 */
package com.galvivo.analytics.provider.attributes

import org.json.JSONException
import org.json.JSONObject

abstract class IAnalyticsSpecific(val trackerName: String) {
    @Throws(JSONException::class)
    abstract fun toJson(): JSONObject?
}
