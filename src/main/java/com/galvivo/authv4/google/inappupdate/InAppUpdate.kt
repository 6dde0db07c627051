/*
 * Drives the Play in-app update flow. launchAppUpdateFlow fetches update info on the main thread
 * through a suspending wrapper, then either opens the Play update screen or reports the current
 * state to the caller's UpdateFlowListener. A lazily created AppUpdateManager, shared by every
 * method, carries an install-state listener that reports finished downloads. While a flow is
 * running, the object is registered for activity lifecycle callbacks: onActivityResult maps the
 * flexible flow's result, onResume restarts an interrupted immediate flow, and onDestroy
 * unregisters both listeners and drops the manager. completeUpdate installs a downloaded update.
 */
package com.galvivo.authv4.google.inappupdate

import android.app.Activity
import android.content.Intent
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability
import com.galvivo.HiveActivity
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate.UpdateFlowListener
import com.galvivo.ui.OnActivityLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

internal class InAppUpdate : OnActivityLifecycle() {

    private var appUpdateManager: AppUpdateManager? = null
    private var updateFlowListener: UpdateFlowListener? = null
    /**
     * Holds the last type passed to launchAppUpdateFlow; onActivityResult reacts only when it is
     * FLEXIBLE, and onResume restarts a flow only when it is IMMEDIATE.
     */
    private var currentAppUpdateType = AppUpdateType.IMMEDIATE

