/*
 * Builds the endpoint URLs the protocol layer calls, grouped by service into objects that each
 * implement Server. For every service, Server.getServer() finds a companion object by naming
 * convention through reflection, picks the hex string for the current Configuration.zone and
 * decodes it into the base host. Each property getter then appends a fixed path, so the zone is
 * read again and the reflection repeated on every access. Three of the services (ActiveCcu,
 * StandByCcu, Analytics) can have their default URL replaced by setAnalyticsUrl. getMirrorUrl
 * separately maps a full URL to a mirror host using a JSON table that setMirrorUrl stores in
 * Configuration.
 */
package com.galvivo.protocol

import com.galvivo.core.Configuration
import com.galvivo.core.Logger
import com.galvivo.core.configuration.HiveZoneType
import java.net.URL
import kotlin.reflect.KProperty1
import kotlin.reflect.full.memberProperties
import org.json.JSONObject

/**
 * A stateless namespace, except for the three responseUrl overrides and the mirror settings it
 * writes to Configuration, so every value here depends on global Configuration at the moment of
 * access.
 */
object UrlManager {
    /**
     * Each object implementing this needs a Kotlin object named "<its simple name>HexUrl" in
     * com.galvivo.protocol with String? properties real, sandbox, test and dev. Otherwise getServer()
     * yields "" and every URL it builds is only its path.
     */
    interface Server {
        // Reads the hex-encoded host for the current zone from the matching "<Name>HexUrl" object
        fun getServer(): String = try {
            // this::class.simpleName is the implementing object's name, so for AuthV4 the class
            // loaded is com.galvivo.protocol.AuthV4HexUrl; ClassNotFoundException is caught below.
            val objectClass = Class.forName("com.galvivo.protocol.${this::class.simpleName}HexUrl").kotlin
            // objectInstance is null when the loaded class is not a Kotlin object, and a zone
            // property may hold null; in both cases the elvis passes "" to hexToStr, which returns
            // "".
            hexToStr(objectClass.objectInstance?.let { obj ->
                when (Configuration.zone) {
                    HiveZoneType.REAL -> getProperty<String?>(obj, "real")
                    HiveZoneType.SANDBOX -> getProperty<String?>(obj, "sandbox")
                    HiveZoneType.TEST -> getProperty<String?>(obj, "test")
                    HiveZoneType.DEV -> getProperty<String?>(obj, "dev")
                }
            } ?: "")
        } catch (e: Throwable) {
            // Catching Throwable also swallows Errors such as class initialisation failures, which
            // then show up only as an empty host in this debug log.
            Logger.d("Failed UrlManager.Server.getServer()\nThrowable: ${e.message}")
            ""
        }

        /**
         * Finds the property by name with first, which throws NoSuchElementException when no
         * member has that name; the cast to R is unchecked, so a non-String value fails only where
         * the caller uses it as String, inside getServer's try.
         */
        @Suppress("UNCHECKED_CAST")
        fun <R> getProperty(instance: Any, propertyName: String): R =
            (instance::class.memberProperties.first { it.name == propertyName } as KProperty1<Any, *>).get(instance) as R

        /**
         * Reads two characters at a time as one base-16 byte and appends it as a char, so "4142"
         * gives "AB"; an odd length throws in substring and a non-hex pair throws in toInt, and
         * getServer catches both.
         */
        fun hexToStr(hex: String) = buildString { for (i in hex.indices step 2) { append(hex.substring(i, i + 2).toInt(16).toChar()) } }
    }

    /**
     * The ccu getter returns the stored override once setAnalyticsUrl has set one, else the zone
     * host plus "/ccu3".
     */
    object ActiveCcu : Server {
        /**
         * Only the ccu setter writes this field, and it takes a non-null String, so once set the
         * zone-based default is not used again for the life of the process.
         */
        private var responseUrl: String? = null
        var ccu: String
            get() = responseUrl ?: "${getServer()}/ccu3"
            set(url) {
                responseUrl = url
            }
    }
    /**
     * Every property here resolves to the same gateway.php URL, so the URL alone does not tell
     * these requests apart.
     */
    object ActiveUser : Server {
        val agreement get() = "${getServer()}/gateway.php"

