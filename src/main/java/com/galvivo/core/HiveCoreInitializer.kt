/*
 * Startup initializer that keeps the application context in a static field, so HiveContext can
 * reach it without being passed one.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import androidx.startup.Initializer

class HiveCoreInitializer: Initializer<HiveCoreInitializer> {

    override fun create(context: Context): HiveCoreInitializer {
        initContext = context.applicationContext
        Logger.coreLog("HiveCoreInitializer created.")
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf()

    companion object {
        @SuppressLint("StaticFieldLeak")
        lateinit var initContext: Context

        // Lets callers check for the context first, since reading an unassigned initContext
        // throws.
        val isInitContextInitialized: Boolean
            get() = ::initContext.isInitialized
    }

}
