/*
 * Shows a PromotionExitDialog filled from the MoreGames response when the host activity is
 * created, with PromotionExitCallback handling its outcome. Configuration changes go to the
 * dialog, and on destroy it is cancelled unless isCalledFinish is set. The dialog field is
 * assigned only in onCreate, so the other callbacks depend on onCreate having run.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.Promotion
import com.galvivo.protocol.promotionv2.MoreGames
import com.galvivo.ui.OnActivityLifecycle

internal class PromotionExitLifecycle(
    private val moreGames: MoreGames,
    private val fApiName: String,
    private val listener: Promotion.PromotionViewListener?
) : OnActivityLifecycle() {
    lateinit var promotionExitDialog: PromotionExitDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        promotionExitDialog = PromotionExitDialog(
            activity,
            moreGames.response,
            PromotionExitCallback(moreGames, fApiName, listener, activity)
        )
        promotionExitDialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        promotionExitDialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish){
            promotionExitDialog.cancel()
        }

        super.onDestroy(activity)
    }
}
