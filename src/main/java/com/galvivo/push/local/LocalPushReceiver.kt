package com.galvivo.push.local

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushConfig

/**
 * Receives the alarm of a registered local push (the extras of PushResourceHandler.putIntentExtra)
 * and shows its notification, unless push is turned off. A fired push is no longer kept for re-arming.
 */
class LocalPushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val noticeID = intent.getIntExtra("noticeID", 0)
        LoggerImpl.i(PushConfig.TAG, "[LocalPushReceiver] onReceive noticeID : $noticeID")
        PushResourceHandler.remove(context, noticeID)

        intent.putExtra("isRemotePush", false)
        val extras = PushConfig.setReceiveData(context, PushConfig.setReceiveDataNew(context, intent)) ?: return
        PushConfig.setPushType(context, extras)

        val broadcastAction = extras.getStringExtra("broadcastAction") ?: ""
        if (broadcastAction.isNotBlank()) {
            context.sendBroadcast(Intent(broadcastAction).putExtras(extras))
        }
    }
}
