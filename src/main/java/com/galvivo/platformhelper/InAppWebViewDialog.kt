/*
 * Shows a HiveFullscreenView in a translucent, untitled fullscreen dialog over the given activity.
 * onCreate builds the view from the supplied data, fills the window with it and wires both the
 * view's close listener and the back dispatcher to dismiss(), since cancelling is off.
 */
package com.galvivo.platformhelper

import android.app.Activity
import android.os.Bundle
import android.view.ViewGroup

import androidx.activity.ComponentDialog
import androidx.activity.OnBackPressedCallback

import com.galvivo.ui.common.model.HiveFullscreenViewData
import com.galvivo.ui.common.model.OnClosedListener
import com.galvivo.ui.common.view.HiveFullscreenView

class InAppWebViewDialog(
    val activity: Activity,
    val hiveViewData: HiveFullscreenViewData
) : ComponentDialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Keeps outside touches and default back handling from cancelling the dialog.
        setCancelable(false)

        val view = HiveFullscreenView(
            activity,
            hiveViewData,
            object : OnClosedListener {
                override fun onClosed() {
                    dismiss()
                }
            }
        )

        // MATCH_PARENT in both directions so the view covers the whole fullscreen window.
        setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Back presses go through the dispatcher since the dialog itself is not cancelable
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                dismiss()
            }
        })
    }
}
