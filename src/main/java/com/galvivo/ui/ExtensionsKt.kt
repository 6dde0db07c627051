/*
 * Keeps a view clear of the display cutout by adding the cutout insets to the margins the view had
 * when this function was called.
 */
package com.galvivo.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun View.applyDisplayCutoutMargin() {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return

    // The margins are captured once, so each inset dispatch adds the cutout to the same base
    // values instead of stacking on earlier results.
    val topMargin = params.topMargin
    val leftMargin = params.leftMargin
    val rightMargin = params.rightMargin
    val bottomMargin = params.bottomMargin

    ViewCompat.setOnApplyWindowInsetsListener(this) { v: View, insets: WindowInsetsCompat ->
        val displayCutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val params = v.layoutParams as ViewGroup.MarginLayoutParams
        params.topMargin = topMargin + displayCutout.top
        params.leftMargin = leftMargin + displayCutout.left
        params.rightMargin = rightMargin + displayCutout.right
        params.bottomMargin = bottomMargin + displayCutout.bottom
        v.layoutParams = params
        // Returning CONSUMED stops these insets from being passed on to child views.
        WindowInsetsCompat.CONSUMED
    }
}
