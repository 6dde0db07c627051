/*
 * Declares the Hive membership module. Its session and profile getters return nullable strings,
 * login takes an optional player and member id, and getSession needs a non-null player.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.protocol.membership.GetSession

interface ProviderHiveMembership : HiveModule {
    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Hive_Membership

    fun getUid(): String?
    fun getMemberSession(): String?
    fun getProfileName(): String?
    fun getProfileImg(): String?
    fun getHiveSession(): String?

    fun login(activity: Activity, playerInfo: AuthV4.PlayerInfo?, memberId: String?, callback: (token: String?, platformId: String?, memberId: String?) -> Unit)
    /**
     * Unlike login and getSession, logout answers at once with a Boolean.
     */
    fun logout(): Boolean
    fun getSession(playerInfo: AuthV4.PlayerInfo, callback: (data: GetSession, code: String, message: String) -> Unit)
}
