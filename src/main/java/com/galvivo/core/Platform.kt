/*
 * Exposes device and locale facts: disk and memory totals, GL renderer and version, Android ID,
 * CPU family, locale codes, OS and model data, permission state and the active network type.
 * Costly values are computed once through lazy properties, locale codes are cached after the first
 * non-blank read, and the rest are read fresh on each call. Most lookups go through
 * HiveCoreInitializer.initContext, so that context must be set before use. Failures are logged and
 * turned into null, false or "unknown" rather than thrown.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import androidx.annotation.WorkerThread
import androidx.core.content.ContextCompat
import androidx.core.content.PermissionChecker
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

object Platform {

    /**
     * Cached locale codes; null or blank means not yet read, so the lookup is retried on the next
     * call.
     */
    private var deviceLanguage: String? = null
    private var deviceCountry: String? = null
    /**
     * Sums the byte sizes of the data and system partitions and converts to decimal gigabytes
     * rounded to two places. For example, 68,512,345,678 bytes gives 68.512..., times 100 rounds
     * to 6851, and 6851 / 100.0 = 68.51.
     */
    val deviceDiskSpace: Float by lazy {
        val internalStatFs = StatFs(Environment.getDataDirectory().path)
        val internalSize = internalStatFs.blockSizeLong * internalStatFs.blockCountLong

        val systemStatFs = StatFs(Environment.getRootDirectory().path)
        val systemSize = systemStatFs.blockSizeLong * systemStatFs.blockCountLong

        ((internalSize + systemSize).toDouble() / 1000000000).let { gigabytes ->
            ((gigabytes * 100).roundToLong() / 100.0).toFloat()
        }
    }

    // GL renderer name is read on the main thread, followed by the GLES version
    @get:WorkerThread
    val deviceGlVersion: String by lazy {
        // runBlocking makes the getter wait for the block dispatched to Dispatchers.Main, so it
        // must be read from a worker thread as annotated, never from the main thread itself.
        runBlocking {
            ContextCompat.getSystemService(HiveCoreInitializer.initContext, ActivityManager::class.java)
                ?.deviceConfigurationInfo?.glEsVersion.let {
                    val renderer = withContext(Dispatchers.Main) {
                        GLES20.glGetString(GLES20.GL_RENDERER) ?: ""
                    }
                    "$renderer$it"
                }
        }
    }

    val deviceMemorySize: Float by lazy {
        // Total RAM from ActivityManager, converted to decimal gigabytes with the same two-place
        // rounding as deviceDiskSpace.
        val mi = ActivityManager.MemoryInfo()
        (HiveCoreInitializer.initContext.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(mi)
        ((mi.totalMem.toDouble() / 1000000000 * 100).roundToLong() / 100.0).toFloat()
    }

    @SuppressLint("HardwareIds")
    fun getAndroidId(): String? = try {
        Settings.Secure.getString(HiveCoreInitializer.initContext.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        Logger.coreLog("[Platform] getAndroidId() Exception : $e", Logger.LogType.Warning)
        null
    }

    @Deprecated("4.0.0")
    fun getMacAddress(): String? {
        Logger.coreLog("[Platform] getMacAddress() default null")
        return null
    }

    fun getCountry(): String? {
        if (deviceCountry.isNullOrBlank()) {
            try {
                // Upper-cased with Locale.US so the result does not follow the default locale's
                // case rules; a blank result is logged and read again on the next call.
                this.deviceCountry = Locale.getDefault().country.uppercase(Locale.US)
                if (deviceCountry.isNullOrBlank()) {
                    Logger.coreLog("[Platform] getCountry() Error : Country is Empty")
                }
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getCountry() Exception : $e", Logger.LogType.Warning)
            }
        }
        return deviceCountry
    }

    fun getCpuType(): String {
        val cpuType: String? = System.getProperty("os.arch")

        if (cpuType == null) return "unknown"

        // Order matters here: "armeabi-v7" must be tested before "armeabi", which it also
        // contains. "86" matches both x86 and x86_64, so for example "x86_64" returns "x86".
        if (cpuType.contains("armeabi-v7")) return "armeabi-v7a"
        if (cpuType.contains("armeabi")) return "armeabi"

        if (cpuType.contains("86")) return "x86"

        if (cpuType.contains("mips")) return "mips"
        // Both spellings of the 64-bit ARM name map to the single value "aarch64".
        if (cpuType.contains("aarch64") || cpuType.contains("arm64-v8a")) return "aarch64"

        if (cpuType.contains("armv7")) return "armv7"

        return "unknown"
    }

    fun getLanguage(): String? {
        if (deviceLanguage.isNullOrBlank()) {
            try {
                this.deviceLanguage = Locale.getDefault().language.lowercase(Locale.US)
                if (deviceLanguage.isNullOrBlank()) {
                    Logger.coreLog("[Platform] getLanguage() Error : Language is Empty")
                }
                // Maps "in", the legacy code java.util.Locale can report for Indonesian, to "id".
                if (deviceLanguage == "in") {
                    deviceLanguage = "id"
                }
            } catch (e: Exception) {
                Logger.coreLog("[Platform] getLanguage() Exception : $e", Logger.LogType.Warning)
            }
        }
        return deviceLanguage
    }

    val osVersion: String?
        get() = Build.VERSION.RELEASE

    val osAPILevel: Int
        get() = Build.VERSION.SDK_INT

    fun getPlatform() = "A"

    val deviceModel: String?
        get() = Build.MODEL


    @SuppressLint("MissingPermission", "HardwareIds")
    @Deprecated("4.15.3")
    fun getMdn(): String? {
        Logger.coreLog("[Platform] getMdn() default null")
        return null
    }

    /**
     * Checks against the init context; any exception counts as not granted.
     */
    fun isGrantedPermission(permission: String) = try {
        PermissionChecker.checkCallingOrSelfPermission(HiveCoreInitializer.initContext, permission) == PermissionChecker.PERMISSION_GRANTED
    } catch (e: Exception) {
        Logger.coreLog("[Platform] isGrantedPermission() Exception : $e", Logger.LogType.Warning)
        false
    }

    fun readNetworkType(context: Context = HiveCoreInitializer.initContext): String =
        runCatching {
            // Without ACCESS_NETWORK_STATE the connectivity query cannot run, so the denial is
            // thrown here and mapped to "unknown" by getOrElse.
            if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
                throw Exception("ACCESS_NETWORK_STATE Permission denied.")
            }
            ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.let {
                // No active network gives "notConnected", while an active network with no readable
                // capabilities gives "unknown".
                when (val network = it.activeNetwork) {
                    null -> "notConnected"
                    else -> {
                        when (val caps = it.getNetworkCapabilities(network)) {
                            null -> "unknown"
                            else -> {
                                // The first match wins, so a VPN running over Wi-Fi reports "vpn",
                                // and USB takes precedence over every other transport.
                                when {
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_USB) -> "usb"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH) -> "bluetooth"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
                                    else -> "other"
                                }
                            }
                        }
                    }
                }
            } ?: throw Exception("getSystemService(ConnectivityManager) failed.")
        }.getOrElse { e ->
            Logger.coreLog("[Platform] readNetworkType failed. $e", Logger.LogType.Warning)
            "unknown"
        }.also {
            // Logs the result of every path, including the "unknown" fallback.
            Logger.coreLog("[Platform] readNetworkType: $it")
        }
}
