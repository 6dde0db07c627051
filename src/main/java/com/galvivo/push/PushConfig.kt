/*
 * Carries a push's extras through the steps before display and keeps the pushes the user opened.
 * Missing data is filled by setReceiveDataNew. setReceiveData can drop the push, and setPushType
 * shows it. Opened pushes are queued in memory by saveReceivedPush and handed to the game by
 * sendReceivedPushWithCallback. The queue lasts only as long as the process.
 */
package com.galvivo.push

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationManagerCompat
import com.galvivo.base.Property
import com.galvivo.logger.LoggerImpl
import java.util.Random

/**
 * The steps a received push (remote or local) goes through before it is shown, and the pushes the
 * user opened, kept until the game asks for them.
 */
internal object PushConfig {
    const val TAG = "PushConfig"

    /**
     * noticeID and isRemotePush of each opened push, oldest first.
     */
    private val receivedPushes = ArrayList<Pair<Int, Boolean>>()

    /**
     * The launcher's badge counts the notifications shown, so they are all removed, with the
     * messages they listed.
     */
    fun clearBadge(context: Context) {
        // cancelAll removes every notification of the app, not only pushes. Clearing the message
        // lists means a reused noticeID starts a fresh list.
        NotificationManagerCompat.from(context).cancelAll()
        MsgsOfNoticeID.clearAllMsgs(context)
    }

    @Synchronized
    fun saveReceivedPush(context: Context, extras: Bundle) {
        // A missing noticeID reads as 0 and a missing isRemotePush as false, so such a push is
        // reported as local.
        receivedPushes.add(extras.getInt("noticeID") to extras.getBoolean("isRemotePush"))
    }

    /**
     * Reports each opened push once, oldest first, with the number still to report after it. A
     * null callback leaves them kept.
     */
    @Synchronized
    fun sendReceivedPushWithCallback(pushCallback: PushImpl.PushCallback?) {
        if (pushCallback == null) return
        while (receivedPushes.isNotEmpty()) {
            // Each push is removed before its callback, so a callback that throws loses only that
            // push. With three kept, the callback sees remaining counts 2, 1 and 0.
            val (noticeID, isRemotePush) = receivedPushes.removeAt(0)
            if (isRemotePush) {
                pushCallback.onReceivedGCMPush(noticeID, receivedPushes.size)
            } else {
                pushCallback.onReceivedLocalPush(noticeID, receivedPushes.size)
            }
        }
    }

    /**
     * Fills in what the push data may leave out: a noticeID, and the activity to open (the
     * launcher activity). Returns the same intent.
     */
    fun setReceiveDataNew(context: Context, intent: Intent): Intent {
        if (!intent.hasExtra("noticeID")) {
            // Random noticeIDs lie in 0 until Int.MAX_VALUE and are never negative. A noticeID
            // already present, even 0, is kept.
            intent.putExtra("noticeID", Random().nextInt(Int.MAX_VALUE))
        }
        if (intent.getStringExtra("className").isNullOrBlank()) {
            // Left unset when the package has no launch intent.
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.component?.let {
                intent.putExtra("className", it.className)
            }
        }
        return intent
    }

    /**
     * Null, and the push is dropped, when push is turned off (setPush 0).
     */
    fun setReceiveData(context: Context, intent: Intent): Intent? {
        if (PushImpl.getPush() == PushImpl.UsePushType.USE_FALSE.value) {
            LoggerImpl.i(TAG, "[setReceiveData] push is turned off")
            return null
        }
        return intent
    }

    /**
     * Shows the push as a notification, unless the app is in the foreground and the foreground
     * setting of its kind (remote or local, see setForegroundPush) is off.
     */
    fun setPushType(context: Context, intent: Intent) {
        val key = if (intent.getBooleanExtra("isRemotePush", false)) {
            PushKeys.IS_REMOTE_ENABLED_ON_RUNNING
        } else {
            PushKeys.IS_LOCAL_ENABLED_ON_RUNNING
        }
        val appProcessInfo = ActivityManager.RunningAppProcessInfo()
        // getMyMemoryState fills in the importance of this process. IMPORTANCE_FOREGROUND means
        // the app is the one the user is looking at.
        ActivityManager.getMyMemoryState(appProcessInfo)
        val isForeground = appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        // toBoolean reads only "true", in any letter case, as true, so any other stored value
        // hides the push. When the app is not in the foreground, the push is always shown.
        if (isForeground && !Property.INSTANCE.getValue(key, "true").toBoolean()) {
            LoggerImpl.i(TAG, "[setPushType] not shown while the app is running")
            return
        }
        NotificationRegister.showNotification(context, intent)
    }
}
