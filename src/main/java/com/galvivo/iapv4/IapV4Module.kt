/*
 * Resolves which registered store-billing module serves a given market: a store type is mapped to
 * a module name, and that name is looked up in HiveModuleManager. Each lookup returns null unless
 * the registered module also implements this interface, which exposes the market's BaseMarketAPI
 * through marketModuleInstance.
 */
package com.galvivo.iapv4

import com.galvivo.IAPV4
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.HiveModuleName

internal interface IapV4Module : HiveModule {
    val marketModuleInstance: BaseMarketAPI

    companion object {
        /**
         * Both Huawei types map to the same module name, and any type without a branch gives null,
         * so getMarket(IAPV4Type) returns null for that type.
         */
        private fun getHiveModuleNameFromIapV4Type(iapV4Type: IAPV4.IAPV4Type): String? {
            return when (iapV4Type) {
                IAPV4.IAPV4Type.GOOGLE_PLAYSTORE -> HiveModuleName.IapV4_Market_Google
                IAPV4.IAPV4Type.HIVE_LEBI -> HiveModuleName.IapV4_Market_Lebi
                IAPV4.IAPV4Type.ONESTORE -> HiveModuleName.IapV4_Market_OneStore
                IAPV4.IAPV4Type.AMAZON_APPSTORE -> HiveModuleName.IapV4_Market_Amazon
                IAPV4.IAPV4Type.SAMSUNG_GALAXYSTORE -> HiveModuleName.IapV4_Market_Samsung
                IAPV4.IAPV4Type.HUAWEI_APPGALLERY -> HiveModuleName.IapV4_Market_Huawei
                IAPV4.IAPV4Type.OPPO_APPMARKET -> HiveModuleName.IapV4_Market_Oppo
                IAPV4.IAPV4Type.VIVO_APPSTORE -> HiveModuleName.IapV4_Market_Vivo
                IAPV4.IAPV4Type.XIAOMI_APPSTORE -> HiveModuleName.IapV4_Market_Xiaomi
                IAPV4.IAPV4Type.HUAWEI_APPGALLERY_CHINA -> HiveModuleName.IapV4_Market_Huawei
                IAPV4.IAPV4Type.FACEBOOK_CLOUD_GAME -> HiveModuleName.IapV4_Market_Facebook_CloudGame
                IAPV4.IAPV4Type.HIVESTORE-> HiveModuleName.IapV4_Market_HiveStore
                else -> null
            }
        }

        internal fun getMarket(hiveModuleName: String): IapV4Module? {
            val hiveModule = HiveModuleManager.getHiveModule(hiveModuleName)
            // A module registered under the name but not implementing IapV4Module is treated as
            // absent.
            return if (hiveModule is IapV4Module) {
                hiveModule
            } else {
                null
            }
        }

        /**
         * Looks the module up again by its name instead of casting it, so the result is whatever
         * the manager holds under that name.
         */
        internal fun getMarket(hiveModule: HiveModule): IapV4Module? {
            return getMarket(hiveModule.hiveModuleName)
        }

        internal fun getMarket(iapV4Type: IAPV4.IAPV4Type): IapV4Module? {
            return getHiveModuleNameFromIapV4Type(iapV4Type)?.let { hiveModuleName ->
                getMarket(hiveModuleName)
            }
        }
    }
}
