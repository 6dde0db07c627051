/*
 * Declares a push module type that adds nothing beyond a default module name, Push_Amazon_Adm.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Amazon device messaging push module.
 */
interface AmazonAdm : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Push_Amazon_Adm
}