        val download get() = "${getServer()}/gateway.php"

        val getAgreement get() = "${getServer()}/gateway.php"

        val getConfig get() = "${getServer()}/gateway.php"

        val getDid get() = "${getServer()}/gateway.php"

        val getNotice get() = "${getServer()}/gateway.php"

        val getWhiteListDomainByActiveUser get() = "${getServer()}/gateway.php"

        val referrer get() = "${getServer()}/gateway.php"

        val sessionLog get() = "${getServer()}/gateway.php"

        val updateDid get() = "${getServer()}/gateway.php"
    }
    object AdultConfirm : Server {
        val adultConfirm get() = "${getServer()}/web/infoAuth"

        val adultCheck get() = "${getServer()}/api/call"

        val devicesActions get() = "${getServer()}/devices/actions"

        val diHash get() = "${getServer()}/api/auth/di_hash"

        val identityMobileRequest get() = "${getServer()}/auth/identity/mobile_request"
    }
    /**
     * Same override pattern as ActiveCcu: a "log_url" value from setAnalyticsUrl replaces the zone
     * default host plus "/v1/recv".
     */
    object Analytics : Server {
        private var responseUrl: String? = null
        var analyticsLog: String
            get() = responseUrl ?: "${getServer()}/v1/recv"
            set(url) {
                responseUrl = url
            }
    }
    /**
     * Uses the same idp paths as AuthV4 but resolves them against AuthCPHexUrl, so the two can
     * point at different hosts per zone.
     */
    object AuthCP : Server {
        val authIdp get() = "${getServer()}/auth/idp"

        val authIdpToken get() = "${getServer()}/auth/idp-token"
    }
    object AuthV4 : Server {
        val authIdp get() = "${getServer()}/auth/idp"

        val authIdpToken get() = "${getServer()}/auth/idp-token"

        val blacklist get() = "${getServer()}/blacklist"

        val connect get() = "${getServer()}/auth/connect"

        val customAuthConnect get() = "${getServer()}/customauth/connect"

        val customAuthSignInIdp get() = "${getServer()}/customauth/signinidp"

        val deviceAdd get() = "${getServer()}/device/add"

        val deviceDelete get() = "${getServer()}/device/delete"

        val deviceDeleteUser get() = "${getServer()}/device/delete-user"

        val deviceGet get() = "${getServer()}/device/get"

        val deviceGetSeq get() = "${getServer()}/device/get-seq"

        val deviceModify get() = "${getServer()}/device/modify"

        val deviceModifyUser get() = "${getServer()}/device/modify-user"

        val deviceSetUser get() = "${getServer()}/device/set-user"

        val disconnect get() = "${getServer()}/auth/disconnect"

        val getIdpUid get() = "${getServer()}/player/get-idpuid"

        val getPolicy get() = "${getServer()}/player/get-policy"

        val getToken get() = "${getServer()}/token/get-token"

        val getUid get() = "${getServer()}/token/get-uid"

        val idp get() = "${getServer()}/idp"

        val oauthToken get() = "${getServer()}/oauth/token"

        val playerDelete get() = "${getServer()}/player/delete"

        val selectIdp get() = "${getServer()}/auth/selectidp"

        val signIn get() = "${getServer()}/auth/signin"

        val signInIdp get() = "${getServer()}/auth/signinidp"

        val signInPlayer get() = "${getServer()}/auth/signinplayer"

        val signOut get() = "${getServer()}/auth/signout"

        val smsSend get() = "${getServer()}/sms/send"

        val smsVerify get() = "${getServer()}/sms/verify"

        val viewIdp get() = "${getServer()}/view/idp"

        val viewSelectIdp get() = "${getServer()}/view/selectidp"

