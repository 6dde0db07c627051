/*
 * Runs the repayment step before guest auth. When the Repayment module is loaded, its screen is
 * shown on the most recent activity. Once that screen calls back, guest auth starts for the same
 * guest uid. Without the module, the listener gets CommonLibraryMissing with null data.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle

internal suspend fun showGuestLoginRepayment(account: HiveLifecycle.HiveAccount, guestLoginParam: SocialHive.GuestLoginParam, listener: SocialHive.AsyncRequestListener) {
    val repayment = HiveModuleManager.getHiveModule(Repayment::class.java.name) as? Repayment
    if (repayment != null) {
        repayment.showRepayment(HiveActivity.recentActivity, account) {
            SocialHiveImpl.requestGuestAuth(SocialHive.GuestAuthParam( guestLoginParam.guestUid), listener)
        }
    } else {
        listener.onComplete(ResultAPI(-13, ResultAPI.Code.CommonLibraryMissing, "HiveIapV4:Repayment"), null)
    }
}
