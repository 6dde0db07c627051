package com.galvivo.ui.common.model

/**
 * Told when a view shown through HiveUi closes.
 */
interface OnClosedListener {
    fun onClosed()
}