        val isGamerId get() = "${getServer()}/player/is-gamerid"
    }
    object Chatbot : Server {
        val chat get() = "${getServer()}/chat/cs"
    }
    object ChinaApi : Server {
        val chinaVerifyPhone get() = "${getServer()}/v4/china_verify_phone"

        val chinaVerifyPhoneConfirm get() = "${getServer()}/v4/china_verify_phone_confirm"

        val chinaVerifyPhoneSendCode get() = "${getServer()}/v4/china_verify_phone_send_code"

        val chinaVerifyRealName get() = "${getServer()}/v4/china_verify_realname"
    }
    object ChinaMarketCallbackUrl : Server {
        val oppo get() = "${getServer()}/oppo"

        val tencent get() = "${getServer()}/tencent"

        val vivo get() = "${getServer()}/vivo"

        val xiaomi get() = "${getServer()}/xiaomi"
    }
    object CommunityWeb : Server {
        val view get() = "${getServer()}/login_webview"
    }
    object CustomerCenter : Server {
        /**
         * The trailing slash is kept, so an empty host yields "/" rather than an empty string.
         */
        val inquiry get() = "${getServer()}/"
    }
    object DataStore : Server {
        val get get() = "${getServer()}/users/get"

        val getDataKey get() = "${getServer()}/users/get/datakey"

        val getUserKey get() = "${getServer()}/users/get/userkey"

        val insert get() = "${getServer()}/users/insert"
    }
    /**
     * Returns the decoded value itself with no path appended, so whatever the zone property holds
     * is used as is.
     */
    object Fcm : Server {
        val apiKey get() = getServer()
    }
    object Funtap : Server {
        val checkUserInfo get() = "${getServer()}/api/v1/user/profile"

        val updateUserInfo get() = "${getServer()}/user/profile"
    }
    object HiveChat : Server {
        val channel get() = "${getServer()}/client/v1/games"

        val channelV2 get() = "${getServer()}/client/v2/games"

        val user get() = "${getServer()}/client/v1"
    }
    object HiveChatPlugin : Server {
        val like get() = "${getServer()}/plugin/client/like/v1/games"
    }
    object HiveStore : Server {
        val getCheckUrl get() = "${getServer()}/payment/order/get_check_url"

        val paymentOrder get() = "${getServer()}/payment/order"
    }
    object IapV1 : Server {
        val check get() = "${getServer()}/common/billing/check2.c2s"

        val init get() = "${getServer()}/common/billing/init.c2s"

        val log get() = "${getServer()}/common/billing/log.c2s"

        val verify get() = "${getServer()}/common/billing/verify.c2s"
    }
    /**
     * All five properties produce the identical "/api/call" URL; IapV4 does the same with
     * "/api_v4/call" for most of its entries.
     */
    object IapV2 : Server {
        val market get() = "${getServer()}/api/call"

        val purchase get() = "${getServer()}/api/call"

        val purchaseCheck get() = "${getServer()}/api/call"

        val shop get() = "${getServer()}/api/call"

        val shopBadge get() = "${getServer()}/api/call"
    }
    object IapV4 : Server {
        val finalizePurchase get() = "${getServer()}/api_v4/call"

        val market get() = "${getServer()}/api_v4/call"

        val postPurchase get() = "${getServer()}/api_v4/call"

        val prePurchase get() = "${getServer()}/api_v4/call"

        val product get() = "${getServer()}/api_v4/call"

        val purchase get() = "${getServer()}/api_v4/call"

        val refundInfo get() = "${getServer()}/api_v4/refund/info"

        val restorePurchase get() = "${getServer()}/api_v4/call"

        val signature get() = "${getServer()}/api_v4/signature/vivo"
    }
    object IapV4Verify : Server {
        val verifyRepayment get() = "${getServer()}/api_v4/verify_repayment"
    }
    object LebiApiV1 : Server {
        val balance get() = "${getServer()}/module/BillRequest2.c2s"

        val buyItem get() = "${getServer()}/module/BillRequest2.c2s"

        val init get() = "${getServer()}/module/BillRequest2.c2s"
    }
    object LebiApiV2 : Server {
        val balance get() = "${getServer()}/module/api"

