/*
 * Scores how strongly the running device looks like an emulator by testing build properties, input
 * devices, sensors, marker files, installed packages, Wi-Fi and network state against per-emulator
 * signatures. Each check builds one Emulator, calls increaseRate once per matching signal, and
 * returns it; its rate is the hit count times a fixed weight. checkEmulator runs every check,
 * sorts named results apart from generic ones, and returns the top named result with a positive
 * rate, else the top generic one, else null. getDeviceListing builds a separate plain-text report
 * of the same kinds of device data.
 */
package com.galvivo.base

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.opengl.GLES20
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import androidx.core.content.ContextCompat
import java.io.File
import java.net.NetworkInterface
import java.util.Locale
import java.util.logging.Logger

class EmulatorDetector
{
    // Result of one check, with a fixed weight and a hit counter that together give its rate; it
    // is inner so each instance belongs to the detector that created it.
    inner class Emulator constructor(private val iWeight: Int, name: String) : Comparable<Any>
    {
        /**
         * Count of matched signals, raised only by increaseRate.
         */
        private var iRate = 0
        /**
         * Reason text that starts with the name and gains one newline-separated line per hit, so a
         * result with two hits reads as the name followed by two reason lines.
         */
        var cause: String = ""
        var emulatorName: String
        /**
         * Orders results by rate, highest first: a lower rate returns 1 so it sorts after the
         * other, and an equal or higher rate returns -1.
         */
        override fun compareTo(other: Any): Int
        {
            // Anything that is not an Emulator compares as 0, leaving its position up to the sort.
            if (other is Emulator)
            {
                return if (rate < other.rate)
                {
                    1
                } else
                {
                    -1
                }
            }
            return 0
        }

        /**
         * Weighted score: for example, weight 10 with two hits gives 20, and any result with no
         * hits is 0 whatever its weight.
         */
        val rate: Int
            get() = iRate * iWeight

        /**
         * Called once per matching signal; the rate grows by the weight on each call, and the
         * reason is appended after a newline.
         */
        fun increaseRate(cause: String)
        {
            iRate++
            this.cause += "\n$cause"
        }

        /**
         * Runs after the property initializers, so the name is appended to the already empty
         * cause.
         */
        init
        {
            emulatorName = name
            cause += name
        }
    }

    ////////////////////////////////////////////////
    /************* PRIVATE VARIABLE  *************/
    ///////////////////////////////////////////////
    private var _logger: Logger? = null
    // Supplies the package manager, system services, permission checks and directories used by
    // every check.
    private val _activity: Activity

    // Only the logger setup can fail here; the activity is stored first and is always set.
    constructor(_activity: Activity)
    {
        this._activity = _activity
        // Tries a named logger, then an anonymous one; if both throw, _logger stays null.
        try
        {
            _logger = Logger.getLogger(TAG, null)
        } catch (e: Exception)
        {
            try
            {
                _logger = Logger.getAnonymousLogger()
            } catch (e1: Exception)
            {
            }
        }
    }

