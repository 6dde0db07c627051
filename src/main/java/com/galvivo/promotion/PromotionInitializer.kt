/*
 * androidx.startup initializer that registers PromotionImpl with HiveModuleManager; listing
 * HiveCoreInitializer as a dependency makes the startup library create it first.
 */
package com.galvivo.promotion

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

class PromotionInitializer : Initializer<PromotionInitializer> {
    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java
    )

    override fun create(context: Context): PromotionInitializer {
        HiveModuleManager.discover(PromotionImpl)
        return this
    }
}
