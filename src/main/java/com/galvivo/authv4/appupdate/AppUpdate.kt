/*
 * Picks a Google Play in-app update mode from maintenance info and drives the update through the
 * optional GoogleInAppUpdate module, reporting the outcome to the caller's listener.
 * completeUpdate saves the current app version and a completion choice to a property file. When
 * the store later reports onDeveloperTriggered, launchAppUpdateFlow reads both values back. For a
 * Flexible flow on the same app version, it resumes according to the saved choice. So the saved
 * choice only takes effect if completeUpdate ran on the same app version before the flow resumes.
 */
package com.galvivo.authv4.appupdate

import androidx.annotation.IntDef
import com.galvivo.AuthV4
import com.galvivo.auth.AuthDataInterface
import com.galvivo.base.Android
import com.galvivo.core.PropertyManager
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.GoogleInAppUpdate
import com.galvivo.standalone.HiveLifecycle

/**
 * - authN을 통해 전달 받은 maintenanceInfo를 param으로 전달받아 사용한다.
 * - GoogleInAppUpdate 모듈을 통해 업데이트를 진행한다.
 * - 전달받은 값을 대입해 타입을 결정하는 method를 포함한다.
 */
object AppUpdate {

    /**
     * Keys shared by completeUpdate, which writes them, and onDeveloperTriggered, which reads
     * them; renaming either breaks resuming with data already stored.
     */
    private const val keyAppVersion = "appVersion"
    private const val keyCompleteState = "completeState"

