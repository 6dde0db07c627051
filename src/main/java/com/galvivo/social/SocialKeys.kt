/*
 * Holds the string keys and request names shared by the social code. Some keys serve both as JSON
 * field names in server responses and as keys for values saved through Property.
 * guestLoginRequest, for example, reads PEPPERMINT_GUEST from the guest login response and also
 * stores it as a property. The nested classes group request path segments and social request type
 * names as companion constants, so they are used without an instance.
 */
package com.galvivo.social

object SocialKeys {
    /**
     * These five keys share the "social." prefix, unlike the keys below.
     */
    val UID = "social.uid"
    val UID_SESSION_TOKEN = "social.session_token"
    val ENABLE_PGS = "social.pgs.enable"
    val RETRY_PGS = "social.pgs.retry_count"
    val MAX_RETRY_PGS = "social.pgs.max_retry"

    /**
     * From here on, the keys are bare names with no prefix.
     */
    val PEPPERMINT = "peppermint"
    /**
     * the key indicating the peppermit token
     */
    val PEPPERMINT_GUEST = "peppermint_guest"
    /**
     * peppermit store user information
     */
    val STORED_USER_INFO = "stored_user_info"
    /**
     * The value "did" is a bare name like the keys around it.
     */
    val DID = "did"
    /**
     * The constant name differs from its value "guest_uid". guestLoginRequest stores
     * AuthImpl.peppermintCurrentUid under this key.
     */
    val PEPPERMINT_GUEST_UID = "guest_uid"
    val PGS_PLAYERID = "pgs.playerid"
    val PGS_ACCESS_TOKEN = "pgs.access.token"
    /**
     * guestLoginRequest removes this field from the guest login response JSON together with
     * PEPPERMINT_GUEST.
     */
    val AUTHORIZATION_CODE = "authorization_code"

    /**
     * Path segments are written without a leading slash. The two PGS values starting with "aca_"
     * are underscore names rather than slash paths.
     */
    class PeppermintRequestUrlPath {
        companion object {
            /**
             * peppermint login
             */
            const val PEPPERMINT_AUTH_PATH = "auth"

            /**
             * acquire uid for guest
             */
            const val PEPPERMINT_GUEST_ACQUIRE_UID_PATH = "guest"
            /**
             * request bind user
             */
            const val PEPPERMINT_GUEST_BIND_PATH = "guest/bind"
            /**
             * request logout
             */
            const val PEPPERMINT_LOGOUT_PATH = "auth/logout_proc"



            /**
             * pgs login
             */
            const val PEPPERMINT_ASYNC_API_PGS_SET_AUTO_LOGIN = "aca_login_play_games_service"
            /**
             * update pgs player id
             */
            const val PEPPERMINT_ASYNC_API_PGS_UPDATE_PLAYERID = "aca_login_play_games_service_set"
            /**
             * acquire uid for PGS
             */
            const val PEPPERMINT_AUTH_BY_PGS_PATH = "pgs/signup"
        }
    }

    /**
     * Every value in this group begins with "social/", so the group is kept apart from the plain
     * paths above.
     */
    class PeppermintSocialRequestType {
        companion object {
            /**
             * get user's information from server
             */
            const val SOCIAL_REQUEST_USER_PROFILE = "social/request_user_profile"
            /* get user's profile image from server
             * */
            const val SOCIAL_REQUEST_USER_PROFILE_IMAGE = "social/user_profile_image"
            /**
             * No comment here.
             */
            const val SOCIAL_REQUEST_UNKNOWN = "social/unknown"
            const val SOCIAL_REQUEST_USER_TOKEN = "social/request_user_token"
            const val SOCIAL_REQUEST_QUERY = "social/query"
            /**
             * Process social with peppermint(hive)
             */
            const val SOCIAL_REQUEST_CONNECT = "social/connect"
            /**
             * Disconnect social from peppermint
             */
            const val SOCIAL_REQUEST_LOGOUT = "social/logout"

            const val SOCIAL_REQUEST_BUSINESS_MODEL = "social/business_model"
            const val SOCIAL_REQUEST_CHECK_REALNAME = "social/checkRealName"

            const val SOCIAL_REQUEST_IS_AUTHORIZED = "social/is_authorized"
            /**
             * social/request_friends
             */
            const val SOCIAL_REQUEST_FRIENDS = "social/request_friends"
            /*
             * social/send_app_message
             * */
            const val SOCIAL_REQUEST_SEND_APP_MESSAGE = "social/send_app_message"
            /*
             * social/received_invite
             * */
            const val SOCIAL_REQUEST_RECEIVED_INVITE = "social/received_invite"

            /*
             * social/request_invitation_list
             * */
            const val SOCIAL_REQUEST_INVITATION_LIST = "social/request_invitation_list"

            /*
             * social/send_app_invitation
             * */
            const val SOCIAL_REQUEST_SEND_APP_INVITATION = "social/send_app_invitation"
            /*
             * social/share_app_activity
             * */
            const val SOCIAL_REQUEST_SHARE_APP_ACTIVITY = "social/share_app_activity"

            /*
             * social/invite_dialog
             * */
            const val SOCIAL_REQUEST_INVITE_DIALOG = "social/invite_dialog"
            const val SOCIAL_REQUEST_APP_EXIT = "social/appexit"
        }
    }
}
