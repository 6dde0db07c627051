/*
 * Default local-push provider that hands every operation to LocalMessaging. JSON input is first
 * wrapped in a new LocalPush, and the typed register path reports its outcome to an optional
 * listener.
 */
package com.galvivo.push.local.provider

import com.galvivo.Push
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.PushImpl
import com.galvivo.push.local.LocalMessaging
import java.util.ArrayList
import org.json.JSONObject

internal object LocalPushProviderAndroidDefault : LocalPushProviderAdapter(PushImpl.LocalPushType.ANDROID_DEFAULT){

    override fun registerLocalPush(jsonObj: JSONObject) {
        // setData fills the new LocalPush from the JSON object before it is registered.
        LocalMessaging.registerLocalpush(Push.LocalPush().apply {
            setData(jsonObj)
        })
    }

    override fun unregisterAllLocalPush() {
        LocalMessaging.unRegisterAllLocalPush()
    }

    override fun unregisterLocalPush(noticeID: Int) {
        LocalMessaging.unRegisterLocalpush(noticeID)
    }

    override fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        LocalMessaging.unregisterLocalPushes(noticeIDs)
    }

    override fun registerLocalPush(
        localPush: Push.LocalPush?,
        listener: Push.LocalPushListener?
    ) {
        if (localPush != null) {
            LocalMessaging.registerLocalpush(localPush)
            // Success is reported with a default ResultAPI, and the same LocalPush is passed back.
            listener?.onRegisterLocalPush(ResultAPI(), localPush)
        } else {
            LoggerImpl.i(Push.TAG, "No LocalPush Data(LocalPushProviderAndroidDefault registerLocalPush)")
            // A null LocalPush is never registered; instead the listener gets code -1 with
            // PushInvalidParamLocalPush and a null push.
            val result = ResultAPI(
                -1,
                ResultAPI.Code.PushInvalidParamLocalPush,
                "No LocalPush Data"
            )
            listener?.onRegisterLocalPush(result, null)
        }

    }
}
