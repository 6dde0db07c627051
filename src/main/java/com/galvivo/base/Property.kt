/*
 * Wraps a key-value store from PropertyManager whose file depends on Configuration.zone, and
 * reloads it whenever the zone differs from the one last loaded. Every public accessor is
 * synchronized and calls checkZoneAndLoad first, so each read or write goes to the store for the
 * current zone. Loading builds the file name, fetches the store, imports values from a legacy
 * encrypted file through migration, then moves an older device id key to hlc.did through
 * migrationDid. setValue and removeValue never call write themselves; callers persist changes with
 * writeProperties.
 */
package com.galvivo.base

import android.content.Context
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.core.PropertyManager
import com.galvivo.core.configuration.HiveZoneType
import com.galvivo.ui.Resource
import java.io.File
import java.util.Properties

open class Property(val propertiesFileName: String) {

    companion object {
        private const val sdkFileName = "hivesdkv4config.dat"
        /**
         * Created once, on first access, for the SDK config file name.
         */
        val INSTANCE: Property by lazy { Property(sdkFileName) }
    }

    /**
     * When true the zone value is prefixed, so with file "a.dat" the loaded name is
     * "<zone>_a.dat".
     */
    var isPrefixFileName = true
    private lateinit var properties: com.galvivo.core.Property
    /**
     * Zone the current store was loaded for; null forces a reload on the next access.
     */
    private var lastZoneType: HiveZoneType? = null

    private fun checkZoneAndLoad() {
        // Reloading is skipped only when a store exists and the zone is unchanged.
        if (isPropertiesInitialized() && lastZoneType == Configuration.zone) return
        lastZoneType = Configuration.zone
        properties = loadProperties()
    }

    private fun isPropertiesInitialized(): Boolean {
        return ::properties.isInitialized
    }

    private fun migration(property: com.galvivo.core.Property, name: String): com.galvivo.core.Property {
        val context = HiveCoreInitializer.initContext
        // The name passed in is already zone-prefixed, so an SDK config name maps to the zone's
        // legacy file "<zone>_Hivev2Prop.dat", while any other name is looked up unchanged.
        val propName = if (name.endsWith(sdkFileName))
            "${Configuration.zone.value}_Hivev2Prop.dat"
        else name

        if (Resource.isExistFile(context, propName)) {
            val tempProperties = Properties()
            try {
                val file = File(context.filesDir, propName)
                val readData = String(Resource.readFile(file) ?: "".toByteArray())
                // A blank legacy file is left on disk and the store is returned as is.
                if (readData.isBlank()) return property

                Logger.d("[Property Migration] : $propName")

                // Legacy data is encrypted with the MD5 hash of the Android ID (or the file name as fallback)
                val userKey = Android.internalGetAndroidId() ?: propName
                val decryptData = Crypto.decryptAES(
                    com.galvivo.core.Crypto.HashType.MD5,
                    Crypto.createHash(com.galvivo.core.Crypto.HashType.MD5, userKey.toByteArray()),
                    readData
                )

                tempProperties.load(decryptData.toByteArray().inputStream())
                tempProperties.stringPropertyNames().forEach { key ->
                    val value = tempProperties.getProperty(key)
                    // Blank legacy values are skipped, so they never overwrite entries already in
                    // the store.
                    if (!value.isNullOrBlank()) {
                        property[key] = value
                        Logger.d("[Property Migration] [$propName]: $key, $value")
                    }
                }
                // The legacy file is deleted only after the merged store is written, so a failed
                // write leaves it in place for the next load to retry.
                if (property.write()) {
                    tempProperties.clear()
                    file.delete()
                    Logger.d("[Property Migration] Complete.")
                } else {
                    Logger.e("[Property Migration] Failed.")
                }
            } catch (e: Exception) {
                // A read, decrypt or parse failure is only logged; values copied before the
                // failure stay in the store unwritten.
                Logger.w("[Property] migration() \ne: ${e.message}")
            }
        }
        return property
    }

    private fun migrationDid(property: com.galvivo.core.Property): com.galvivo.core.Property {
        if (property.fileName.endsWith(sdkFileName)) {
            val hlcDid = property["hlc.did"]
            // An existing hlc.did wins; otherwise authv4.did takes precedence over auth.did, and
            // the chosen old key is removed and the store written.
            if (!hlcDid.isNullOrBlank()) return property
            Logger.d("[Property] migrationDid")
            val did = property["authv4.did"]
            val oldDid = property["auth.did"]
            if (!did.isNullOrBlank()) {
                property["hlc.did"] = did
                property.remove("authv4.did")
                property.write()
            } else if (!oldDid.isNullOrBlank()) {
                property["hlc.did"] = oldDid
                property.remove("auth.did")
                property.write()
            }
        }
        return property
    }

    @Synchronized
    fun deletePropertyFile(): Boolean {
        checkZoneAndLoad()
        return if (properties.delete()) {
            // Clearing the zone makes the next access load a fresh store.
            lastZoneType = null
            true
        } else {
            false
        }
    }

    @Synchronized
    open fun loadProperties(context: Context? = null): com.galvivo.core.Property {
        val fileName = if (isPrefixFileName) {
            "${Configuration.zone.value}_$propertiesFileName"
        } else {
            propertiesFileName
        }
        val newProperty = if (context == null) {
            PropertyManager.getInstance(fileName)
        } else {
            // A supplied context replaces the shared init context, which migration reads
            // afterwards.
            HiveCoreInitializer.initContext = context.applicationContext
            PropertyManager.getInstance(context, fileName)
        }
        // migration runs first, so a device id imported from the legacy file can then be moved by
        // migrationDid.
        return migrationDid(migration(newProperty, fileName))
    }

    @Synchronized
    fun getValue(name: String): String? {
        checkZoneAndLoad()
        return properties[name]
    }

    @Synchronized
    fun getValue(name: String, defValue: String): String {
        checkZoneAndLoad()
        return properties[name] ?: defValue
    }

    @Synchronized
    fun setValue(
        name: String,
        value: String?,
        saveOption: PropertySaveOption = PropertySaveOption.SaveEmptyString
    ): Boolean {
        checkZoneAndLoad()
        if (value == null) {
            return when (saveOption) {
                PropertySaveOption.NotSave -> {
                    false
                }
                PropertySaveOption.SaveEmptyString -> {
                    properties[name] = ""
                    true
                }
            }
        }
        properties[name] = value
        return true
    }

    @Synchronized
    fun removeValue(name: String): Boolean {
        checkZoneAndLoad()
        // Returns true whether or not the key existed.
        return properties.apply { remove(name) }.run { true }
    }

    @Synchronized
    fun writeProperties(): Boolean {
        checkZoneAndLoad()
        return properties.write()
    }

    /**
     * Decides what setValue does with a null value: NotSave leaves the store untouched and returns
     * false, while SaveEmptyString stores "" and returns true.
     */
    enum class PropertySaveOption {
        NotSave,
        SaveEmptyString,
    }
}
