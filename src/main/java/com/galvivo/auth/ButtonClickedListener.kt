/*
 * Adapts a HiveAnimationButton click into a View.OnClickListener call, handing the listener the
 * view given at construction because the button's click carries no view of its own.
 */
package com.galvivo.auth

import android.view.View
import com.galvivo.ui.view.HiveAnimationButton

/**
 * Routes a HiveAnimationButton click to a plain click listener, passing the button itself as the
 * clicked view so the listener can tell which button it was.
 */
internal class ButtonClickedListener(
    private val listener: View.OnClickListener,
    private val view: View
) : HiveAnimationButton.OnClickedListener {
    override fun onClick() {
        listener.onClick(view)
    }
}
