/*
 * Declares a plugin module type whose only member is a default name, Plugin_C2s.
 */
package com.galvivo.module.interfaces.plugin

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The C2S engine-plugin module.
 */
interface C2s : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Plugin_C2s
}
