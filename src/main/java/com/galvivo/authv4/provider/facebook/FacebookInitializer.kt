/*
 * Startup initializer that runs after the core and base initializers, registers a
 * HiveModuleFacebook with the module manager and adds a lifecycle listener. Naming
 * AuthV4ProviderFacebook and SocialV4ProviderFacebook as bare expressions forces those objects to
 * initialize, at creation and again in both callbacks. When setup finishes and ageGateU13 is
 * false, it turns on automatic app-event logging and advertiser ID collection in the Facebook SDK.
 */
package com.galvivo.authv4.provider.facebook

import android.content.Context
import androidx.startup.Initializer
import com.facebook.FacebookSdk
import com.galvivo.authv4.provider.AuthV4ProviderFacebook
import com.galvivo.base.HiveInitializer
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.social.provider.SocialV4ProviderFacebook
import com.galvivo.standalone.HiveLifecycle

/**
 * Load Facebook provider
 */
class FacebookInitializer : Initializer<FacebookInitializer> {
    private fun getProviderFacebook() {
        AuthV4ProviderFacebook
        SocialV4ProviderFacebook
    }

    /**
     * Listing these initializers makes the startup library run them before create() here, so the
     * core and base modules exist when discover() and the lifecycle registration are called.
     */
    override fun dependencies(): List<Class<out Initializer<*>>?> {
        return listOf(
            HiveCoreInitializer::class.java,
            HiveInitializer::class.java
        )
    }

    override fun create(context: Context): FacebookInitializer {
        getProviderFacebook()
        HiveModuleManager.discover(HiveModuleFacebook())
        HiveLifecycle.registerHiveLifecycleListeners(object : HiveLifecycle.HiveLifecycleListener {
            override fun onSetupFinished() {
                // touch the provider objects so they are loaded
                AuthV4ProviderFacebook
                SocialV4ProviderFacebook
                // With the under-13 age gate on, both SDK flags are left as they are; each setter
                // is called only when its flag is currently off.
                if (Configuration.ageGateU13.not()) {
                    if (FacebookSdk.getAutoLogAppEventsEnabled().not()) {
                        FacebookSdk.setAutoLogAppEventsEnabled(true)
                    }
                    if (FacebookSdk.getAdvertiserIDCollectionEnabled().not()) {
                        FacebookSdk.setAdvertiserIDCollectionEnabled(true)
                    }
                }
            }

            override fun onInitializeFinished() {
                AuthV4ProviderFacebook
                SocialV4ProviderFacebook
            }
        })
        return this
    }
}
