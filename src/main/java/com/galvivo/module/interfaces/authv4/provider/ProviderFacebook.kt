/*
 * Fixes this sign-in provider's registration name and gives other modules one extra call, a share
 * dialog that needs a live Activity.
 */
package com.galvivo.module.interfaces.authv4.provider

import android.app.Activity
import android.net.Uri
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

interface ProviderFacebook : HiveModule {

    override fun getHiveModuleName(): String
        = HiveModuleName.AuthV4_Provider_Facebook

    /**
     * Shares contentUrl with the hashtag through the Facebook share dialog.
     */
    fun shareDialog(activity: Activity, contentUrl: Uri, hashtag: String)
}
