/*
 * Declares a marker annotation that exists only in source, with a companion that holds one string
 * per module. Each string is the JVM class name of that module's interface, grouped by service:
 * analytics, AuthV4 with its sign-in providers, IapV4 with its markets, push and others, plus one
 * plugin. A String type or parameter can carry the annotation to show that it expects one of these
 * names, and code can compare or key by the companion values. The values are read from class
 * literals when the companion is first initialized, so each string follows the package and name of
 * its interface. After that nothing changes, because every entry is a read-only val.
 */
package com.galvivo.module

import com.galvivo.module.interfaces.GoogleBase
import com.galvivo.module.interfaces.HiveAnalytics
import com.galvivo.module.interfaces.HiveAuth
import com.galvivo.module.interfaces.HiveAuthV4
import com.galvivo.module.interfaces.HiveChat
import com.galvivo.module.interfaces.HiveDataStore
import com.galvivo.module.interfaces.HiveHercules
import com.galvivo.module.interfaces.HiveIapV4
import com.galvivo.module.interfaces.HiveMatchMaking
import com.galvivo.module.interfaces.HivePromotion
import com.galvivo.module.interfaces.HiveSocial
import com.galvivo.module.interfaces.HiveSocialV4
import com.galvivo.module.interfaces.HiveUserEngagement
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.module.interfaces.analytics.ProviderAdjust
import com.galvivo.module.interfaces.analytics.ProviderAirbridge
import com.galvivo.module.interfaces.analytics.ProviderAppsFlyer
import com.galvivo.module.interfaces.analytics.ProviderFirebase
import com.galvivo.module.interfaces.analytics.ProviderSingular
import com.galvivo.module.interfaces.authv4.AdultConfirm
import com.galvivo.module.interfaces.authv4.DeviceManagement
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.module.interfaces.authv4.GoogleRecaptcha
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.module.interfaces.authv4.provider.ProviderAppleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebook
import com.galvivo.module.interfaces.authv4.provider.ProviderFacebookCloudGame
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderGooglePlayGames
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.module.interfaces.authv4.provider.ProviderHiveMembership
import com.galvivo.module.interfaces.authv4.provider.ProviderHuawei
import com.galvivo.module.interfaces.authv4.provider.ProviderLine
import com.galvivo.module.interfaces.authv4.provider.ProviderOppo
import com.galvivo.module.interfaces.authv4.provider.ProviderQq
import com.galvivo.module.interfaces.authv4.provider.ProviderSteam
import com.galvivo.module.interfaces.authv4.provider.ProviderTelegram
import com.galvivo.module.interfaces.authv4.provider.ProviderVivo
import com.galvivo.module.interfaces.authv4.provider.ProviderVk
import com.galvivo.module.interfaces.authv4.provider.ProviderWeChat
import com.galvivo.module.interfaces.authv4.provider.ProviderWeverse
import com.galvivo.module.interfaces.authv4.provider.ProviderX
import com.galvivo.module.interfaces.authv4.provider.ProviderXiaomi
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.module.interfaces.iapv4.market.MarketAmazon
import com.galvivo.module.interfaces.iapv4.market.MarketFacebookCloudGame
import com.galvivo.module.interfaces.iapv4.market.MarketGoogle
import com.galvivo.module.interfaces.iapv4.market.MarketHiveStore
import com.galvivo.module.interfaces.iapv4.market.MarketHuawei
import com.galvivo.module.interfaces.iapv4.market.MarketLebi
import com.galvivo.module.interfaces.iapv4.market.MarketOneStore
import com.galvivo.module.interfaces.iapv4.market.MarketOneStoreV4
import com.galvivo.module.interfaces.iapv4.market.MarketOppo
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung
import com.galvivo.module.interfaces.iapv4.market.MarketVivo
import com.galvivo.module.interfaces.iapv4.market.MarketXiaomi
import com.galvivo.module.interfaces.plugin.C2s
import com.galvivo.module.interfaces.promotion.GoogleInAppReview
import com.galvivo.module.interfaces.push.AmazonAdm
import com.galvivo.module.interfaces.push.FacebookCloudGameA2u
import com.galvivo.module.interfaces.push.GoogleFcm

/**
 * Module names, each the fully qualified class name of the module's interface.
 */
