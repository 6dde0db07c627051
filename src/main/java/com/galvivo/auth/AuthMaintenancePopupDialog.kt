/*
 * Shows an auth maintenance popup built from HivePopupDialogParams, with a title, an optional
 * message, up to three buttons and an optional hours:minutes:seconds countdown label. The nested
 * Builder collects listeners and the remaining time into the shared params. create() then loads
 * the layout, wires the buttons and sets up the timer in that order, because the last two look up
 * views that exist only after setContentView. Every button click is forwarded to its params
 * listener on the main looper and then dismisses the dialog, and callers refresh the countdown
 * later through setRemainingTime.
 */
package com.galvivo.auth

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.galvivo.ui.Resource
import com.galvivo.ui.dialog.HivePopupDialog
import com.galvivo.ui.dialog.HivePopupDialog.HivePopupDialogParams
import com.galvivo.ui.effect.setTouchEffect
import com.galvivo.ui.view.HiveAnimationButton
import com.galvivo.ui.view.HiveTextView

class AuthMaintenancePopupDialog(params: HivePopupDialogParams) : HivePopupDialog(params) {

    /**
     * Assigned only in authMaintenanceTimerSetting, so it stays uninitialized if that setup never
     * runs; setRemainingTime checks for this.
     */
    lateinit var timerTextView: TextView

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        /**
         * Order matters: the layout must be set before the other two steps call findViewById, and
         * any lookup that returns null throws at its non-null assertion.
         */
        override fun create(): AuthMaintenancePopupDialog {
            AuthMaintenancePopupDialog(hivePopupDialogParams).apply {
                hivePopupDialogLoadLayout(hivePopupDialogParams)
                hivePopupDialogButtonSetting(hivePopupDialogParams)
                authMaintenanceTimerSetting(hivePopupDialogParams)
                return this
            }
        }

        /**
         * Each setter only stores its value in the params and returns the builder for chaining;
         * nothing reaches the dialog until create().
         */
        fun setCancelListener(listener:DialogInterface.OnCancelListener) : Builder{
            hivePopupDialogParams.cancelListener = listener
            return this
        }

        fun setDissmissListener(listener: DialogInterface.OnDismissListener) : Builder{
            hivePopupDialogParams.dismissListener = listener
            return this
        }

