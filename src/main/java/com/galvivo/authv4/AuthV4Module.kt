/*
 * Resolves AuthV4Module instances registered in HiveModuleManager, by module name, by module or by
 * ProviderType. A ProviderType is first mapped to a HiveModuleName constant, and that name is then
 * looked up and cast with as?. Each lookup returns null instead of throwing when the type has no
 * mapping, no module is registered or the module is not an AuthV4Module.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4.ProviderType
import com.galvivo.authv4.provider.AuthV4ProviderAdapter
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

interface AuthV4Module: HiveModule {

    /**
     * Gives the provider adapter that each implementing module exposes for login.
     */
    fun getProviderModuleInstance(): AuthV4ProviderAdapter

    companion object {
        /**
         * Types not listed here fall to else and give null, so getProvider(ProviderType) returns
         * null for them without asking the manager.
         */
        private fun hiveModuleNameFromAuthV4ProviderType(providerType: ProviderType): String? =
            when (providerType) {
                ProviderType.HIVE               -> HiveModuleName.AuthV4_Provider_Hive_Membership
                ProviderType.FACEBOOK           -> HiveModuleName.AuthV4_Provider_Facebook
                ProviderType.GOOGLE             -> HiveModuleName.AuthV4_Provider_Google_SignIn
                ProviderType.QQ                 -> HiveModuleName.AuthV4_Provider_Qq
                ProviderType.VK                 -> HiveModuleName.AuthV4_Provider_Vk
                ProviderType.WECHAT             -> HiveModuleName.AuthV4_Provider_WeChat
                ProviderType.SIGNIN_APPLE       -> HiveModuleName.AuthV4_Provider_Apple_SignIn
                ProviderType.LINE               -> HiveModuleName.AuthV4_Provider_Line
                ProviderType.WEVERSE            -> HiveModuleName.AuthV4_Provider_Weverse
                ProviderType.GOOGLE_PLAY_GAMES  -> HiveModuleName.AuthV4_Provider_Google_PlayGames
                ProviderType.HUAWEI             -> HiveModuleName.AuthV4_Provider_Huawei
                ProviderType.STEAM              -> HiveModuleName.AuthV4_Provider_Steam
                ProviderType.X                  -> HiveModuleName.AuthV4_Provider_X
                else -> null
            }

        /**
         * 지정한 [hiveModuleName]의 [AuthV4Module]을 구한다.
         */
        internal fun getProvider(hiveModuleName: String): AuthV4Module? =
            HiveModuleManager.getHiveModule(hiveModuleName) as? AuthV4Module

        /**
         * 지정한 [hiveModule]의 [AuthV4Module]을 구한다.
         */
        internal fun getProvider(hiveModule: HiveModule): AuthV4Module? =
            getProvider(hiveModule.getHiveModuleName())

        /**
         * 지정한 [providerType]의 [AuthV4Module]을 구한다.
         */
        internal fun getProvider(providerType: ProviderType): AuthV4Module? =
            hiveModuleNameFromAuthV4ProviderType(providerType)?.let(::getProvider)
    }
}
