/*
 * Adapts InAppUpdate to the GoogleInAppUpdate module interface. Each call turns any thrown error
 * into a failure callback instead of letting it propagate: false for completion and onNotAvailable
 * for the flow. getVersionInfo reports the module's fixed version and, when readable, the version
 * from the app-update.properties resource.
 */
package com.galvivo.authv4.google.inappupdate

import androidx.annotation.AnyThread
import com.galvivo.HiveActivity
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import java.util.HashMap
import java.util.Properties

class HiveModuleInAppUpdate : GoogleInAppUpdate {

    /**
     * First touched inside the try blocks below, so an error while constructing it is caught there
     * as well.
     */
    private val googleInAppUpdate by lazy {
        InAppUpdate()
    }

    override fun getHiveModuleName(): String {
        return super.getHiveModuleName()
    }

    @AnyThread
    override fun completeUpdate(listener: ((Boolean) -> Unit)?) {
        try {
            return googleInAppUpdate.completeUpdate(listener)
        } catch (e: Throwable) {
            listener?.invoke(false)
        }
    }

    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map[ModuleCheckName.hive_Authv4_Google_Inappupdate] = "26.4.0"
        try {
            val properties = Properties().apply {
                // If the resource cannot be loaded, the error is swallowed and the map holds only
                // the module's own entry.
                load(HiveActivity.recentActivity.getClassLoader().getResourceAsStream("app-update.properties"))
            }
            map[ModuleCheckName.google_Play_Appupdate] = properties.getProperty("version")
        } catch (e: Throwable) {}

        return map
    }

    @AnyThread
    override fun launchAppUpdateFlow(appUpdateType: Int, listener: GoogleInAppUpdate.UpdateFlowListener) {
        try {
            return googleInAppUpdate.launchAppUpdateFlow(appUpdateType, listener)
        } catch (e: Throwable) {
            // AppUpdate turns this into a false result for its caller.
            listener.onNotAvailable()
        }
    }
}
