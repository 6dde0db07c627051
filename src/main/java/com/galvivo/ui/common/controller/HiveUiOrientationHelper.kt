/*
 * Forces an activity into a requested orientation and later restores the app's own orientation.
 * lock records the target under this helper's instanceId before changing the activity. unlock
 * restores appOrientation only when such a record exists, so it must follow lock. destroy drops
 * the record without touching the activity.
 */
package com.galvivo.ui.common.controller

import android.app.Activity
import java.util.concurrent.atomic.AtomicInteger

class HiveUiOrientationHelper(
    val activity: Activity,
    val appOrientation: Int
) {
    companion object {
        private val counter = AtomicInteger(0)
    }

    val instanceId = counter.getAndIncrement()
    val orientationMap = mutableMapOf<Int, Int>()

    fun destroy() {
        orientationMap[instanceId]?.let {
            orientationMap.remove(instanceId)
        }
    }

    fun lock(targetOrientation: Int) {
        // When the target already equals appOrientation, nothing is recorded, so a later unlock
        // does nothing.
        if (appOrientation == targetOrientation) {
            return
        }

        orientationMap[instanceId] = targetOrientation
        activity.requestedOrientation = targetOrientation
    }

    fun unlock() {
        orientationMap[instanceId]?.let {
            if (appOrientation != it) {
                activity.requestedOrientation = appOrientation
            }

            orientationMap.remove(instanceId)
        }
    }
}
