/*
 * Gives other modules one legacy call, login, where both the login type and the listener may be
 * null.
 */
package com.galvivo.module.interfaces

import com.galvivo.auth.AuthDataInterface
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The part of the legacy auth that other modules reach through HiveModuleManager
 */
interface HiveAuth : HiveModule {

    fun login(loginType: AuthDataInterface.LoginType?, listener: AuthDataInterface.AuthLoginListener?)

    override fun getHiveModuleName(): String = HiveModuleName.Auth
}
