// Stand-in for the Xiaomi sign-in module (the module that implements ProviderXiaomi over Xiaomi's account
// SDK; it ships apart from this code and needs Xiaomi's service). Login is the device's account picker for
// Xiaomi accounts (DeviceAccount): the account picked is the Xiaomi user until logout.
package com.galvivo.module.xiaomi

import android.app.Activity
import com.galvivo.module.interfaces.authv4.provider.ProviderXiaomi
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleXiaomi : ProviderXiaomi {
    private var account: DeviceAccount? = null

    override val isLogin: Boolean get() = account != null
    override var userId: String = ""

    // answered as (success, error code, error message, user id, nickname, session token), the order
    // AuthV4ProviderXiaomi reads
    override fun login(activity: Activity, callback: (isLogin: Boolean, errcode: Int, token: String, errmsg: String, serviceToken: String, userId: String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { picked ->
            account = picked
            userId = picked?.userId.orEmpty()
            if (picked == null) callback(false, CANCELLED_CODE, DeviceAccount.CANCELLED, "", "", "")
            else callback(true, 0, "", picked.userId, picked.displayName, picked.token)
        }

    override fun logout(activity: Activity, callback: (isSuccess: Boolean, errcode: Int, errmsg: String) -> Unit) {
        account = null
        userId = ""
        callback(true, 0, "")
    }

    companion object {
        const val ACCOUNT_TYPE = "com.xiaomi"
        const val CANCELLED_CODE = -12
    }
}

class XiaomiInitializer : StandInInitializer({ HiveModuleXiaomi() })
