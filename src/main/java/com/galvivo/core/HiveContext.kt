/*
 * Holds the context used to load localized resources and can swap it for one whose configuration
 * carries a requested language. If no resource context was set, it falls back to the application
 * context stored by HiveCoreInitializer, and setting one also fills that fallback when it was
 * never stored.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import java.util.Locale

@SuppressLint("StaticFieldLeak")
object HiveContext {

    /**
     * get context for local resource, applicationContext or wrapped activity,fragment
     * */
    private var resourceContextField: Context? = null
    /**
     * Reading this before either the setter or the initializer has run throws, because initContext
     * is lateinit.
     */
    var resourceContext: Context
        get() = resourceContextField ?: HiveCoreInitializer.initContext
        set(value) {
            resourceContextField = value
            // Only seeds the fallback when it is still unset, but the initializer's create assigns
            // it unconditionally.
            if (!HiveCoreInitializer.isInitContextInitialized)
                HiveCoreInitializer.initContext = value.applicationContext
        }

    fun updateLocale(language: String): Context {
        if (language.isEmpty()) {
            Logger.coreLog("language is empty")
        } else {
            resourceContext = wrap(resourceContext, language)
        }
        return resourceContext
    }

    private fun Configuration.getSystemLocale(): Locale {
        return locales.get(0)!!
    }

    private fun Configuration.setSystemLocale(locale: Locale) {
        setLocale(locale)
    }

    fun wrap(context: Context, locale: Locale): Context {
        val configuration = Configuration(context.resources.configuration)

        // A matching locale returns the same context, so repeated calls with one language create
        // no new context.
        return if (configuration.getSystemLocale() == locale) context else {
            configuration.setSystemLocale(locale)
            context.createConfigurationContext(configuration)
        }
    }

    fun wrap(context: Context, language: String): Context {
        // The two script tags map to the Chinese constants, and any other string, such as "fr",
        // becomes a locale with no country.
        return when (language) {
            "zh-hans" -> wrap(context, Locale.SIMPLIFIED_CHINESE)
            "zh-hant" -> wrap(context, Locale.TRADITIONAL_CHINESE)
            else -> wrap(context, Locale(language))
        }
    }
}
