/*
 * Plugs the Google Play market module into androidx.startup. The Hive core, base and IAPv4
 * initializers run first, and create then hands this instance to HiveModuleManager.discover.
 * PlayStore is exposed as the market implementation. Version reporting reads the billing client
 * version from a billing.properties resource on the classpath.
 */
package com.galvivo.iapv4.market.google

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.HiveActivity
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.BaseMarketAPI
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.iapv4.IapV4Module
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import java.util.Properties

internal class PlayStoreInitializer : Initializer<PlayStoreInitializer>, MarketGoogle, IapV4Module {
    override fun create(context: Context): PlayStoreInitializer {
        // By the time this runs, the three initializers named in dependencies have already
        // completed.
        HiveModuleManager.discover(this)
        return this
    }

    override val marketModuleInstance: BaseMarketAPI
        get() = PlayStore

    /**
     * androidx.startup initializes every listed class before calling create, so discovery sees the
     * core and IAPv4 modules already set up.
     */
    override fun dependencies(): List<Class<out Initializer<*>>> =
        listOf(HiveCoreInitializer::class.java, HiveInitializer::class.java, IapV4Initializer::class.java)

    override fun getVersionInfo(): MutableMap<String, String> {
        val info = HashMap<String, String>()
        info[ModuleCheckName.hive_Iapv4_Google] = "26.4.0"
        try {
            val properties = Properties()
            // The class loader comes from HiveActivity.recentActivity, not from a Context. A
            // missing activity, a missing resource (a null stream makes Properties.load throw) or
            // any other failure lands in the catch.
            properties.load(HiveActivity.recentActivity.classLoader.getResourceAsStream("billing.properties"))
            info[ModuleCheckName.billing_Client] = properties.getProperty("version")
        } catch (e: Throwable) {
            // the billing client version is left out when it cannot be read
        }
        return info
    }

    override fun getGoogleBillingVersion(context: Context): String {
        return try {
            val properties = Properties()
            // The caller's Context class loader is used here. Any failure returns the string
            // "imported" instead of throwing.
            properties.load(context.classLoader.getResourceAsStream("billing.properties"))
            properties.getProperty("version")
        } catch (e: Throwable) {
            "imported"
        }
    }
}
