/*
 * An App Startup initializer that hands a new HiveModuleGoogleSignIn, built with the startup
 * context, to HiveModuleManager.discover.
 */
package com.galvivo

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.googlesignin.HiveModuleGoogleSignIn
import com.galvivo.service.GoogleBaseInitializer

class GoogleSignInInitializer : Initializer<GoogleSignInInitializer> {
    override fun create(context: Context): GoogleSignInInitializer {
        HiveModuleManager.discover(HiveModuleGoogleSignIn(context))
        return this@GoogleSignInInitializer
    }

    /**
     * App Startup runs these three initializers before create, so the core, base and Google base
     * setup is already done when the module is discovered.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java,
            GoogleBaseInitializer::class.java
        )
    }
}
