/*
 * Key strings for promotion values such as offerwall state, request times, sent CPI player IDs and
 * dont-show-again data, each prefixed with "promotion.".
 */
package com.galvivo.promotion

object PromotionKeys {
    /**
     * The values themselves are the keys, so changing any string stops lookups from finding data
     * saved under the old one.
     */
    const val IS_COMPANION_SENDED = "promotion.is_companion_sended"
    const val NEWS_MENU_CLICKED_TIME = "promotion.menu_clicked_time"
    const val SENT_CPI_PLAYER_ID_LIST = "promotion.sent_cpi_player_id_list"
    const val OFFERWALL_STATE = "promotion.offerwall_state"
    const val DONT_SHOW_PID_LIST_SAVED_DATE = "promotion.dont_show_pid_list_saved_date"
    const val DONT_SHOW_AGAIN_CLICK_PID = "promotion.dont_show_again_click_pid"
    const val PID_OPEN_INFO = "promotion.pid_open_info"
    const val TIME_REQUESTED = "promotion.time_requested"
    const val TIME_REQUESTED_CUSTOM = "promotion.time_requested_custom"
    const val DONT_SHOW_AGAIN_CLICK_PERIOD_DATA = "promotion.dont_show_again_click_period_data"
    const val DOWNLOAD_INFO_VERSION = "promotion.download_info_version"
}
