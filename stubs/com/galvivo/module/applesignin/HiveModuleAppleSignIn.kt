// Stand-in for the Sign in with Apple module (the module that implements ProviderAppleSignIn over Apple's web
// sign-in; it ships apart from this code and needs Apple's service). Login is the device's account picker for
// Apple accounts (DeviceAccount); the authorization code it answers stands for the account picked, so the
// server's exchange of the code gives that account's user each time. The service id and the redirect URI
// registered with it are the signinwithapple provider's serviceid and redirecturi in hive_config.xml.
package com.galvivo.module.applesignin

import android.app.Activity
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn
import com.galvivo.module.standin.DeviceAccount
import com.galvivo.module.standin.StandInInitializer

class HiveModuleAppleSignIn : ProviderAppleSignIn {
    private val config get() = ConfigurationImpl.getProviderFromHiveConfig("signinwithapple")

    override val appleSignInServiceId: String get() = config.optString("@serviceid")
    override val appleSignInUrlDefinedRedirectUri: String get() = config.optString("@redirecturi")

    override fun login(activity: Activity, callback: (authorizationCode: String, errorCode: String) -> Unit) =
        DeviceAccount.pick(activity, ACCOUNT_TYPE) { account ->
            if (account == null) callback("", DeviceAccount.CANCELLED)
            else callback("code-" + account.userId, "")
        }

    companion object {
        const val ACCOUNT_TYPE = "com.apple.id"
    }
}

class AppleSignInInitializer : StandInInitializer({ HiveModuleAppleSignIn() })
