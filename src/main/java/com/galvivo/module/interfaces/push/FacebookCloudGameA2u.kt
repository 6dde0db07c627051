/*
 * Declares a push module type that adds nothing beyond a default module name,
 * Push_FacebookCloudGame_A2u.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Facebook cloud-game app-to-user notification module.
 */
interface FacebookCloudGameA2u : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Push_FacebookCloudGame_A2u
}
