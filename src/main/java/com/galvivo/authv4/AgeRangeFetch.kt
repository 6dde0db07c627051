/*
 * Suspends to fetch the age range from AgeRange, logs it, and passes it to the given listener.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.compliance.AgeRange
import com.galvivo.logger.LoggerImpl

/**
 * [AgeRange]를 통해 연령 대를 획득하고 [AuthV4.AuthV4GetAgeRangeListener]로 전달합니다.
 */
internal suspend fun notifyAgeRangeListener(listener: AuthV4.AuthV4GetAgeRangeListener) {
    val result = AgeRange.getAgeRange()
    LoggerImpl.dL("[AuthV4] getAgeRange: " + result.first + "                      " + result.second)
    // The pair's first and second values become the listener's two arguments, in that order.
    listener.onAuthV4GetAgeRange(result.first, result.second)
}
