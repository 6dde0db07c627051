/*
 * Handles the result of a FunTap customer-info check by completing a suspended coroutine with a
 * ResultAPI. A server failure resumes with an error, and an already completed user resumes with
 * success. Otherwise the update UI is shown and the same continuation is handed to
 * FuntapUserInfoUpdateCallback, which resumes it when that UI closes.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.core.resumeIfActive
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import kotlinx.coroutines.CancellableContinuation

/**
 * FunTap 고객정보 등록여부 체크 결과 처리용 콜백
 *
 * 결과값으로 고객정보 미등록시, 고객정보 등록 UI를 노출한다.
 * @see [FuntapUserInfoUpdateCallback]
 */
internal class FuntapInspectionCallback(
    private val cont: CancellableContinuation<ResultAPI>,
    private val funtap: ProviderFuntap,
    private val playerId: String
) : (Boolean, Boolean?) -> Unit {

    /**
     * A successful server call with isUserCompleted null is treated like false and shows the
     * update UI.
     */
    override fun invoke(isServerSuccess: Boolean, isUserCompleted: Boolean?) {
        // 서버 통신 실패
        if (!isServerSuccess) {
            LoggerImpl.w(AuthV4.TAG, "startFuntapInspection() Funtap server error")
            cont.resumeIfActive(
                ResultAPI(-99, ResultAPI.Code.CommonUnknown, "Funtap server error")
            )
            // The return keeps a failed check from also reaching the success and update-UI paths
            // below.
            return
        }

        // 성공 - 기존 유저
        if (isUserCompleted == true) {
            LoggerImpl.d(AuthV4.TAG, "startFuntapInspection() Success. User is completed")
            cont.resumeIfActive(ResultAPI())
            return
        }

        // 성공 - 고객정보 미등록 유저
        LoggerImpl.d(AuthV4.TAG, "startFuntapInspection() Success. User is not completed")
        // The continuation is not resumed on this path; the new callback becomes responsible for
        // completing it.
        funtap.showUpdateUserInfo(
            HiveActivity.recentActivity,
            playerId,
            FuntapUserInfoUpdateCallback(cont)
        )
    }
}
