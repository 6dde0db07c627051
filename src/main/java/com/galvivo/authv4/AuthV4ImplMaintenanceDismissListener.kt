/*
 * Connects a maintenance dialog's dismissal back to a suspended agreement step. A plain dismiss
 * moves on to processAgreement with the stored response and continuation. A button-driven dismiss
 * reports the action through onMaintenanceFail and resumes the continuation with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface
import com.galvivo.auth.MaintenanceDialog
import com.galvivo.protocol.provision.GetAgreement
import kotlinx.coroutines.CancellableContinuation

class AuthV4ImplMaintenanceDismissListener(
    private val responseProvisionGetAgreement: GetAgreement.GetAgreementResponse,
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {
    override fun onDismiss(dialog: DialogInterface) {
        AuthV4Impl.processAgreement(responseProvisionGetAgreement, cont)
    }

    override fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceDialog.MaintenanceActionType) {
        AuthV4Impl.onMaintenanceFail(buttonAction)
        if (cont.isActive) {
            cont.resumeWith(Result.success(false))
        }
    }
}
