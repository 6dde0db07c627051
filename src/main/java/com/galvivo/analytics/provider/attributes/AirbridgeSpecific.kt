/*
 * Collects Airbridge semantic event fields in one private JSONObject and nests it under
 * "semanticAttributes" when serialized. All setters write into that shared object, so the action,
 * label and value setters share keys with addSemanticAttribute and the last write to a key wins.
 * Each write logs a JSONException instead of throwing, and returns this instance.
 */
package com.galvivo.analytics.provider.attributes

import android.util.Log

import com.galvivo.analytics.provider.AnalyticsProviderAdapter

import org.json.JSONException
import org.json.JSONObject

class AirbridgeSpecific: IAnalyticsSpecific(AnalyticsProviderAdapter.AnalyticsProviderType.AIRBRIDGE.value) {
    private val semanticAttributes = JSONObject()

    /**
     * Passing null as value removes any existing entry of that name, following JSONObject.put.
     */
    fun addSemanticAttribute(name: String, value: Any?): IAnalyticsSpecific = apply {
        runCatching { semanticAttributes.put(name, value) }
            .onFailure { e -> Log.w("Hive", "[AirbridgeSpecific] addSemanticAttribute() exception : $e") }
    }

    fun setSemanticAction(name: String): IAnalyticsSpecific = apply {
        runCatching { semanticAttributes.put("action", name) }
            .onFailure { e -> Log.w("Hive", "[AirbridgeSpecific] setAction() exception : $e") }
    }

    fun setSemanticLabel(name: String): IAnalyticsSpecific = apply {
        runCatching { semanticAttributes.put("label", name) }
            .onFailure { e -> Log.w("Hive", "[AirbridgeSpecific] setLabel() exception : $e") }
    }

    /**
     * A NaN or infinite value makes JSONObject reject the put; the failure is only logged and any
     * earlier value stays.
     */
    fun setSemanticValue(value: Double): IAnalyticsSpecific = apply {
        runCatching { semanticAttributes.put("value", value) }
            .onFailure { e -> Log.w("Hive", "[AirbridgeSpecific] setValue() exception : $e") }
    }

    @Throws(JSONException::class)
    override fun toJson(): JSONObject {
        return JSONObject().apply {
            put("semanticAttributes", semanticAttributes)
        }
    }
}
