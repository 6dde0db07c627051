// Stand-in for the Weverse sign-in module (the module that implements ProviderWeverse over Weverse's account
// service; it ships apart from this code and needs that service). Login is the device's account picker for
// Weverse accounts (DeviceAccount): the account picked is the Weverse user until logout. The client id is the
// weverse provider's clientId in hive_config.xml; the module runs against the test service in the test zone.
package com.galvivo.module.weverse

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleWeverse : ProviderWeverse {
    private var account: DeviceAccount? = null

    override val weverseClientId: String get() = ConfigurationImpl.getProviderFromHiveConfig("weverse").optString("@clientId")
    override val weverseIsTest: Boolean get() = ConfigurationImpl.isTestZone
    override val userKey: String get() = account?.userId.orEmpty()
    override val accessToken: String get() = account?.token.orEmpty()

    // answered as (user key, access token, error), the order AuthV4ProviderWeverse reads
    override fun login(activity: Activity, callback: (access_token: String, user_key: String, err: String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { picked ->
            account = picked
            callback(userKey, accessToken, if (picked == null) DeviceAccount.CANCELLED else "")
        }

    override fun logout() {
        account = null
    }

    companion object {
        const val ACCOUNT_TYPE = "com.weverse.account"
    }
}

class WeverseInitializer : StandInInitializer({ HiveModuleWeverse() })
