package com.galvivo.module.interfaces.authv4

import android.app.Activity
import com.galvivo.ResultAPI
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

interface DeviceManagement : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Device_Management

    fun show(activity: Activity, account: HiveLifecycle.HiveAccount, addAfterPasswordOnly: Boolean, callback: (ResultAPI) -> Unit)

    /**
     * phoneCode, phoneNumber and signature (of a verified identity) all default to null, so callers may pass any subset.
     * The callback gets only a ResultAPI, with no extra data.
     */
    fun checkDevice(activity: Activity, account: HiveLifecycle.HiveAccount, addAfterPasswordOnly: Boolean, phoneCode: String? = null, phoneNumber: String? = null, signature: String? = null, callback: (ResultAPI) -> Unit)
}
