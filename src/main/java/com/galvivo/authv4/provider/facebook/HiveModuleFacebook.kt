/*
 * Facebook provider module that reports version strings and opens the Facebook share dialog for a
 * link with a hashtag. getVersionInfo always contains the fixed module version; the SDK-derived
 * entries are added one by one.
 */
package com.galvivo.authv4.provider.facebook

import android.app.Activity
import android.net.Uri
import com.facebook.FacebookSdk
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.facebook.share.widget.ShareDialog

internal class HiveModuleFacebook : ProviderFacebook {
    override fun getVersionInfo(): MutableMap<String, String> {
        val map: MutableMap<String, String> = HashMap()
        map.put(ModuleCheckName.hive_Authv4_Facebook, "26.4.0")

        // Each SDK call is wrapped separately, so if it throws, only that key is missing and the
        // map is still returned; the four SDK-module keys all hold the same getSdkVersion() value.
        runCatching { map.put(ModuleCheckName.facebook_Core, FacebookSdk.getSdkVersion()) }
        runCatching { map.put(ModuleCheckName.facebook_Common, FacebookSdk.getSdkVersion()) }
        runCatching { map.put(ModuleCheckName.facebook_Login, FacebookSdk.getSdkVersion()) }
        runCatching { map.put(ModuleCheckName.facebook_Share, FacebookSdk.getSdkVersion()) }
        runCatching { map.put(ModuleCheckName.facebook_Graphapi, FacebookSdk.getGraphApiVersion()) }

        return map
    }

    override fun shareDialog(activity: Activity, contentUrl: Uri, hashtag: String) {
        // When the dialog cannot show link content, the call returns without any dialog or
        // callback.
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val facebookShareDialog = ShareDialog(activity)
            val shareHashtag: ShareHashtag =
                ShareHashtag.Builder().setHashtag(hashtag).build()
            val linkContent: ShareLinkContent =
                ShareLinkContent.Builder().setShareHashtag(shareHashtag).setContentUrl(contentUrl)
                    .build()
            facebookShareDialog.show(linkContent)
        }
    }
}
