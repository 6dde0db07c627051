/*
 * Registers the real-name verification implementation with HiveModuleManager when androidx.startup
 * runs this initializer, after the initializers it lists; create returns the initializer itself as
 * its startup value.
 */
package com.galvivo.authv4.realnameverification

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers RealNameVerificationImpl as the RealNameVerification module through androidx.startup.
 */
class RealNameVerificationInitializer : Initializer<RealNameVerificationInitializer> {
    override fun create(context: Context): RealNameVerificationInitializer {
        HiveModuleManager.discover(RealNameVerificationImpl)
        return this
    }

    /**
     * androidx.startup runs these two initializers before calling create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
