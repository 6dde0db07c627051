/*
 * Declares the repayment module contract: showRepayment takes the host activity, a HiveLifecycle
 * account and a no-argument callback that carries no result, and the module name is fixed to
 * IapV4_Repayment.
 */
package com.galvivo.module.interfaces.iapv4

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName
import com.galvivo.standalone.HiveLifecycle

/**
 * The repayment module: lets a refund user pay back refunded purchases before the game starts
 * (com.galvivo.iapv4.repayment.Repayment is its screen).
 */
interface Repayment : HiveModule {

    /**
     * startGameListener runs once the user may enter the game.
     */
    fun showRepayment(activity: Activity, account: HiveLifecycle.HiveAccount, startGameListener: () -> Unit)

    override fun getHiveModuleName(): String = HiveModuleName.IapV4_Repayment
}
