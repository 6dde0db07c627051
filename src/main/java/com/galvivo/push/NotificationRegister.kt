/*
 * Turns the extras of a push into an Android notification on one channel. showNotification makes
 * sure the channel exists and records the message in MsgsOfNoticeID to choose a plain, expanded or
 * inbox layout. It adds action buttons that broadcast to PushActionReceiver, then posts the
 * notification under its noticeID, with a group summary when the push has a groupId.
 */
package com.galvivo.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.action.PushActionReceiver
import com.galvivo.service.R
import org.json.JSONArray

/**
 * The notification channel of the pushes, and the notifications a push is shown as.
 */
internal object NotificationRegister {
    const val CHANNEL_ID = "hive_push"

    /**
     * Android 12 and later require a mutability flag on every PendingIntent. FLAG_UPDATE_CURRENT
     * makes a later intent with the same request code replace the extras of the earlier one.
     */
    private val pendingIntentFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

    /**
     * Android 8+ shows no notification without a channel. The channel carries the app's name;
     * creating it again changes nothing.
     */
    fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = context.applicationInfo.loadLabel(context.packageManager)
            // IMPORTANCE_HIGH lets the pushes make sound and show as heads-up notifications.
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_HIGH)
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        }
    }

    /**
     * Shows the push whose data the extras hold (noticeID, title, msg, bigmsg, ticker, groupId,
     * icon_color, and "actions": a JSON array of {title, actionType, action} buttons handled by
     * PushActionReceiver). Tapping it opens NotificationMessage with the same extras. Without the
     * notification permission nothing is shown.
     */
    fun showNotification(context: Context, extras: Intent) {
        // Called every time, so showing a notification never depends on another path having
        // created the channel first.
        createNotificationChannel(context)
        val noticeID = extras.getIntExtra("noticeID", 0)
        val msg = extras.getStringExtra("msg") ?: ""
        val groupId = extras.getStringExtra("groupId") ?: ""
        // A notification needs a small icon, so an app whose icon is 0 falls back to a system
        // icon.
        val smallIcon = context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_dialog_info
        val openIntent = Intent(context, NotificationMessage::class.java).putExtras(extras)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(extras.getStringExtra("title")?.ifBlank { null } ?: context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(msg)
            .setTicker(extras.getStringExtra("ticker"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, noticeID, openIntent, pendingIntentFlags))

        // Recorded even for the first message, so a later push with this noticeID finds it. This
        // runs before notify, so the message stays recorded even when notify fails.
        val msgs = MsgsOfNoticeID.addMsg(context, noticeID, msg)
        val bigmsg = extras.getStringExtra("bigmsg") ?: ""
        // A third push on noticeID 7 shows all three lines, oldest first, with number 3. Once a
        // list forms, bigmsg is not used.
        if (msgs.size > 1) {
            builder.setStyle(NotificationCompat.InboxStyle().also { style -> msgs.forEach { style.addLine(it) } })
                .setNumber(msgs.size)
        } else if (bigmsg.isNotBlank()) {
            builder.setStyle(NotificationCompat.BigTextStyle().bigText(bigmsg))
        }
        // A missing or unparseable color makes parseColor throw, and runCatching then keeps the
        // default color.
        runCatching { Color.parseColor(extras.getStringExtra("icon_color")) }.onSuccess { builder.setColor(it) }

        var defaults = 0
        // Only the USE_TRUE value turns each default on. Any other value leaves it off.
        if (PushImpl.getSound() == PushImpl.UsePushType.USE_TRUE.value) defaults = defaults or Notification.DEFAULT_SOUND
        if (PushImpl.getVib() == PushImpl.UsePushType.USE_TRUE.value) defaults = defaults or Notification.DEFAULT_VIBRATE
        builder.setDefaults(defaults)
        if (groupId.isNotEmpty()) builder.setGroup(groupId)

        // A malformed actions string or a non-object entry adds no button instead of failing the
        // whole notification.
        runCatching { JSONArray(extras.getStringExtra("actions") ?: "[]") }.getOrNull()?.let { actions ->
            for (i in 0 until actions.length()) {
                val action = actions.optJSONObject(i) ?: continue
                val actionIntent = Intent(context, PushActionReceiver::class.java)
                    .putExtra("noticeID", noticeID)
                    .putExtra("groupId", groupId)
                    .putExtra("actionType", action.optString("actionType"))
                    .putExtra("action", action.optString("action"))
                // Distinct per notice and button, for example "7/0" and "7/1", so buttons never
                // share one PendingIntent and overwrite each other's extras.
                val requestCode = "$noticeID/$i".hashCode()
                val pendingIntent = PendingIntent.getBroadcast(context, requestCode, actionIntent, pendingIntentFlags)
                builder.addAction(R.drawable.ic_push_action_send, action.optString("title"), pendingIntent)
            }
        }

        try {
            val manager = NotificationManagerCompat.from(context)
            // Posting again under the same noticeID replaces the earlier notification, which is
            // how the growing inbox list takes its place.
            manager.notify(noticeID, builder.build())
            if (groupId.isNotEmpty()) {
                val summary = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(smallIcon)
                    .setGroup(groupId)
                    .setGroupSummary(true)
                    .setAutoCancel(true)
                // There is one summary per group, keyed by the groupId's hash and posted again
                // with each member.
                manager.notify(groupId.hashCode(), summary.build())
            }
        } catch (e: SecurityException) {
            LoggerImpl.w(PushConfig.TAG, "[NotificationRegister] notify failed: $e")
        }
    }
}
