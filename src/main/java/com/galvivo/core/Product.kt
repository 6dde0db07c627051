/*
 * Reads facts about the host app from the init context and its PackageManager: label, package
 * name, version name, version code and manifest meta-data values. Each package lookup uses the
 * flags-object API on Android 13 (TIRAMISU) and above and the int-flag API below it. All lookups
 * except getApplicationName log errors and return null, or -1 for the version code, instead of
 * throwing.
 */
package com.galvivo.core

import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

object Product {
    fun getApplicationName(): String {
        // A labelRes of 0 means the label is not a string resource, so an empty name is returned
        // instead of calling getString.
        return with(HiveCoreInitializer.initContext.applicationInfo.labelRes) {
            if (this == 0)
                ""
            else
                HiveCoreInitializer.initContext.getString(this)
        }
    }


    fun getAppIdentifier(): String? {
        return try {
            HiveCoreInitializer.initContext.packageName
        } catch (e: Exception) {
            Log.w("Hive", "[Product] getAppIdentifier() e: ${e.message}")
            return null
        }
    }

    fun getBuildVersion(): String? {
        return try {
            val pInfo =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(HiveCoreInitializer.initContext.packageName, PackageManager.PackageInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION")
                    HiveCoreInitializer.initContext.packageManager.getPackageInfo(HiveCoreInitializer.initContext.packageName, 0)
                }
            // versionName is itself nullable when the manifest declares none, so null can come
            // back without any error.
            pInfo.versionName
        } catch (e: Exception) {
            Logger.coreLog("[Product] getBuildVersion() e: ${e.message}", Logger.LogType.Warning)
            return null
        }
    }

    fun getAppVersionCode(): Long {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                HiveCoreInitializer.initContext.packageManager.getPackageInfo(HiveCoreInitializer.initContext.packageName, PackageManager.PackageInfoFlags.of(0)).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // On API 28 and above longVersionCode includes the major version bits.
                        // Older releases only have the int versionCode, which is widened to Long.
                        it.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        it.versionCode.toLong()
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                HiveCoreInitializer.initContext.packageManager.getPackageInfo(HiveCoreInitializer.initContext.packageName, 0).let {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        it.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        it.versionCode.toLong()
                    }
                }
            }
        } catch (e: Exception) {
            Logger.coreLog("[Product] getAppVersionCode() e: ${e.message}", Logger.LogType.Warning)
            // -1 tells callers that the package info could not be read.
            return -1
        }
    }


    /**
     * Looks up a string from the app's manifest meta-data by key. A missing key yields null from
     * getString, while a missing meta-data bundle fails on access and becomes null through the
     * catch.
     */
    fun getValue(name: String): String? {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                    HiveCoreInitializer.initContext.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                HiveCoreInitializer.initContext.packageManager.getApplicationInfo(
                    HiveCoreInitializer.initContext.packageName,
                    PackageManager.GET_META_DATA
                )
            }.metaData.getString(name)
        } catch (e: Exception) {
            Logger.coreLog("[Product] getValue(name: $name) e: ${e.message}", Logger.LogType.Warning)
            null
        }
    }
}
