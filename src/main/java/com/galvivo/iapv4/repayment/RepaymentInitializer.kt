/*
 * Registers the repayment module with the module manager when androidx.startup runs this
 * initializer, after the three initializers listed in dependencies. It forwards showRepayment to a
 * new Repayment built for the given activity and account.
 */
package com.galvivo.iapv4.repayment

import android.app.Activity
import android.content.Context

import androidx.startup.Initializer

import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.iapv4.IapV4Initializer
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.ModuleCheckName
import com.galvivo.standalone.HiveLifecycle

// hiveModuleName comes from the module interface's default implementation
class RepaymentInitializer : Initializer<RepaymentInitializer>, com.galvivo.module.interfaces.iapv4.Repayment {
    /**
     * Reports the module version under its module check name; the version string is fixed here.
     */
    override fun getVersionInfo(): Map<String, String> =
        hashMapOf(ModuleCheckName.hive_Iapv4_Repayment to "26.4.0")

    override fun create(context: Context): RepaymentInitializer {
        // Hands this instance to the module manager for discovery, then returns that same object
        // as the initialization result.
        HiveModuleManager.discover(this)
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = listOf(
        HiveCoreInitializer::class.java,
        HiveInitializer::class.java,
        IapV4Initializer::class.java
    )

    override fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, startGameListener: () -> Unit) {
        Repayment(activity, account).show(startGameListener)
    }
}
