package com.galvivo.module

/**
 * HiveModuleManager looks this module up by the implementing class's full name. hiveModuleName
 * must equal that name for the lookup to find it.
 */
interface GoogleSignInModule : HiveModule {
    val googleAppId: String
    val googleServerClientId: String?

    interface GoogleAccount {
        val email: String?
        val displayName: String?
        val photoUrl: String?
        val serverAuthCode: String?
        val openId: String?

        /**
         * Google Open Id와 Token을 확인합니다.
         * Open Id (Subject)
         * Open Id Token (ID Token)
         */
        val openIdToken: String?
    }

    //Login Code From Mobile (Email is Option)
    fun signIn(callback: (Boolean, String, GoogleAccount?) -> Unit)

    //Login Silently
    fun silentSignIn(callback: (Boolean, String, GoogleAccount?) -> Unit)

    //Logout
    fun signOut(callback: (Boolean, String) -> Unit)

    /**
     * Null until an account has signed in.
     */
    val currentAccount: GoogleAccount?
    fun setRequestEmail(RequestEmail: Boolean)
    fun setRequestServerAuthCode(requestServerAuthCode: Boolean)
}
