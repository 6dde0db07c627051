/*
 * Acts as the single entry point for push features. It keeps a list of remote push providers,
 * forwards lifecycle events and token registration to each of them, and stores push preferences as
 * strings in the Property key store. Most public calls first apply the under-13 age gate and then
 * the SDK setup check, and report failure to the listener with code -7. Local push calls run on a
 * background coroutine scope and go through LocalPushProviderAdapter. Providers must be added with
 * addRemotePushInstance before initialize or any lifecycle call, or they receive nothing.
 */
package com.galvivo.push

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.galvivo.HiveActivity
import com.galvivo.Push
import com.galvivo.Push.LocalPush
import com.galvivo.Push.LocalPushListener
import com.galvivo.Push.PushSetting
import com.galvivo.Push.PushSettingListener
import com.galvivo.Push.RemotePush
import com.galvivo.Push.RemotePushListener
import com.galvivo.ResultAPI
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.logger.LoggerImpl
import com.galvivo.push.local.provider.LocalPushProviderAdapter
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.standalone.HiveLifecycle.HiveAccount
import java.util.ArrayList
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Because this is a Kotlin object, remotePushList, scope and c2sPushCallback are process-wide and
 * shared by every caller.
 */
internal object PushImpl {

    enum class LocalPushType {
        ANDROID_DEFAULT, FACEBOOK_APP2USER
    }

    /**
     * Selects the stored registration id key in getRegisterdId and the provider returned by
     * getRemotePushInstance.
     */
    enum class RemotePushType {
        FCM, ADM, FA2U
    }

    /**
     * These are the stored preference codes. The _FROM_C2S variants are accepted as input but
     * never kept: setPush stores 2 as "0" and 3 as "1", and getPush rewrites a stored "2" to "0".
     */
    enum class UsePushType(val value: Int) {
        USE_FALSE(0), USE_TRUE(1), USE_FALSE_FROM_C2S(2), USE_TRUE_FROM_C2S(3)
    }

    /**
     * Selects which agreement flag getRemotePush(infoType) returns: IS_AGREE_NOTICE for Notice,
     * IS_AGREE_NIGHT for Night.
     */
    enum class RemotePushInfoType {
        Notice, Night
    }

    /**
     * This list is filled only by addRemotePushInstance, with no duplicate check, so a provider
     * added twice receives every forwarded event twice. Events are forwarded in insertion order.
     */
    private val remotePushList = ArrayList<BaseRemotePush>()

    /**
     * With a SupervisorJob, a failure in one launched local push job does not cancel the scope or
     * the other jobs.
     */
    private val supervisorJob = SupervisorJob()
    /**
     * Dispatchers.Default runs the local push work off the caller's thread, so listeners invoked
     * from these jobs run on a background thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + supervisorJob)

    /**
     * A null remotePush does nothing. Otherwise both agreement flags are stored as "true" or
     * "false" and written before any provider's registerToken runs. The from tag is passed through
     * unchanged, for example "agreement" or "setPush".
     */
    private fun innerSetRemotePush(remotePush: RemotePush?, from: String) {
        if (remotePush != null) {
            Property.INSTANCE.setValue(
                PushKeys.IS_AGREE_NOTICE,
                if (remotePush.isAgreeNotice) "true" else "false"
            )
            Property.INSTANCE.setValue(
                PushKeys.IS_AGREE_NIGHT,
                if (remotePush.isAgreeNight) "true" else "false"
            )
            Property.INSTANCE.writeProperties()

            for (push in remotePushList) {
                push.registerToken(remotePush, from)
            }
        }
    }

    fun addRemotePushInstance(remotePush: BaseRemotePush) {
        remotePushList.add(remotePush)
    }

