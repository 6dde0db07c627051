/*
 * Stores each registered local push as a serialized string under its noticeID in private shared
 * preferences, and copies a push into an alarm intent. Callers either change single entries with
 * add and remove, or take a copy with getMap, edit it and write it all back with save. Writes go
 * through apply, which updates the in-memory preferences at once and the disk later.
 */
package com.galvivo.push.local

import android.content.Context
import android.content.Intent
import com.galvivo.base.Android
import com.galvivo.core.HiveCoreInitializer

/**
 * Keeps the registered local pushes, keyed by noticeID, in the app's shared preferences, so their
 * alarms can be set again after a reboot or a new process. Each entry holds the serialized
 * PushResource.
 */
internal object PushResourceHandler {
    private const val PREFERENCES_NAME = "hive_push_local_resources"

    private fun preferences(context: Context) =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A fresh copy each call; changes to it are kept only through save.
     */
    @Synchronized
    fun getMap(): MutableMap<Int, PushResource> {
        val map = HashMap<Int, PushResource>()
        // Reads through HiveCoreInitializer.initContext rather than a passed context, so that
        // context must be set before this is called.
        for ((key, value) in preferences(HiveCoreInitializer.initContext).all) {
            // Entries that are not strings, do not deserialize to a PushResource, or have
            // non-numeric keys are skipped but left in storage.
            val pushResource = (value as? String)?.let { Android.deserialize(it) } as? PushResource ?: continue
            key.toIntOrNull()?.let { map[it] = pushResource }
        }
        return map
    }

    /**
     * A resource already stored under the same noticeID is replaced.
     */
    @Synchronized
    fun add(context: Context, noticeID: Int, pushResource: PushResource) {
        // When serialization fails nothing is written, and an older entry under this noticeID
        // stays.
        val data = Android.serialize(pushResource) ?: return
        preferences(context).edit().putString(noticeID.toString(), data).apply()
    }

    @Synchronized
    fun remove(context: Context, noticeID: Int) {
        preferences(context).edit().remove(noticeID.toString()).apply()
    }

    /**
     * Replaces every stored resource by the map's.
     */
    @Synchronized
    fun save(context: Context, map: Map<Int, PushResource>) {
        // Clearing and putting in one editor applies everything at once. An empty map removes
        // every entry, and a resource that fails to serialize is dropped.
        val editor = preferences(context).edit().clear()
        for ((noticeID, pushResource) in map) {
            Android.serialize(pushResource)?.let { editor.putString(noticeID.toString(), it) }
        }
        editor.apply()
    }

    /**
     * Puts the push's fields into the intent as extras, under the keys a remote push's data uses,
     * and returns the same intent.
     */
    fun putIntentExtra(intent: Intent, pushResource: PushResource): Intent = with(pushResource) {
        // noticeID, title, msg and the other unlisted fields come from Push.LocalPush.
        // NotificationRegister.showNotification and LocalPushReceiver read these same keys back.
        intent.putExtra("noticeID", noticeID)
            .putExtra("buckettype", buckettype)
            .putExtra("bucketsize", bucketsize)
            .putExtra("title", title)
            .putExtra("msg", msg)
            .putExtra("bigmsg", bigmsg)
            .putExtra("ticker", ticker)
            .putExtra("groupId", groupId)
            .putExtra("type", type)
            .putExtra("icon", icon)
            .putExtra("sound", sound)
            .putExtra("active", active)
            .putExtra("broadcastAction", broadcastAction)
            .putExtra("bigpicture", bigpicture)
            .putExtra("icon_color", icon_color)
            .putExtra("packageName", packageName)
    }
}
