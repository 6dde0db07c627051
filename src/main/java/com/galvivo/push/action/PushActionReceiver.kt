/*
 * Handles taps on push notification actions. It cancels the tapped notification and, a moment
 * later, drops the group summary if it is the last notification left in its group. For a CURL
 * action it hands the URL to PushActionWorker through WorkManager. All inputs arrive as intent
 * extras: noticeID, groupId, actionType and action.
 */
package com.galvivo.push.action

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.galvivo.logger.LoggerImpl

class PushActionReceiver : BroadcastReceiver() {

    enum class PushActionType { CURL, CLOSE }

    override fun onReceive(context: Context, intent: Intent) {
        LoggerImpl.i("[PushActionReceiver] onReceive data ${intent.extras}")

        // notification close.
        val noticeId = intent.getIntExtra("noticeID", -1)
        // -1 is the default when noticeID is missing, so no notification is cancelled in that
        // case.
        if (noticeId != -1) NotificationManagerCompat.from(context).cancel(noticeId)

        // A missing groupId and an empty groupId both end up as an empty string, which skips the
        // summary cleanup.
        val groupId = intent.extras?.getString("groupId")?.ifEmpty { null } ?: ""
        LoggerImpl.i("[PushActionReceiver] groupId $groupId")

        // After 100ms, remove the group summary if it is the only notification left in the group.
        if (groupId.isNotEmpty()) {
            // The delay lets the cancel above show up in activeNotifications before the group is
            // counted.
            Handler(Looper.getMainLooper()).postDelayed({
                val summaryId = groupId.hashCode()
                val service = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val groupNotis = service.activeNotifications.filter { groupId == NotificationCompat.getGroup(it.notification) }

                // The one notification left in the group is taken to be the summary. It is
                // cancelled under the hash of the group id, so only a summary posted with that id
                // is removed.
                if (groupNotis.size == 1) {
                    NotificationManagerCompat.from(context).cancel(summaryId)
                }
            }, 100)
        }

        // Any other value, including a missing extra, becomes CLOSE.
        val actionType = when(intent.getStringExtra("actionType")) {
            "CURL" -> PushActionType.CURL
            else -> PushActionType.CLOSE
        }

        val actionUrl = intent.getStringExtra("action") ?: ""

        // Only CURL with a non-empty URL does network work. CLOSE also reaches the warning branch.
        if (actionUrl.isNotEmpty() && actionType == PushActionType.CURL) {
            LoggerImpl.i("[PushActionReceiver] Starting with URL: $actionUrl")

            val requestData = Data.Builder()
                .putString("actionUrl", actionUrl)
                .build()

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // WorkManager holds the request until the device has a connection and runs it outside
            // this short-lived receiver.
            val request = OneTimeWorkRequest.Builder(PushActionWorker::class.java)
                .setInputData(requestData)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context)
                .enqueue(request)

        } else LoggerImpl.w("[PushActionReceiver] URL is missing in the Intent")
    }
}
