/*
 * Gives each checked module or library one string constant, so writers and readers of the version
 * map agree on spelling. Constant names only mirror their values; at run time only the values
 * count.
 */
package com.galvivo.module

/**
 * Keys of the version map that ModuleChecker gathers (HiveModule.getVersionInfo and the bundled
 * libraries). Each value is the name in lower case with '-' for '_'; the SDK's own modules start
 * with "hive-", which is how ModuleChecker tells them from outside libraries.
 */
object ModuleCheckName {
    // SDK modules
    const val hive_Analytics_Adjust = "hive-analytics-adjust"
    const val hive_Authv4_Facebook = "hive-authv4-facebook"
    const val hive_Authv4_Google_Inappupdate = "hive-authv4-google-inappupdate"
    const val hive_Authv4_Google_Recaptcha = "hive-authv4-google-recaptcha"
    const val Hive_Authv4_Google_Signin = "hive-authv4-google-signin"
    const val hive_Authv4_Hive_Membership = "hive-authv4-hive-membership"
    const val hive_Core = "hive-core"
    /**
     * hive_Iapv4, hive_Iapv4_Google and hive_Iapv4_Repayment all start with "hive-iapv4", so a
     * test on that prefix matches all three.
     */
    const val hive_Iapv4 = "hive-iapv4"
    const val hive_Iapv4_Google = "hive-iapv4-google"
    const val hive_Iapv4_Repayment = "hive-iapv4-repayment"
    const val hive_Promotion = "hive-promotion"
    const val hive_Promotion_Google_Inappreview = "hive-promotion-google-inappreview"
    const val hive_Protocol = "hive-protocol"
    const val hive_Push_Google_Fcm = "hive-push-google-fcm"
    /**
     * A new SDK module needs a value starting with "hive-" to be told apart from outside
     * libraries.
     */
    const val hive_Ui = "hive-ui"

    // Outside libraries
    const val adjust_Sdk = "adjust-sdk"
    const val androidx_Appcompat = "androidx-appcompat"
    const val androidx_Browser = "androidx-browser"
    const val androidx_Cardview = "androidx-cardview"
    const val androidx_Core = "androidx-core"
    const val androidx_Emoji2 = "androidx-emoji2"
    /**
     * Example of the naming rule: androidx_Lifecycle_Livedata, lowercased with '_' turned to '-',
     * gives "androidx-lifecycle-livedata".
     */
    const val androidx_Lifecycle_Livedata = "androidx-lifecycle-livedata"
    const val androidx_Lifecycle_Runtime = "androidx-lifecycle-runtime"
    const val androidx_Lifecycle_Viewmodel = "androidx-lifecycle-viewmodel"
    const val androidx_Recyclerview = "androidx-recyclerview"
    const val androidx_Startup = "androidx-startup"
    /**
     * billing_Client and the play_Services_ entries lack the "hive-" start, so they are counted
     * among outside libraries.
     */
    const val billing_Client = "billing-client"
    const val facebook_Common = "facebook-common"
    const val facebook_Core = "facebook-core"
    const val facebook_Graphapi = "facebook-graphapi"
    const val facebook_Login = "facebook-login"
    const val facebook_Share = "facebook-share"
    const val firebase_Messaging = "firebase-messaging"
    const val google_Play_Appupdate = "google-play-appupdate"
    const val google_Play_Review = "google-play-review"
    /**
     * The two coroutine libraries get separate keys, so each reports its own version.
     */
    const val kotlinx_Coroutines_Android = "kotlinx-coroutines-android"
    const val kotlinx_Coroutines_Core = "kotlinx-coroutines-core"
    const val play_Services_Ads_Identifier = "play-services-ads-identifier"
    const val play_Services_Analytics = "play-services-analytics"
    const val Play_Services_Auth = "play-services-auth"
    const val play_Services_Recaptcha = "play-services-recaptcha"
}
