package com.galvivo.compliance

import android.content.Context
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals
import com.galvivo.module.interfaces.iapv4.market.MarketAmazon
import com.galvivo.module.interfaces.iapv4.market.MarketSamsung
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * AgeRange Class
 *
 * Contains functionality for Google, Amazon, and Samsung age range services.
 * This class provides methods for managing age range information and
 * requesting age range update permissions for compliance purposes.
 */
object AgeRange {
    /**
     * Age Range Service Permission Request API
     *
     * Currently the request is not supported and the callback reports a failure.
     *
     * @param description Descriptive text to display in the permission confirmation dialog
     * @param callback Processing function after receiving the call
     */
    @JvmStatic
    fun showAgeRangeUpdatePermission(description: String, callback: (isSuccess: Boolean, data: AuthV4.AgeRange?) -> Unit) {
        // The work runs on Dispatchers.Default, but the callback is always invoked on the main
        // thread.
        CoroutineScope(Dispatchers.Default).launch {
            val result = showAgeRangeUpdatePermission(description)
            withContext(Dispatchers.Main) {
                callback(result.first.isSuccess, result.second)
            }
        }
    }
    /**
     * AgeRange Information Request API
     *
     * When this function is called, the Age Range service determines whether to query ageRange information from each store.
     *
     * @param callback Processing function after receiving the call
     */
    @JvmStatic
    fun getAgeRange(callback: (isSuccess: Boolean, data: AuthV4.AgeRange?) -> Unit) {
        CoroutineScope(Dispatchers.Default).launch {
            val result = getAgeRange()
            withContext(Dispatchers.Main) {
                callback(result.first.isSuccess, result.second)
            }
        }
    }

    // Age Range Service Permission Request
    fun showAgeRangeUpdatePermission(description: String): Pair<ResultAPI, AuthV4.AgeRange> {
        // This always returns -2 CommonNotSupported with an empty AgeRange.
        return Pair(ResultAPI(-2, ResultAPI.Code.CommonNotSupported), AuthV4.AgeRange())
    }

