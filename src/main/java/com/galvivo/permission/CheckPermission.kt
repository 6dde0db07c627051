/*
 * Lists the permissions the app's manifest requests that the device rates dangerous and that are
 * not yet granted, in manifest order. Storage read and write permissions join only after
 * setEnableRequestStoragePermission or with SDWRITE set to true, so the switch must be flipped
 * before the call. isChecked is only stored here.
 */
package com.galvivo.permission

import android.content.pm.PackageManager
import android.content.pm.PermissionInfo
import com.galvivo.Configuration
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Platform
import com.galvivo.logger.LoggerImpl

/**
 * The app's runtime permissions that the permission notice explains: the dangerous permissions
 * its manifest requests and that are not granted yet.
 */
@Deprecated("4.16.2, GCPSDK4-906")
object CheckPermission {

    /** Set once the app's permissions have been checked with the user; the notice is then skipped. */
    var isChecked = false

    private var isEnableRequestStoragePermission = false

    private val storagePermissions = setOf(
        android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    )

    /**
     * One-way switch: nothing in this object turns it back off.
     */
    fun setEnableRequestStoragePermission() {
        isEnableRequestStoragePermission = true
    }

    /**
     * Storage permissions count only when enabled by setEnableRequestStoragePermission or by the
     * SDWRITE permission setting.
     */
    fun getShouldShowRationalePermissions(): ArrayList<String> {
        val list = ArrayList<String>()
        val context = HiveCoreInitializer.initContext
        // A failed package lookup is logged and, like a null requestedPermissions array, yields an
        // empty list.
        val requested = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: Exception) {
            LoggerImpl.w("[CheckPermission] getShouldShowRationalePermissions() e: ${e.message}")
            null
        } ?: return list
        // The SDWRITE entry counts only when it equals Boolean true; a missing entry or a string
        // value leaves storage permissions out.
        val withStorage = isEnableRequestStoragePermission ||
            ConfigurationImpl.getPermissions()[Configuration.HIVEPermissionType.SDWRITE] == true

        for (permission in requested) {
            if (permission in storagePermissions && !withStorage) continue
            val isDangerous = try {
                @Suppress("DEPRECATION")
                val protection = context.packageManager.getPermissionInfo(permission, 0).protectionLevel and PermissionInfo.PROTECTION_MASK_BASE
                protection == PermissionInfo.PROTECTION_DANGEROUS
            } catch (e: Exception) {
                false
            }
            if (isDangerous && !Platform.isGrantedPermission(permission)) list.add(permission)
        }
        return list
    }
}
