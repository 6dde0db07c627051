/*
 * Routes Funtap user-info checks and character saving to two optional modules looked up in
 * HiveModuleManager, and turns their callbacks into ResultAPI values on the listener interfaces
 * declared here. Each module is resolved on first use. If the lookup or cast fails, the reference
 * is null: the listener-based calls then report a library-missing result at once, while
 * saveCharacter only writes a warning. The government-review flag is read from Configuration, not
 * from a module.
 */
package com.galvivo

import com.galvivo.core.Configuration
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap as ProviderFuntapModule
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal as ProviderFuntapAppraisalModule

object ProviderFuntap {

    @JvmStatic
    val TAG: String = ProviderFuntap::class.java.simpleName

    /**
     * by lazy caches its first result, null included, so a module missing at first access stays
     * null afterwards; as? turns a wrong type into null instead of a cast exception.
     */
    private val funtap by lazy {
        HiveModuleManager.getHiveModule(ProviderFuntapModule::class.java.name) as? ProviderFuntapModule
    }

    private val funtapAppraisal by lazy {
        HiveModuleManager.getHiveModule(ProviderFuntapAppraisalModule::class.java.name) as? ProviderFuntapAppraisalModule
    }

    /**
     * Checks whether the Funtap user information has been completed.
     *
     * @param userId
     * @param listener
     */
    @JvmStatic
    fun checkUserInfoComplete(userId: String, listener: CheckUserInfoCompleteListener) {
        LoggerImpl.apiCalledLog(TAG, "userId = $userId")
        // The elvis branch runs whenever the left side evaluates to null, which includes funtap
        // being null; isCompleted == true maps a null flag to false.
        funtap?.checkUserInfoComplete(userId) { isSuccess, isCompleted ->
            if (isSuccess) {
                listener.onResult(ResultAPI(), isCompleted == true)
            } else {
                // A failed server call reports CommonUnknown, with isCompleted forced to false.
                listener.onResult(
                    ResultAPI(
                        -99,
                        ResultAPI.Code.CommonUnknown,
                        "Funtap server error"
                    ), false
                )
            }
        } ?: listener.onResult(getLibraryMissingError(), false)
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * The message names the missing library: Funtap by default, or Funtap-Appraisal when
     * isAppraisalSdk is true.
     */
    private fun getLibraryMissingError(isAppraisalSdk: Boolean = false) = ResultAPI(
        -13,
        ResultAPI.Code.CommonLibraryMissing,
        if (isAppraisalSdk) "Funtap-Appraisal" else "Funtap"
    )

    /**
     * Return value to check the FunTap is under government review.
     *
     * @return result
     */
    @JvmStatic
    fun isFunTapUnderGovernmentReview(): Boolean {
        LoggerImpl.apiCalledLog(TAG, "")
        // Read straight from Configuration with no module lookup, so the result does not depend on
        // either Funtap library being present.
        val result = Configuration.isFunTapUnderGovernmentReview
        LoggerImpl.apiReturnLog(TAG, "result = $result")
        return result
    }

    /**
     * Passes the user's character information to Funtap-Appraisal.
     *
     * @param roleId
     * @param areaId
     */
    @JvmStatic
    fun saveCharacter(roleId: String, areaId: String) {
        LoggerImpl.apiCalledLog(TAG, "roleId = $roleId, areaId = $areaId")
        // There is no listener here, so a missing Funtap-Appraisal module is only logged as a
        // warning and the caller gets no result.
        funtapAppraisal?.saveCharacter(HiveActivity.recentActivity, roleId, areaId) ?: run {
            LoggerImpl.w(TAG, "[ProviderFuntap] CommonLibraryMissing Funtap-Appraisal")
        }
        LoggerImpl.apiReturnLog(TAG, "")
    }

    /**
     * Shows the Funtap screen for completing the user profile.
     *
     * @param userId
     * @param listener
     */
    @JvmStatic
    fun showUpdateUserInfo(userId: String, listener: ShowUpdateUserInfoListener) {
        LoggerImpl.apiCalledLog(TAG, "userId = $userId")
        // let returns the value of showUpdateUserInfo, so the library-missing result is sent when
        // funtap is null or when that call yields null.
        funtap?.let {
            it.showUpdateUserInfo(HiveActivity.recentActivity, userId) { isSuccess ->
                if (isSuccess) {
                    listener.onResult(ResultAPI())
                } else {
                    // Any unsuccessful outcome is reported as CommonUnknown with a fixed message
                    // and no further detail from the module.
                    listener.onResult(
                        ResultAPI(
                            -99,
                            ResultAPI.Code.CommonUnknown,
                            "User is not completed"
                        )
                    )
                }
            }
        } ?: listener.onResult(getLibraryMissingError())
        LoggerImpl.apiReturnLog(TAG, "")
    }


    //region interface
    interface CheckUserInfoCompleteListener {
        fun onResult(result: ResultAPI, isCompleted: Boolean)
    }

    interface ShowUpdateUserInfoListener {
        fun onResult(result: ResultAPI)
    }
    //endregion

}