    /**
     * If the age gate is on, the listener gets -7 PushAgeGateUnder13 and a null setting. If the
     * SDK is not set up, it gets -7 PushNotInitialized with no callback log. Otherwise the method
     * builds a PushSetting from the two on-running flags and calls the listener synchronously on
     * the caller's thread. A null listener on success gets nothing.
     */
    fun getForegroundPush(listener: Push.PushSettingListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getForegroundPush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(
                -7, ResultAPI.Code.PushAgeGateUnder13,
                "[getForegroundPush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
            listener?.onPushSetting(result, null)
            return
        }
        if (!HiveLifecycle.isSdkSetup()) {
            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            listener?.onPushSetting(result, null)
        }
        else {
            // "true" is passed as the fallback. toBoolean is case-insensitive, so "TRUE" reads as
            // true and any other text reads as false.
            val remotePushOnRunning =
                Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true").toBoolean()
            val localPushOnRunning =
                Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true").toBoolean()
            val pushSetting = Push.PushSetting(remotePushOnRunning, localPushOnRunning)
            if (listener != null) {
                val result = ResultAPI()
                listener.onPushSetting(result, pushSetting)
            }
        }
    }

    /**
     * A missing or empty value counts as on and returns 1. Otherwise the value is compared
     * case-sensitively with ==, so only exactly "true" gives 1: "True" gives 0 here but true in
     * getForegroundPush.
     */
    fun getOperationLocalPushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationLocalPushOnRunning]")
        val push = Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING)
        if (push == null || push.isEmpty()) {
            return 1
        }
        return if (Property.INSTANCE.getValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING) == "true") {
            1
        } else {
            0
        }
    }

    /**
     * Applies the same rules as getOperationLocalPushOnRunning to the remote on-running key:
     * missing or empty gives 1, and only exactly "true" gives 1.
     */
    fun getOperationRemotePushOnRunning(): Int {
        LoggerImpl.i(Push.TAG, "[getOperationRemotePushOnRunning]")
        val push = Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING)
        if (push == null || push.isEmpty()) {
            return 1
        }
        return if (Property.INSTANCE.getValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING) == "true") {
            1
        } else {
            0
        }
    }

    /**
     * Reading can also write. A missing or empty value returns 1 and stores nothing. A stored "2"
     * is rewritten to "0" and persisted. Any other value, for example "3" or "x", is rewritten to
     * "1" and persisted, so later reads hit the plain "1" or "0" branches.
     */
    fun getPush(): Int {
        LoggerImpl.i(Push.TAG, "[getPush]")
        val push = Property.INSTANCE.getValue(PushKeys.USE_PUSH)
        if (push == null || push.isEmpty()) {
            return 1
        }
        return when (push) {
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 1")
                UsePushType.USE_TRUE.value
            }

            "0" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0")
                UsePushType.USE_FALSE.value
            }

            "2" -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }

            else -> {
                LoggerImpl.i(Push.TAG, "[getPush] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
    }

    /**
     * Maps each provider type to its own stored id key, passing "" as the fallback.
     */
    internal fun getRegisterdId(remotePushType: RemotePushType): String? {
        return when (remotePushType) {
            RemotePushType.FCM -> Property.INSTANCE.getValue(PushKeys.REGID_FCM, "")
            RemotePushType.ADM -> Property.INSTANCE.getValue(PushKeys.REGID_AMAZON, "")
            RemotePushType.FA2U -> Property.INSTANCE.getValue(PushKeys.REGID_FACEBOOK, "")
        }
    }

    /**
     * Returns only the FCM id, whichever providers are registered, and passes no fallback value,
     * unlike getRegisterdId.
     */
    fun getRegistrationId(): String? {
        LoggerImpl.i(Push.TAG, "[getRegistrationId]")
        return Property.INSTANCE.getValue(PushKeys.REGID_FCM)
    }

    /**
     * Checks run in order: age gate, then SDK setup. On success the RemotePush is rebuilt from the
     * stored agreement flags, with "false" as the fallback for each. The listener call is posted
     * to the main looper, so it runs after this method returns.
     */
    fun getRemotePush(listener: Push.RemotePushListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushAgeGateUnder13,
                "[getRemotePush] Push can't use because of age gate under 13 rule."
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
            listener?.onPushToken(result, null)
            return
        }
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")

            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushNotInitialized,
                ""
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
            listener?.onPushToken(result, null)
        }
        else {
            val isAgreeNotice = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
            val isAgreeNight = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            val remotePush = RemotePush(isAgreeNotice, isAgreeNight)

            val result = ResultAPI()
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())

            // Because the callback is posted, a call made on the main thread finishes the provider
            // loop below before the listener runs.
            val mainLooper = Looper.getMainLooper()
            Handler(mainLooper).post {
                // The listener receives a fresh ResultAPI, not the result logged above.
                listener?.onPushToken(ResultAPI(), remotePush)
            }

            // Only providers that report isRequireSendToken re-register, with a null RemotePush
            // and the "getPush" tag.
            for (push in remotePushList) {
                if (push.isRequireSendToken) {
                    push.registerToken(null, "getPush")
                }
            }
        }
    }

    /**
     * This synchronous variant returns false for both gate failures, so the caller cannot tell
     * "not allowed" from "not agreed". Like the listener variant, it re-registers every provider
     * that needs a token before reading the flag.
     */
    fun getRemotePush(infoType: RemotePushInfoType): Boolean {
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Push can't use because of age gate under 13 rule.")
            return false
        }
        if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[getRemotePush] Need to initialize or setup the SDK first.")
            return false
        }
        for (push in remotePushList) {
            if (push.isRequireSendToken) {
                push.registerToken(null, "getPush")
            }
        }
        return when(infoType) {
            RemotePushInfoType.Notice -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "false").toBoolean()
            }
            RemotePushInfoType.Night -> {
                Property.INSTANCE.getValue(PushKeys.IS_AGREE_NIGHT, "false").toBoolean()
            }
        }
    }

    /**
     * A linear search: if several providers share a type, the first one added wins. Returns null
     * if none match.
     */
    fun getRemotePushInstance(remotePushType: RemotePushType): BaseRemotePush? {
        for (push in remotePushList) {
            if (push.remotePushType == remotePushType) {
                return push
            }
        }
        return null
    }

    /**
     * Follows the same read-and-normalize rules as getPush, applied to USE_SOUND: "2" is persisted
     * as "0", and any other text is persisted as "1".
     */
    fun getSound(): Int {
        LoggerImpl.i(Push.TAG, "[getSound]")
        val push = Property.INSTANCE.getValue(PushKeys.USE_SOUND)
        if (push == null || push.isEmpty()) {
            return 1
        }
        return when (push) {
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 1")
                UsePushType.USE_TRUE.value
            }

            "0" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0")
                UsePushType.USE_FALSE.value
            }

            "2" -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }

            else -> {
                LoggerImpl.i(Push.TAG, "[getSound] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
    }

    /**
     * Follows the same read-and-normalize rules as getPush, applied to USE_VIB.
     */
    fun getVib(): Int {
        LoggerImpl.i(Push.TAG, "[getVib]")
        val push = Property.INSTANCE.getValue(PushKeys.USE_VIB)
        if (push == null || push.isEmpty()) {
            return 1
        }
        return when (push) {
            "1" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 1")
                UsePushType.USE_TRUE.value
            }

            "0" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0")
                UsePushType.USE_FALSE.value
            }

            "2" -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 0 (convert 2 to 0)")
                Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_FALSE.value
            }

            else -> {
                LoggerImpl.i(Push.TAG, "[getVib] save 1 (convert other to 1)")
                Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
                Property.INSTANCE.writeProperties()
                UsePushType.USE_TRUE.value
            }
        }
    }

    /**
     * The notification channel is created from the recent activity before any provider is
     * initialized. cachedAccount is passed to each provider unchanged. The "Success" log is
     * written whatever the providers did.
     */
    fun initialize(cachedAccount: HiveAccount?) {
        LoggerImpl.dL(Push.TAG, "[PushImpl::initialize] cachedAccount : ${cachedAccount}")

        val methodName = LoggerImpl.getCallMethodName(2)
        NotificationRegister.createNotificationChannel(HiveActivity.recentActivity)
        for (push in remotePushList) {
            push.initialize(cachedAccount)
        }
        LoggerImpl.apiCallbackLog(Push.TAG, methodName, "Success")
    }

    /**
     * A null remotePush is ignored. If the agreement was shown, the choice is always stored and
     * tokens re-registered. If it was not shown, the values are stored only when IS_AGREE_NOTICE
     * has never been set, so an earlier choice is not overwritten.
     */
    fun onAgreement(showed: Boolean, remotePush: RemotePush?) {
        LoggerImpl.i(Push.TAG, "[onAgreement] showed : $showed, remotePush : $remotePush")
        if (remotePush != null) {
            if (showed) {
                innerSetRemotePush(remotePush, "agreement")
            } else {
                // The sentinel fallback tells an absent key apart from a stored "false". For
                // example, if the key holds "false", push is "false" and nothing is written.
                val push = Property.INSTANCE.getValue(PushKeys.IS_AGREE_NOTICE, "notFoundKey")
                if (push != null && push == "notFoundKey") {
                    innerSetRemotePush(remotePush, "agreement")
                }
            }
        }
    }

    /**
     * Each lifecycle method forwards the call to every provider in insertion order.
     */
    fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        for (push in remotePushList) {
            push.onCreate(activity, savedInstanceState)
        }
    }

    /**
     * Providers get onDestroy with no activity argument.
     */
    fun onDestroy(activity: Activity) {
        for (push in remotePushList) {
            push.onDestroy()
        }
    }

    fun onLogin() {
        for (push in remotePushList) {
            push.onLogin()
        }
    }

    fun onLogout() {
        for (push in remotePushList) {
            push.onLogout()
        }
    }

    fun onNewIntent(activity: Activity, intent: Intent?) {
        for (push in remotePushList) {
            push.onNewIntent(activity, intent)
        }
    }

    fun onPause(activity: Activity) {
        for (push in remotePushList) {
            push.onPause(activity)
        }
    }

    /**
     * The badge is cleared before providers see onResume.
     */
    fun onResume(activity: Activity) {
        PushConfig.clearBadge(activity)
        for (push in remotePushList) {
            push.onResume(activity)
        }
    }

    fun onStart(activity: Activity) {
        for (push in remotePushList) {
            push.onStart(activity)
        }
    }

    fun onStop(activity: Activity) {
        for (push in remotePushList) {
            push.onStop(activity)
        }
    }

    /**
     * Every provider re-registers with a null RemotePush, whether or not isRequireSendToken is
     * set, unlike getRemotePush.
     */
    fun onUpdateGameLanguage() {
        for (push in remotePushList) {
            push.registerToken(null, "updateGameLanguage")
        }
    }

    /**
     * Applies the same unconditional re-registration as onUpdateGameLanguage, tagged
     * "updateServerId".
     */
    fun onUpdateServerId() {
        for (push in remotePushList) {
            push.registerToken(null, "updateServerId")
        }
    }

    /**
     * The whole body runs inside a launched coroutine, so the method returns at once. Every
     * listener call made here happens on a Default dispatcher thread.
     */
    fun registerLocalPush(localPush: LocalPush?, listener: LocalPushListener?) {
        scope.launch {

            val methodName = LoggerImpl.getCallMethodName(2)
            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[registerLocalPush] Push can't use because of age gate under 13 rule.")
                val result = ResultAPI(
                    -7,
                    ResultAPI.Code.PushAgeGateUnder13,
                    "[registerLocalPush] Push can't use because of age gate under 13 rule."
                )
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
                listener?.onRegisterLocalPush(result, null)
                return@launch
            }
            if (!HiveLifecycle.isSdkSetup()) {
                val result = ResultAPI(
                    -7,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                listener?.onRegisterLocalPush(result, null)
            }
            else {
                // A null localPush is a parameter error, so it gets -1 instead of the -7 used for
                // the gate failures.
                if (localPush == null) {
                    LoggerImpl.i(Push.TAG, "No LocalPush Data")
                    val result = ResultAPI(
                        -1,
                        ResultAPI.Code.PushInvalidParamLocalPush,
                        "No LocalPush Data"
                    )
                    LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
                    listener?.onRegisterLocalPush(result, null)
                 return@launch
                }

                // On success this method does not call the listener itself; the listener is handed
                // to the adapter together with the data.
                with(LocalPushProviderAdapter.instance) {
                    registerLocalPush(localPush, listener)
                }
                val result = ResultAPI()
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
            }
        }
    }

    /**
     * Stores both flags, writes them, and then calls getForegroundPush to answer. The listener
     * therefore receives the values as re-read from Property, and the gate checks run a second
     * time.
     */
    fun setForegroundPush(pushSetting: PushSetting, listener: PushSettingListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            val message = "[setForegroundPush] Push can't use because of age gate under 13 rule."
            LoggerImpl.i(Push.TAG, message)
            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushAgeGateUnder13,
                message
            )
            LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
            listener?.onPushSetting(result, null)
        } else {
            if (!HiveLifecycle.isSdkSetup()) {
                val result = ResultAPI(
                    -7,
                    ResultAPI.Code.PushNotInitialized, ""
                )
                listener?.onPushSetting(result, null)
            }
            else {
                Property.INSTANCE.setValue(
                    PushKeys.IS_REMOTE_ENABLED_ON_RUNNING,
                    pushSetting.isRemotePushEnabledWhileRunning.toString()
                )
                Property.INSTANCE.setValue(
                    PushKeys.IS_LOCAL_ENABLED_ON_RUNNING,
                    pushSetting.isLocalPushEnabledWhileRunning.toString()
                )
                Property.INSTANCE.writeProperties()
                getForegroundPush(listener)
            }
        }
    }

    /**
     * This setter, like the other two setOperation setters below, calls no writeProperties, unlike
     * setForegroundPush.
     */
    fun setOperationLocalPushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationLocalPushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * Sets the remote and local on-running flags to the same value.
     */
    fun setOperationOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
            Property.INSTANCE.setValue(PushKeys.IS_LOCAL_ENABLED_ON_RUNNING, "false")
        }
    }

    fun setOperationRemotePushOnRunning(isOn: Boolean) {
        LoggerImpl.i(Push.TAG, "[setOperationRemotePushOnRunning] set value : $isOn")
        if (isOn) {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "true")
        } else {
            Property.INSTANCE.setValue(PushKeys.IS_REMOTE_ENABLED_ON_RUNNING, "false")
        }
    }

    /**
     * The permission is requested only when both the device API level and the app's
     * targetSdkVersion are at least TIRAMISU. In that case the method returns without creating the
     * channel itself.
     */
    fun requestPushPermission() {
        // Android 13+ apps targeting 13+ must ask for the notification permission at runtime
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (HiveActivity.recentActivity.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    HiveActivity.recentActivity.requestPermissions(
                        arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                        Random().nextInt(65500)
                    )
                } catch (ignore: Throwable) {
                }
                return
            }
        }
        // This line is reached only on older devices or older targets, where no runtime request is
        // made.
        NotificationRegister.createNotificationChannel(HiveActivity.recentActivity)
    }

    /**
     * An input of 0 or 2 stores "0", and any other value, including 3 or a negative number, stores
     * "1". For example, setPush(3) writes "1", and getPush then returns 1. The value is persisted
     * at once.
     */
    fun setPush(push: Int) {
        LoggerImpl.i(Push.TAG, "[setPush] set value : $push")
        if (push == UsePushType.USE_FALSE.value ||
            push == UsePushType.USE_FALSE_FROM_C2S.value
        ) {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 0")
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_FALSE.value.toString())
        } else {
            LoggerImpl.i(Push.TAG, "[setPush] set value, convert to 1")
            Property.INSTANCE.setValue(PushKeys.USE_PUSH, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Checks run in order: age gate, SDK setup, then null parameter. With a null listener,
     * failures are neither logged nor reported. On success the flags are stored, tokens are
     * re-registered with the "setPush" tag, and the listener is then called synchronously with a
     * fresh ResultAPI.
     */
    fun setRemotePush(remotePush: RemotePush?, listener: RemotePushListener?) {
        val methodName = LoggerImpl.getCallMethodName(2)
        if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Push can't use because of age gate under 13 rule.")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushAgeGateUnder13,
                "[setRemotePush] Push can't use because of age gate under 13 rule."
            )
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
                listener.onPushToken(result, null)
            }
        }
        else if (!HiveLifecycle.isSdkSetup()) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] Need to initialize or setup the SDK first.")
            val result = ResultAPI(
                -7,
                ResultAPI.Code.PushNotInitialized, ""
            )
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
                listener.onPushToken(result, null)
            }
        }
        else if (remotePush == null) {
            LoggerImpl.i(Push.TAG, "[setRemotePush] No pushToken")
            val result = ResultAPI(
                -1,
                ResultAPI.Code.PushInvalidParamRemotePush,
                "Invalid Param (RemotePush)"
            )
            if (listener != null) {
                LoggerImpl.apiCallbackLog(Push.TAG, methodName, result.toString())
                // remotePush is null in this branch, so the listener receives null.
                listener.onPushToken(result, remotePush)
            }
        }
        else {
            innerSetRemotePush(remotePush, "setPush")
            if (listener != null) {
                listener.onPushToken(ResultAPI(), remotePush)
            }
        }
    }

    @Deprecated("22.0.0")
    fun setSenderIDs(userSenderIDs: Array<String>?) {
        LoggerImpl.w(Push.TAG, "[setSenderIDs]")
    }

    /**
     * Applies the same 0-or-2-means-off rule as setPush, using literal numbers, and persists
     * USE_SOUND at once.
     */
    fun setSound(sound: Int) {
        LoggerImpl.i(Push.TAG, "[setSound] set value : $sound")
        if (sound == 0 || sound == 2) {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_SOUND, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Applies the same 0-or-2-means-off rule as setPush, and persists USE_VIB at once.
     */
    fun setVib(vib: Int) {
        LoggerImpl.i(Push.TAG, "[setVib] set value : $vib")
        if (vib == 0 || vib == 2) {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_FALSE.value.toString())
        } else {
            Property.INSTANCE.setValue(PushKeys.USE_VIB, UsePushType.USE_TRUE.value.toString())
        }
        Property.INSTANCE.writeProperties()
    }

    /**
     * Hands the callback to PushConfig.sendReceivedPushWithCallback and does nothing else.
     */
    fun sendPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[sendPushCallback]")
        PushConfig.sendReceivedPushWithCallback(pushCallback)
    }

    /**
     * Holds whatever was last set, directly or through setC2SPushCallback. Setting null clears it.
     */
    var c2sPushCallback: PushCallback? = null

    fun setC2SPushCallback(pushCallback: PushCallback?) {
        LoggerImpl.i(Push.TAG, "[setC2SPushCallback]")
        c2sPushCallback = pushCallback
    }

    /**
     * Runs asynchronously and applies only the age gate, with no SDK setup check. It reports no
     * result to the caller.
     */
    fun unregisterAllLocalPush() {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush]")
            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterAllLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            with(LocalPushProviderAdapter.instance) {
                unregisterAllLocalPush()
            }
        }
    }

    /**
     * Follows the same rules as unregisterAllLocalPush: asynchronous, age gate only, no result.
     * noticeID is passed to the adapter as is.
     */
    fun unregisterLocalPush(noticeID: Int) {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPush]")
            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPush] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            with(LocalPushProviderAdapter.instance) {
                unregisterLocalPush(noticeID)
            }
        }
    }

    /**
     * Follows the same rules as unregisterAllLocalPush. A null noticeIDs list is passed to the
     * adapter unchanged.
     */
    fun unregisterLocalPushes(noticeIDs: ArrayList<Int>?) {
        scope.launch {
            LoggerImpl.i(Push.TAG, "[unregisterLocalPushs]")
            if (ConfigurationImpl.getAgeGateU13("deviceToken")) {
                LoggerImpl.i(Push.TAG, "[unregisterLocalPushs] Push can't use because of age gate under 13 rule.")
                return@launch
            }
            with(LocalPushProviderAdapter.instance) {
                unregisterLocalPushes(noticeIDs)
            }
        }
    }

    /**
     * Callers implement this interface and pass it to sendPushCallback or setC2SPushCallback. Each
     * method receives a push id and a remaining-callback count.
     */
    interface PushCallback {
        fun onReceivedGCMPush(pushID: Int, remainPushCallback: Int)
        fun onReceivedLocalPush(pushID: Int, remainPushCallback: Int)
    }
}
