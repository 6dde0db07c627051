/*
 * Declares a sign-in provider module type that inherits GoogleSignInModule unchanged and only
 * fixes its reported module name to AuthV4_Provider_Google_SignIn.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleName

/**
 * Google sign-in through the Google sign-in client.
 */
interface ProviderGoogleSignIn : GoogleSignInModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Google_SignIn
}