@Target(
    AnnotationTarget.TYPE,
    AnnotationTarget.VALUE_PARAMETER
)
/**
 * SOURCE retention keeps the marker out of compiled class files, so reflection cannot see it at
 * run time. Only the compiler and source-level tools see it, and this declaration does nothing to
 * check that an annotated value really is one of the names below.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class HiveModuleName {

    /**
     * These are plain vals, not const vals, because a class literal's name is not a compile-time
     * constant, so none of them can be used as an annotation argument. With no JvmField or
     * JvmStatic present, Java callers read them through getters on HiveModuleName.Companion.
     * Initializing the companion evaluates every class literal in order, which resolves each
     * imported interface, so all of them must be loadable before any single name can be read.
     */
    companion object {
        // Service
        val Service_Google_Base: String = GoogleBase::class.java.name

        // Service-AgeRange
        val AgeRange_Google_AgeSignals: String = GoogleAgeSignals::class.java.name

        // Service-Analytics
        val Analytics: String = HiveAnalytics::class.java.name

        // Service-Analytics-ConsentMode
        val Analytics_Consent_Mode: String = ConsentMode::class.java.name

        // Service-Analytics-Provider
        val Analytics_Provider_Adjust: String = ProviderAdjust::class.java.name
        /**
         * Each value is Class.getName() of the imported interface: package plus simple name. For
         * example, this one is "com.galvivo.module.interfaces.analytics.ProviderAppsFlyer". Moving or
         * renaming an interface, or renaming classes at build time, changes the string, so any
         * stored or compared name must come from the same build.
         */
        val Analytics_Provider_AppsFlyer: String = ProviderAppsFlyer::class.java.name
        /**
         * Analytics provider interfaces sit in the interfaces.analytics package, so this value is
         * "com.galvivo.module.interfaces.analytics.ProviderFirebase". The segments of the
         * constant's own name play no part in building the string.
         */
        val Analytics_Provider_Firebase: String = ProviderFirebase::class.java.name
        val Analytics_Provider_Singular: String = ProviderSingular::class.java.name
        val Analytics_Provider_Airbridge: String = ProviderAirbridge::class.java.name

        // Service-Auth
        val Auth: String = HiveAuth::class.java.name

        // Service-AuthV4
        val AuthV4: String = HiveAuthV4::class.java.name

        // Service-AuthV4-AdultConfirm
        val AuthV4_Adult_Confirm: String = AdultConfirm::class.java.name

        // Service-AuthV4-DeviceManagement
        val AuthV4_Device_Management: String = DeviceManagement::class.java.name

        // Service-AuthV4-GoogleInAppUpdate
        val AuthV4_Google_InAppUpdate: String = GoogleInAppUpdate::class.java.name

        // Service-AuthV4-GoogleRecaptcha
        val AuthV4_Google_Recaptcha: String = GoogleRecaptcha::class.java.name

        // Service-AuthV4-IdentityVerification
        val AuthV4_Identity_Verification: String = IdentityVerification::class.java.name

        // Service-AuthV4-RealNameVerification
        val AuthV4_Real_Name_Verification: String = RealNameVerification::class.java.name

        // Service-AuthV4-Provider
        val AuthV4_Provider_Apple_SignIn: String = ProviderAppleSignIn::class.java.name
        /**
         * Sign-in providers come from the authv4.provider subpackage, one level below the AuthV4
         * feature interfaces above. AuthV4_Adult_Confirm yields
         * "com.galvivo.module.interfaces.authv4.AdultConfirm", while this entry yields
         * "com.galvivo.module.interfaces.authv4.provider.ProviderFacebook".
         */
        val AuthV4_Provider_Facebook: String = ProviderFacebook::class.java.name
        val AuthV4_Provider_FacebookCloudGame: String = ProviderFacebookCloudGame::class.java.name
        val AuthV4_Provider_Funtap: String = ProviderFuntap::class.java.name
        /**
         * ProviderFuntap and ProviderFuntapAppraisal are two different interfaces, so their
         * strings differ and a lookup keyed by one will not match the other.
         */
        val AuthV4_Provider_Funtap_Appraisal: String = ProviderFuntapAppraisal::class.java.name
        val AuthV4_Provider_Google_PlayGames: String = ProviderGooglePlayGames::class.java.name
        val AuthV4_Provider_Google_SignIn: String = ProviderGoogleSignIn::class.java.name
        /**
         * Play Games, Google Sign-In and Google Credential Sign-In map to three separate
         * interfaces, giving three distinct strings. This one is
         * "com.galvivo.module.interfaces.authv4.provider.ProviderGoogleCredentialSignIn" even
         * though the declaration spans two lines.
         */
        val AuthV4_Provider_Google_Credential_SignIn: String =
            ProviderGoogleCredentialSignIn::class.java.name
        val AuthV4_Provider_Hive_Membership: String = ProviderHiveMembership::class.java.name
        val AuthV4_Provider_Huawei: String = ProviderHuawei::class.java.name
        val AuthV4_Provider_Line: String = ProviderLine::class.java.name
        val AuthV4_Provider_Oppo: String = ProviderOppo::class.java.name
        val AuthV4_Provider_Qq: String = ProviderQq::class.java.name
        val AuthV4_Provider_Steam: String = ProviderSteam::class.java.name
        val AuthV4_Provider_Telegram: String = ProviderTelegram::class.java.name
        val AuthV4_Provider_Vivo: String = ProviderVivo::class.java.name
        val AuthV4_Provider_Vk: String = ProviderVk::class.java.name
        val AuthV4_Provider_WeChat: String = ProviderWeChat::class.java.name
        val AuthV4_Provider_Weverse: String = ProviderWeverse::class.java.name
        val AuthV4_Provider_X: String = ProviderX::class.java.name
        val AuthV4_Provider_Xiaomi: String = ProviderXiaomi::class.java.name

        // Service-Chat
        val Chat: String = HiveChat::class.java.name

        // Service-DataStore
        val DataStore: String = HiveDataStore::class.java.name

        // Service-MatchMaking
        val MatchMaking: String = HiveMatchMaking::class.java.name

        // Service-Hercules
        val Hercules: String = HiveHercules::class.java.name

        // Service-IapV4
        val IapV4: String = HiveIapV4::class.java.name

        // Service-IapV4-Repayment
        val IapV4_Repayment: String = Repayment::class.java.name

        // Service-IapV4-Market
        val IapV4_Market_Amazon: String = MarketAmazon::class.java.name
        /**
         * Every market entry is imported from the iapv4.market subpackage, apart from Repayment,
         * which sits directly in iapv4. Each market name therefore contains ".iapv4.market.", for
         * example "com.galvivo.module.interfaces.iapv4.market.MarketFacebookCloudGame".
         */
        val IapV4_Market_Facebook_CloudGame: String = MarketFacebookCloudGame::class.java.name
        val IapV4_Market_Google: String = MarketGoogle::class.java.name
        val IapV4_Market_HiveStore: String = MarketHiveStore::class.java.name
        val IapV4_Market_Huawei: String = MarketHuawei::class.java.name
        val IapV4_Market_Lebi: String = MarketLebi::class.java.name
        val IapV4_Market_OneStore: String = MarketOneStore::class.java.name
        /**
         * MarketOneStore and MarketOneStoreV4 are distinct interfaces with distinct strings, so
         * code that matches markets by name has to list both to treat them alike.
         */
        val IapV4_Market_OneStoreV4: String = MarketOneStoreV4::class.java.name
        val IapV4_Market_Oppo: String = MarketOppo::class.java.name
        val IapV4_Market_Samsung: String = MarketSamsung::class.java.name
        val IapV4_Market_Vivo: String = MarketVivo::class.java.name
        val IapV4_Market_Xiaomi: String = MarketXiaomi::class.java.name

        // Service-Promotion
        val Promotion: String = HivePromotion::class.java.name

        // Service-Promotion-Google-InAppReview
        val Promotion_Google_InAppReview: String = GoogleInAppReview::class.java.name

        // Service-Push
        val Push_Amazon_Adm: String = AmazonAdm::class.java.name
        /**
         * Push interfaces live in the interfaces.push package, which gives
         * "com.galvivo.module.interfaces.push.FacebookCloudGameA2u". The Facebook cloud game
         * entries under AuthV4 and IapV4 refer to interfaces in other packages, so all three names
         * differ.
         */
        val Push_FacebookCloudGame_A2u: String = FacebookCloudGameA2u::class.java.name
        /**
         * Push_Google_Fcm resolves to "com.galvivo.module.interfaces.push.GoogleFcm". Every
         * constant in the companion points at a different imported interface, so no two values are
         * equal and each can serve as a unique map key.
         */
        val Push_Google_Fcm: String = GoogleFcm::class.java.name

        // Service-UserEngagement
        val UserEngagement: String = HiveUserEngagement::class.java.name

        // Service-Social
        val Social: String = HiveSocial::class.java.name

        // Service-SocialV4
        val SocialV4: String = HiveSocialV4::class.java.name

        // Plugin
        val Plugin_C2s: String = C2s::class.java.name
    }
}
