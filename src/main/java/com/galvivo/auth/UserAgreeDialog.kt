/*
 * Opens the agreement flow from an Intent and closes itself at once, leaving the agreement screen
 * it launches to record the answer.
 */
package com.galvivo.auth

import android.app.Activity
import android.os.Bundle
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.HiveUiActivity

/**
 * The stand-alone agreement screen of the auth v1 style. It reads the agreement from its extras
 * ("agreement_version", "url", "agreement_ex_url") and hands it to the same agreement screen that
 * processAgreementShowing opens, so the result is recorded the same way.
 */
class UserAgreeDialog : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing "agreement_version" extra becomes -1, and a missing "url" or
        // "agreement_ex_url" becomes null.
        val agreement = AuthV4Impl.Agreement(
            "",
            ConfigurationImpl.hiveCountry,
            true,
            AuthV4Impl.Agreement.ViewMode.REQUIRE,
            "terms",
            intent.getStringExtra("url"),
            "",
            intent.getIntExtra("agreement_version", -1),
            "",
            "",
            intent.getStringExtra("agreement_ex_url")
        )
        HiveUiActivity.launch(this, ProcessAgreementLifecycle(arrayListOf(agreement)))
        // Finishing right after the launch keeps this empty activity from staying under the
        // agreement screen.
        finish()
    }
}
