/*
 * Caches one Property and one CacheProperty per file name, so repeated calls for the same name
 * share one instance and one in-memory map. Whether an instance uses the fixed key is set only
 * when it is first created, from Configuration's cloud flag.
 */
package com.galvivo.core

import android.content.Context

object PropertyManager {
    private val propertyMap: MutableMap<String, Property> = mutableMapOf()
    private val cachePropertyMap: MutableMap<String, CacheProperty> = mutableMapOf()

    fun getCacheInstance(fileName: String): CacheProperty {
        if (cachePropertyMap[fileName] == null) {
            val cache = if (Configuration.isRunningInFacebookCloud) {
                Logger.coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", Logger.LogType.Debug)
                CacheProperty(fileName, fixedKey = true)
            } else {
                CacheProperty(fileName)
            }
            cachePropertyMap[fileName] = cache
        }
        // The entry was stored just above if it was absent, so !! does not fail here.
        return cachePropertyMap[fileName]!!
    }

    fun getInstance(fileName: String): Property {
        if(propertyMap[fileName] == null){
            val property = if (Configuration.isRunningInFacebookCloud) {
                Logger.coreLog("PropertyManager.getInstance() isRunningInFacebookCloud true.", Logger.LogType.Debug)
                Property(fileName, fixedKey = true)
            } else {
                Property(fileName)
            }
            propertyMap[fileName] = property
        }
        return propertyMap[fileName]!!
    }

    fun getInstance(context: Context, fileName: String) : Property{
        // Sets the init context before construction because Property's default pathName reads
        // initContext.filesDir. For a name that is already cached, only the context is updated,
        // and the existing instance and its path are returned.
        HiveCoreInitializer.initContext = context.applicationContext
        return getInstance(fileName)
    }
}
