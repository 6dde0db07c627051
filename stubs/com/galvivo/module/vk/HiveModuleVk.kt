// Stand-in for the VK sign-in module (the module that implements ProviderVk over VK ID; it ships apart from
// this code and needs VK's service). Login is the device's account picker for VK accounts (DeviceAccount): the
// account picked is the VK user, with its name and, where the account name is an address, its e-mail. The
// client id is the vk provider's id in hive_config.xml (the vkAppId setting where the file lists no providers).
package com.galvivo.module.vk

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderVk
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleVk : ProviderVk {
    override val vkClientId: String get() = ConfigurationImpl.getProviderFromHiveConfig("vk").optString("@id")

    override fun login(activity: Activity, callback: (vkUser: ProviderVk.VkUser, errorCode: String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { account ->
            val user = ProviderVk.VkUser()
            account?.let {
                user.id = it.userId
                user.name = it.displayName
                user.email = it.name.takeIf { name -> '@' in name }.orEmpty()
                user.idToken = it.token
            }
            callback(user, if (account == null) DeviceAccount.CANCELLED else "")
        }

    companion object {
        const val ACCOUNT_TYPE = "com.vkontakte.account"
    }
}

class VkInitializer : StandInInitializer({ HiveModuleVk() })
