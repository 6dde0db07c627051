/*
 * Hands MatchMakingImpl to HiveModuleManager.discover when androidx.startup reaches this
 * component.
 */
package com.galvivo.matchmaking

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers MatchMakingImpl as the HiveMatchMaking module through androidx.startup.
 */
class MatchMakingInitializer : Initializer<MatchMakingInitializer> {
    /**
     * Returns itself, since there is no other object to publish as the startup result.
     */
    override fun create(context: Context): MatchMakingInitializer {
        HiveModuleManager.discover(MatchMakingImpl)
        return this
    }

    /**
     * Without this list, androidx.startup would not order create after core and base
     * initialization.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
