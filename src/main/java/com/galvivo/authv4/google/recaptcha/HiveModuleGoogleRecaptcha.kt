/*
 * Exposes reCAPTCHA through the GoogleRecaptcha module interface. It reports this module's version
 * together with the bundled reCAPTCHA library version, which it reads from a properties resource.
 * It forwards token requests to the Recaptcha object, and any exception thrown while starting a
 * request becomes a -4 result with no token.
 */
package com.galvivo.authv4.google.recaptcha

import androidx.annotation.AnyThread
import com.galvivo.HiveActivity
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import java.util.HashMap
import java.util.Properties

class HiveModuleGoogleRecaptcha : GoogleRecaptcha {
    override fun getHiveModuleName(): String = super.getHiveModuleName()

    override fun getVersionInfo(): MutableMap<String, String> {
            val result: MutableMap<String, String> = HashMap()
            val moduleCheckName = ModuleCheckName
            result.put(moduleCheckName.hive_Authv4_Google_Recaptcha, "26.4.0")
            // If the resource is missing or cannot be read, the empty catch swallows the error,
            // and the map then holds only the module's own entry.
            try {
                val properties = Properties()
                properties.load(HiveActivity.recentActivity.classLoader.getResourceAsStream("recaptcha.properties"))
                result.put(moduleCheckName.play_Services_Recaptcha, properties.getProperty("version"))
            } catch (e: Throwable) { }
            return result
    }

    @AnyThread
    override fun executeRecaptcha(listener: (result: Int, token: String?) -> Unit) {
        try {
            Recaptcha.execute { result, token -> listener(result, token) }
        } catch (t: Throwable) {
            LoggerImpl.w("Execute Recaptcha failed: $t")
            listener(-4, null)
        }
    }
}
