/*
 * Property store located under the cache directory's hive subfolder.
 */
package com.galvivo.core

class CacheProperty(
    fileName: String,
    fixedKey:Boolean = false
): Property(fileName, HiveCoreInitializer.initContext.cacheDir.path + "/hive", fixedKey)
