/*
 * Both show calls need an Activity and a non-null listener but accept a null
 * Analytics.ConsentMode. defaultPrivacyPolicyUrl is a read-write property that callers may
 * replace.
 */
package com.galvivo.module.interfaces.analytics

import android.app.Activity
import com.galvivo.Analytics
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The consent-mode module: shows the consent screen and reports each consent status.
 */
interface ConsentMode : HiveModule {

    /**
     * The privacy policy shown when the request names none.
     */
    var defaultPrivacyPolicyUrl: String

    /**
     * Unlike showConsentModeIfRequire, it takes no showDefaultCmp flag.
     */
    fun showConsentMode(
        context: Activity,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    )

    /**
     * Shows the screen only when consent is still to be asked (with showDefaultCmp, also the
     * default consent platform's screen).
     */
    fun showConsentModeIfRequire(
        context: Activity,
        showDefaultCmp: Boolean,
        consentMode: Analytics.ConsentMode?,
        listener: Analytics.ConsentModeListener
    )

    /**
     * Registered under its own name, apart from the Analytics entry of HiveAnalytics, so the
     * manager keys them separately.
     */
    override fun getHiveModuleName(): String = HiveModuleName.Analytics_Consent_Mode
}
