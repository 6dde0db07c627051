/*
 * Moves stored menu click times from the older promotion.menu_clicked_time property into the
 * format that PromotionBadgeManager keeps, then deletes the old property.
 */
package com.galvivo.promotion

import com.galvivo.core.Logger
import com.galvivo.base.Property
import com.galvivo.core.HiveKeys
import com.galvivo.core.put
import org.json.JSONObject

class NewsBadgeConverter(val menuList : ArrayList<PromotionNetwork.Menu> ) {

    fun migration() {
        Logger.i("[NewsBadgeConverter] migration()")

        val jsonValue = Property.INSTANCE.getValue("promotion.menu_clicked_time")

        // A missing old value ends the migration here; unparsable JSON below also returns, and in
        // both cases the old property is left in place.
        if (jsonValue == null) {
            Logger.d("[NewsBadgeConverter] data is null.")
            return
        }

        val clickedTimes : JSONObject

        try {
            clickedTimes = JSONObject(jsonValue)
        } catch (e: Exception) {
            Logger.w("[NewsBadgeConverter] e: ${e.message}")
            return
        }

        val requestContents = JSONObject()
        // Only menus in menuList carry over. For example, stored {"7": 500} plus a menu with id 7
        // and type fixed_notice becomes {"7": {click time 500, type notice}}. optInt yields 0 for
        // a time that is not numeric.
        menuList.forEach { menu ->
            val menuId = menu.id.toString()
            if (clickedTimes.has(menuId)) {
                val clickedTime = clickedTimes.optInt(menuId)
                val type = if (menu.promotionType == "fixed_notice") "notice" else "news"
                val contentItem = JSONObject()
                contentItem.put(HiveKeys.KEY_click_time, clickedTime)
                contentItem.put(HiveKeys.KEY_type_webview, type)
                requestContents.put(menuId, contentItem)
            }
        }

        // This overwrites the whole stored request map instead of merging into it.
        PromotionBadgeManager.memorizeContentsRequest(requestContents)
        Property.INSTANCE.removeValue("promotion.menu_clicked_time")
    }
}
