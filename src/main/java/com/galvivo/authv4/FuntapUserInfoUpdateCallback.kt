/*
 * Completes the continuation passed on by FuntapInspectionCallback once the FunTap info update UI
 * closes. A completed update resumes with a default success ResultAPI, and an unfinished one
 * resumes with a -99 CommonUnknown error.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.resumeIfActive
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.CancellableContinuation

/**
 * FunTap 고객정보 업데이트 결과 콜백
 * [com.galvivo.module.interfaces.authv4.provider.ProviderFuntap.showUpdateUserInfo]
 */
internal class FuntapUserInfoUpdateCallback(
    private val cont: CancellableContinuation<ResultAPI>
) : (Boolean) -> Unit {

    override fun invoke(isCompleted: Boolean) {
        LoggerImpl.d(AuthV4.TAG, "startFuntapInspection() showUpdateUserInfo is completed($isCompleted)")

        // 고객정보 업데이트 성공
        if (isCompleted)
            cont.resumeIfActive(ResultAPI())

        // 고객정보를 모두 입력하지 않고 종료
        else
            cont.resumeIfActive(
                ResultAPI(-99, ResultAPI.Code.CommonUnknown, "Identity info not completed")
            )
    }
}
