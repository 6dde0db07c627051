/*
 * Declares a real-name verification module that runs for an account within an activity and reports
 * only a ResultAPI through its callback.
 */
package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

interface RealNameVerification : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Real_Name_Verification

    fun verify(activity: Activity, account: HiveLifecycle.HiveAccount, callback: (ResultAPI) -> Unit)
}
