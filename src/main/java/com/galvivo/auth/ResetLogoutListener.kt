/*
 * On logout, resets the lifecycle, deletes the property file, marks auth as not initialized and
 * clears in-memory auth state. The logout result is ignored.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.standalone.HiveLifecycle

class ResetLogoutListener : AuthDataInterface.AuthLogoutListener {
    override fun onAuthLogout(result: ResultAPI) {
        HiveLifecycle.onReset()
        Property.INSTANCE.deletePropertyFile()
        AuthImpl.isInitialize = false
        AuthImpl.memoryReset()
    }
}
