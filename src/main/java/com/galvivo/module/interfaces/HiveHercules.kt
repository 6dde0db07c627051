/*
 * Adds nothing to HiveModule except the override that pins its registration name.
 */
package com.galvivo.module.interfaces

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Hercules module; nothing in the SDK calls into it, it only registers under its name.
 */
interface HiveHercules : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Hercules
}
