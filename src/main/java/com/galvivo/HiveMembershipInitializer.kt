/*
 * An App Startup initializer that passes a new HiveModuleHiveMembership to
 * HiveModuleManager.discover. Unlike the Google sign-in module, it is built without a context.
 */
package com.galvivo

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.hivemembership.HiveModuleHiveMembership

class HiveMembershipInitializer : Initializer<HiveMembershipInitializer> {
    override fun create(context: Context): HiveMembershipInitializer {
        HiveModuleManager.discover(HiveModuleHiveMembership())

        return this@HiveMembershipInitializer
    }

    /**
     * HiveCoreInitializer and HiveInitializer are created before create runs here.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }
}
