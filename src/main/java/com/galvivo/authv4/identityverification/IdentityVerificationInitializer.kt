/*
 * Registers the identity-verification implementation with HiveModuleManager when androidx.startup
 * runs this initializer, after the initializers it lists; create returns the initializer itself as
 * its startup value.
 */
package com.galvivo.authv4.identityverification

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers IdentityVerificationImpl as the IdentityVerification module through androidx.startup.
 */
class IdentityVerificationInitializer : Initializer<IdentityVerificationInitializer> {
    override fun create(context: Context): IdentityVerificationInitializer {
        HiveModuleManager.discover(IdentityVerificationImpl)
        return this
    }

    /**
     * androidx.startup runs these two initializers before calling create.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
