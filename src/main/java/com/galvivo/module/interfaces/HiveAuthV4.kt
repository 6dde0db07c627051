/*
 * Groups the AuthV4 calls other modules make: checks before play, provider linking and sign-in,
 * and the inquiry and profile screens. Every call answers through its listener, none by return
 * value.
 */
package com.galvivo.module.interfaces

import com.galvivo.AuthV4
import com.galvivo.AuthV4.AuthV4AgeGateListener
import com.galvivo.AuthV4.AuthV4CheckProviderListener
import com.galvivo.AuthV4.AuthV4ConnectListener
import com.galvivo.AuthV4.AuthV4DeletePlayerIdListener
import com.galvivo.AuthV4.AuthV4DisconnectListener
import com.galvivo.AuthV4.AuthV4MaintenanceListener
import com.galvivo.AuthV4.AuthV4SignInListener
import com.galvivo.AuthV4.AuthV4SignOutListener
import com.galvivo.AuthV4.ProviderType
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The part of AuthV4 that other modules reach through HiveModuleManager
 *
 * [AuthV4]
 */
interface HiveAuthV4 : HiveModule {

    /**
     * checkAgeGate is the only call here whose listener cannot be null.
     */
    fun checkAgeGate(useCloseButton: Boolean, listener: AuthV4AgeGateListener)

    fun checkMaintenance(isShow: Boolean, listener: AuthV4MaintenanceListener?)

    fun checkBlacklist(isShow: Boolean, listener: AuthV4MaintenanceListener?)

    /**
     * providerType may be null here and in connect and disconnect, but not in signIn.
     */
    fun checkProvider(providerType: ProviderType?, listener: AuthV4CheckProviderListener?)

    fun connect(providerType: ProviderType?, listener: AuthV4ConnectListener?)

    fun connectWithAuthKey(authKey: String?, listener: AuthV4ConnectListener?)

    /**
     * playerId is a plain Long, so a null id cannot be passed.
     */
    fun deleteStoredPlayerId(playerId: Long, listener: AuthV4DeletePlayerIdListener?)

    fun disconnect(providerType: ProviderType?, listener: AuthV4DisconnectListener?)

    /**
     * A bare null first argument matches both disconnect overloads, so Kotlin callers must pass a
     * typed value.
     */
    fun disconnect(providerName: String?, listener: AuthV4DisconnectListener?)

    fun showInquiry(listener: AuthV4.AuthV4ShowInquiryListener?)

    fun showMyInquiry(listener: AuthV4.AuthV4ShowMyInquiryListener?)

    fun showProfile(playerId: Long, listener: AuthV4.AuthV4ShowProfileListener?)

    fun signIn(providerType: ProviderType, tokenFromWeb: String?, listener: AuthV4SignInListener?)

    fun signOut(listener: AuthV4SignOutListener?)

    override fun getHiveModuleName(): String = HiveModuleName.AuthV4
}
