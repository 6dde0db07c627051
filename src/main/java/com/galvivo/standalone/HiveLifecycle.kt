/*
 * Keeps one process-wide record of SDK lifecycle state and the current account, stores the device
 * id and the last signed-in account through Property, and passes lifecycle events on to registered
 * listeners. When the object is first touched, it registers a default-network callback and creates
 * a standalone "v0" account holding the stored did. Each event method updates the shared account
 * and flags before it notifies listeners, so listeners see the new state. A call to
 * onSetupFinished clears isStandAlone, so a later onInitializeFinished sets vidType to "v1"
 * instead of "v0".
 */
package com.galvivo.standalone

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Network
import androidx.core.content.ContextCompat
import com.galvivo.base.Android
import com.galvivo.base.DataModel
import com.galvivo.base.Property
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.OauthToken
import com.galvivo.core.asBytes
import com.galvivo.logger.LoggerImpl
import java.io.Serializable
import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue
import org.json.JSONObject

object HiveLifecycle {
    private const val hlcKey_did = "hlc.did"
    private const val hlcKey_recentHiveAccount = "hlc.recent_hive_account"

    @JvmStatic
    fun registerHiveLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.add(listener)
    }

    @JvmStatic
    fun unregisterActivityLifecycleListeners(listener: HiveLifecycleListener) {
        hiveLifecycleList.remove(listener)
    }

    /**
     * Both failure paths, a missing ACCESS_NETWORK_STATE permission or no ConnectivityManager,
     * only log a warning; callers are never thrown at. The null check catches only a missing
     * service, since the register call itself returns Unit.
     */
    private fun registerNetworkCallback(context: Context = HiveCoreInitializer.initContext,
                                        callback: ConnectivityManager.NetworkCallback = networkCallback) = try {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw Exception("ACCESS_NETWORK_STATE Permission denied.")
        }

        if (ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.registerDefaultNetworkCallback(callback) == null) {
            throw Exception("getSystemService(ConnectivityManager) failed.")
        }
        Unit
    } catch (e: Throwable) {
        LoggerImpl.w("[HiveLifecycle] registerNetworkCallback failed. " + e)
    }

    /**
     * Mirrors registerNetworkCallback and swallows failures in the same way, so calling it when
     * nothing was registered just logs.
     */
    internal fun unregisterNetworkCallback(context: Context = HiveCoreInitializer.initContext,
                                           callback: ConnectivityManager.NetworkCallback = networkCallback) = try {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            throw Exception("ACCESS_NETWORK_STATE Permission denied.")
        }

        if (ContextCompat.getSystemService(context, ConnectivityManager::class.java)?.unregisterNetworkCallback(callback) == null) {
            throw Exception("getSystemService(ConnectivityManager) failed.")
        }
        Unit
    } catch (e: Throwable) {
        LoggerImpl.w("[HiveLifecycle] unregisterNetworkCallback failed. " + e)
    }

    var isSetup = false
        private set
    var isStandAlone = false
    var isInitializeSdkV1 = false
        private set
    var isInitializeSdkV4 = false
        private set
    /**
     * This is a one-time reading taken at start-up; after that only the network callback changes
     * it.
     */
    var networkAvailable = com.galvivo.core.Platform.readNetworkType() != "notConnected"

    /**
     * setAccount replaces this object, while the event methods change it in place.
     */
    private var account = HiveAccount()
    /**
     * Only setDid writes this field; getDid reads from Property instead.
     */
    private var did: String? = null

    /**
     * The queue's weakly consistent iterator lets a listener register or unregister during a
     * forEach without a ConcurrentModificationException. Duplicates are kept, so a listener added
     * twice is called twice.
     */
    private val hiveLifecycleList = ConcurrentLinkedQueue<HiveLifecycleListener>()
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            LoggerImpl.d("[HiveLifecycle] The default network is now: " + network + " (" + com.galvivo.core.Platform.readNetworkType() + ")")
            networkAvailable = true
            onNetworkAvailable(true)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            LoggerImpl.d("[HiveLifecycle] The application no longer has a default network. The last default network was " + network + " (" + com.galvivo.core.Platform.readNetworkType() + ")")
            networkAvailable = false
            onNetworkAvailable(false)
        }
    }

    /**
     * This must stay below networkCallback. Object initialisers run in source order, so an earlier
     * call would pass a still-null default callback.
     */
    init {
        registerNetworkCallback()

        isStandAlone = true
        account = HiveAccount().apply {
            this.did = getDid()
            vidType = "v0"
        }
    }

    /**
     * Copies the fields into a new object so the caller's instance is not shared. did always comes
     * from storage, and a blank vidType keeps the current one: current "v4" plus incoming null
     * gives "v4".
     */
    fun setAccount(value: HiveAccount) {
        val newAccount = HiveAccount()
        newAccount.vid = value.vid
        newAccount.uid = value.uid
        newAccount.did = getDid()
        newAccount.vidType = if (value.vidType.isNullOrBlank()) account.vidType else value.vidType
        newAccount.vidSession = value.vidSession
        newAccount.uidSession = value.uidSession
        newAccount.oauthToken = value.oauthToken

        account = newAccount
    }

    fun getAccount(): HiveAccount = account
    /**
     * A stored blank string is reported as null, so callers only need to check for null.
     */
    fun getDid(): String? {
        return (Property.INSTANCE.getValue(hlcKey_did)).let {
            if (it.isNullOrBlank()) null else it
        }
    }
    /**
     * A missing entry, a stored object of another type, or any deserialisation error all return
     * null.
     */
    fun getRecentHiveAccount(): HiveAccount? = try {
        (Property.INSTANCE.getValue(hlcKey_recentHiveAccount))?.let {
            Android.deserialize(it)?.let {
                when (it) {
                    is HiveAccount -> it
                    else -> null
                }
            }
        }
    } catch (e: Throwable) {
        null
    }

    fun isSdkSetup(): Boolean = isInitializeSdkV1 || isInitializeSdkV4 || isSetup
    fun isSignIn(): Boolean = !isSignOut()
    /**
     * Signed out means both ids are null or blank; either id alone counts as signed in.
     */
    fun isSignOut(): Boolean = account.vid.isNullOrBlank() && account.uid.isNullOrBlank()

    fun onAgreement() {
        hiveLifecycleList.forEach { listener ->
            listener.onAgreement()
        }
    }

    /**
     * The default false records a V4 initialisation.
     */
    fun onInitializeFinished(isSdkV1: Boolean = false) {
        if (isSdkV1) {
            isInitializeSdkV1 = true
        } else {
            isInitializeSdkV4 = true
        }

        // Updates the existing object in place. vidType is "v0" while standalone and "v1" once
        // onSetupFinished has cleared isStandAlone.
        account = account.apply {
            did = getDid()
            vidType = if (isStandAlone) "v0" else "v1"
        }

        hiveLifecycleList.forEach { listener ->
            listener.onInitializeFinished()
        }
    }

    fun onNetworkAvailable(isAvailable: Boolean) {
        hiveLifecycleList.forEach { listener ->
            listener.onNetworkAvailable(isAvailable)
        }
    }

    fun onProcessUri(uri: String) {
        hiveLifecycleList.forEach { listener ->
            listener.onProcessUri(uri)
        }
    }

    /**
     * Clears the identity fields but keeps did and vidType. Unlike onSignOut, it leaves the stored
     * recent account in place.
     */
    fun onReset() {
        account.reset()

        hiveLifecycleList.forEach { listener ->
            listener.onReset()
        }
    }

    fun onSetupFinished() {
        isStandAlone = false
        isSetup = true

        account = account.apply {
            did = getDid()
            vidType = "v4"
        }

        hiveLifecycleList.forEach { listener ->
            listener.onSetupFinished()
        }
    }

    /**
     * The persisted value and the listener argument are the caller's object, not the copy made by
     * setAccount, so their did and vidType are whatever the caller supplied.
     */
    fun onSignIn(hiveAccount: HiveAccount) {
        setAccount(hiveAccount)
        Property.INSTANCE.setValue(hlcKey_recentHiveAccount, Android.serialize(hiveAccount))
        Property.INSTANCE.writeProperties()

        hiveLifecycleList.forEach { listener ->
            listener.onSignIn(hiveAccount)
        }
    }

    /**
     * Clears the same fields as HiveAccount.reset and also deletes the stored recent account
     * before listeners run.
     */
    fun onSignOut() {
        account = account.apply {
            vid = null
            uid = null
            vidSession = null
            uidSession = null
            oauthToken = null
        }

        Property.INSTANCE.removeValue(hlcKey_recentHiveAccount)
        Property.INSTANCE.writeProperties()

        hiveLifecycleList.forEach { listener ->
            listener.onSignOut()
        }
    }

    /**
     * A blank value is ignored, so a stored did can never be cleared through this method. The new
     * value is written to storage first, then to the field and the current account.
     */
    fun setDid(value: String?) {
        if (value.isNullOrBlank()) {
            return
        }

        Property.INSTANCE.setValue(hlcKey_did, value)
        Property.INSTANCE.writeProperties()
        did = value
        account.did = value
    }

    /**
     * The fixed serialVersionUID lets accounts stored by getRecentHiveAccount be read back while
     * the fields stay compatible.
     */
    open class HiveAccount : DataModel(), Serializable {
        companion object {
            private const val serialVersionUID = 35228372852124L
            // Name-based UUID namespace derived from the URL namespace and the SDK name
            private val namespace = UUID.nameUUIDFromBytes(
                    UUID.fromString("6ba7b811-9dad-11d1-80b4-00c04fd430c8").asBytes() + "HiveSDK".toByteArray()
            ).asBytes()
        }

        open var did: String? = null
        open var vid: String? = null
        open var uid: String? = null
        open var vidSession: String? = null
        open var uidSession: String? = null
        open var vidType: String? = null
        open var oauthToken: OauthToken? = null

        /**
         * vid wins over uid when both are set.
         */
        val accountId: String?
            get() = vid ?: uid

        /**
         * This is a name-based MD5 UUID over the namespace bytes plus the id bytes, so the same id
         * always gives the same UUID. It is null when there is no id.
         */
        val accountUuid: String?
            get() = accountId?.let {
                UUID.nameUUIDFromBytes(
                        namespace + it.toByteArray()
                ).toString()
            }

        /**
         * did and vidType survive, so the device identity and mode stay in place after a reset.
         */
        internal fun reset() {
            vid = null
            uid = null
            vidSession = null
            uidSession = null
            oauthToken = null
        }
    }

    /**
     * Every callback has an empty default body, so implementers override only the events they
     * need.
     */
    open interface HiveLifecycleListener {
        fun onAgreement() { }
        fun onInitializeFinished() { }
        fun onNetworkAvailable(isAvailable: Boolean) { }
        fun onProcessUri(uri: String) { }
        fun onReset() { }
        fun onSetupFinished() { }
        fun onSignIn(hiveAccount: HiveAccount) { }
        fun onSignOut() { }
    }

    /**
     * Nothing in this object reads or writes these two values; only outside callers give them
     * meaning.
     */
    var isC2SGuest = false
    var hiveConfigProviders: JSONObject? = null
}
