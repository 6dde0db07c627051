/*
 * Keeps a name-keyed registry of HiveModule instances. discover registers a module under its
 * hiveModuleName, and the lookups fetch by name, cast to the requested type and return null on a
 * miss or a wrong type.
 */
package com.galvivo.module

import com.galvivo.logger.LoggerImpl

object HiveModuleManager {
    private val initialized = mutableMapOf<String, HiveModule>()

    fun discover(hiveModule: HiveModule): String {
        val moduleName = hiveModule.hiveModuleName
        // The first registration wins: a later module with the same name is ignored, yet its name
        // is still returned.
        if (!initialized.containsKey(moduleName)) {
            initialized[moduleName] = hiveModule
        }
        return moduleName
    }

    /**
     * Finds a module only if it was registered under T's fully qualified class name.
     */
    inline fun <reified T : HiveModule> getHiveModule(): T? {
        return getHiveModule(T::class.java.name) as? T
    }

    // The module registered under hiveModuleName, or null when there is none or it is not a T.
    @JvmName("getHiveModuleOfType")
    inline fun <reified T : HiveModule> getHiveModule(hiveModuleName: String): T? {
        return getHiveModule(hiveModuleName) as? T
    }

    fun getHiveModule(hiveModuleName: String): HiveModule? {
        val module = initialized[hiveModuleName]
        if (module == null) LoggerImpl.d("$hiveModuleName Library not set.")
        return module
    }

    inline fun <reified T : GoogleSignInModule> getGoogleSignInModule(): T? {
        var googleSignInModuleName = T::class.java.name
        return getHiveModule(googleSignInModuleName) as? T
    }
}
