/*
 * Keeps, for each content id, the badge target and the time in seconds that the content was last
 * requested. All entries are stored as one JSON object under the promotion.time_requested
 * property, which both save paths write through Property.
 */
package com.galvivo.promotion

import com.galvivo.Promotion
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import com.galvivo.logger.LoggerImpl
import org.json.JSONObject

object PromotionBadgeManager {

    /**
     * Never returns null: a missing or unparsable stored value yields an empty object.
     */
    fun getTimeContentsRequested(): JSONObject {
        LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] getTimeContentsRequested()")

        var obj: JSONObject
        val value = Property.INSTANCE.getValue("promotion.time_requested")
        if (value != null) {
            obj = try {
                JSONObject(value)
            } catch (e: Exception) {
                LoggerImpl.w(Promotion.TAG, "[PromotionBadgeManager] Failed to create a new json object (e: ${e.message})")
                JSONObject()
            }
        } else {
            obj = JSONObject()
        }

        return obj
    }

    /**
     * Reads, modifies and writes back: an earlier entry with the same id is replaced, and entries
     * for other ids are kept.
     */
    fun memorizeContentsRequest(promotionBadgeTarget: Promotion.PromotionBadgeTarget, id: String) {
        val timeContentsRequested = getTimeContentsRequested()
        val contents = JSONObject()
        // Stored in seconds, not milliseconds: 12_345_678 ms becomes 12345.
        val now : Long = System.currentTimeMillis() / 1000
        contents.put(HiveKeys.KEY_type_webview, promotionBadgeTarget.value)
        contents.put(HiveKeys.KEY_click_time, now)
        try {
            LoggerImpl.d(Promotion.TAG, "[PromotionBadgeManager] Save key:$id, value: $contents")
            timeContentsRequested.put(id, contents)
        } catch (e: Exception) {
            LoggerImpl.w(Promotion.TAG, "[PromotionBadgeManager] Failed put to json object (e: ${e.message})")
            // A failed put returns before saving, so the stored value stays as it was.
            return
        }

        Property.INSTANCE.setValue("promotion.time_requested", timeContentsRequested.toString())
        Property.INSTANCE.writeProperties()
    }

    /**
     * Replaces the entire stored object with the given one and writes it out.
     */
    fun memorizeContentsRequest(jsonObject: JSONObject) {
        Property.INSTANCE.setValue("promotion.time_requested", jsonObject.toString())
        Property.INSTANCE.writeProperties()
    }
}
