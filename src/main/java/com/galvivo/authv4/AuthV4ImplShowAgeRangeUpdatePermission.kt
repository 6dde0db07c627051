/*
 * Shows the age-range update permission prompt with the given description and reports the outcome
 * to an AuthV4GetAgeRangeListener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.compliance.AgeRange
import com.galvivo.logger.LoggerImpl

internal class AuthV4ImplShowAgeRangeUpdatePermission(
    private val description: String,
    private val listener: AuthV4.AuthV4GetAgeRangeListener
) {

    /**
     * The listener is called in the invoking coroutine's context, with the result and age range
     * passed through as returned.
     */
    suspend operator fun invoke() {
        // Suspends until the prompt yields its result and age range as a pair; only then is the
        // listener called.
        val (result, ageRange) = AgeRange.showAgeRangeUpdatePermission(description)
        LoggerImpl.d("[AuthV4] showAgeRangeUpdatePermission: $result$ageRange")
        listener.onAuthV4GetAgeRange(result, ageRange)
    }
}
