/*
 * Opens social dialogs for other modules in two ways. One goes by subpath and returns a status at
 * once; the other goes by dialog type and vid and answers only through its listener.
 */
package com.galvivo.module.interfaces

import com.galvivo.SocialHive
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The part of SocialHive that other modules reach through HiveModuleManager
 *
 * [SocialHive]
 */
interface HiveSocial : HiveModule {

    /**
     * Opens the dialog at subpath. Returns 0 once the dialog is requested, another number when it
     * cannot be shown.
     */
    fun showHiveDialog(subpath: String, listener: SocialHive.ShowHiveDialogDataListener): Int

    /**
     * additionalInfo is the only argument that may be null.
     */
    fun showHiveDialog(
        hiveDialogType: SocialHive.HiveDialogType,
        vid: String,
        additionalInfo: String?,
        listener: SocialHive.ShowHiveDialogListener
    )

    override fun getHiveModuleName(): String = HiveModuleName.Social
}
