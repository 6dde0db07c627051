/*
 * Turns a navigation JSON object into a gift box icon URL, a badge expiry number and a list of
 * menus. Each menu can hold an optional Icon and optional Contents. Construction flows downward:
 * Navigation builds one Menu per element of "menu_list", and each Menu builds its children only
 * when those nested objects exist. Missing scalar keys fall back to empty strings or 0 through the
 * opt getters. toString returns the stored source JSON indented by four spaces.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONException
import org.json.JSONObject

/**
 * The declared JSONException comes from getJSONObject when a "menu_list" element is not an object;
 * missing keys never throw.
 */
class Navigation @Throws(JSONException::class) constructor(private val jsonObject: JSONObject) {
    var giftBoxIconUrl: String = ""
    var badgeExpireSecond: Int = 0
    var menuList: ArrayList<Menu> = arrayListOf()

    init {
        this.giftBoxIconUrl = jsonObject.optString("gift_box_icon_url")
        this.badgeExpireSecond = jsonObject.optInt("badge_expire_second")

        // menuList keeps the array's order; this class stores each menu's order value but never
        // sorts by it.
        jsonObject.optJSONArray("menu_list")?.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                val menuObject = jsonArray.getJSONObject(i)
                menuList.add(Menu(menuObject))
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }


    class Menu(private val jsonObject: JSONObject) {
        var id: Int = 0
        var title: String = ""
        var promotionType: String = ""
        var order: Int = 0
        var bannerType: String = ""
        var lastBannerUpdated: Int = 0
        /**
         * Both stay null when the matching nested key is missing or does not hold a JSON object.
         */
        var icon: Icon? = null
        var contents: Contents? = null

        init {
            this.id = jsonObject.optInt("id")
            this.order = jsonObject.optInt("order")
            this.title = jsonObject.optString("title")
            this.promotionType = jsonObject.optString("promotion_type")
            this.bannerType = jsonObject.optString("banner_type")
            this.lastBannerUpdated = jsonObject.optInt("last_banner_updated")
            jsonObject.optJSONObject("icon")?.let { icon = Icon(it) }
            jsonObject.optJSONObject("contents")?.let { contents = Contents(it) }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }

        class Icon(private val jsonObject: JSONObject) {
            var onLightDark: String = ""
            var offLight: String = ""
            var offDark: String = ""


            init {
                this.onLightDark = jsonObject.optString("on_light_dark")
                this.offLight = jsonObject.optString("off_light")
                this.offDark = jsonObject.optString("off_dark")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }

        class Contents(private val jsonObject: JSONObject) {
            var area: String = ""
            var link: String = ""
            var accept: String = ""

            init {
                this.area = jsonObject.optString("area")
                this.link = jsonObject.optString("link")
                this.accept = jsonObject.optString("accept")
            }

            override fun toString(): String {
                return jsonObject.toString(4)
            }
        }
    }
}