        val initialize get() = "${getServer()}/module/api"

        val purchase get() = "${getServer()}/module/api"

        val restore get() = "${getServer()}/module/api"

        val verifyOrder get() = "${getServer()}/module/api"
    }
    object LebiWeb : Server {
        val charge get() = "${getServer()}/cn/login/BillLogin.jsp"
    }
    object LoginCenter : Server {
        val getUid get() = "${getServer()}/api/getUid"

        val getVid get() = "${getServer()}/api/getVid"

        val guestLogin get() = "${getServer()}/api/guestLogin"

        val login get() = "${getServer()}/api/login"

        val logout get() = "${getServer()}/api/logout"

        val oauthToken get() = "${getServer()}/api/oauth/token"

        val preLogin get() = "${getServer()}/api/preLogin"

        val signOut get() = "${getServer()}/api/signOut"

        val update get() = "${getServer()}/api/update"
    }
    /**
     * Most entries share "/client/matchmakings"; only getGroupInfoByGroupCode differs, using
     * "/client/groups".
     */
    object MatchMaking : Server {
        val createGroup get() = "${getServer()}/client/matchmakings"

        val getGroupInfoByGroupCode get() = "${getServer()}/client/groups"

        val getGroupInfoByUser get() = "${getServer()}/client/matchmakings"

        val deleteGroupMatching get() = "${getServer()}/client/matchmakings"

        val deleteMatching get() = "${getServer()}/client/matchmakings"

        val joinGroup get() = "${getServer()}/client/matchmakings"

        val kickGroupUser get() = "${getServer()}/client/matchmakings"

        val leaveGroup get() = "${getServer()}/client/matchmakings"

        val requestGroupMatching get() = "${getServer()}/client/matchmakings"

        val requestMatchMaking get() = "${getServer()}/client/matchmakings"

        val getMatchingStatus get() = "${getServer()}/client/matchmakings"

        val updateGroupUser get() = "${getServer()}/client/matchmakings"
    }
    object Membership : Server {
        val getGdpr get() = "${getServer()}/server/policy/get-gdpr"

        val getId get() = "${getServer()}/api/token/get-id"

        val getSession get() = "${getServer()}/api/player/get-session"

        val getView get() = "${getServer()}/login/gdpr/get-view"

        val login get() = "${getServer()}/main/login"
    }
    object Mercury : Server {
        val badge get() = "${getServer()}/init/badge"

        val checkUid get() = "${getServer()}/api/checkUid"

        val customBoard get() = "${getServer()}/custom_board"

        val eventBanner get() = "${getServer()}/api/eventbanner"

        val fullBanner get() = "${getServer()}/mercury_new/fullbanner"

        val init get() = "${getServer()}/init"

        val main get() = "${getServer()}/mercury_new"

        val moreGames get() = "${getServer()}/api/moregames"

        val moreGamesLogging get() = "${getServer()}/logging/moregames"

        val notice get() = "${getServer()}/notice"

        val review get() = "${getServer()}/api/review"

        val reviewLogging get() = "${getServer()}/logging/review"
    }
    /**
     * The decoded value is read by getMirrorUrl as a JSON object, not as a host, whenever
     * Configuration.mirrorUrl is null.
     */
    object MirrorDomain : Server {
        val defaultMirrorDomain get() = getServer()
    }
    object Offerwall : Server {
        val init get() = "${getServer()}/api/init"

        val reward get() = "${getServer()}/api/reward"

        val web get() = "${getServer()}/"
    }
    object ProfileApi : Server {
        val getPlayer get() = "${getServer()}/v4/profile/get-player"

        val profileGetUser get() = "${getServer()}/profile/get-user"

        val upload get() = "${getServer()}/v4/profile/upload"

        val uploadFile get() = "${getServer()}/v4/profile/upload-file"
    }
    object ProfileWeb : Server {
        val view get() = "${getServer()}/v4/view/profile/information"
    }
    object PromotionV2 : Server {
        val badge get() = "${getServer()}/api/getbadge"

