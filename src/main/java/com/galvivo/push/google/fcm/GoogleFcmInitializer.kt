/*
 * Works as an androidx.startup hook. It registers the FCM module with HiveModuleManager and adds
 * an Fcm instance, built on the application context, to PushImpl's remote push list. dependencies
 * makes the core and base initializers run first.
 */
package com.galvivo.push.google.fcm

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.push.GoogleFcm
import com.galvivo.push.PushImpl

class GoogleFcmInitializer : Initializer<GoogleFcmInitializer>, GoogleFcm {
    override fun create(context: Context): GoogleFcmInitializer {
        HiveModuleManager.discover(this)
        PushImpl.addRemotePushInstance(Fcm(context.applicationContext, PushImpl.RemotePushType.FCM))
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java
    )

    /**
     * Returns fixed version strings keyed by the module names from ModuleCheckName.
     */
    override fun getVersionInfo(): Map<String, String> {
        val versions = HashMap<String, String>()
        with(ModuleCheckName) {
            versions[hive_Push_Google_Fcm] = "26.4.0"
            runCatching {
                versions[firebase_Messaging] = "24.1.2"
            }
        }

        return versions
    }
}
