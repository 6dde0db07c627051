/*
 * Declares an adult-confirmation module whose calls report results through callbacks and reuse the
 * Identity type from IdentityVerification.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface AdultConfirm : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Adult_Confirm

    fun getHashedDi(callback: (ResultAPI, String?) -> Unit)

    /**
     * identity defaults to null, and the callback's Identity is nullable too.
     */
    fun show(activity: Activity, identity: IdentityVerification.Identity? = null, callback: (ResultAPI, IdentityVerification.Identity?) -> Unit)
}
