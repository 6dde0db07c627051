/*
 * Offers other modules only the pause hook of analytics, under the key HiveModuleName.Analytics.
 */
package com.galvivo.module.interfaces

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The part of Analytics that other modules reach through HiveModuleManager
 */
interface HiveAnalytics : HiveModule {

    /**
     * The host activity went to the background (or the process is going away).
     */
    fun onPause(activity: Activity)

    /**
     * Fixed in the interface, so any implementation registers under the same key.
     */
    override fun getHiveModuleName(): String = HiveModuleName.Analytics
}
