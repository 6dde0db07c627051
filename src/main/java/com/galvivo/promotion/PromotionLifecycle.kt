/*
 * Forwards host SDK events and activity callbacks to PromotionImpl. Construction registers the
 * object with both HiveLifecycle and HiveActivity. After that, network changes, setup and
 * initialize completion, sign-in, sign-out, configuration changes and activity results each reach
 * the matching PromotionImpl call.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration

import com.galvivo.HiveActivity
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.OnActivityLifecycle

class PromotionLifecycle : OnActivityLifecycle(), HiveLifecycle.HiveLifecycleListener {
    /**
     * Events arrive only after these registrations, so nothing is forwarded before an instance
     * exists.
     */
    init {
        HiveLifecycle.registerHiveLifecycleListeners(this)
        HiveActivity.registerHiveActivityLifecycleListeners(this)
    }

    override fun onNetworkAvailable(isAvailable: Boolean) {
        PromotionImpl.onNetworkAvailable(isAvailable)
    }

    /**
     * Both setup and initialize completion call initialize(), so it can run once for each event.
     */
    override fun onSetupFinished() {
        PromotionImpl.initialize()
    }

    override fun onInitializeFinished() {
        PromotionImpl.initialize()
    }

    override fun onSignIn(hiveAccount: HiveLifecycle.HiveAccount) {
        PromotionImpl.apply {
            // Set before updatePromotionData and requestLogin so both already see a signed-in
            // state.
            progressedLogin = true
            updatePromotionData()

            requestLogin()
        }
    }

    override fun onSignOut() {
        // Sign-out only clears the flag and sends no request.
        PromotionImpl.progressedLogin = false
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        PromotionImpl.onConfigurationChanged(activity, newConfig)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        PromotionImpl.onActivityResult(activity, requestCode, resultCode, data)
    }
}
