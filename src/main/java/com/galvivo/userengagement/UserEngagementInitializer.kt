/*
 * An App Startup initializer that registers the user engagement module with HiveModuleManager.
 */
package com.galvivo.userengagement

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

class UserEngagementInitializer : Initializer<UserEngagementInitializer> {
    override fun create(context: Context): UserEngagementInitializer {
        HiveModuleManager.discover(UserEngagementModular())
        return this
    }

    /**
     * The core initializer is listed as a dependency, so it runs first.
     */
    override fun dependencies(): List<Class<out Initializer<*>?>> {
        return listOf(HiveCoreInitializer::class.java)
    }
}