    ////////////////////////////////////////////////
    /**************** private functions **********/
    ///////////////////////////////////////////////
    private fun FileExist(filepath: String?): Boolean
    {
        // A null path makes the File constructor throw, which is caught here like any other error,
        // so the method then returns false rather than throwing.
        try
        {
            return File(filepath).exists()
        } catch(e: Throwable)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] FileExist()\ne: ${e.message}")
        }
        return false
    }

    // Exceptions from the reflective lookup or the call are not caught here; they go to the
    // caller.
    @Throws(Exception::class)
    private fun getSystemProperty(name: String): String
    {
        // Reaches the hidden SystemProperties class by reflection and calls its static
        // get(String); the class object is passed as the receiver, which a static invoke ignores.
        val systemPropertyClazz = Class.forName("android.os.SystemProperties")
        @Suppress("DEPRECATION")
        return systemPropertyClazz.getMethod("get", String::class.java).invoke(systemPropertyClazz, name) as String
    }


    // getPackageInfo throws when the package is not found, and runCatching turns any such throw
    // into false; the flags overload is required from API 33 onward.
    private fun isAppInstalled(packageName: String): Boolean =
        runCatching {
            val pm = _activity.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            else
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
        }.isSuccess

    ////////////////////////////////////////////////
    /**************** public functions  **********/
    ///////////////////////////////////////////////
    fun checkAndyEmulator(): Emulator
    {
        // Weight 5; the name constant doubles as the substring searched for in the build fields
        // below.
        val pEmulator = Emulator(5, Andy)

        // Basic Build Infos
        @Suppress("DEPRECATION") var tmpBuild = Build.PRODUCT
        // PRODUCT, MANUFACTURER, BRAND and FINGERPRINT match on a substring, while DEVICE and
        // MODEL must equal the name exactly.
        if (tmpBuild.contains(Andy))
        {
            pEmulator.increaseRate("Build.PRODUCT = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.MANUFACTURER
        if (tmpBuild.contains(Andy))
        {
            pEmulator.increaseRate("Build.MANUFACTURER = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.BRAND
        if (tmpBuild.contains(Andy))
        {
            pEmulator.increaseRate("Build.BRAND = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.DEVICE
        if (tmpBuild == Andy)
        {
            pEmulator.increaseRate("Build.DEVICE = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.MODEL
        if (tmpBuild == Andy)
        {
            pEmulator.increaseRate("Build.MODEL = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.FINGERPRINT
        if (tmpBuild.contains(Andy))
        {
            pEmulator.increaseRate("Build.FINGERPRINT = $tmpBuild")
        }

        // /init.andy.rc
        if (FileExist("/init.andy.rc"))
        {
            pEmulator.increaseRate("/init.andy.rc is Exist")
        }
        return pEmulator
    }

    fun checkBlueStacks(): Emulator
    {
        // Weight 10, so each hit here counts twice as much as one hit in a weight-5 check.
        val pEmulator = Emulator(10, BlueStacks)

        // GLES20.GL_RENDER
        Handler(Looper.getMainLooper()).post {
            // This block runs whenever the main looper reaches it, which is after this method has
            // returned when called on the main thread, so its hit can be missing from the rate
            // that checkEmulator sorts; glGetString can also return null, which is checked below.
            try
            {
                val szGfxdrv = GLES20.glGetString(GLES20.GL_RENDERER)
                if (szGfxdrv != null)
                {
                    if (szGfxdrv.contains("Bluestacks"))
                    {
                        pEmulator.increaseRate("GLES20.GL_RENDERER = $szGfxdrv")
                    }
                }
            } catch(e: Throwable)
            {
                com.galvivo.core.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: ${e.message}")
            }
        }

        // Environment.getExternalStorageDirectory()/windows/BstSharedFolder
        try
        {
            // Builds external storage root plus windows/BstSharedFolder with the platform
            // separator; errors such as a denied access are logged and add no hit.
            val path = Environment.getExternalStorageDirectory()
                .toString() + File.separatorChar + "windows" + File.separatorChar + "BstSharedFolder"
            val pF = File(path)
            if (pF.exists())
            {
                pEmulator.increaseRate("Environment.getExternalStorageDirectory() has \"windows/BstShredFolder\"")
            }
        } catch (e: Exception)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkBlueStacks()\ne: ${e.message}")
        }

        // InputDevice has bluestacks string
        run {
            // Each input device whose name contains the string adds its own hit, so two matching
            // devices add two.
            val ids: IntArray = InputDevice.getDeviceIds()
            for (i in ids.indices)
            {
                val device: InputDevice? = InputDevice.getDevice(ids[i])
                if (device != null)
                {
                    val name = device.name
                    // The match is case sensitive here, unlike the upper-cased comparisons in some
                    // other checks.
                    if (name.contains("BlueStacks"))
                    {
                        pEmulator.increaseRate("InputDevice contain " + device.getName())
                    }
                }
            }
        }

        // App Install Package gg.now.billing.service2, accounts and com.uncube.launcher3
        if ((isAppInstalled("gg.now.accounts") || isAppInstalled("gg.now.billing.service2")) &&
            isAppInstalled("com.uncube.launcher3")
        )
        {
            // Needs one of the two account or billing packages together with the launcher package;
            // the launcher alone or one of the other two alone adds nothing.
            pEmulator.increaseRate("App Install Package ('gg.now.accounts' or 'gg.now.billing.service2') and 'com.uncube.launcher3'")
        }

        // WIFI SSID
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            val mng = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // The SSID is read only while Wi-Fi is on and below API 31; on newer releases this
            // signal never fires.
            if (mng.isWifiEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                val wifiinfo = mng.connectionInfo
                val ssid = wifiinfo.ssid
                // Lowercasing with the root locale makes the match case insensitive, whatever the
                // device language.
                val lwid = ssid.lowercase(Locale.ROOT)
                if (lwid.contains("bluestacks"))
                {
                    pEmulator.increaseRate("wifi SSID is BlueStacks")
                }
            }
        }
        return pEmulator
    }

    fun checkDefaultAndroidEmulator(): Emulator
    {
        // Weight 5; the signals below follow naming patterns of stock SDK emulator images.
        val pEmulator = Emulator(5, Default)

        // Basic Build Infos
        @Suppress("DEPRECATION") var tmpBuild = Build.PRODUCT
        if (tmpBuild.contains("sdk"))
        {
            pEmulator.increaseRate("Build.PRODUCT = $tmpBuild")
        }
        tmpBuild = Build.BRAND
        val tmpBuild2 = Build.DEVICE
        // BRAND and DEVICE must both start with generic, and then two hits are added at once, so
        // this pair alone gives a rate of 10.
        if (tmpBuild.startsWith("generic") && tmpBuild2.startsWith("generic"))
        {
            pEmulator.increaseRate("Build.BRAND = $tmpBuild")
            pEmulator.increaseRate("Build.DEVICE = $tmpBuild2")
        }
        tmpBuild = Build.MODEL
        // Exact model names or any model containing Emulator add a single hit.
        if (tmpBuild == "sdk" || tmpBuild == "google_sdk" || tmpBuild == "Android SDK built for x86_64" || tmpBuild == "Android SDK built for x86" || tmpBuild.contains(
                "Emulator"
            ))
        {
            pEmulator.increaseRate("Build.MODEL = $tmpBuild")
        }

        // Android STD (sdk_gphone64_x86_64)
        tmpBuild = Build.MODEL
        @Suppress("DEPRECATION") val tmpBuild3 = Build.PRODUCT
        // MODEL and PRODUCT must both equal the same image name; when they do, two hits are added.
        if (tmpBuild == "sdk_gphone64_x86_64" && tmpBuild3 == "sdk_gphone64_x86_64")
        {
            pEmulator.increaseRate("Build.MODEL = $tmpBuild")
            pEmulator.increaseRate("Build.PRODUCT = $tmpBuild3")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.DEVICE
        if (tmpBuild == "emu64x")
        {
            pEmulator.increaseRate("Build.DEVICE = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.BOARD
        if (tmpBuild == "goldfish_x86_64")
        {
            pEmulator.increaseRate("Build.BOARD = $tmpBuild")
        }
        return pEmulator
    }

    // Every check runs on every call, including the network and file probes, so the cost is the
    // sum of all twelve checks.
    fun checkEmulator(): Emulator?
    {
        val pGenymotion = checkGenymotion()
        val pBluestacks = checkBlueStacks()
        val pAndy = checkAndyEmulator()
        val pNox = checkNoxEmulator()
        val pMeMu = checkMemuEmulator()
        val pKoPlayer = checkKoPlayerEmulator()
        val pLDPlayer = checkLDPlayerEmulator()
        val pMuMu = checkMuMuEmulator()
        val pDefault = checkDefaultAndroidEmulator()
        val pGPG = checkGPGEmulator()
        val pNetwork = checkIrreguarNetwork()
        val pUnknown = checkUnknownEmulator()
        // Results tied to a named emulator; these take priority over the two generic results
        // whatever the generic scores are.
        val namedEmulators = mutableListOf<Emulator>(pGenymotion, pBluestacks, pAndy, pNox, pMeMu, pKoPlayer, pLDPlayer, pMuMu, pDefault, pGPG)
        // After sorting, index 0 holds the highest rate; with rates 20, 5 and 0 the order becomes
        // 20, 5, 0.
        namedEmulators.sortWith { obj, other -> obj.compareTo(other) }
        // Generic signals are only used when no named check scored above zero.
        val genericEmulators = mutableListOf<Emulator>(pUnknown, pNetwork)
        genericEmulators.sortWith { obj, other -> obj.compareTo(other) }
        // Example: all named rates are 0, the unknown check has two hits at weight 1 giving 2, and
        // the network check has one hit at weight 3 giving 3, so the network result is returned.
        if (namedEmulators[0].rate > 0)
        {
            return namedEmulators[0]
        } else if (genericEmulators[0].rate > 0)
        {
            return genericEmulators[0]
        }
        return null
    }

    fun checkGPGEmulator(): Emulator
    {
        // Weight 50: a single hit gives 50, above a weight-10 check with four hits at 40.
        val pEmulator = Emulator(50, Gpg)

        // GPG feature(com.google.android.play.feature.HPE_EXPERIENCE)
        if (Android.isGPGEmulator())
        {
            pEmulator.increaseRate("Has System Feature com.google.android.play.feature.HPE_EXPERIENCE")
        }

        // Build.MODEL has "HPE"
        @Suppress("DEPRECATION") val tmpBuild = Build.MODEL
        if (tmpBuild.contains("HPE"))
        {
            pEmulator.increaseRate("Build.MODEL = $tmpBuild")
        }
        return pEmulator
    }

    fun checkGenymotion(): Emulator
    {
        // Weight 5; PRODUCT, DEVICE and HARDWARE must match exactly, while MANUFACTURER and
        // FINGERPRINT match on a substring.
        val pEmulator = Emulator(5, Genymotion)

        // Basic Build Infos
        @Suppress("DEPRECATION") var tmpBuild = Build.PRODUCT
        if (tmpBuild == "vbox86p")
        {
            pEmulator.increaseRate("Build.PRODUCT = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.MANUFACTURER
        // Either of two manufacturer strings adds one hit, never two.
        if (tmpBuild.contains(Genymotion) || tmpBuild.contains("Genymobile"))
        {
            pEmulator.increaseRate("Build.MANUFACTURER = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.DEVICE
        if (tmpBuild == "vbox86p")
        {
            pEmulator.increaseRate("Build.DEVICE = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.HARDWARE
        if (tmpBuild == "vbox86")
        {
            pEmulator.increaseRate("Build.HARDWARE = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.FINGERPRINT
        if (tmpBuild.contains("vbox86p"))
        {
            pEmulator.increaseRate("Build.FINGERPRINT = $tmpBuild")
        }

        // InputDevice has Genymotion string
        run {
            val ids: IntArray = InputDevice.getDeviceIds()
            for (i in ids.indices)
            {
                val device: InputDevice? = InputDevice.getDevice(ids[i])
                if (device != null)
                {
                    val name = device.name
                    if (name.contains(Genymotion))
                    {
                        pEmulator.increaseRate("InputDevice contain " + device.getName())
                    }
                }
            }
        }

        // SensorDevice has Genymotion string
        run {
            // Each sensor whose name contains the constant adds one hit, so a device exposing
            // several such sensors scores several times.
            val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val mSensorLists = sensorManager.getSensorList(Sensor.TYPE_ALL)
            for (i in mSensorLists.indices)
            {
                val pSensor: Sensor? = mSensorLists[i]
                if (pSensor != null)
                {
                    val name = pSensor.name
                    if (name.contains(Genymotion))
                    {
                        pEmulator.increaseRate("Sensor contain " + pSensor.getName())
                    }
                }
            }
        }

        // /init.vbox86.rc || init.vbox86p.rc
        if (FileExist("/init.vbox86.rc"))
        {
            pEmulator.increaseRate("/init.vbox86.rc is Exist")
        }
        // Both marker files are checked separately, so having both adds two hits.
        if (FileExist("/init.vbox86p.rc"))
        {
            pEmulator.increaseRate("/init.vbox86p.rc is Exist")
        }
        return pEmulator
    }

    fun checkIrreguarNetwork(): Emulator
    {
        // Weight 3; unlike the named checks this one reports a network layout rather than a
        // specific product.
        val pEmulator = Emulator(3, Network)
        // Set when any interface name starts with eth, whether or not that interface is up or
        // active.
        var bExistEth = false
        try
        {
            // Errors while enumerating interfaces are logged and leave bExistEth false, so the
            // combined signal below cannot fire.
            val enumNetIf = NetworkInterface.getNetworkInterfaces()
            while (enumNetIf.hasMoreElements())
            {
                val pNetIf = enumNetIf.nextElement()
                val ifname = pNetIf.name
                // Interfaces starting with wlan are matched but change no state.
                if (ifname.startsWith("eth"))
                {
                    bExistEth = true
                } else if (ifname.startsWith("wlan"))
                {
                }
            }
        } catch (e: Exception)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkIrreguarNetwork()\ne: ${e.message}")
        }

        // Transport of the active network
        var bWifi = false
        var bEthernet = false
        // Without the network-state permission both flags stay false, so this check always returns
        // rate 0.
        if (ContextCompat.checkSelfPermission(_activity, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            val connectivityManager = ContextCompat.getSystemService(_activity, ConnectivityManager::class.java)
            if (connectivityManager != null)
            {
                val network = connectivityManager.activeNetwork
                if (network != null)
                {
                    val nc = connectivityManager.getNetworkCapabilities(network)
                    if (nc != null)
                    {
                        bEthernet = nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        bWifi = nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    }
                }
            }
        }
        // Fires only when an eth interface exists and the active network reports Wi-Fi transport;
        // bEthernet is read but takes no part in the decision.
        if (bExistEth && bWifi)
        {
            pEmulator.increaseRate("Connect WIFI on Ethernet Adapter")
        }
        return pEmulator
    }

    fun checkKoPlayerEmulator(): Emulator
    {
        // Weight 5; bootloader and hardware strings are matched as substrings.
        val pEmulator = Emulator(5, KoPlayer)

        // Basic Build Infos
        val tmpBuild = Build.BOOTLOADER
        if (tmpBuild.contains("Hdragon"))
        {
            pEmulator.increaseRate("Build.BOOTLOADER = $tmpBuild")
        }
        @Suppress("DEPRECATION") val tmpBuild2 = Build.HARDWARE
        if (tmpBuild2.contains("androidVM_x86"))
        {
            pEmulator.increaseRate("Build.HARDWARE = $tmpBuild2")
        }

        // InputDevice has TTVM string
        run {
            val ids: IntArray = InputDevice.getDeviceIds()
            for (i in ids.indices)
            {
                val device: InputDevice? = InputDevice.getDevice(ids[i])
                if (device != null)
                {
                    val name = device.name
                    // Upper-casing with the root locale makes the device-name match case
                    // insensitive.
                    val nameu = name.uppercase(Locale.ROOT)
                    if (nameu.contains("TTVM"))
                    {
                        pEmulator.increaseRate("InputDevice contain " + device.getName())
                    }
                }
            }
        }

        // SensorDevice has TiantianVM string
        run {
            val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val mSensorLists = sensorManager.getSensorList(Sensor.TYPE_ALL)
            for (i in mSensorLists.indices)
            {
                val pSensor: Sensor? = mSensorLists[i]
                if (pSensor != null)
                {
                    val name = pSensor.name
                    if (name.contains("TiantianVM"))
                    {
                        pEmulator.increaseRate("Sensor contain " + pSensor.getName())
                    }
                }
            }
        }
        // Marker paths are checked one by one, each adding its own hit; one entry has no leading
        // slash, so it is resolved against the process working directory.
        val arrHost = arrayOf(
            "/ueventd.ttVM_x86.rc",
            "/init.ttVM_x86.rc",
            "fstab.ttVM_x86",
            "/ueventd.androidVM_x86.rc",
            "/init.androidVM_x86.rc"
        )
        // The range is fixed at 0..4 for the five entries; adding or removing a path means
        // changing the range too.
        for (i in 0..4)
        {
            if (FileExist(arrHost[i]))
            {
                pEmulator.increaseRate("${arrHost[i]} is Exist")
            }
        }

        // App Install Package com.koplay.launcher
        if (isAppInstalled("com.koplay.launcher"))
        {
            pEmulator.increaseRate("App Install Package 'com.koplay.launcher'")
        }
        return pEmulator
    }

    fun checkLDPlayerEmulator(): Emulator
    {
        // Weight 5; one fingerprint pattern needs a matching device name, the other stands alone.
        val pEmulator = Emulator(5, LDPlayer)

        // Fingerprint
        val tmpBuild = Build.FINGERPRINT
        // An x86_64 fingerprint counts only when the device is also aosp, and then adds two hits
        // at once.
        if (tmpBuild.contains("android_x86_64"))
        {
            @Suppress("DEPRECATION") val tmpDevice = Build.DEVICE
            if (tmpDevice == "aosp")
            {
                pEmulator.increaseRate("Build.FINGERPRINT = $tmpBuild")
                pEmulator.increaseRate("Build.DEVICE = $tmpDevice")
            }
        }
        // Checked independently of the branch above, so a fingerprint matching both patterns can
        // add three hits.
        if (tmpBuild.contains("aosp_marlin"))
        {
            pEmulator.increaseRate("Build.FINGERPRINT = $tmpBuild")
        }
        return pEmulator
    }

    fun checkMemuEmulator(): Emulator
    {
        // Weight 5; the bootloader substring, each matching input device and the launcher packages
        // each add hits.
        val pEmulator = Emulator(5, MEmu)

        // Basic Build Infos
        val tmpBuild = Build.BOOTLOADER
        if (tmpBuild.contains("uboot"))
        {
            pEmulator.increaseRate("Build.BOOTLOADER = $tmpBuild")
        }

        // InputDevice has MEMU string
        run {
            val ids: IntArray = InputDevice.getDeviceIds()
            for (i in ids.indices)
            {
                val device: InputDevice? = InputDevice.getDevice(ids[i])
                if (device != null)
                {
                    val name = device.name
                    val nameu = name.uppercase(Locale.ROOT)
                    if (nameu.contains("MEMU"))
                    {
                        pEmulator.increaseRate("InputDevice contain " + device.getName())
                    }
                }
            }
        }

        // App Install Package com.microvirt.launcher or com.microvirt.launcher2
        if (isAppInstalled("com.microvirt.launcher") || isAppInstalled("com.microvirt.launcher2"))
        {
            // Either launcher package adds one hit; the reason text names only the first package.
            pEmulator.increaseRate("App Install Package 'com.microvirt.launcher'")
        }
        return pEmulator
    }

    fun checkMuMuEmulator(): Emulator
    {
        // Weight 5; the only signal is either of two packages, so the rate is 0 or 5.
        val pEmulator = Emulator(5, MuMu)

        // App Install Package com.mumu.launcher or com.mumu.store
        if (isAppInstalled("com.mumu.launcher") || isAppInstalled("com.mumu.store"))
        {
            pEmulator.increaseRate("App Install Package 'com.mumu.launcher' or 'com.mumu.store'")
        }
        return pEmulator
    }

    fun checkNoxEmulator(): Emulator
    {
        // Weight 5; combines input device names, a marker file, an SSID test and a launcher
        // package.
        val pEmulator = Emulator(5, Nox)

        // InputDevice has NOX string
        run {
            val ids: IntArray = InputDevice.getDeviceIds()
            for (i in ids.indices)
            {
                val device: InputDevice? = InputDevice.getDevice(ids[i])
                if (device != null)
                {
                    val name = device.name
                    val nameu = name.uppercase(Locale.ROOT)
                    if (nameu.contains("NOX"))
                    {
                        pEmulator.increaseRate("InputDevice contain " + device.getName())
                    }
                }
            }
        }
        if (FileExist("/init.nox.rc"))
        {
            pEmulator.increaseRate("/init.nox.rc is Exist")
        }

        // ANDROID_ID has String in WIFI SSID
        val androidId = Android.internalGetAndroidId()
        // The SSID test runs only when Android.internalGetAndroidId() gives a non-null value, the
        // Wi-Fi permission is granted, Wi-Fi is on and the API level is below 31.
        if (androidId != null)
        {
            if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
            {
                val mng = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                if (mng.isWifiEnabled && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
                {
                    val wifiinfo = mng.connectionInfo
                    val ssid = wifiinfo.ssid
                    // The SSID is matched as returned by the system, which may wrap it in quotes;
                    // a substring test still finds the identifier inside them.
                    if (ssid.contains(androidId))
                    {
                        pEmulator.increaseRate("wifi SSID contain ANDROID_ID")
                    }
                }
            }
        }

        // App Install Package com.vphone.launcher
        if (isAppInstalled("com.vphone.launcher"))
        {
            pEmulator.increaseRate("com.vphone.launcher")
        }
        return pEmulator
    }

    fun checkUnknownEmulator(): Emulator
    {
        // Weight 1, the lowest, so each hit adds only 1 and this result is used only when no named
        // check scores.
        val pEmulator = Emulator(1, Unknown)

        // Basic Build Infos
        @Suppress("DEPRECATION") var tmpBuild = Build.PRODUCT
        if (tmpBuild.contains("ttVM_Hdragon") || tmpBuild.contains("Droid4X"))
        {
            pEmulator.increaseRate("Build.PRODUCT = $tmpBuild")
        }
        tmpBuild = Build.MANUFACTURER
        if (tmpBuild.contains("unknown") || tmpBuild.contains("TiantianVM"))
        {
            pEmulator.increaseRate("Build.MANUFACTURER = $tmpBuild")
        }
        tmpBuild = Build.BRAND
        if (tmpBuild == "generic" || tmpBuild == "generic_x86")
        {
            pEmulator.increaseRate("Build.BRAND = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.DEVICE
        if (tmpBuild == "Droid4X" || tmpBuild == "ttVM_Hdragon")
        {
            pEmulator.increaseRate("Build.DEVICE = $tmpBuild")
        }
        tmpBuild = Build.MODEL
        if (tmpBuild == "Droid4X" || tmpBuild == "TiantianVM")
        {
            pEmulator.increaseRate("Build.MODEL = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.HARDWARE
        if (tmpBuild == "goldfish" || tmpBuild.contains("ttVM_x86"))
        {
            pEmulator.increaseRate("Build.HARDWARE = $tmpBuild")
        }
        @Suppress("DEPRECATION") tmpBuild = Build.FINGERPRINT
        // Any one of three fingerprint substrings adds a single hit, so a fingerprint containing
        // all three still counts once.
        if (tmpBuild.contains("ttVM_Hdragon") || tmpBuild.contains("generic") || tmpBuild.contains("test-keys"))
        {
            pEmulator.increaseRate("Build.FINGERPRINT = $tmpBuild")
        }

        // OS version (not rated)
        try
        {
            val tmpOsver = System.getProperty("os.version")
            if (tmpOsver != null)
            {
                if (tmpOsver.contains(""))
                {
                }
            }
        } catch (e: Exception)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkUnknownEmulator()\ne: ${e.message}")
        }

        // x86 Host
        val arrHost = arrayOf(
            "/ueventd.android_x86_64.rc",
            "/init.android_x86_64.rc"
        )
        // The range 0..1 matches the two entries in arrHost and must change with it.
        for (i in 0..1)
        {
            if (FileExist(arrHost[i]))
            {
                pEmulator.increaseRate("${arrHost[i]} is Exist")
            }
        }

        // x86 CPU on a Samsung device
        try
        {
            // A null os.arch makes the !! throw, which the catch below logs, adding no hit.
            val tmpCPUArc = System.getProperty("os.arch")!!
            if (tmpCPUArc.contains("x86") || tmpCPUArc.contains("i686"))
            {
                tmpBuild = Build.MODEL
                // An x86 or i686 CPU combined with a Samsung model prefix, brand or manufacturer
                // is scored as a mismatch; any one of the three brand tests is enough.
                if (tmpBuild.startsWith("SM-") || Build.BRAND.lowercase(Locale.ROOT)
                        .contains("samsung") || Build.MANUFACTURER.lowercase(Locale.ROOT)
                        .contains("samsung")
                )
                {
                    pEmulator.increaseRate("Architecture and manufacturer do not match")
                }
            }
        } catch (e: Exception)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] checkUnknownEmulator() check os \ne: ${e.message}")
        }
        return pEmulator
    }

    // Returns a multi-section text report with a heading per section; it scores nothing and does
    // not touch any Emulator result.
    fun getDeviceListing(): String
    {
        var pListing = ""

        // Basic Build Infos
        pListing += "\n BuildInfo\n"
        @Suppress("DEPRECATION") pListing += "\n  Build.PRODUCT: ${Build.PRODUCT}"
        pListing += "\n  Build.MANUFACTURER: ${Build.MANUFACTURER}"
        pListing += "\n  Build.BRAND: ${Build.BRAND}"
        pListing += "\n  Build.DEVICE: ${Build.DEVICE}"
        pListing += "\n  Build.MODEL: ${Build.MODEL}"
        @Suppress("DEPRECATION") pListing += "\n  Build.HARDWARE: ${Build.HARDWARE}"
        @Suppress("DEPRECATION") pListing += "\n  Build.FINGERPRINT: ${Build.FINGERPRINT}"

        // getDeviceIds()
        pListing += "\n InputDevice Lists\n"
        val ids: IntArray = InputDevice.getDeviceIds()
        for (i in ids.indices)
        {
            val device: InputDevice? = InputDevice.getDevice(ids[i])
            if (device != null)
            {
                pListing += "\n  InputDevice name [" + device.getName() + "]\n"
            }
        }

        // getSensorList()
        run {
            pListing += "\n SensorDevice Lists\n"
            val sensorManager = _activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val mSensorLists = sensorManager.getSensorList(Sensor.TYPE_ALL)
            for (i in mSensorLists.indices)
            {
                pListing += "\n  SensorDevice name [" + mSensorLists[i].name + "]"
            }
        }

        // WifiInfo
        pListing += "\n Network WIFI Info\n"
        if (_activity.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            pListing += "\n  ACCESS_WIFI_STATE : PERMISSION_GRANTED"
            val mng = _activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            // SSID and BSSID appear only when Wi-Fi is enabled and the API level is below 31;
            // otherwise the section shows just the permission line.
            if (mng.wifiState == WifiManager.WIFI_STATE_ENABLED && Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
            {
                val wifiinfo = mng.connectionInfo
                pListing += "\n  SSID : ${wifiinfo.ssid}"
                pListing += "\n  BSSID : ${wifiinfo.bssid}"
            }
        } else
        {
            pListing += "\n  ACCESS_WIFI_STATE : PERMISSION_DENIED"
        }

        // Root Filesystem Listings
        pListing += "\n RootFile Lists\n"
        try
        {
            // The system root directory is listed first; list() can return null, and the resulting
            // error is caught and logged, ending this section early.
            val pRoot = Environment.getRootDirectory()
            for (strTmp in pRoot.list())
            {
                pListing += "  ${pRoot.path}/$strTmp\n"
            }
            // The filesystem root is listed too when it differs from the system root; its path is
            // the slash itself, so no extra separator is inserted.
            if (pRoot.path != "/")
            {
                val pRoot2 = File("/")
                for (s in pRoot2.list())
                {
                    pListing += "  ${pRoot2.path}$s\n"
                }
            }
        } catch(e: Throwable)
        {
            com.galvivo.core.Logger.w("[EmulatorDetector] FileExist()\ne: ${e.message}")
        }

        // Context Path Lists
        pListing += "\n Context Path Lists\n"
        pListing += "\n  Context.getFilesDir() : ${_activity.filesDir}"
        // getDataDir exists only from API 24, and this test includes it from API 25 upward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N)
        {
            pListing += "\n  Context.getDataDir() : ${_activity.dataDir}"
        }
        pListing += "\n  Context.getCacheDir() : ${_activity.cacheDir}"
        for (pDir in _activity.externalMediaDirs)
        {
            pListing += "\n  Context.getExternalMediaDirs() : $pDir"
        }
        pListing += "\n  Context.getExternalCacheDir()  : ${_activity.externalCacheDir}"
        pListing += "\n  Context.getExternalFilesDir(null) : ${_activity.getExternalFilesDir(null)}"
        pListing += "\n  Context.getExternalFilesDir(DIRECTORY_PICTURES) : ${_activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)}"
        pListing += "\n  Context.getExternalFilesDir(DIRECTORY_DCIM) : ${_activity.getExternalFilesDir(Environment.DIRECTORY_DCIM)}"

        // Environment Path Lists
        pListing += "\n Environment Path Lists\n"
        // The permission is read once and used both for the status line and to guard the public
        // directory listings.
        val bPermitReadEnvPath = _activity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        if (bPermitReadEnvPath)
        {
            pListing += "\n  READ_EXTERNAL_STORAGE : PERMISSION_GRANTED"
        } else
        {
            pListing += "\n  READ_EXTERNAL_STORAGE : PERMISSION_DEINED"
        }
        if (bPermitReadEnvPath)
        {
            pListing += "\n Environment.getDownloadCacheDirectory() : ${Environment.getDownloadCacheDirectory()}"
            pListing += "\n Environment.getExternalStorageState() : ${Environment.getExternalStorageState()}"
            var pEnvPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            pListing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) : $pEnvPath"
            pListing += "\n Environment.getExternalStorageState(DIRECTORY_PICTURES) : ${Environment.getExternalStorageState(pEnvPath)}"
            if (pEnvPath.exists())
            {
                val subFiles = pEnvPath.listFiles()
                if (subFiles != null)
                {
                    for (subFile in subFiles)
                    {
                        pListing += "\n  ${subFile.name}"
                    }
                }
            }
            pEnvPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
            pListing += "\n Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) : $pEnvPath"
            pListing += "\n Environment.getExternalStorageState(DIRECTORY_DCIM) : ${Environment.getExternalStorageState(pEnvPath)}"
            if (pEnvPath.exists())
            {
                val subFiles = pEnvPath.listFiles()
                if (subFiles != null)
                {
                    for (subFile in subFiles)
                    {
                        pListing += "\n  ${subFile.name}"
                        if (subFile.isDirectory)
                        {
                            // DCIM goes one level deeper than Pictures: each subdirectory's
                            // entries are listed with the same indentation as their parent.
                            val itemSubFiles = subFile.listFiles()
                            if (itemSubFiles != null)
                            {
                                for (itemSubFile in itemSubFiles)
                                {
                                    pListing += "\n  ${itemSubFile.name}"
                                }
                            }
                        }
                    }
                }
            }
        }

        // FeatureInfo
        pListing += "\n PackageManager.getSystemAvailableFeatures()"
        val packageMgr = _activity.packageManager
        val features = packageMgr.systemAvailableFeatures
        var feature: FeatureInfo
        for (i in features.indices)
        {
            feature = features[i]
            // An entry with a null name carries the OpenGL ES version instead of a feature name,
            // so only its GL fields are printed.
            if (feature.name != null)
            {
                if (packageMgr.hasSystemFeature(feature.name))
                {
                    // Entries whose flags value is above 1 are labelled Requested; values 0 and 1
                    // are labelled Not Requested.
                    if (feature.flags > 0x00000001)
                    {
                        pListing += "\n  Requested ${feature.name}"
                    } else
                    {
                        pListing += "\n  Not Requested ${feature.name}"
                    }
                } else
                {
                    // A named feature that hasSystemFeature rejects is also printed as a GL
                    // version line.
                    pListing += "\n  OpenGL ES : ${feature.reqGlEsVersion}/${feature.glEsVersion}"
                }
            } else
            {
                // name is null
                pListing += "\n  OpenGL ES : ${feature.reqGlEsVersion}/${feature.glEsVersion}"
            }
        }
        val activityManager = _activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val reqGlEsVersion = activityManager.deviceConfigurationInfo.reqGlEsVersion
        // The upper 16 bits hold the major version and the lower 16 the minor: 0x00030002 gives 3
        // and 2, printed as 3.2.
        val glEsVersion = "${(0xffff0000.toInt() and reqGlEsVersion) shr 16}.${(0xffff.toInt() and reqGlEsVersion)}"
        pListing += "\n  OpenGL ES Version: $glEsVersion"

        // Environment Variables
        pListing += "\n System.getenv()"
        // Every environment variable is copied into the report as key and value, one per line.
        val envs: Map<String, String> = System.getenv()
        if (envs != null)
        {
            for (item in envs.entries)
            {
                pListing += "\n  ${item.key} = ${item.value}"
            }
        }

        // Properties
        pListing += "\n System.getProperties()"
        val properties = System.getProperties()
        // Only properties with string keys and values are listed, through stringPropertyNames().
        for (key in properties.stringPropertyNames())
        {
            pListing += "\n  $key = ${properties.getProperty(key)}"
        }
        return pListing
    }

    // Names shared by the checks: each is given to an Emulator as its name, and some are also
    // searched for in build fields, device names and sensor names.
    companion object
    {
        ////////////////////////////////////////////////
        /***************** constants  ****************/
        ///////////////////////////////////////////////
        private const val TAG = "EmulatorDetector"
        // Changing one of these strings changes both the reported name and, where the checks use
        // it as a pattern, what they match.
        val Genymotion: String = "Genymotion"
        val BlueStacks: String = "BlueStacks"
        val Andy: String = "Andy"
        val Nox: String = "Nox"
        val MEmu: String = "MEmu"
        val KoPlayer: String = "KoPlayer"
        val LDPlayer: String = "LDPlayer"
        val MuMu: String = "MuMu"
        val Default: String = "DefaultAndroid"
        val Gpg: String = "GPGEmulator"
        val Unknown: String = "Unknown"
        val Network: String = "IrregularNetwork"
    }
}
