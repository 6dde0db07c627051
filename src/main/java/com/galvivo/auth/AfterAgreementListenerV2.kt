package com.galvivo.auth

import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl
import kotlinx.coroutines.launch

class AfterAgreementListenerV2 : AuthImpl.AfterAgreementListener {
    override fun onAgreementUIFinish(resultCode: Int, isAgreementSuccess: Boolean) {
        AuthImpl.initializeScope.launch {
            LoggerImpl.i(AuthDataInterface.TAG, "initializeSDKV1, AfterAgreementListener onAgreementUIFinish, resultCode : $resultCode, isAgreementSuccess : $isAgreementSuccess")
            try {
                val result = requestDidAndSendAgreement(isAgreementSuccess)
                // Results 0 and 1 both run the maintenance popup check that finishes
                // initialization, and only 0 also requests promotion info. Other results are
                // dropped; an exception fails initialization.
                if (result == 0 || result == 1) {
                    AuthImpl.checkMaintenancePopupAndFinishInitialize()
                    if (result == 0) {
                        AuthImpl.requestPromotionDownloadInfo() // 프로모션 다운로드 정보 요청
                    }
                }
            } catch (e: Exception) {
                LoggerImpl.w(AuthDataInterface.TAG, "initializeSDKV1, AfterAgreementListener exception : $e")
                AuthImpl.onInitializeFail(ResultAPI(ResultAPI.Code.CommonUnknown, e.toString()))
            }
        }
    }
}
