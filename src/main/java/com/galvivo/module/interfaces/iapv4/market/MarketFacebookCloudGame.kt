/*
 * Declares a store module type that adds nothing beyond a default module name,
 * IapV4_Market_Facebook_CloudGame.
 */
package com.galvivo.module.interfaces.iapv4.market

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The FacebookCloudGame store module (IAPV4 market).
 */
interface MarketFacebookCloudGame : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Market_Facebook_CloudGame
}
