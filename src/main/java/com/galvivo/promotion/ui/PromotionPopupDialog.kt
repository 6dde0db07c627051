/*
 * Builds the SDK popup dialog for promotions: the Builder creates the dialog, loads a layout
 * chosen by dialog type, then fills and wires its views. Title, message and button labels come
 * from the params, and empty values hide their views. Every button, including close, goes through
 * one click listener that posts to the main thread, calls the matching params listener and then
 * dismisses the dialog. Cancel and dismiss listeners from the params are attached when present.
 */
package com.galvivo.promotion.ui

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

internal class PromotionPopupDialog(params: HivePopupDialog.HivePopupDialogParams) : HivePopupDialog(params) {

    @TargetApi(Build.VERSION_CODES.N)
    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * The layout has to be loaded first, because the button setup finds its views in the
         * content view that the load sets.
         */
        override fun create(): PromotionPopupDialog {
            val promotionPopupDialog = PromotionPopupDialog(hivePopupDialogParams)
            promotionPopupDialog.hivePopupDialogLoadLayout(hivePopupDialogParams)
            promotionPopupDialog.hivePopupDialogButtonSetting(hivePopupDialogParams)
            return promotionPopupDialog
        }
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val title = findViewById<HiveTextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_title"))
        val message = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_message"))
        val subButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button"))
        val mainButton = findViewById<TextView>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button"))
        val closeButton = findViewById<HiveAnimationButton>(Resource.getViewId(params.context, "hive_default_popup_dialog_close"))

        // TextUtils.isEmpty treats null and "" alike, so a missing title or message hides its view
        // rather than leaving blank space.
        if (TextUtils.isEmpty(params.title)) {
            title.visibility = View.GONE
        } else {
            title.text = params.title
        }

        if (TextUtils.isEmpty(params.message)) {
            message.visibility = View.GONE
        } else {
            message.text = params.message
        }

        // An empty label keeps the layout's own text. hivePopupDialogLoadLayout has already hidden
        // such a button.
        if (!TextUtils.isEmpty(params.subButtonText)) {
            subButton.text = params.subButtonText
        }

        if (!TextUtils.isEmpty(params.mainButtonText)) {
            mainButton.text = params.mainButtonText
        }

        // Shared by all three buttons: the tapped view's id picks which params listener runs. The
        // dialog is dismissed afterwards in every case, even when that listener is null.
        val listener = View.OnClickListener { v ->
            Handler(Looper.getMainLooper()).post {
                when {
                    v.id == subButton?.id -> {
                        params.subButtonListener?.onClick(v)
                    }

                    v.id == mainButton?.id -> {
                        params.mainButtonListener?.onClick(v)
                    }

                    v.id == closeButton?.id -> {
                        params.closeButtonListener?.onClick(v)
                    }
                }

                dismiss()
            }
        }

        // The secondary button's press effect is white at alpha 0x75 out of 0xFF. The main button,
        // given no color, uses setTouchEffect's default.
        subButton.setTouchEffect(color = Color.argb(0x75, 0xFF, 0xFF, 0xFF)) {
            listener.onClick(it)
        }

        mainButton.setTouchEffect {
            listener.onClick(it)
        }

        // the close button reports its click through the shared listener
        closeButton.setOnClickedListener(object : HiveAnimationButton.OnClickedListener {
            override fun onClick() {
                // Passes the close button itself, so that its id matches the close branch of the
                // shared listener.
                listener.onClick(closeButton)
            }
        })

        // Cancel and dismiss listeners are registered only when the params supply them.
        with(params.cancelListener) {
            if (this != null)
                setOnCancelListener(this)
        }

        with(params.dismissListener) {
            if (this != null)
                setOnDismissListener(this)
        }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        // The review type gets its own layout and every other type the default one. Both are then
        // read with the same view ids, here and in hivePopupDialogButtonSetting.
        val nativeDialogType: HivePopupDialogParams.NativeDialogType = params.dialogType

        when (nativeDialogType) {
            HivePopupDialogParams.NativeDialogType.PROMOTION_REVIEW -> {
                setContentView(Resource.getLayoutId(params.context, "hive_promotion_review_popup"))
            }

            else -> {
                setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))
            }
        }

        // Buttons without a label are hidden at load time, before any text is set on the others.
        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_sub_button")).visibility = View.GONE
        }

        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(Resource.getViewId(params.context, "hive_default_popup_dialog_main_button")).visibility = View.GONE
        }
    }

}
