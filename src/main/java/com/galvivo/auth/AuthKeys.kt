/*
 * Names the property-file entries that the first-generation auth flows read and write: guest and
 * account credentials, agreement state, the device values last sent with the did check, and
 * session timing. Two of the keys come with the fixed text values they may hold, and those values
 * are compared as plain strings.
 */
package com.galvivo.auth

/**
 * Property keys of the first-generation auth flows, and the values some of them hold. Keys carry
 * the "auth." prefix like the other auth entries in the property file; changing one stops reading
 * data already written under it.
 */
object AuthKeys {
    /**
     * Guest and account each get their own vid, vid type and session key under distinct names, so
     * one set can be stored without overwriting the other.
     */
    const val GUEST_VID = "auth.guest_vid"
    const val GUEST_VID_TYPE = "auth.guest_vid_type"
    const val GUEST_SESSION_KEY = "auth.guest_session_key"
    const val ACCOUNT_VID = "auth.account_vid"
    const val ACCOUNT_VID_TYPE = "auth.account_vid_type"
    const val ACCOUNT_SESSION_KEY = "auth.account_session_key"
    const val IS_AUTHORIZED = "auth.is_authorized"
    const val AUTHENTICATION_COOKIE_EXP = "auth.authentication_cookie_exp"

    const val AGREEMENT_VERSION = "auth.agreement_version"
    const val AGREEMENT_SCHEME_DATA = "auth.agreement_scheme_data"
    const val AGREEMENT_EX_STATE = "auth.agreement_ex_state"
    const val AGREEMENT_EX_SCHEME_DATA = "auth.agreement_ex_scheme_data"
    const val AGREEMENT_AGREED_EVER = "auth.agreement_agreed_ever"
    const val AGREEMENT_REVIEW_URL = "auth.agreement_review_url"
    /**
     * JSON {country: {"version": v, "vid": [...]}}.
     */
    const val AGREEMENT_COUNTRY_VERSION_WITH_VID = "auth.agreement_country_version_with_vid"

    /**
     * Holds one of the AGREEMENT_PRIVACY_VALUE_* values.
     */
    const val AGREEMENT_PRIVACY_STATE = "auth.agreement_privacy_state"
    /**
     * These values are stored as text, so renaming one makes a state already saved under the old
     * text match none of them.
     */
    const val AGREEMENT_PRIVACY_VALUE_FIRST = "first"
    const val AGREEMENT_PRIVACY_VALUE_AGREE = "agree"
    const val AGREEMENT_PRIVACY_VALUE_HOLD = "hold"
    const val AGREEMENT_PRIVACY_VALUE_COMPLETED = "completed"

    /**
     * Holds one of the AGREEMENT_LOG_VALUE_* values, or "".
     */
    const val AGREEMENT_LOG_PROPERTY = "auth.agreement_log"
    /**
     * "hold" and "completed" are the same strings as two privacy values, so only the key a value
     * was read from tells which set it belongs to.
     */
    const val AGREEMENT_LOG_VALUE_SENDING = "sending"
    const val AGREEMENT_LOG_VALUE_HOLD = "hold"
    const val AGREEMENT_LOG_VALUE_COMPLETED = "completed"

    /**
     * Device values last sent with the did check; a change sends them again.
     */
    const val DIDCHECK_DID = "auth.didcheck.did"
    const val DIDCHECK_MDN = "auth.didcheck.mdn"
    const val DIDCHECK_DEVICE_ID = "auth.didcheck.device_id"
    const val DIDCHECK_ANDROID_ID = "auth.didcheck.android_id"
    const val DIDCHECK_ADVERTISING_ID = "auth.didcheck.advertising_id"
    const val DIDCHECK_OS_VERSION = "auth.didcheck.os_version"
    const val DIDCHECK_OS_API_LEVEL = "auth.didcheck.os_api_level"
    const val DIDCHECK_DEVICE_MODEL = "auth.didcheck.device_model"
    const val DIDCHECK_IS_ROOTING = "auth.didcheck.is_rooting"
    const val DIDCHECK_EMULATOR = "auth.didcheck.emulator"
    const val DIDCHECK_COUNTRY = "auth.didcheck.country"
    const val DIDCHECK_LANGUAGE = "auth.didcheck.language"
    const val DIDCHECK_GAME_LANGUAGE = "auth.didcheck.game_language"
    const val DIDCHECK_ZONE = "auth.didcheck.zone"
    const val DIDCHECK_APP_VERSION = "auth.didcheck.app_version"
    /**
     * Sits under its own auth.download_check prefix, so it is an entry separate from
     * DIDCHECK_APP_VERSION although both hold an app version.
     */
    const val DOWNLOAD_CHECK_APP_VERSION = "auth.download_check.app_version"

    /**
     * The session entries share the auth.session. prefix, one level deeper than most auth keys, as
     * the didcheck entries do.
     */
    const val SESSION_DATA = "auth.session.data"
    const val SESSION_LAST_SESSION = "auth.session.last_session"
    const val SESSION_LAST_SEND_TIME = "auth.session.last_send_time"
    const val SESSION_LAST_STOP_TIME = "auth.session.last_stop_time"
    const val SESSION_LIMIT_NUM = "auth.session.limit_num"
    const val SESSION_LIMIT_TIME = "auth.session.limit_time"
    const val SESSION_EXPIRED_TIME = "auth.session.expired_time"

    const val PERMISSION_VIEW_DATA_SHOWN = "auth.permission_view_data_shown"
    const val PERMISSION_VIEW_PAGE_SHOWN = "auth.permission_view_page_shown"
}