        val banner get() = "${getServer()}/api/banner"

        val bannerList get() = "${getServer()}/api/banner/list"

        val companion get() = "${getServer()}/api/get/companion"

        val cpa get() = "${getServer()}/api/cpa"

        val cpi get() = "${getServer()}/api/cpi"

        val custemBoard get() = "${getServer()}/custom/board"

        val customView get() = "${getServer()}/custom/view"

        val deferredMatch get() = "${getServer()}/api/deferredMatch"

        val direct get() = "${getServer()}/news/direct"

        val increaseCount get() = "${getServer()}/api/invoice/increase_count"

        val init get() = "${getServer()}/api/init"

        val login  get() = "${getServer()}/api/login"

        val moreGames get() = "${getServer()}/api/moregames"

        val moreGamesClick  get() = "${getServer()}/api/moregames/click"

        val navigation get() = "${getServer()}/api/dashboard/nav"

        val news get() = "${getServer()}/news"

        val newsBanner get() = "${getServer()}/news/banner"

        val newsLogClickBanner get() = "${getServer()}/news/log_click/banner_image"

        val newsLogOpenBanner get() = "${getServer()}/news/log_open/banner_image"

        val newsNotice get() = "${getServer()}/news/notice"

        val newsSpot get() = "${getServer()}/news/spot"

        val offerwall get() = "${getServer()}/offerwall"

        val review get() = "${getServer()}/api/review"

        val reviewClick get() = "${getServer()}/api/review/click"

        val uaSenderInfo get() = "${getServer()}/ua/getSenderVid"

        val uaUser get() = "${getServer()}/ua/user"
    }
    object Provision : Server {
        val addDownload get() = "${getServer()}/provision/add-download"

        val addSetInfo get() = "${getServer()}/provision/addset-info"

        val agreementDetermineBasePlayer get() = "${getServer()}/provision/agreement-determine-base-player"

        val getAgreement get() = "${getServer()}/provision/get-agreement"

        val getBlockedCountry get() = "${getServer()}/provision/get-blocked-country"

        val getInfo get() = "${getServer()}/provision/get-info"

        val getMaintenance get() = "${getServer()}/provision/get-maintenance"

        val integration get() = "${getServer()}/provision/integration"

        val metadataInitInteraction get() = "${getServer()}/provision/metadata-init-interaction"

        val noticePopupSettleBill get() = "${getServer()}/provision/notice-popup-settle-bill"

        val verifyRemoteLogging get() = "${getServer()}/configuration/verifyRemoteLogging"
    }
    object Push : Server {
        val agreeV1Get get() = "${getServer()}/api/agree/v1/get.php"

        val agreeV1Set get() = "${getServer()}/api/agree/v1/set.php"

        val confirm get() = "${getServer()}/api/confirm.php"

        val sender get() = "${getServer()}/api/sender.php"

        val tokenReg get() = "${getServer()}/api/token_reg.php"

        val tokenUnreg get() = "${getServer()}/api/token_unreg.php"
    }
    object PushV4 : Server {
        val agreement get() = "${getServer()}/push/agreement"

        val agreementInfo get() = "${getServer()}/push/agreement/info"

        val fcmInfo get() = "${getServer()}/push/apps/fcm/info"

        val opens get() = "${getServer()}/push/opens"

        val senderId get() = "${getServer()}/push/apps/google/senderId"

        val tokens get() = "${getServer()}/push/2/tokens"
    }
    object SocialApi : Server {
        val acaDeleteCookies get() = "${getServer()}/aca_delete_cookies"

        val acaGetAuthToken get() = "${getServer()}/aca_get_auth_token"

        val acaLoginMultiPrecheck get() = "${getServer()}/aca_login_multi_precheck"

        val acaLoginPlayGamesService get() = "${getServer()}/aca_login_play_games_service"

        val acaLoginPlayGamesServiceSet get() = "${getServer()}/aca_login_play_games_service_set"

