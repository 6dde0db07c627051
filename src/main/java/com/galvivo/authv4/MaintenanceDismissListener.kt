/*
 * Turns the closing of a maintenance dialog into a call on an AuthV4MaintenanceListener, always
 * with the info list given at construction. A plain dismiss reports the prebuilt result. A dismiss
 * from a button builds a new ResultAPI from the action type. Both paths post to AuthV4Impl's
 * main-looper handler, log the callback under the stored API name, and then notify the listener.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.logger.LoggerImpl

/**
 * [MaintenanceDialog] dismiss 이벤트를 수신하여 [AuthV4.AuthV4MaintenanceListener]로 전달하는 리스너
 *
 * 점검 다이얼로그가 사용자 액션(DONE, TIMEOVER, EXIT 등) 또는 자연 dismiss로 닫힐 때
 * 해당 결과를 [AuthV4.AuthV4MaintenanceListener.onAuthV4Maintenance]로 전달합니다.
 *
 * ## 데이터 경로
 * [MaintenanceDialog] --[MaintenanceDialog.OnDismissListener] 리스너--> [MaintenanceDismissListener]
 * --[AuthV4.AuthV4MaintenanceListener.onAuthV4Maintenance]--> [AuthV4.AuthV4MaintenanceListener] 콜백
 */
class MaintenanceDismissListener(
    private val fApiName: String,
    private val resultApi: ResultAPI,
    private val listener: AuthV4.AuthV4MaintenanceListener,
    private val maintenanceInfoList: ArrayList<AuthV4.AuthV4MaintenanceInfo>
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        // 콜백은 메인 스레드에서 실행
        AuthV4Impl.mainLooperHandler.post {
            // Uses the result supplied at construction, so a dismiss without a button carries
            // whatever outcome its creator chose beforehand.
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultApi.toString())
            listener.onAuthV4Maintenance(resultApi, maintenanceInfoList)
        }
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        // 콜백은 메인 스레드에서 실행
        AuthV4Impl.mainLooperHandler.post {
            // Only DONE produces 0 with AuthV4MaintenanceActionDone. TIMEOVER, OPEN_URL, EXIT and
            // any other action each produce -17 with their own _DoExit code; for example, EXIT
            // gives AuthV4MaintenanceActionExit_DoExit.
            val resultAPI = when (buttonAction) {
                MaintenanceDialog.MaintenanceActionType.TIMEOVER -> {
                    ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceTimeover_DoExit,"")
                }
                MaintenanceDialog.MaintenanceActionType.OPEN_URL -> {
                    ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionOpenURL_DoExit, "")
                }
                MaintenanceDialog.MaintenanceActionType.EXIT -> {
                    ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionExit_DoExit, "")
                }
                MaintenanceDialog.MaintenanceActionType.DONE -> {
                    ResultAPI(0, ResultAPI.Code.AuthV4MaintenanceActionDone, "")
                }
                else -> {
                    // Any action type not listed above gets the default exit code.
                    ResultAPI(-17, ResultAPI.Code.AuthV4MaintenanceActionDefault_DoExit, "")
                }
            }
            LoggerImpl.apiCallbackLog(AuthV4.TAG, fApiName, resultAPI.toString())
            listener.onAuthV4Maintenance(resultAPI, maintenanceInfoList)
        }
    }
}
