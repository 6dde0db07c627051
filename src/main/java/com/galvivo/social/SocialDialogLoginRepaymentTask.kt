/*
 * Shows the repayment module for an account over the social dialog, and the dialog reloads its
 * current URL when repayment finishes. If no Repayment module is registered, the dialog closes
 * with -12000 added to any existing close parameters.
 */
package com.galvivo.social

import com.galvivo.HiveActivity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.iapv4.Repayment
import com.galvivo.standalone.HiveLifecycle

import org.json.JSONObject

internal class SocialDialogLoginRepaymentTask(
    private val account: HiveLifecycle.HiveAccount,
    private val dialog: SocialDialog,
) {
    fun invokeSuspend() {
        HiveModuleManager.getHiveModule(Repayment::class.java.name).also { module: HiveModule? ->
            (module as? Repayment)?.also { repayment: Repayment ->
                repayment.showRepayment(HiveActivity.recentActivity, account) {
                    dialog.loadUrlCI(dialog.url)
                }
            } ?: run {
                dialog.closeParam?.also { closeParam: JSONObject ->
                    closeParam.put("error_code", -12000)
                }
                dialog.dismiss()
            }
        }
    }
}
