package com.galvivo.ui.common.controller

/**
 * A screen whose orientation a view it hosts can fix for a while (lockOrientation) and give back
 * (unlockOrientation).
 */
interface HiveUiOrientationController {
    fun lockOrientation(targetOrientation: Int)
    fun unlockOrientation()
}
