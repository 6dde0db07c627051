/*
 * Serves as the shared base for fullscreen translucent popups. It holds a params object, an
 * abstract Builder that fills it, and two abstract hooks that subclasses implement to load the
 * layout and wire the buttons. Window styling happens in init, so every subclass dialog is already
 * titleless, transparent-backed, dimmed and not cancelable by an outside touch before its hooks
 * run. System UI is hidden again each time the dialog window regains focus.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.galvivo.ui.Util

abstract class HivePopupDialog(params : HivePopupDialogParams) : Dialog(params.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {
    /**
     * Mutable holder for every value a builder collects. In HiveDefaultPopupDialog, a null or
     * empty text hides the matching view.
     */
    class HivePopupDialogParams(var context : Context) {
        enum class NativeDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1),
            PROMOTION_REVIEW(2);

            /**
             * Returns the decimal string of value, so BLACKLIST gives "1".
             */
            val stringValue : String
                get() = this.value.toString()

            companion object {
                // Only 0 and 1 are mapped. Any other number, including 2 for PROMOTION_REVIEW and
                // -1 for UNDEFINED, returns null.
                fun findValue(value: Int) : NativeDialogType? {
                    return when(value) {
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        else -> null
                    }
                }
            }
        }

        var remainingTime : Int = -1
        var dialogType : NativeDialogType = NativeDialogType.DEFAULT
        var title : CharSequence? = null
        var message : CharSequence? = null
        var button3Text : CharSequence? = null
        var subButtonText : CharSequence? = null
        var subButtonListener : View.OnClickListener? = null
        var mainButtonText : CharSequence? = null
        var mainButtonListener : View.OnClickListener? = null
        var closeButtonListener : View.OnClickListener? = null
        var cancelListener : DialogInterface.OnCancelListener? = null
        var dismissListener : DialogInterface.OnDismissListener? = null
    }

    @TargetApi(Build.VERSION_CODES.N)
    abstract class Builder(context: Context) {
        /**
         * One params instance is created per builder and handed by reference to the dialog that a
         * subclass's create() builds.
         */
        val hivePopupDialogParams : HivePopupDialogParams = HivePopupDialogParams(context)

        /**
         * These setters return the base Builder type, so a chain that reaches a subclass-only
         * setter after them needs a cast.
         */
        fun setDialogType(dialogType : HivePopupDialogParams.NativeDialogType) : Builder {
            hivePopupDialogParams.dialogType = dialogType

            return this
        }

        fun setTitle(title: CharSequence) : Builder {
            hivePopupDialogParams.title = title

            return this
        }

        fun setMessage(message: CharSequence) : Builder {
            hivePopupDialogParams.message = message

            return this
        }

        /**
         * Besides the text, this also sets the close listener, and that listener decides whether
         * HiveDefaultPopupDialog shows the close button.
         */
        fun setCloseButton(buttonText : CharSequence, listener: View.OnClickListener) : Builder {
            hivePopupDialogParams.button3Text = buttonText
            hivePopupDialogParams.closeButtonListener = listener

            return this
        }

        fun setSubButton(buttonText : CharSequence, listener: View.OnClickListener) : Builder {
            hivePopupDialogParams.subButtonText = buttonText
            hivePopupDialogParams.subButtonListener = listener

            return this
        }

        fun setMainButton(buttonText : CharSequence, listener: View.OnClickListener) : Builder {
            hivePopupDialogParams.mainButtonText = buttonText
            hivePopupDialogParams.mainButtonListener = listener

            return this
        }

        abstract fun create() : HivePopupDialog
    }

    abstract fun hivePopupDialogLoadLayout(params : HivePopupDialogParams)
    abstract fun hivePopupDialogButtonSetting(params : HivePopupDialogParams)

    init {
        val dialogWindow: Window? = window
        dialogWindow?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // requestWindowFeature must come before setContentView. Running it in the base init
        // ensures that, since subclass layouts are set later in create().
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialogWindow?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        val lp = dialogWindow?.attributes
        // The dim amount takes effect only because FLAG_DIM_BEHIND was added above. The value
        // ranges from 0 for no dimming to 1 for fully dark.
        lp?.dimAmount = 0.8f
        dialogWindow?.attributes = lp
        // Only outside touches stop cancelling the dialog; cancelling with the back key stays
        // enabled.
        setCanceledOnTouchOutside(false)
    }

    /**
     * This runs on every regain of focus, not just the first, so Util.hideSystemUI is reapplied
     * whenever something else has taken focus in between.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            Util.hideSystemUI(window)
        }
    }
}
