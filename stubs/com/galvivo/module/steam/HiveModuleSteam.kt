// Stand-in for the Steam sign-in module (the module that implements ProviderSteam over Steam's OpenID
// sign-in; it ships apart from this code and needs Steam's web service). Login is the device's account picker
// for Steam accounts (DeviceAccount): the account picked is the Steam user. The OpenID endpoint and realm are
// the steam provider's settings in hive_config.xml.
package com.galvivo.module.steam

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleSteam : ProviderSteam {
    private val config get() = ConfigurationImpl.getProviderFromHiveConfig("steam")

    override val authenticationRequestUrl: String get() = config.optString("@authenticationRequestUrl")
    override val realm: String get() = config.optString("@realm")

    // answered as (token, id), the order AuthV4ProviderSteam reads
    override fun login(activity: Activity, callback: (String, String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { callback(it?.token.orEmpty(), it?.userId.orEmpty()) }

    companion object {
        const val ACCOUNT_TYPE = "com.valvesoftware.steam"
    }
}

class SteamInitializer : StandInInitializer({ HiveModuleSteam() })
