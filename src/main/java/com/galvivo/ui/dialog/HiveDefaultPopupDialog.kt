/*
 * Builds and shows a popup with an optional title, an optional message and up to three buttons,
 * all driven by one shared params object. The Builder's setters fill HivePopupDialogParams, and
 * create() passes those same params to two steps in order. First, hivePopupDialogLoadLayout sets
 * the content view and hides any main or sub button that has no text. Then
 * hivePopupDialogButtonSetting fills in the texts and wires the clicks. The order matters because
 * every findViewById lookup depends on the content view set in the first step. A click on any
 * button runs that button's own listener and then dismisses the dialog.
 */
package com.galvivo.ui.dialog

import android.annotation.TargetApi
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class HiveDefaultPopupDialog(params : HivePopupDialogParams) : HivePopupDialog(params) {
    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * The listener is only stored here and is attached with setOnCancelListener during
         * hivePopupDialogButtonSetting, so it must be set before create().
         */
        fun setCancelListener(listener: DialogInterface.OnCancelListener) : Builder {
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        /**
         * This listener also fires after any button click, because the shared click handler ends
         * with dismiss().
         */
        fun setDismissListener(listener: DialogInterface.OnDismissListener) : Builder {
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        /**
         * Html.fromHtml with FROM_HTML_MODE_LEGACY is an API 24 call, which is why the Builder
         * carries TargetApi N. The base setMessage returns the base Builder type, and the cast
         * back works because the receiver is this subclass, so chained calls keep the subclass
         * setters.
         */
        fun setHtmlMessage(message : String) : Builder {
            val spanned: Spanned = Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY)

            return super.setMessage(spanned) as Builder
        }

        override fun create(): HiveDefaultPopupDialog {
            val dialog = HiveDefaultPopupDialog(hivePopupDialogParams)
            // The layout has to be loaded first, because the button setup that follows finds its
            // views inside this content view.
            dialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            dialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return dialog
        }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        // A null or empty text hides the button entirely, and hivePopupDialogButtonSetting then
        // leaves that button's text unset.
        if (TextUtils.isEmpty(params.subButtonText))
            findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")).visibility = View.GONE

        if (TextUtils.isEmpty(params.mainButtonText))
            findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")).visibility = View.GONE
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        // The as? casts yield null when a view is missing or is of another type, and every later
        // use of these views is null-guarded.
        val titleView = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_title")) as? HiveTextView
        val messageView = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_message")) as? TextView
        val subButtonView = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")) as? TextView
        val mainButtonView = findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")) as? TextView
        val closeButtonView = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        if (TextUtils.isEmpty(params.title)) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = params.title
        }
        if (TextUtils.isEmpty(params.message)) {
            messageView?.visibility = View.GONE
        } else {
            messageView?.text = params.message
        }
        if (!TextUtils.isEmpty(params.subButtonText)) {
            subButtonView?.text = params.subButtonText
        }
        if (!TextUtils.isEmpty(params.mainButtonText)) {
            mainButtonView?.text = params.mainButtonText
        }
        // The close button is shown only when a close listener was given, so a close text with no
        // listener still hides it.
        if (params.closeButtonListener == null) {
            closeButtonView?.visibility = View.GONE
        }

        // Runs the listener of whichever button was clicked, then dismisses the dialog
        val onClickListener = View.OnClickListener {
            // A zero delay still posts the work to the main looper's queue, so the listener and
            // dismiss() run after the current touch dispatch returns rather than inside it.
            val hideDelay : Long = 0
            Handler(Looper.getMainLooper()).postDelayed({
                // The clicked view is matched by its id. If no id matches, no listener runs, but
                // the dialog is still dismissed.
                if (subButtonView != null && it.id == subButtonView.id) {
                    params.subButtonListener?.onClick(it)
                } else if (mainButtonView != null && it.id == mainButtonView.id) {
                    params.mainButtonListener?.onClick(it)
                } else if (closeButtonView != null && it.id == closeButtonView.id) {
                    params.closeButtonListener?.onClick(it)
                }
                dismiss()
            }, hideDelay)
        }

        // Both text buttons route their clicks through the setTouchEffect callback instead of a
        // plain click listener. The sub button passes an explicit white effect color with alpha
        // 117, while the main button uses the default.
        subButtonView?.setTouchEffect(Color.argb(117, 255, 255, 255), callback = { onClickListener.onClick(it) })
        mainButtonView?.setTouchEffect(callback = { onClickListener.onClick(it) })
        // HiveAnimationButton's listener receives no view, so closeButtonView itself is passed in,
        // which lets the id match above select the close listener.
        closeButtonView.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                onClickListener.onClick(closeButtonView)
            }
        })

        // Each listener is attached only when it was set on the Builder.
        params.cancelListener?.let { setOnCancelListener(it) }
        params.dismissListener?.let { setOnDismissListener(it) }
    }
}
