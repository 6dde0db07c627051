// Part of the module stand-ins in stubs/com/galvivo/module, not a class of any SDK: registers a stand-in at
// app start, as each module's own androidx.startup initializer registers the module.
package com.galvivo.module.standin

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager

abstract class StandInInitializer(private val module: () -> HiveModule) : Initializer<Unit> {
    override fun create(context: Context) {
        HiveModuleManager.discover(module())
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(HiveCoreInitializer::class.java)
}
