/*
 * Hands the outcome of an integration maintenance dialog to a waiting coroutine. A plain dismiss
 * resumes it with true, while a button dismiss passes the action to onMaintenanceFail and resumes
 * with false.
 */
package com.galvivo.authv4

import android.content.DialogInterface

import com.galvivo.auth.MaintenanceDialog

import kotlin.coroutines.resume

import kotlinx.coroutines.CancellableContinuation

internal class ProvisionIntegrationMaintenanceDismissListener(
    private val cont: CancellableContinuation<Boolean>
) : MaintenanceDialog.OnDismissListener {

    override fun onDismiss(dialog: DialogInterface) {
        if (cont.isActive) {
            cont.resume(true)
        }
    }

    override fun onDismissWithButtonAction(
        dialog: DialogInterface,
        buttonAction: MaintenanceDialog.MaintenanceActionType
    ) {
        AuthV4Impl.onMaintenanceFail(buttonAction)

        // Skips the resume when the coroutine was cancelled or already resumed, because resuming a
        // second time throws.
        if (cont.isActive) {
            cont.resume(false)
        }
    }
}
