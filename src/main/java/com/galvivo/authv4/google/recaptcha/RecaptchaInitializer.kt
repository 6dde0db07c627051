/*
 * Registers a Google Recaptcha module with HiveModuleManager at app startup through
 * androidx.startup, after the Hive core and base initializers have run.
 */
package com.galvivo.authv4.google.recaptcha

import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

/**
 * Recaptcha 설치를 위한 Initializer
 *
 */
class RecaptchaInitializer : Initializer<RecaptchaInitializer> {
    override fun create(context: Context): RecaptchaInitializer {
        // Returns the initializer itself, because no separate component is produced.
        HiveModuleManager.discover(HiveModuleGoogleRecaptcha())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java)
    }
}