        /**
         * The value is in seconds; zero or less hides the timer label when create() runs.
         */
        fun setTimer(remainingTime: Int) :Builder{
            hivePopupDialogParams.remainingTime = remainingTime
            return  this
        }

    }

    /**
     * Formats seconds as hh:mm:ss by taking whole hours, then whole minutes from what is left, and
     * keeping the remainder as seconds. For 3725: hour is 1, minute is (3725 - 3600) / 60 = 2 and
     * second is 3725 - 3600 - 120 = 5, giving "01:02:05". Each part is zero-padded only below 10,
     * so 360000 seconds gives "100:00:00".
     */
    private fun calTime(remainTime: Int): String {
        var hour: Int
        var minute: Int
        var second: Int
        var retTime = ""

        hour = remainTime / 60 / 60
        minute = (remainTime - (3600 * hour)) / 60
        second = remainTime - (3600 * hour) - (60 * minute)

        if (hour < 10) {
            retTime += "0$hour:"
        } else {
            retTime += "$hour:"
        }

        if (minute < 10) {
            retTime += "0$minute:"
        } else {
            retTime += "$minute:"
        }

        if (second < 10) {
            retTime += "0$second"
        } else {
            retTime += "$second"
        }

        return retTime
    }

    fun authMaintenanceTimerSetting(params: HivePopupDialogParams) {
        timerTextView = findViewById<TextView>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_timer"
                )
        )!!

        // A zero or negative time removes the label from the layout instead of showing 00:00:00.
        if (params.remainingTime > 0) {
            timerTextView.text = calTime(params.remainingTime)
            timerTextView.visibility = View.VISIBLE
        } else {
            timerTextView.visibility = View.GONE
        }
    }

    override fun hivePopupDialogLoadLayout(params: HivePopupDialogParams) {
        setContentView(Resource.getLayoutId(params.context, "hive_default_popup"))

        // Empty or null button texts hide the button here. A whitespace-only text passes this
        // check, so the button stays visible, but the isNullOrBlank check later leaves its layout
        // text unchanged.
        if (TextUtils.isEmpty(params.subButtonText)) {
            findViewById<View>(
                    Resource.getViewId(
                            params.context, "hive_default_popup_dialog_sub_button"
                    )
            )!!.setVisibility(View.GONE)
        }

        if (TextUtils.isEmpty(params.mainButtonText)) {
            findViewById<View>(
                    Resource.getViewId(
                            params.context, "hive_default_popup_dialog_main_button"
                    )
            )!!.setVisibility(View.GONE)
        }
    }

    override fun hivePopupDialogButtonSetting(params: HivePopupDialogParams) {
        val titleTextView = findViewById<HiveTextView>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_title"
                )
        )!!

        val messageTextView = findViewById<TextView>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_message"
                )
        )!!

        val subButton = findViewById<TextView>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_sub_button"
                )
        )!!

        val mainButton = findViewById<TextView>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_main_button"
                )
        )!!

        val closeButton = findViewById<HiveAnimationButton>(
                Resource.getViewId(
                        params.context!!, "hive_default_popup_dialog_close"
                )
        )!!

        // Null or blank titles and messages remove their views rather than leaving empty space.
        if (params.title.isNullOrBlank().not()) {
            titleTextView.text = params.title
        } else {
            titleTextView.visibility = View.GONE
        }

        if (params.message.isNullOrBlank().not()) {
            // Only blacklist messages that contain font markup are parsed as HTML. Before parsing,
            // the hive font face names are rewritten to the system sans-serif family names, and
            // 2sp of extra line spacing is then added.
            if (params.dialogType == HivePopupDialogParams.NativeDialogType.BLACKLIST &&
                    params.message.toString().contains("</font>")
            ) {
                var html = params.message.toString()
                html = html.replace("face='hive-font-regular'", "face='sans-serif'")
                html = html.replace("face='hive-font-medium'", "face='sans-serif-medium'")
                html = html.replace("face='hive-font-light'", "face='sans-serif-light'")
                messageTextView.text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                messageTextView.setLineSpacing(
                        TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_SP, 2f,
                                params.context!!.resources.displayMetrics
                        ), 1f
                )
            } else {
                messageTextView.text = params.message
            }

        } else {
            messageTextView.visibility = View.GONE
        }

        if (params.subButtonText.isNullOrBlank().not()) {
            subButton.text = params.subButtonText
        }

        if (params.mainButtonText.isNullOrBlank().not()) {
            mainButton.text = params.mainButtonText
        }

        // With no close listener, the close button is hidden entirely.
        if (params.closeButtonListener == null) {
            closeButton.visibility = View.GONE
        }

        // All three buttons share this listener. It matches the clicked view by id, calls that
        // button's listener if one is set, and always dismisses afterwards, even when no listener
        // exists. Posting to the main looper runs this as a later message on the main thread
        // instead of inside the touch callback.
        val listener = View.OnClickListener {view ->
            Handler(Looper.getMainLooper()).post {
                if (subButton != null && view.id == subButton.id) {
                    //sub 버튼 클릭시
                    if (params.subButtonListener != null) {
                        params.subButtonListener!!.onClick(view)
                    }
                } else if (mainButton != null && view.id == mainButton.id) {
                    //main 버튼 클릭시
                    if (params.mainButtonListener != null) {
                        params.mainButtonListener!!.onClick(view)
                    }
                } else if (closeButton != null && view.id == closeButton.id) {
                    //close 버튼 클릭시
                    if (params.closeButtonListener != null) {
                        params.closeButtonListener!!.onClick(view)
                    }
                }
                dismiss()
            }
        }


        // The sub button gets a translucent white touch color, while the main button is given no
        // color argument.
        subButton.setTouchEffect(Color.argb(117,255,255,255)) { listener.onClick(it) }
        mainButton.setTouchEffect { listener.onClick(it) }
        closeButton.setOnClickedListener(ButtonClickedListener(listener, closeButton))

        // The cancel and dismiss listeners are attached only when provided. Because every button
        // click calls dismiss(), the dismiss listener also fires after each button press.
        if (params.cancelListener != null) {
            setOnCancelListener(params.cancelListener)
        }

        if (params.dismissListener != null) {
            setOnDismissListener(params.dismissListener)
        }
    }

    /**
     * Updates only the countdown text and leaves its visibility unchanged, so a timer hidden at
     * creation stays hidden. Before timer setup, this does nothing.
     */
    fun setRemainingTime(remainingTime: Int) {
        if (this::timerTextView.isInitialized) {
            timerTextView.text = calTime(remainingTime)
        }
    }
}
