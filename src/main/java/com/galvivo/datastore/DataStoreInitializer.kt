/*
 * Hands DataStoreImpl to HiveModuleManager.discover during androidx.startup, once core and base
 * initialization is done.
 */
package com.galvivo.datastore

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Registers DataStoreImpl as the HiveDataStore module through androidx.startup.
 */
class DataStoreInitializer : Initializer<DataStoreInitializer> {
    override fun create(context: Context): DataStoreInitializer {
        HiveModuleManager.discover(DataStoreImpl)
        return this
    }

    /**
     * androidx.startup completes both listed initializers before create, so discovery never runs
     * ahead of core setup.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
}
