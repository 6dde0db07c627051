/*
 * Declares a module that starts an app update flow, reports its progress as listener events, and
 * lets callers finish the update afterwards.
 */
package com.galvivo.module.interfaces.authv4

import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface GoogleInAppUpdate : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Google_InAppUpdate

    fun launchAppUpdateFlow(appUpdateType: Int, listener: UpdateFlowListener)

    /**
     * callback defaults to null, so the Boolean result may be ignored.
     */
    fun completeUpdate(callback: ((Boolean) -> Unit)? = null)

    interface UpdateFlowListener {
        fun onDeveloperTriggered()

        fun onDownloading()

        fun onDownloaded()

        fun onCanceled()

        fun onNotAvailable()
    }
}
