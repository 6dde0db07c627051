/*
 * Declares a module that runs a reCAPTCHA check, returning an Int code and nullable String through
 * one callback.
 */
package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleRecaptcha : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Google_Recaptcha

    fun executeRecaptcha(callback: (Int, String?) -> Unit)
}
