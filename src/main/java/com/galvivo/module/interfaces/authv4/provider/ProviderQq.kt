/*
 * Declares a provider module type with no members of its own beyond a default getHiveModuleName
 * returning AuthV4_Provider_Qq.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Qq sign-in provider module.
 */
interface ProviderQq : HiveModule {

    override fun getHiveModuleName(): String = HiveModuleName.AuthV4_Provider_Qq
}
