package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

class AfterAgreementListenerV1 : AuthImpl.AfterAgreementListener {
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        // Results 0 and 1 both continue to the PGS login, and only 0 also requests promotion info.
        // Other results end here without a callback; an exception fails initialization.
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(AuthDataInterface.TAG, "initialize, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
            try {
                val result = requestDidAndSendAgreement(isAgreementSuccess)
                if (result == 0) {
                    AuthImpl.pgsLoginProc()
                    AuthImpl.requestPromotionDownloadInfo() // 프로모션 다운로드 정보 요청
                }
                else if (result == 1) {
                    AuthImpl.pgsLoginProc()
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "initialize, AfterAgreementListener exception : $e")
                AuthImpl.onInitializeFail(ResultAPI(ResultAPI.Code.CommonUnknown, e.toString()))
            }
        }
    }
}