    /**
     * Registered on the manager when getAppUpdateManager creates it; install states other than
     * DOWNLOADED are only logged.
     */
    private val installStatusListener = InstallStateUpdatedListener { state ->
        Logger.v("GoogleAppUpdate, InstallStatus: $state")
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            // Notify the listener once the update has been downloaded.
            updateFlowListener?.onDownloaded()
        }
    }
    /**
     * Passed to startUpdateFlowForResult; onActivityResult ignores results that carry any other
     * request code.
     */
    private val appUpdateRequestCode = 23718

    /**
     * Asks Play to install an update that has already been downloaded; the optional callback
     * receives whether the completeUpdate task succeeded.
     */
    fun completeUpdate(callback: ((isSuccessful: Boolean) -> Unit)?) {
        Logger.v("GoogleAppUpdate, completeUpdate")
        getAppUpdateManager().completeUpdate()
            .addOnCompleteListener { task ->
                Logger.v("GoogleAppUpdate, completeUpdate - ${task.isSuccessful}: (${task.exception})")
                callback?.invoke(task.isSuccessful)
            }
    }

    /**
     * Turns the Play appUpdateInfo task into a suspend call that yields null instead of throwing
     * when the task fails, returns a null result or throws while the listener is being added; the
     * isActive checks stop a cancelled coroutine from being resumed.
     */
    private suspend fun getAppUpdateInfo(): AppUpdateInfo? =
        suspendCancellableCoroutine { cont ->
            try {
                getAppUpdateManager().appUpdateInfo.addOnCompleteListener(object :
                    OnCompleteListener<AppUpdateInfo> {
                    override fun onComplete(task: Task<AppUpdateInfo>) {
                        if (task.isSuccessful && task.result != null) {
                            if (cont.isActive) cont.resume(task.result)
                        } else {
                            Logger.w("GoogleAppUpdate, getAppUpdateInfo - task failed.: ${task.exception}")
                            if (cont.isActive) cont.resume(null)
                        }
                    }
                })
            } catch (e: Throwable) {
                Logger.w("GoogleAppUpdate, getAppUpdateInfo - failed.: $e")
                if (cont.isActive) cont.resume(null)
            }
        }

    /**
     * Creates the manager on first use, or again after onDestroy cleared it, and registers
     * installStatusListener only at creation so the listener is never added twice to one manager.
     */
    private fun getAppUpdateManager(): AppUpdateManager =
        (appUpdateManager ?: AppUpdateManagerFactory.create(HiveCoreInitializer.initContext).also { manager ->
            manager.registerListener(installStatusListener)
        }).also { appUpdateManager = it }

    fun launchAppUpdateFlow(
        appUpdateType: Int,
        listener: UpdateFlowListener,
    ) {
        Logger.v("GoogleAppUpdate, startUpdateFlow($appUpdateType)")
        // Stored before the coroutine starts, so the install-state listener, onActivityResult and
        // onResume all report to this caller.
        updateFlowListener = listener
        currentAppUpdateType = appUpdateType

        // Runs on the main dispatcher because the Play update screen is started from
        // HiveActivity.recentActivity.
        CoroutineScope(Dispatchers.Main).launch {
            val appUpdateInfo = getAppUpdateInfo()
            if (appUpdateInfo != null) {
                Logger.v(
                    "GoogleAppUpdate, appUpdateInfo: \n" +
                            "    updateAvailability: ${appUpdateInfo.updateAvailability()}\n" +
                            "    installStatus: ${appUpdateInfo.installStatus()}\n"
                )

                // Starts the flow only when an update exists and Play allows the requested type;
                // for example, a FLEXIBLE request when only IMMEDIATE is allowed fails the
                // in-progress checks below and ends in onNotAvailable.
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                    && appUpdateInfo.isUpdateTypeAllowed(appUpdateType)
                ) {
                    // Registered before launching, so the host activity's result, resume and
                    // destroy callbacks reach this object.
                    HiveActivity.registerHiveActivityLifecycleListeners(this@InAppUpdate)
                    Logger.v("GoogleAppUpdate, UPDATE_AVAILABLE, startUpdateFlowForResult.")
                    try {
                        getAppUpdateManager().startUpdateFlowForResult(
                            appUpdateInfo,
                            appUpdateType,
                            HiveActivity.recentActivity,
                            appUpdateRequestCode
                        )
                    } catch (e: Throwable) {
                        Logger.w("GoogleAppUpdate, startUpdateFlowForResult - failed: $e}")
                        listener.onNotAvailable()
                    }
                } else if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    && appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING
                ) {
                    Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS, DOWNLOADING.")
                    // An update started earlier is still downloading; installStatusListener,
                    // registered on this manager, reports onDownloaded when the download finishes.
                    listener.onDownloading()
                } else if (appUpdateInfo.updateAvailability()
                    == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    && appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED
                ) {
                    Logger.v("GoogleAppUpdate, startUpdateFlow DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS.")
                    // An update started earlier has already been downloaded, so the caller is told
                    // it is waiting to be installed.
                    listener.onDeveloperTriggered()
                } else {
                    Logger.v("GoogleAppUpdate, startUpdateFlow - not available.")
                    listener.onNotAvailable()
                }
            } else {
                listener.onNotAvailable()
                Logger.w("GoogleAppUpdate, startUpdateFlow - getAppUpdateInfo error.")
            }
        }
    }

    override fun onActivityResult(
        activity: Activity,
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
    ) {
        Logger.v("GoogleAppUpdate, onActivityResult requestCode: $requestCode, resultCode: $resultCode")
        // Only flexible flows are reported here; an immediate flow that the user leaves is picked
        // up again by onResume while the update is still pending.
        if (requestCode == appUpdateRequestCode && currentAppUpdateType == AppUpdateType.FLEXIBLE) {
            if (resultCode == Activity.RESULT_OK) {
                Logger.v("GoogleAppUpdate, Update Start.")
                // RESULT_OK means the user accepted and the download starts; onDownloaded follows
                // later from installStatusListener.
                updateFlowListener?.onDownloading()
            } else {
                Logger.v("GoogleAppUpdate, Update Canceled.")
                updateFlowListener?.onCanceled()
            }
        }
    }

    override fun onDestroy(activity: Activity) {
        Logger.v("GoogleAppUpdate, onDestroy")
        // When a listener is no longer needed, unregister it.
        HiveActivity.unregisterHiveActivityLifecycleListeners(this@InAppUpdate)
        // If the field is already null, getAppUpdateManager builds a new manager that registers
        // the listener and then unregisters it at once; clearing the field makes the next use
        // create a fresh manager.
        getAppUpdateManager().unregisterListener(installStatusListener)
        appUpdateManager = null
    }

    override fun onResume(activity: Activity) {
        // Restart an interrupted immediate update flow.
        if (currentAppUpdateType == AppUpdateType.IMMEDIATE) {
            CoroutineScope(Dispatchers.Main).launch {
                val appUpdateInfo = getAppUpdateInfo()
                if (appUpdateInfo != null) {
                    Logger.v(
                        "GoogleAppUpdate, appUpdateInfo in onResume(): \n" +
                                "    updateAvailability: ${appUpdateInfo.updateAvailability()}\n" +
                                "    installStatus: ${appUpdateInfo.installStatus()}\n"
                    )
                    // Unlike launchAppUpdateFlow, an update already in progress also restarts the
                    // flow, which brings back an immediate update the user left.
                    if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                        || appUpdateInfo.updateAvailability()
                        == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    ) {
                        Logger.v("GoogleAppUpdate, IMMEDIATE Update, restart startUpdateFlowForResult in onResume().")
                        try {
                            getAppUpdateManager().startUpdateFlowForResult(
                                appUpdateInfo,
                                currentAppUpdateType,
                                HiveActivity.recentActivity,
                                appUpdateRequestCode
                            )
                        } catch (e: Throwable) {
                            Logger.w("GoogleAppUpdate, startUpdateFlowForResult in onResume - failed: $e}")
                            // Failure is reported only when starting the flow throws; null info or
                            // no pending update reports nothing here.
                            updateFlowListener?.onNotAvailable()
                        }
                    }
                }
            }
        }
    }
}