    /**
     * Values accepted by launchAppUpdateFlow and returned by appUpdateType; appUpdateType returns
     * -1 for neither, and launchAppUpdateFlow answers that with false.
     */
    @IntDef(
        AppUpdateType.Flexible, AppUpdateType.Immediate
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class AppUpdateType {
        companion object {
            const val Flexible = 0
            const val Immediate = 1
        }
    }

    /**
     * Stored as a decimal string under keyCompleteState; a missing stored value reads as null and
     * falls to the else branch in onDeveloperTriggered.
     */
    @IntDef(
        CompleteState.ImmediateUpdate, CompleteState.RestartUpdate, CompleteState.LaterUpdate
    )
    @Retention(AnnotationRetention.RUNTIME)
    annotation class CompleteState {
        companion object {
            const val ImmediateUpdate = 1
            const val RestartUpdate = 2
            const val LaterUpdate = 3
        }
    }

    /**
     * Null when the module is not registered or is not a GoogleInAppUpdate; completeUpdate then
     * does nothing and launchAppUpdateFlow reports false.
     */
    internal val googleAppUpdate = HiveModuleManager.getHiveModule(GoogleInAppUpdate::class.java.name) as? GoogleInAppUpdate
    internal val prop = PropertyManager.getInstance("HiveAuthV4AppUpdate.dat")

    /**
     * 현재 AppVersion 과 완료 옵션 (CompleteState) 을 저장한 뒤, 완료 옵션에 따라 업데이트 완료를 진행한다.
     * AppVersion 이 바뀌면 이전의 completeState 값은 무시된다.
     */
    fun completeUpdate(@CompleteState completeState: Int = CompleteState.ImmediateUpdate) {
        LoggerImpl.v("AppUpdate, completeUpdate($completeState)")
        // A null app version is saved as an empty string, the same fallback used in the version
        // comparison in onDeveloperTriggered, so both sides match.
        prop.set(keyAppVersion, Android.appVersion ?: "")
        prop.set(keyCompleteState, completeState.toString())
        // Written before acting so the choice survives a restart and can be read by a later
        // onDeveloperTriggered.
        prop.write()

        // Only RestartUpdate and LaterUpdate defer installation; any unknown value installs at
        // once, like ImmediateUpdate.
        when (completeState) {
            CompleteState.ImmediateUpdate -> googleAppUpdate?.completeUpdate()
            CompleteState.RestartUpdate, CompleteState.LaterUpdate -> Unit
            else -> googleAppUpdate?.completeUpdate()
        }
    }

    fun launchAppUpdateFlow(@AppUpdateType appUpdateType: Int, listener: (Boolean)->Unit) {
        LoggerImpl.v("AppUpdate, startUpdateFlow($appUpdateType)")
        // Each callback that reports clears this, so the listener runs at most once even when
        // several callbacks arrive, e.g. onDownloading then onDownloaded in a Flexible flow.
        var oneTimeListener: ((Boolean)->Unit)? = listener
        when (appUpdateType) {
            AppUpdateType.Flexible, AppUpdateType.Immediate -> Unit
            else -> {
                LoggerImpl.w("AppUpdate, startUpdateFlow - invalid appUpdateType: ($appUpdateType)")
                oneTimeListener?.invoke(false)
                oneTimeListener = null
                return
            }
        }

        if (googleAppUpdate == null) {
            listener.invoke(false)
            LoggerImpl.w("AppUpdate, startUpdateFlow - Idp GoogleAppUpdate Error.")
            oneTimeListener = null
            return
        }

        googleAppUpdate.launchAppUpdateFlow(appUpdateType, object : GoogleInAppUpdate.UpdateFlowListener {
            override fun onNotAvailable() {
                oneTimeListener?.invoke(false)
                LoggerImpl.w("AppUpdate, startUpdateFlow - onNotAvailable.")
                oneTimeListener = null
            }

            override fun onDownloading() {
                // Flexible 업데이트면 다운로드가 시작될 때 바로 true 를 전달함
                if (appUpdateType == AppUpdateType.Flexible) {
                    oneTimeListener?.invoke(true)
                    oneTimeListener = null
                }
            }

            // Flexible broadcasts the downloaded URI to lifecycle handlers, then reports true
            // unless already reported; Immediate installs straight away and does not report.
            override fun onDownloaded() {
                if (appUpdateType == AppUpdateType.Flexible) {
                    HiveLifecycle.onProcessUri("interwork://hive/appupdate/downloaded")
                    oneTimeListener?.invoke(true)
                    oneTimeListener = null
                } else {
                    googleAppUpdate.completeUpdate()
                }
            }

            override fun onCanceled() {
                // A cancelled Flexible update still reports true, while a cancelled Immediate
                // update reports false.
                oneTimeListener?.invoke(appUpdateType == AppUpdateType.Flexible)
                LoggerImpl.w("AppUpdate, startUpdateFlow - onCanceled.")
                oneTimeListener = null
            }

            // Only a Flexible flow whose saved version equals the current one uses the saved
            // choice; e.g. a saved "3" (LaterUpdate) takes the onDownloaded path and reports true
            // instead of installing. Every other case installs immediately.
            override fun onDeveloperTriggered() {
                val savedVersion = prop.get(keyAppVersion)
                val completeState = prop.get(keyCompleteState)

                LoggerImpl.v(
                    """
                    |AppUpdate, startUpdateFlow - onDeveloperTriggered.
                    |    savedAppVersion: $savedVersion
                    |    savedCompleteState: $completeState
                    |""".trimMargin()
                )

                // appVersion 이 다른 경우 저장된 완료 옵션을 처리할 필요가 없음.
                if (appUpdateType == AppUpdateType.Flexible) {
                    if (savedVersion == (Android.appVersion ?: "")) {
                        when (completeState?.toInt()) {
                            // 저장된 완료 옵션에 따라 설치를 이어서 진행함
                            CompleteState.ImmediateUpdate -> googleAppUpdate.completeUpdate()
                            CompleteState.RestartUpdate -> googleAppUpdate.completeUpdate()
                            // Calls this listener's own onDownloaded, which for Flexible reports
                            // true and leaves installation to a later completeUpdate call.
                            CompleteState.LaterUpdate -> onDownloaded()
                            else -> googleAppUpdate.completeUpdate()
                        }
                        return
                    }
                }
                googleAppUpdate.completeUpdate()
            }
        })
    }


    /**
     * Only maintenance type 2 maps to an update mode; any other type gives -1. The largest action
     * value across exButtons and the main action decides: if it equals DONE's value the result is
     * Flexible, otherwise Immediate.
     */
    @AppUpdateType
    fun appUpdateType(maintenanceInfo: AuthV4.AuthV4MaintenanceInfo) : Int {
        return when (maintenanceInfo.type) {
            2 -> {
                var highestActionShow = -1
                maintenanceInfo.exButtons?.forEach {
                    if (highestActionShow < it.action.value)
                        highestActionShow = it.action.value
                }
                if (highestActionShow < maintenanceInfo.action.value)
                    highestActionShow = maintenanceInfo.action.value

                // if contains done, Flexible Update
                if (highestActionShow == AuthV4.AuthV4MaintenanceActionType.DONE.value) {
                    AppUpdateType.Flexible
                } else {
                    AppUpdateType.Immediate
                }
            }
            else -> -1
        }
    }

    /**
     * Same rule for the nullable form. Null info gives -1, and null actions are skipped. If no
     * action is present, the highest value stays -1 and is compared with DONE as is.
     */
    @AppUpdateType
    fun appUpdateType(maintenanceInfo: AuthDataInterface.AuthMaintenanceInfo?) : Int {
        if (maintenanceInfo == null || maintenanceInfo.type != 2) return -1

        var highestActionShow = -1
        maintenanceInfo.exButtons?.forEach {
            val action = it.action
            if (action != null && highestActionShow < action.value)
                highestActionShow = action.value
        }
        val action = maintenanceInfo.action
        if (action != null && highestActionShow < action.value)
            highestActionShow = action.value

        // if contains done, Flexible Update
        return if (highestActionShow == AuthV4.AuthV4MaintenanceActionType.DONE.value) {
            AppUpdateType.Flexible
        } else {
            AppUpdateType.Immediate
        }
    }
}