        val acaUserQuitRequest get() = "${getServer()}/aca_user_quit_request"

        val deviceRegistered get() = "${getServer()}/device/registered"

        val deviceUsePGS get() = "${getServer()}/device/use_pgs"

        val guest get() = "${getServer()}/guest/create"

        val guestAuth get() = "${getServer()}/guest/auth"

        val guestGenereate get() = "${getServer()}/guest/generate"

        val guestKey get() = "${getServer()}/guest/key"

        val guestLogin get() = "${getServer()}/guest/login"

        val guestStatusSaveData get() = "${getServer()}/guest/status_savedata"

        val socialConnect get() = "${getServer()}/social/connect"

        /**
         * Like the other undefinedRequest entries, this is the bare host followed by "/".
         */
        val undefinedRequest get() = "${getServer()}/"

        val user get() = "${getServer()}/user"

        val userMe get() = "${getServer()}/user/me"

        val userMeNotifications get() = "${getServer()}/user/me/notifications"

        val userMeV2 get() = "${getServer()}/v2/user/me"

        val userModify get() = "${getServer()}/user/modify_info"

        val userV2 get() = "${getServer()}/v2/user"

        val users get() = "${getServer()}/users"

        val usersV2 get() = "${getServer()}/v2/users"

        val wallWrite get() = "${getServer()}/wall/write"
    }
    object SocialFriendApi : Server {
        val friendsAll get() = "${getServer()}/api/friends"

        val friendsAllV2 get() = "${getServer()}/api/v2/friends"

        val friendsReceiveList get() = "${getServer()}/api/v2/friends/receive_list"

        val friendsFacebookRequest get() = "${getServer()}/api/friends/facebook"

        val friendsInGame get() = "${getServer()}/api/friends/game"

        val friendsInGameV2 get() = "${getServer()}/api/v2/friends/game"

        val friendsInfo get() = "${getServer()}/api/friends/info"

        val friendsInvite get() = "${getServer()}/api/message/get_invitations"

        val friendsOutGame get() = "${getServer()}/api/friends/other"

        val friendsOutGameV2 get() = "${getServer()}/api/v2/friends/other"

        val friendsRejectRequest get() = "${getServer()}/api/friends/reject_request"

        val friendsRequest get() = "${getServer()}/api/friends/request"

        val friendsRequestList get() = "${getServer()}/api/friends/request_list"

        val messageNotiCount get() = "${getServer()}/api/message/noticount"

        val messageWrite get() = "${getServer()}/api/message/write"

        @Deprecated("GCPSDK-294")
        val addressBookSync get() = "${getServer()}/api/addressbook/addressbooksync"

        @Deprecated("GCPSDK-294")
        val addressBookSyncCount get() = "${getServer()}/api/addressbook/addressbooksynccount"
    }
    object SocialFriendWeb : Server {
        val message get() = "${getServer()}/message"

        val undefinedRequest get() = "${getServer()}/"
    }
    object SocialOtherApi : Server {
        val saveDataDelete get() = "${getServer()}/savedata/delete"

        val saveDataDownload get() = "${getServer()}/savedata/download"

        val saveDataUpload get() = "${getServer()}/savedata/upload"

        val undefinedRequest get() = "${getServer()}/"

        val uploadImage get() = "${getServer()}/upload/image_with_json"
    }
    object SocialWeb : Server {
        val editFacebook get() = "${getServer()}/edit/facebook"

        val editProfilePicture get() = "${getServer()}/edit/profile/picture"

        val game get() = "${getServer()}/game"

        val guestAcquire get() = "${getServer()}/guest"

        val guestBind get() = "${getServer()}/guest/bind"

        val home get() = "${getServer()}/home"

        val inquiry get() = "${getServer()}/inquiry"

        val login get() = "${getServer()}/auth"

        val loginByPGS get() = "${getServer()}/pgs/signup"

        val logout get() = "${getServer()}/auth/logout_proc"

        val profile get() = "${getServer()}/profile"

