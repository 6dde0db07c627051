/*
 * Public facade for authentication data: it exposes the current login type and account from
 * AuthImpl with call and return logging, and declares the listener callbacks, enums and data
 * models that the auth flow passes around. Maintenance notices are modeled by AuthMaintenanceInfo
 * with optional extra buttons, each carrying an AuthMaintenanceActionType. Every Account built
 * here points at the shared AuthAccount token holder, so a token refresh or removal there is seen
 * through all accounts.
 */
package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.base.DataModel
import com.galvivo.logger.LoggerImpl
import com.galvivo.standalone.HiveLifecycle

object AuthDataInterface{

    @JvmStatic
    val TAG: String = AuthDataInterface::class.java.simpleName

    /**
     * Action codes carried by maintenance notices and their buttons.
     */
    enum class AuthMaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        /**
         * Returns the code as decimal text, for example EXIT gives "2".
         */
        fun getStringValue() = value.toString()

        companion object {
            // Maps 0 to 3 onto their constants; any other code, including -1, yields null rather
            // than UNDEFINED, so callers must handle null.
            @JvmStatic
            fun findValue(value: Int) = when (value) {
                0 -> TIMEOVER
                1 -> OPEN_URL
                2 -> EXIT
                3 -> DONE
                else -> null
            }
        }
    }

    @JvmStatic
    val loginType: LoginType?
        get() {
            // Each read is logged on entry and on return and fetches the value again from
            // AuthImpl; nothing is cached here.
            LoggerImpl.apiCalledLog(TAG, "")

            val loginType = AuthImpl.loginType

            LoggerImpl.apiReturnLog(TAG, "LoginType : "+loginType)
            return loginType
        }

    @JvmStatic
    val account: Account?
        get() {
            LoggerImpl.apiCalledLog(TAG, "")

            // Same pattern as loginType: the account comes from AuthImpl.getAccount() on every
            // read and may be null.
            val account = AuthImpl.getAccount()

            LoggerImpl.apiReturnLog(TAG, "Account : "+account)
            return account
        }

    /**
     * The interface Auth initialize listener.
     */
    interface AuthInitializeListener {
        /**
         * On auth initialize.
         *
         * @param result   the result
         * @param authInitResult the init result
         */
        fun onAuthInitialize(result: ResultAPI, authInitResult: AuthInitResult?)
    }

    /**
     * The interface Auth login listener.
     */
    interface AuthLoginListener {
        /**
         * On auth login.
         *
         * @param result         the result
         * @param loginType      the login type
         * @param currentAccount the current account
         * @param usedAccount    the used account
         */
        fun onAuthLogin(result: ResultAPI, loginType: LoginType?, currentAccount: Account?, usedAccount: Account?)
    }

    /**
     * The interface Auth logout listener.
     */
    interface AuthLogoutListener {
        /**
         * On auth logout.
         *
         * @param result the result
         */
        fun onAuthLogout(result: ResultAPI)
    }

    /**
     * The interface Auth adult confirm listener.
     */
    interface AuthAdultConfirmListener {
        /**
         * On auth adult confirm.
         *
         * @param result the result
         */
        fun onAuthAdultConfirm(result: ResultAPI)
    }

    /**
     * The interface Auth show terms listener.
     */
    interface AuthShowTermsListener {
        /**
         * On auth show terms.
         *
         * @param result the result
         */
        fun onAuthShowTerms(result: ResultAPI)
    }

    /**
     * The interface Auth maintenance listener.
     */
    interface AuthMaintenanceListener {
        /**
         * On auth maintenance.
         *
         * @param result               the result
         * @param authMaintenanceInfo the maintenance info
         */
        fun onAuthMaintenance(result: ResultAPI, authMaintenanceInfo: AuthMaintenanceInfo?)
    }

    /**
     * Login modes, each identified by a lowercase string value used for reverse lookup.
     */
    enum class LoginType(val value: String) {
        GUEST("guest"),
        ACCOUNT("account"),
        SELECT("select"),
        AUTO("auto");

        companion object {
            /**
             * Reverse index from string value to constant, filled once when the companion object
             * is initialized.
             */
            private val map = HashMap<String, LoginType>()

            init {
                for (feature in values()) {
                    map[feature.value] = feature
                }
            }

            /**
             * Lookup is exact and case-sensitive: "guest" returns GUEST, while "Guest" or an
             * unknown key returns null.
             */
            @JvmStatic
            fun getLoginType(key: String) = map[key]
        }
    }

    /**
     * The type Auth maintenance info.
     */
    open class AuthMaintenanceInfo: DataModel {
        /**
         * The Type.
         */
        var type: Int = 0
        /**
         * The Title.
         */
        var title:String = ""
        /**
         * The Message.
         */
        var message: String = ""
        /**
         * The Button.
         */
        var button: String = ""
        /**
         * The Action.
         */
        var action: AuthMaintenanceActionType? = null
        /**
         * The Url.
         */
        var url: String = ""
        /**
         * The Remaining time.
         */
        var remainingTime: Int = 0
        /**
         * The Cs center title.
         */
        var customerButton: String = ""

        /**
         * The Cs center link.
         */
        var customerLink: String = ""

        /**
         * The Ex buttons.
         */
        var exButtons: List<AuthMaintenanceExtraButton>? = null

        /**
         * The Origin response.
         */
        var originResponse: String? = ""

        /**
         * Builds a notice with customer-service button text and link; type stays 0, exButtons null
         * and originResponse an empty string.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType,
                    url: String, remainingTime: Int, customerButton: String, customerLink: String) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.customerButton = customerButton
            this.customerLink = customerLink
        }

        /**
         * Variant with extra buttons instead of customer fields, which then stay empty strings.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType,
                    url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
        }

        /**
         * Basic notice with no customer fields or extra buttons; type stays 0.
         */
        constructor(title: String, message: String, button: String, action: AuthMaintenanceActionType,
                    url: String, remainingTime: Int) {
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
        }

        /**
         * Only this constructor sets type and originResponse; customerButton and customerLink stay
         * empty.
         */
        constructor(type: Int, title: String, message: String, button: String, action: AuthMaintenanceActionType,
                    url: String, remainingTime: Int, exButtons: List<AuthMaintenanceExtraButton>, originResponse:String) {
            this.type = type
            this.title = title
            this.message = message
            this.button = button
            this.action = action
            this.url = url
            this.remainingTime = remainingTime
            this.exButtons = exButtons
            this.originResponse = originResponse
        }

        /**
         * Leaves every field at its default, for callers that fill the properties afterwards.
         */
        constructor()
    }

    /**
     * The type Auth maintenance extra button.
     */
    class AuthMaintenanceExtraButton {
        /**
         * The Button.
         */
        var button: String = ""

        /**
         * The Action.
         */
        var action: AuthMaintenanceActionType? = null

        /**
         * The Url.
         */
        var url: String = ""

        /**
         * Parameter order is action, url, button, which differs from the property declaration
         * order.
         */
        constructor(action: AuthMaintenanceActionType, url: String, button: String) {
            this.action = action
            this.url = url
            this.button = button
        }

        /**
         * Leaves button and url empty and action null.
         */
        constructor()
    }

    /**
     * Account record with device, user and session identifiers; all five start null unless an
     * internal constructor sets them.
     */
    open class Account : HiveLifecycle.HiveAccount {

        override var did: String? = null
        override var uid: String? = null
        override var uidSession: String? = null
        override var vid: String? = null
        override var vidSession: String? = null

        constructor() {
            // The public constructor only binds the shared token holder; every identifier stays
            // null.
            this.oauthToken = AuthAccount
        }

        internal constructor(vid: String?, uid: String?, did: String?, accessToken: String?) {
            this.oauthToken = AuthAccount
            this.vid = vid
            this.uid = uid
            this.did = did
            // The accessToken argument is stored as vidSession; uidSession stays null in this
            // form.
            this.vidSession = accessToken
        }

        internal constructor(vid: String?, uid: String?, did: String?, accessToken: String?, uidSession: String?) {
            this.oauthToken = AuthAccount
            this.vid = vid
            this.uid = uid
            this.did = did
            this.vidSession = accessToken
            // Same as the four-argument form, plus uidSession.
            this.uidSession = uidSession
        }
    }

    /**
     * Result of auth initialization: the authorized flag, login type, device id, the PGS login
     * flag, and player name and id.
     */
    class AuthInitResult : DataModel {

        var isAuthorized: Boolean = false
        var loginType: LoginType
        var did: String?
        var isPGSLogin: Boolean
        var playerName: String?
        var playerId: String?

        constructor() {
            // Default result: not authorized, GUEST login, no device id or player data.
            this.isAuthorized = false
            this.did = null
            this.loginType = LoginType.GUEST
            this.isPGSLogin = false
            this.playerName = null
            this.playerId = null
        }

        /**
         * Like the default result, but carrying the given device id.
         */
        internal constructor(did: String?) {
            this.isAuthorized = false
            this.did = did
            this.loginType = LoginType.GUEST
            this.isPGSLogin = false
            this.playerName = null
            this.playerId = null
        }

        internal constructor(isAuthorized: Boolean, loginType: LoginType, did: String?, isPGSLogin: Boolean, playerName: String?, playerId: String?) {
            this.isAuthorized = isAuthorized
            this.loginType = loginType
            this.did = did
            this.isPGSLogin = isPGSLogin
            this.playerName = playerName
            this.playerId = playerId
        }
    }
}
