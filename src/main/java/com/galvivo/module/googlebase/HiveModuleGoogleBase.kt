/*
 * Wraps Google Play services calls: it reads library versions from bundled properties files,
 * installs the security provider, checks whether Play services is usable, and fetches the
 * advertising ID. When no Activity is passed in, the availability check falls back to
 * HiveActivity's recent activity to show its error dialog. getVersionInfo loads its resources
 * through that activity's class loader. The callback form of the advertising lookup runs the
 * blocking overload on a new thread and calls back only on success.
 */
package com.galvivo.module.googlebase

import android.app.Activity
import android.content.Context
import androidx.annotation.AnyThread
import androidx.annotation.WorkerThread
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.security.ProviderInstaller
import com.galvivo.HiveActivity
import com.galvivo.core.Logger
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.GoogleBase
import java.util.HashMap
import java.util.Properties

class HiveModuleGoogleBase : GoogleBase {

    @WorkerThread
    @Throws(Exception::class)
    fun getAdvertisingClientInfo(context: Context) : AdvertisingIdClient.Info {
        // Exceptions propagate to the caller; the callback overload below catches and logs them.
        return AdvertisingIdClient.getAdvertisingIdInfo(context)
    }

    override fun getVersionInfo(): Map<String, String> {
        val versions = HashMap<String, String>()
        try {
            val properties = Properties()
            // Each library is read in its own try block, so a missing resource or an unset recent
            // activity drops only that entry and leaves the other one in the map.
            properties.load(HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-ads-identifier.properties"))
            versions[ModuleCheckName.play_Services_Ads_Identifier] = properties.getProperty("version")
        } catch(e: Throwable) {
        }

        try {
            val properties = Properties()
            properties.load(HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-analytics.properties"))
            versions[ModuleCheckName.play_Services_Analytics] = properties.getProperty("version")
        } catch(e: Throwable) {
        }

        return versions
    }

    override fun installProvider(context: Context) {
        try {
            // Any failure here is only logged, so callers continue as if the provider had been
            // installed.
            ProviderInstaller.installIfNeeded(context)
        } catch (e: Throwable) {
            Logger.w("GoogleBase, ProviderInstaller exception : $e")
        }
    }

    /**
     *
     * @param context Activity(AppCompat) or ApplicationContext
     * @param show true 일경우 에러 발생시 다이얼로그를 출력 합니다.(UI Thread에서 출력되기 때문에 호출한 Thread에서 동기화 처리 되지않음)
     *             context가 Activity가 아닐 경우 HiveActivity의 최근 Activity에 표시되며, 사용 가능한 Activity가 없으면 표시되지 않습니다.
     */
    override fun isGooglePlayServicesAvailable(context: Context, show : Boolean, minApkVersion: Int): Boolean {
        try {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val codeGoogleApi: Int
            // A minApkVersion of 0 means no minimum; any other value is passed to the overload
            // that also checks the installed Play services version against it.
            if (minApkVersion == 0) {
                codeGoogleApi = apiAvailability.isGooglePlayServicesAvailable(context)
            } else {
                codeGoogleApi = apiAvailability.isGooglePlayServicesAvailable(context, minApkVersion)
            }
            val codeString = apiAvailability.getErrorString(codeGoogleApi)
            Logger.d("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable : $codeString")

            when(codeGoogleApi) {

                com.google.android.gms.common.ConnectionResult.SUCCESS -> {
                    // Google Play Service is available.
                    return true
                }
                // These codes fall through to the final return false, so the method returns false
                // even when a dialog is offered to the user.
                com.google.android.gms.common.ConnectionResult.SERVICE_MISSING,
                com.google.android.gms.common.ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED,
                com.google.android.gms.common.ConnectionResult.SERVICE_DISABLED,
                com.google.android.gms.common.ConnectionResult.SERVICE_INVALID,
                com.google.android.gms.common.ConnectionResult.SERVICE_UPDATING-> {

                    if (show) {

                        // For example, with an application context and HiveActivity not yet
                        // initialized, activity is null and no dialog appears.
                        val activity = if(context is Activity)
                            context
                        else if (HiveActivity.isActivityInitialized)
                            HiveActivity.recentActivity
                        else null

                        activity?.let {
                            it.runOnUiThread {
                                // The dialog is posted to the UI thread, so this method returns
                                // before it shows; if getErrorDialog returns null, nothing is
                                // shown.
                                apiAvailability.getErrorDialog(it, codeGoogleApi, 0x2CB2)?.show()
                            }
                        }
                    }
                }
                else -> {
                    return false
                }
            }
        } catch (noClassDefFoundError: NoClassDefFoundError){
            // Google mobile services library is not available.
            Logger.w("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable NoClassDefFoundError: " + noClassDefFoundError.message)
        } catch (e: Exception) {
            // Any exception, like a missing Play services class above, ends at return false.
            Logger.w("[isGooglePlayServicesAvailable] isGooglePlayServicesAvailable Exception: " + e.message)
        }

        return false
    }

    @AnyThread
    override fun getAdvertisingClientInfo(context: Context, callback: ((advertisingId: String?, isLimitAdTrackingEnabled: Boolean) -> Unit)) {
        try {
            // Each call starts a new thread so the blocking lookup stays off the caller's thread;
            // on failure the callback is never invoked, so a caller waiting on it gets no signal.
            Thread(Runnable {
                runCatching {
                    getAdvertisingClientInfo(context)
                }.onSuccess { adInfo ->
                    callback.invoke(adInfo.id, adInfo.isLimitAdTrackingEnabled)
                }.onFailure { e ->
                    Logger.w("GoogleBase, getAdvertisingIdInfo exception : $e")
                }
            })
                    .start()
        } catch(e : Throwable){

        }
    }
}
