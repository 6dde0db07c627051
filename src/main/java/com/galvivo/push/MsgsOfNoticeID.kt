/*
 * Keeps one JSON array of message strings per noticeID in private shared preferences, stored under
 * the noticeID's decimal string. NotificationRegister appends each shown message and gets the full
 * list back. PushConfig.clearBadge wipes every list.
 */
package com.galvivo.push

import android.content.Context
import org.json.JSONArray

/**
 * The messages shown under each noticeID since the pushes were last opened, so a push that reuses a
 * noticeID lists them all instead of replacing the earlier message.
 */
internal object MsgsOfNoticeID {
    private const val PREFERENCES_NAME = "hive_push_msgs"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns every message of the noticeID, this one last.
     */
    @Synchronized
    fun addMsg(context: Context, noticeID: Int, msg: String): List<String> {
        // With ["a"] stored and msg "b", this stores and returns [a, b]. @Synchronized keeps two
        // pushes for one noticeID from overwriting each other's append.
        val msgs = JSONArray(preferences(context).getString(noticeID.toString(), null) ?: "[]").put(msg)
        preferences(context).edit().putString(noticeID.toString(), msgs.toString()).apply()
        return List(msgs.length()) { msgs.getString(it) }
    }

    @Synchronized
    fun clearAllMsgs(context: Context) {
        preferences(context).edit().clear().apply()
    }
}
