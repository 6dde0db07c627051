/*
 * Holds two optional JSON maps that go with an analytics event: free-form custom attributes, and
 * per-provider blocks keyed by tracker name. Both maps start null, are created on first add, and
 * are nested under fixed keys by toJson.
 */
package com.galvivo.analytics.provider.attributes

import android.util.Log

import org.json.JSONObject

class AnalyticsAttributes(
    var moduleSpecificAttributes: JSONObject? = null,
    var customAttributes :JSONObject? = null
){

    fun addCustomAttribute(name: String, value: Any) {
        customAttributes = customAttributes ?: JSONObject()

        runCatching { customAttributes?.put(name, value) }
            .onFailure { e -> Log.w("Hive", "[AnalyticsAttributesLegacy] addCustomAttribute() exception : $e") }
    }

    fun addModuleSpecificAttribute(analyticsSpecific: IAnalyticsSpecific) {
        moduleSpecificAttributes = moduleSpecificAttributes ?: JSONObject()

        // The key is the lowercased tracker name, so adding a second specific for the same tracker
        // replaces the first.
        runCatching { moduleSpecificAttributes?.put(analyticsSpecific.trackerName.lowercase(), analyticsSpecific.toJson()) }
            .onFailure { e -> Log.w("Hive", "[AnalyticsAttributesLegacy] addModuleSpecificAttribute() exception : $e")  }
    }

    fun toJson() = JSONObject().apply {
        runCatching {
            // A map that is still null leaves its key out of the result, since JSONObject.put
            // drops null values.
            put("moduleSpecificAttributes", moduleSpecificAttributes)
            put("customAttributes", customAttributes)
        }.onFailure {
            Log.w("Hive", "[AnalyticsAttributes] toJson() exception : $it")
        }
    }
}
