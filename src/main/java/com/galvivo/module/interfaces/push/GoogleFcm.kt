/*
 * Declares a push module type that adds nothing beyond a default module name, Push_Google_Fcm.
 */
package com.galvivo.module.interfaces.push

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Firebase Cloud Messaging push module.
 */
interface GoogleFcm : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.Push_Google_Fcm
}
