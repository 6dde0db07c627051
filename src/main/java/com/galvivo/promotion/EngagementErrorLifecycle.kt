/*
 * Shows an EngagementErrorDialog when the host activity is created and passes configuration
 * changes to it. On destroy the dialog is dismissed unless isCalledFinish is set. The dialog field
 * is assigned only in onCreate, so the later callbacks rely on onCreate having run.
 */
package com.galvivo.promotion

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import com.galvivo.ui.OnActivityLifecycle

internal class EngagementErrorLifecycle : OnActivityLifecycle() {
    lateinit var dialog: EngagementErrorDialog

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)

        dialog = EngagementErrorDialog(activity, EngagementErrorCallback(activity))
        dialog.show()
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        super.onConfigurationChanged(activity, newConfig)

        dialog.onConfigurationChanged(activity, newConfig)
    }

    override fun onDestroy(activity: Activity) {
        if(!isCalledFinish){
            dialog.dismiss()
        }

        super.onDestroy(activity)
    }
}
