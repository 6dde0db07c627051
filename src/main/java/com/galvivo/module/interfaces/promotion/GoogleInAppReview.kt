/*
 * Declares the in-app review module with one fire-and-forget entry point taking an Activity, and
 * fixes its module name to Promotion_Google_InAppReview.
 */
package com.galvivo.module.interfaces.promotion

import android.app.Activity
import com.galvivo.module.HiveModule
import com.galvivo.module.HiveModuleName

/**
 * The Google Play in-app review module.
 */
interface GoogleInAppReview : HiveModule {

    /**
     * Asks Play for the review flow; whether it is shown is not reported.
     */
    fun launchReviewFlow(activity: Activity)

    override fun getHiveModuleName(): String = HiveModuleName.Promotion_Google_InAppReview
}
