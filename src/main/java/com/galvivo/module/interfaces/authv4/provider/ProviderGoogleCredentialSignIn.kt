/*
 * Declares a sign-in provider module type that inherits every member of GoogleSignInModule and
 * only fixes the name getHiveModuleName reports to AuthV4_Provider_Google_Credential_SignIn.
 */
package com.galvivo.module.interfaces.authv4.provider

import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.HiveModuleName

/**
 * Google sign-in through the credential manager; preferred over [ProviderGoogleSignIn] when both
 * are present.
 */
interface ProviderGoogleCredentialSignIn : GoogleSignInModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Google_Credential_SignIn
}
