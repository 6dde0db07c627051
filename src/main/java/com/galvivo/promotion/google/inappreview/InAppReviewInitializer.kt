/*
 * Jetpack App Startup initializer that registers a new InAppReview with HiveModuleManager when the
 * app starts. dependencies makes HiveCoreInitializer and HiveInitializer run first, and create
 * returns itself as its result.
 */
package com.galvivo.promotion.google.inappreview

import android.content.Context
import androidx.startup.Initializer
import com.galvivo.base.HiveInitializer
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.module.HiveModuleManager

internal class InAppReviewInitializer : Initializer<InAppReviewInitializer> {

    override fun create(context: Context): InAppReviewInitializer {
        HiveModuleManager.discover(InAppReview())
        return this
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf(
            // Also HiveInitializer is necessary
            HiveCoreInitializer::class.java, HiveInitializer::class.java
        )
    }
}