    // Get AgeRange information.
    suspend fun getAgeRange(): Pair<ResultAPI, AuthV4.AgeRange> {
        // When the service is switched off, the result is a success with an empty AgeRange, not a
        // failure, so callers see isSuccess true.
        if (!Configuration.isUsedAgeRange) {
            return Pair(ResultAPI(0, ResultAPI.Code.Success, "Disabled AgeRange services."), AuthV4.AgeRange())
        }

        // Any market code other than "ON", "AM" or "GA" falls back to Google. A null from a store
        // helper means its module was not found and becomes the CommonLibraryMissing result. "ON"
        // always ends up there, because oneStoreAgeSignals returns null.
        return when (ConfigurationImpl.market.uppercase()) {
            "ON" -> oneStoreAgeSignals()
            "AM" -> amazonGetUserAgeData(HiveCoreInitializer.initContext)
            "GA" -> galaxyStoreAgeSignals(HiveCoreInitializer.initContext)
            else -> googleAgeSignals(HiveCoreInitializer.initContext)
        } ?: Pair(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "AgeRange library missing."), AuthV4.AgeRange())
    }

    /**
     * Get age range data using Amazon
     */
    private fun amazonGetUserAgeData(context: Context): Pair<ResultAPI, AuthV4.AgeRange>? {
        // The module is looked up by class name. A null here means it was not found, and
        // getAgeRange reports it as a missing library.
        val amazon = HiveModuleManager.getHiveModule(MarketAmazon::class.java.name) as? MarketAmazon
        if (amazon == null) {
            LoggerImpl.w("[AgeRange] Amazon UserDataClient - Not found library.")
            return null
        }

        // Get user data using Amazon UserDataClient
        val userData = amazon.getMyData(context)

        // Process Amazon-specific response status
        val amazonResponse = "Amazon UserData ${userData?.responseStatus}, ${userData?.userStatus}"
        // The full userData, including its ids, goes to the debug log.
        LoggerImpl.dL("[AgeRange] Amazon, $userData")

        // Convert to ResultAPI
        val resultAPI = when (userData?.responseStatus) {
            "SUCCESS" -> ResultAPI()
            else -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, amazonResponse)
        }

        val ageRange = AuthV4.AgeRange()

        // If there's data, process it
        if (resultAPI.isSuccess && userData != null) {
            // Status strings that are not listed map to 4. A null status keeps the default value
            // of AgeRange.
            userData.userStatus?.let { status ->
                ageRange.userStatus = when (status) {
                    "CONSENT_NOT_GRANTED" -> 3
                    "SUPERVISED" -> 1
                    "VERIFIED" -> 0
                    "UNKNOWN" -> 5
                    else -> 4
                }
            }

            userData.ageLower?.let { ageRange.ageLower = it.toInt() }
            userData.ageUpper?.let { ageRange.ageUpper = it.toInt() }
            userData.mostRecentApprovalDate?.let { ageRange.mostRecentApprovalDate = it }
            // The id comes from userId for Amazon but from installId for Samsung and Google.
            userData.userId?.let { ageRange.ageRangeId = it }
        }

        return Pair(resultAPI, ageRange)
    }

    /**
     * Get age range data using Samsung
     */
    private fun galaxyStoreAgeSignals(context: Context): Pair<ResultAPI, AuthV4.AgeRange>? {
        // Get the Samsung age signals instance
        val samsung = HiveModuleManager.getHiveModule(MarketSamsung::class.java.name) as? MarketSamsung
        if (samsung == null) {
            LoggerImpl.w("[AgeRange] Samsung Get Age Signals - Not found library.")
            return null
        }
        // Get user data from Samsung
        val userData = samsung.getMyData(context)

        // Process Samsung-specific response status
        val samsungResponse = "Samsung UserData ${userData?.responseStatus}, ${userData?.userStatus}"
        LoggerImpl.dL("[AgeRange] Samsung, $userData")

        // Convert to ResultAPI
        val resultAPI = when (userData?.responseStatus) {
            // Samsung reports success as the number 0, while Amazon uses the string "SUCCESS".
            0 -> ResultAPI()
            else -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, samsungResponse)
        }

        val ageRange = AuthV4.AgeRange()

        // If there's data, process it
        if (resultAPI.isSuccess && userData != null) {
            userData.userStatus?.let { status ->
                ageRange.userStatus = when (status) {
                    "SUPERVISED" -> 1
                    "VERIFIED" -> 0
                    "SUPERVISED_APPROVAL_PENDING" -> 2
                    "SUPERVISED_APPROVAL_DENIED" -> 3
                    else -> 4
                }
            }

            userData.ageLower?.let { ageRange.ageLower = it.toInt() }
            userData.ageUpper?.let { ageRange.ageUpper = it.toInt() }
            userData.approvalDate?.let { ageRange.mostRecentApprovalDate = it }
            userData.installId?.let { ageRange.ageRangeId = it }
        }

        return Pair(resultAPI, ageRange)
    }

    /**
     * Get age range data using Google
     */
    private suspend fun googleAgeSignals(context: Context): Pair<ResultAPI, AuthV4.AgeRange>? {
        // Get the Google age signals instance
        val google = HiveModuleManager.getHiveModule(GoogleAgeSignals::class.java.name) as? GoogleAgeSignals
        if (google == null) {
            LoggerImpl.w("[AgeRange] Google AgeSignals - Not found library.")
            return null
        }
        // The code is passed to readableAgeSignalsErrorCode for logging and to the mapping below.
        // 0 is success and -3 becomes a network error.
        val (code, userData) = google.checkAgeSignals(context)

        val googleResponse = "Google AgeSignals ${google.readableAgeSignalsErrorCode(code)}"
        LoggerImpl.d("[AgeRange] Google, $googleResponse\n$userData")

        // Convert to ResultAPI
        val resultAPI = when (code) {
            -3 -> ResultAPI(-5, ResultAPI.Code.CommonHTTPNetworkError, googleResponse)
            0 -> ResultAPI()
            else -> ResultAPI(-8, ResultAPI.Code.CommonUnknown, googleResponse)
        }

        // Unlike the Amazon and Samsung paths, this fills the age range whenever userData is
        // present, even if the code is not 0.
        val ageRange = AuthV4.AgeRange()

        // If there's data, process it
        if (userData != null) {
            // Missing status maps to 4; Google's 4 and 5 shift to 5 and 6
            ageRange.userStatus = when (val status = userData.userStatus) {
                // A missing status maps to 4 here, while Amazon and Samsung leave the default
                // untouched when the status is null.
                null -> 4
                4 -> 5
                5 -> 6
                else -> status
            }

            userData.ageLower?.let { ageRange.ageLower = it.toInt() }
            userData.ageUpper?.let { ageRange.ageUpper = it.toInt() }
            userData.mostRecentApprovalDate?.let {
                // A new formatter is made on each call because SimpleDateFormat is not
                // thread-safe. Locale.US keeps the digits ASCII, the device's default time zone
                // applies, and "Z" writes the offset as in +0900.
                val df = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
                ageRange.mostRecentApprovalDate = df.format(it)
            }
            userData.installId?.let { ageRange.ageRangeId = it }
        }

        return Pair(resultAPI, ageRange)
    }

    /**
     * Get age range data using OneStore
     */
    private fun oneStoreAgeSignals(): Pair<ResultAPI, AuthV4.AgeRange>? {
        return null
    }
}
