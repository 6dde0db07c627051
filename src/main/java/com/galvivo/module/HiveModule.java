/*
 * Sets the contract each pluggable module meets: a registration name and an optional version map.
 */
package com.galvivo.module;

import java.util.HashMap;
import java.util.Map;

/**
 * A module that registers itself with HiveModuleManager (for example from its Initializer). The
 * manager keys it by getHiveModuleName(), which each module interface fixes to its entry in
 * HiveModuleName, so a module is looked up by the name of the interface it implements.
 * <p>
 * Written in Java so that both the getter form (getHiveModuleName, getVersionInfo) and the
 * property form (hiveModuleName, versionInfo) reach it from Kotlin.
 */
public interface HiveModule {

    /**
     * Each module interface here overrides it with a HiveModuleName constant, so implementations
     * inherit the key.
     */
    String getHiveModuleName();

    /**
     * Module or library name (a ModuleCheckName entry) to version, gathered by ModuleChecker.
     * Empty unless the module reports versions.
     */
    default Map<String, String> getVersionInfo() {
        // A new mutable map on every call, so a caller may add to it without affecting later
        // calls.
        return new HashMap<>();
    }
}