        val undefinedRequest get() = "${getServer()}/"
    }
    /**
     * A separate override slot from ActiveCcu, filled from "ccu_url_standby"; both fall back to
     * "/ccu3" on their own zone host.
     */
    object StandByCcu : Server {
        private var responseUrl: String? = null
        var ccu: String
            get() = responseUrl ?: "${getServer()}/ccu3"
            set(url) {
                responseUrl = url
            }
    }
    object Terms : Server {
        /**
         * The string template only wraps getServer(), so this is the decoded host with no path.
         */
        val deviceManagement get() = "${getServer()}"
    }
    object TimeZone : Server {
        val getCountryCodeByIp get() = "${getServer()}/public/api/getCountryCodeByIp"
    }
    object UserEngagement : Server {
        val consumeCoupon get() = "${getServer()}/ci/coupon/coupon_use/submit"
    }
    object WithHive : Server {
        /**
         * Inserts the company segment only when Configuration.company is not blank: with host "h"
         * and company "x" the result is "h/x/ask", and with a blank company it is "h/ask".
         */
        val customerAsk get() = """${getServer()}${if(Configuration.company.isBlank().not()) "/${Configuration.company}" else ""}/ask"""
    }

    /**
     * Returns the mirrored URL when the input's host and path match a key in the mirror table,
     * otherwise null; failures are logged as warnings and also give null.
     */
    fun getMirrorUrl(inputUrl: String): String? {
        // A table stored by setMirrorUrl takes precedence; the zone default from MirrorDomain is
        // fetched only when Configuration.mirrorUrl is null.
        return (Configuration.mirrorUrl ?: MirrorDomain.defaultMirrorDomain)
            .let {
                // runCatching is inline, so the return inside the loop leaves getMirrorUrl
                // directly with the mirror URL instead of only ending the lambda.
                runCatching {
                    // A blank table short-circuits to null without attempting to parse, which also
                    // covers getServer's "" on failure.
                    if (it.isNotBlank()) {
                        // The table is parsed again on each call; malformed JSON throws here and
                        // ends in onFailure.
                        val jsonObject = JSONObject(it)
                        // java.net.URL throws MalformedURLException for input without a known
                        // protocol, which is likewise logged and turned into null.
                        val url = URL(inputUrl)
                        val host = "${url.host}${url.path}"
                        // Keys are compared by exact string equality, so a table key with a
                        // trailing slash or different letter case does not match.
                        jsonObject.keys().forEach { jsonHost ->
                            if (jsonHost == host) {
                                return "${url.protocol}://${jsonObject.getString(jsonHost)}".apply {
                                    // This flag is set only on a match and is never cleared here,
                                    // so it stays true after one mirrored lookup.
                                    Configuration.isMirrorUrlDirect = true
                                }
                            }
                        }
                        // Reached when no key matches, giving null rather than the original URL.
                        null
                    } else null
                }.onFailure { e ->
                    Logger.protocolLog("[UrlManager] getMirrorUrl(inputUrl: $inputUrl) \ne: ${e.message}", Logger.LogType.Warning)
                }.getOrNull()
            }
    }

    /**
     * Setter
     */
    fun setMirrorUrl(mirrorServerDomains: JSONObject) {
        // Stored as the JSON text, which getMirrorUrl parses again on each lookup.
        Configuration.mirrorUrl = mirrorServerDomains.toString()
    }

    /**
     * Each of the three keys is applied independently, and optString yields "" for a missing key,
     * so an absent or blank entry leaves the existing override or the zone default in place.
     */
    fun setAnalyticsUrl(analyticsDomainJSONObject: JSONObject) {
        analyticsDomainJSONObject.run {
            optString("log_url").takeIf { it.isNotBlank() }?.let { Analytics.analyticsLog = it }

            optString("ccu_url_active").takeIf { it.isNotBlank() }?.let { ActiveCcu.ccu = it }
            optString("ccu_url_standby").takeIf { it.isNotBlank() }?.let { StandByCcu.ccu = it }
        }
    }
}
