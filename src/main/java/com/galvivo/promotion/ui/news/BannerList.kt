/*
 * Turns a JSON object into a list of banners, each of which may carry a badge. Every field is read
 * with org.json's opt getters, so a missing key gives an empty string or zero instead of an error.
 * The outer constructor walks the "banner" array and builds one Banner per element. Each Banner
 * builds its Badge only when a "badge" object is present. Every class keeps its source object, and
 * toString prints it back as JSON indented by four spaces.
 */
package com.galvivo.promotion.ui.news

import org.json.JSONObject

class BannerList(private val jsonObject: JSONObject) {
    var bannerList: ArrayList<Banner> = arrayListOf()

    init {
        // If "banner" is absent or not an array, the list stays empty. If an element is not an
        // object, getJSONObject throws and the whole parse stops.
        this.jsonObject.optJSONArray("banner")?.let { jsonArray ->
            for (i in 0 until jsonArray.length()) {
                val bannerObject = jsonArray.getJSONObject(i)
                bannerList.add(Banner(bannerObject))
            }
        }
    }

    override fun toString(): String {
        return jsonObject.toString(4)
    }


    class Banner(private val jsonObject: JSONObject) {
        var image: String = ""
        var link: String = ""
        var campaignType: String = ""
        var viewType: String = ""
        var orientation: String = ""
        var pid: Int = 0
        var startUnixTime: Long = 0L
        var endUnixTime: Long = 0L
        /**
         * Stays null when the banner has no "badge" object.
         */
        var badge: Badge? = null

        init {
            this.pid = jsonObject.optInt("pid")
            this.image = jsonObject.optString("image")
            this.link = jsonObject.optString("link")
            this.orientation = jsonObject.optString("display_orientation")
            // Falls back to the misspelled key when the regular one is missing or zero
            this.startUnixTime = jsonObject.optLong("start_unixtimestamp", 0)
                .takeIf { it != 0L } ?: jsonObject.optLong("start_unixtimstamp", 0)
            // The end time uses the same fallback as the start time: with 0 under
            // "end_unixtimestamp" and 500 under "end_unixtimstamp", endUnixTime becomes 500.
            this.endUnixTime = jsonObject.optLong("end_unixtimestamp", 0)
                .takeIf { it != 0L } ?: jsonObject.optLong("end_unixtimstamp", 0)
            this.campaignType = jsonObject.optString("type_camp")
            this.viewType = jsonObject.optString("view_type")
            jsonObject.optJSONObject("badge")?.let { badge = Badge(it) }
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }

    class Badge(private val jsonObject: JSONObject) {
        var title: String = ""
        var type: String = ""
        var startDate: String = ""
        var endDate: String = ""
        var startUnixTime: Long = 0L
        var endUnixTime: Long = 0L

        init {
            this.title = jsonObject.optString("title")
            this.type = jsonObject.optString("type")
            this.startDate = jsonObject.optString("startDate")
            this.endDate = jsonObject.optString("endDate")
            // Unlike Banner, this reads only the correctly spelled keys, so a badge with only the
            // misspelled key keeps 0.
            this.startUnixTime = jsonObject.optLong("start_unixtimestamp", 0)
            this.endUnixTime = jsonObject.optLong("end_unixtimestamp", 0)
        }

        override fun toString(): String {
            return jsonObject.toString(4)
        }
    }
}
