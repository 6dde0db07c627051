/*
 * Shows a maintenance notice popup built from a MaintenanceModel and, once the popup is dismissed,
 * carries out the action the user picked. The model lives in a MaintenanceViewModel scoped to the
 * activity, so setMaintenanceDialog can rebuild the popup from the same data after a configuration
 * change. Buttons, the cancel handler and the countdown only record an action and URL in the
 * shared fields. The dismiss listener then passes them to executeButtonAction, which opens a URL,
 * notifies the listener or finishes the app. Callers construct the object, call show(), and
 * forward configuration changes to onConfigurationChanged.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.startActivityCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.ui.dialog.HivePopupDialog

class MaintenanceDialog(activity: Activity, maintenanceModel: MaintenanceModel, private val listener: OnDismissListener) {
    enum class MaintenanceActionType(val value: Int) {
        UNDEFINED(-1),
        TIMEOVER(0),
        OPEN_URL(1),
        EXIT(2),
        DONE(3);

        val stringValue: String
            get() = value.toString()

        companion object {
            // Maps a raw value back to a constant. Any value not listed, including -1, yields
            // null, so UNDEFINED is never returned from here.
            fun findValue(value: Int): MaintenanceActionType? = when (value) {
                TIMEOVER.value -> TIMEOVER
                OPEN_URL.value -> OPEN_URL
                EXIT.value -> EXIT
                DONE.value -> DONE
                else -> null
            }
        }
    }

    enum class MaintenanceDialogType(val value: Int) {
        UNDEFINED(-1),
        DEFAULT(0),
        BLACKLIST(1);

        val stringValue: String
            get() = value.toString()

        companion object {
            // Same rule: only 0 and 1 are recognised, and -1 gives null rather than UNDEFINED.
            fun findValue(value: Int): MaintenanceDialogType? = when (value) {
                DEFAULT.value -> DEFAULT
                BLACKLIST.value -> BLACKLIST
                else -> null
            }
        }
    }

    /**
     * action may be null; every click handler below falls back to DONE when it is.
     */
    class MaintenanceExtraButton(var action: MaintenanceActionType?, var url: String, var button: String)

    class MaintenanceModel (
        val title: String,
        val message: String,
        val htmlMessage: String? = null,
        val button: String,
        val action: MaintenanceActionType,
        val url: String,
        val remainingTime: Int,
        val customerButton: String = "",
        val customerLink: String = "",
        val startDate: String = "",
        val endDate: String = "",
        val exButtons: MutableList<MaintenanceExtraButton>? = null,
        val dialogType: MaintenanceDialogType = MaintenanceDialogType.UNDEFINED
    )

    /**
     * The plain onDismiss is used only for DONE; every other outcome that reaches the listener
     * goes through onDismissWithButtonAction.
     */
    interface OnDismissListener: DialogInterface.OnDismissListener {
        fun onDismissWithButtonAction(dialog: DialogInterface, buttonAction: MaintenanceActionType)
    }

    private lateinit var maintenanceDialog: AuthMaintenancePopupDialog
    private lateinit var maintenanceViewModel: MaintenanceViewModel
    /**
     * Overwritten from the model in setMaintenanceDialog, then by button clicks, the cancel
     * handler or the timer. Whatever it holds when the dialog dismisses is what
     * executeButtonAction runs.
     */
    private var action: MaintenanceActionType = MaintenanceActionType.DONE
    private var url: String? = null

    init {
        // A failure here, such as an activity that is not an AppCompatActivity, is only logged and
        // leaves the lateinit fields unset; dismiss() checks for that case.
        runCatching {
            maintenanceViewModel = MaintenanceViewModel.Factory(maintenanceModel).let {
                // The provider returns the activity's existing ViewModel if there is one. The
                // factory's model is therefore used only on first creation, and later rebuilds
                // keep the original model and countdown.
                ViewModelProvider(activity as AppCompatActivity, it).get(MaintenanceViewModel::class.java)
            }
            setMaintenanceDialog(activity, listener)
        }.onFailure {
            LoggerImpl.w("[MaintenanceDialog] init exception: ${it.message}")
        }
    }

    private fun executeButtonAction(activity: Activity, actionType: MaintenanceActionType?, url: String?, listener: OnDismissListener?) {
        LoggerImpl.w("[MaintenanceDialog] executeButtonAction - actionType : $actionType")
        when (actionType) {
            MaintenanceActionType.OPEN_URL -> {
                if (!url.isNullOrBlank()) {
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).let {
                        it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivityCatching(it) { ex -> ex.printStackTrace() }
                    }
                }

                // With exit events on, the app is not finished: the memory state of both auth
                // layers is reset and the listener decides what happens next. Otherwise the app
                // finishes even after the browser has been launched.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    return listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.OPEN_URL)
                }
                Android.finish()
            }

            MaintenanceActionType.TIMEOVER -> {
                // When exit events are off nothing happens here, because the countdown observer
                // finishes the app itself in that case before this runs.
                if (ConfigurationImpl.exitEventEnabled) {
                    if (listener != null) {
                        AuthImpl.memoryReset()
                        AuthV4Impl.memoryReset()
                        listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.TIMEOVER)
                    }
                }
            }

            MaintenanceActionType.DONE -> {
                // DONE is the only outcome that leaves memory untouched and uses the plain
                // onDismiss callback.
                if (listener != null) {
                    listener.onDismiss(maintenanceDialog)
                }
            }

            MaintenanceActionType.EXIT -> {
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                }else {
                    Android.finish()
                }
            }

            else -> {
                // UNDEFINED and null land here and are reported to the listener as EXIT.
                if (ConfigurationImpl.exitEventEnabled && listener != null) {
                    AuthImpl.memoryReset()
                    AuthV4Impl.memoryReset()
                    listener.onDismissWithButtonAction(maintenanceDialog, MaintenanceActionType.EXIT)
                }else {
                    Android.finish()
                }
            }
        }
    }

    private fun setMaintenanceDialog(activity: Activity, listener: OnDismissListener) {
        val maintenanceModel = maintenanceViewModel.maintenanceModel
        action = maintenanceModel.action
        url = maintenanceModel.url

        val maintenanceDialogBuilder = AuthMaintenancePopupDialog.Builder(activity)
        val messageString = StringBuffer()
        // Dates are shown only when both are present, as start, " - ", end, a blank line, then the
        // message. With either one blank, only the message appears.
        if (maintenanceModel.startDate.isNotBlank() && maintenanceModel.endDate.isNotBlank()) {
            messageString.append(maintenanceModel.startDate)
            messageString.append(" - ")
            messageString.append(maintenanceModel.endDate)
            messageString.append("\n\n")
            messageString.append(maintenanceModel.message)
        } else {
            messageString.append(maintenanceModel.message)
        }
        maintenanceDialogBuilder.setTitle(maintenanceModel.title).setMessage(messageString.toString())

        val remainTime = maintenanceViewModel.remainingTime.value
        // Blacklist dialogs never get a countdown, and a remaining time that is missing, zero or
        // negative shows no timer.
        if (remainTime != null && remainTime > 0 && maintenanceModel.dialogType != MaintenanceDialogType.BLACKLIST) {
            maintenanceDialogBuilder.setTimer(remainTime)
            maintenanceViewModel.updateRemainingTime()
            maintenanceViewModel.remainingTime.observe(activity as AppCompatActivity) { timeRemaining: Int ->
                if (timeRemaining < 0) {
                    action = MaintenanceActionType.TIMEOVER
                    maintenanceDialog.dismiss()
                    // executeButtonAction does nothing for TIMEOVER when exit events are off, so
                    // the app is finished here instead.
                    if (!ConfigurationImpl.exitEventEnabled) {
                        Android.finish()
                    }
                } else {
                    maintenanceDialog.setRemainingTime(timeRemaining)
                }
            }
        }

        if (maintenanceModel.dialogType == MaintenanceDialogType.BLACKLIST) {
            maintenanceDialogBuilder.setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)

            // For blacklist dialogs, a non-blank HTML message is passed to setMessage after the
            // plain message built above.
            if (!maintenanceModel.htmlMessage.isNullOrBlank()) {
                maintenanceDialogBuilder.setMessage(maintenanceModel.htmlMessage)
            }
        }

        when {
            // A customer button needs both a label and a link. Its click switches the outcome to
            // OPEN_URL with the customer link, while the main button's empty handler leaves the
            // model's action and URL in place.
            !maintenanceModel.customerButton.isBlank() && !maintenanceModel.customerLink.isBlank() -> {
                maintenanceDialogBuilder.setSubButton(maintenanceModel.customerButton) {
                    action = MaintenanceActionType.OPEN_URL
                    url = maintenanceModel.customerLink
                }
                    .setMainButton(maintenanceModel.button) {}
            }

            else -> {
                // One extra button becomes the main button. With two, the first is the sub button
                // and the second the main button. With three, the second is the sub button and the
                // third the main button. In each case, a first button whose action is DONE becomes
                // a close button instead.
                if (!maintenanceModel.exButtons.isNullOrEmpty()) {
                    maintenanceModel.exButtons?.let {
                        if (it.isNotEmpty()) {
                            if (it[0].action == MaintenanceActionType.DONE) {
                                maintenanceDialogBuilder.setCloseButton(it[0].button) { _ ->
                                    action = it[0].action ?: MaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            } else if (it.size == 2) {
                                maintenanceDialogBuilder.setSubButton(it[0].button) { _ ->
                                    action = it[0].action ?: MaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            } else if (it.size == 1) {
                                maintenanceDialogBuilder.setMainButton(it[0].button) { _ ->
                                    action = it[0].action ?: MaintenanceActionType.DONE
                                    url = it[0].url
                                }
                            }
                        }
                        if (it.size >= 2) {
                            if (it.size == 3) {
                                maintenanceDialogBuilder.setSubButton(it[1].button) { _ ->
                                    action = it[1].action ?: MaintenanceActionType.DONE
                                    url = it[1].url
                                }
                            } else {
                                maintenanceDialogBuilder.setMainButton(it[1].button) { _ ->
                                    action = it[1].action ?: MaintenanceActionType.DONE
                                    url = it[1].url
                                }
                            }
                        }
                        if (it.size == 3) {
                            maintenanceDialogBuilder.setMainButton(it[2].button) { _ ->
                                action = it[2].action ?: MaintenanceActionType.DONE
                                url = it[2].url
                            }
                        }
                    }
                } else {
                    // Without extra buttons, the model's own button becomes a close button for
                    // DONE and a main button otherwise. Its empty handler keeps the model's
                    // action.
                    if (maintenanceModel.action == MaintenanceActionType.DONE){
                        maintenanceDialogBuilder.setCloseButton(maintenanceModel.button) { }
                    }else {
                        maintenanceDialogBuilder.setMainButton(maintenanceModel.button) { }
                    }
                }
            }
        }

        maintenanceDialogBuilder.setCancelListener {
            LoggerImpl.d("maintenanceDialog", "=== onCancel ===")
            // On cancel, fall back to the highest-valued action among EXIT and the extra buttons
            var action = MaintenanceActionType.EXIT
            // Only a DONE button can raise the local value, since the comparison starts at EXIT
            // (2) and a null action counts as 0. Example: extra buttons [OPEN_URL, DONE] give DONE
            // (3), which raises a recorded OPEN_URL (1) to DONE, while a recorded DONE stays as it
            // is.
            maintenanceModel.exButtons?.forEach {
                if (action.value < it.action?.value ?: 0) {
                    action = (it.action ?: MaintenanceActionType.EXIT)
                }
            }
            // this.action is the class field that the local variable shadows. It is only ever
            // raised here, never lowered.
            if (this.action.value < action.value) {
                this.action = action
            }
        }

        maintenanceDialogBuilder.setDissmissListener {
            LoggerImpl.d("maintenanceDialog", "=== onDismiss ===")
            // Observers are removed first, so a later countdown tick cannot dismiss the dialog or
            // finish the app again after the action has run.
            maintenanceViewModel.remainingTime.removeObservers(activity as AppCompatActivity)
            executeButtonAction(activity, action, url, listener)
        }

        maintenanceDialog = maintenanceDialogBuilder.create()
    }

    fun dismiss() {
        // Guards against init having failed before the dialog was built.
        if (::maintenanceDialog.isInitialized)  maintenanceDialog.dismiss()
    }

    fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // The dismiss listener is cleared first so that closing the old dialog does not run
        // executeButtonAction. The rebuild then resets action and url from the model, which drops
        // any choice recorded on the old dialog.
        maintenanceDialog.setOnDismissListener(null)
        maintenanceDialog.dismiss()
        setMaintenanceDialog(activity, listener)
        show()
    }

    fun show() {
        // Posting to the main looper lets show() be called from any thread. The dialog appears on
        // a later pass of the main loop, not during this call.
        Handler(Looper.getMainLooper()).post { maintenanceDialog.show() }
    }
}
