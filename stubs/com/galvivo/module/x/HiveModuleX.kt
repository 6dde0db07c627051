// Stand-in for the X sign-in module (the module that implements ProviderX over X's OAuth sign-in; it ships
// apart from this code and needs X's service). Login is the device's account picker for X accounts
// (DeviceAccount): the account picked is the X user. The client id is the x provider's clientId in
// hive_config.xml.
package com.galvivo.module.x

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderX
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleX : ProviderX {
    override val xClientId: String get() = ConfigurationImpl.getProviderFromHiveConfig("x").optString("@clientId")

    // answered as (id, name, token, error), the order AuthV4ProviderX reads
    override fun login(activity: Activity, callback: (username: String, accessToken: String, id: String, errmsg: String) -> Unit) =
        DeviceAccount.pickUser(activity, ACCOUNT_TYPE, callback)

    companion object {
        const val ACCOUNT_TYPE = "com.twitter.android.auth.login"
    }
}

class XInitializer : StandInInitializer({ HiveModuleX() })
