package com.galvivo.ui

import android.app.Activity
import android.os.Bundle

/**
 * OnActivityLifecycle for a screen shown in a HiveUiActivity: onCreate gets the activity as a
 * HiveUiActivity.
 */
abstract class UiLifecycle : OnActivityLifecycle() {
    open fun onCreate(activity: HiveUiActivity, savedInstanceState: Bundle?) {}

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is HiveUiActivity) onCreate(activity, savedInstanceState)
    }
}
