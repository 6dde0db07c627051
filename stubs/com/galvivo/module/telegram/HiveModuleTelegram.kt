// Stand-in for the Telegram sign-in module (the module that implements ProviderTelegram over Telegram's login
// widget; it ships apart from this code and needs Telegram's service). Login is the device's account picker for
// Telegram accounts (DeviceAccount): the account picked is the Telegram user. The bot id is the telegram
// provider's botId in hive_config.xml.
package com.galvivo.module.telegram

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleTelegram : ProviderTelegram {
    override val telegramBotId: String get() = ConfigurationImpl.getProviderFromHiveConfig("telegram").optString("@botId")

    // answered as (id, name, token, error), the order AuthV4ProviderTelegram reads
    override fun login(activity: Activity, callback: (id: String, first_name: String, photo_url: String, token: String) -> Unit) =
        DeviceAccount.pickUser(activity, ACCOUNT_TYPE, callback)

    companion object {
        const val ACCOUNT_TYPE = "org.telegram.messenger"
    }
}

class TelegramInitializer : StandInInitializer({ HiveModuleTelegram() })
