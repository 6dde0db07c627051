package com.galvivo.module.interfaces.agerange

import android.content.Context
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import java.util.Date

/**
 * Interface to interact to GoogleAgeSignals.
 */
internal interface GoogleAgeSignals : HiveModule {
    /**
     * Every field is nullable and mutable, so a partially filled result can be built and completed
     * later.
     */
    data class AgeSignalsResult(
        var userStatus: Int?,
        var ageLower: Int?,
        var ageUpper: Int?,
        var mostRecentApprovalDate: Date?,
        var installId: String?
    ) {
        /**
         * Unmapped codes fall back to the raw number, so 7 gives "7". A null status gives "null".
         */
        fun readableUserStatus() = when (userStatus) {
            0 -> "VERIFIED"
            1 -> "SUPERVISED"
            2 -> "SUPERVISED_APPROVAL_PENDING"
            3 -> "SUPERVISED_APPROVAL_DENIED"
            4 -> "UNKNOWN"
            5 -> "DECLARED"
            else -> userStatus.toString()
        }

        /**
         * The output shows the readable status followed by the raw code, for example VERIFIED(0).
         * installId is not printed.
         */
        override fun toString(): String {
            return "AgeSignalsResult(userStatus=${readableUserStatus()}($userStatus), ageLower=$ageLower, ageUpper=$ageUpper, mostRecentApprovalDate=$mostRecentApprovalDate"
        }
    }

    /**
     * 0 means no error, and the failure codes are negative. Any unmapped code is returned as
     * decimal text, so -10 gives "-10".
     */
    fun readableAgeSignalsErrorCode(ageSignalsErrorCode: Int): String {
        return when (ageSignalsErrorCode) {
            0 -> "NO_ERROR"
            -2 -> "PLAY_STORE_NOT_FOUND"
            -1 -> "API_NOT_AVAILABLE"
            -3 -> "NETWORK_ERROR"
            -4 -> "PLAY_SERVICES_NOT_FOUND"
            -5 -> "CANNOT_BIND_TO_SERVICE"
            -6 -> "PLAY_STORE_VERSION_OUTDATED"
            -7 -> "PLAY_SERVICES_VERSION_OUTDATED"
            -8 -> "CLIENT_TRANSIENT_ERROR"
            -9 -> "APP_NOT_OWNED"
            -100 -> "INTERNAL_ERROR"
            else -> ageSignalsErrorCode.toString()
        }
    }

    /**
     * The module name is fixed to HiveModuleName.AgeRange_Google_AgeSignals unless an
     * implementation overrides it.
     */
    override fun getHiveModuleName(): String
        = HiveModuleName.AgeRange_Google_AgeSignals

    /**
     * Get age signals from google age signals API and with an error code,
     * you can identify if there was an error during the age signals lookup.
     * The second element of the pair represents the result of the age signals check, see [AgeSignalsResult]
     *
     * First element of the pair represents an error or the reason why age signal lookup did not succeed.
     * @return Pair<Int, [AgeSignalsResult]>
     */
    suspend fun checkAgeSignals(context: Context): Pair<Int, AgeSignalsResult>
}
