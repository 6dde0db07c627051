/*
 * Wraps the Play Services Google Sign-In client behind a provider interface, offering interactive
 * sign-in, silent sign-in and sign-out, each reported through a callback with a success flag and a
 * status code string. Each entry point first checks the setup: Play Services must be available and
 * a server client ID must resolve. It then builds one GoogleSignInClient lazily from the current
 * option flags and caches it. Interactive sign-in launches a host UI activity whose lifecycle
 * callbacks start the Google intent under a random request code and relay the result. The last
 * signed-in account is kept in a field that successes set and failures clear.
 */
package com.galvivo.module.googlesignin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.galvivo.HiveActivity
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.startActivityForResultCatching
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.GoogleSignInModule
import com.galvivo.module.ModuleCheckName
import com.galvivo.module.interfaces.authv4.provider.ProviderGoogleSignIn
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

import java.security.SecureRandom
import java.util.HashMap
import java.util.Properties

class HiveModuleGoogleSignIn(val context: Context) : ProviderGoogleSignIn {

    /**
     * Keys read from the "google" provider section of the configuration.
     */
    private val keyGooglePlayAppId = "@playAppId"
    private val keyGoogleServerClientId = "@serverClientId"
    /**
     * Lazy, so the play app ID is read from the configuration once and later changes to it are not
     * seen.
     */
    private val googleAppIdDelegate: String by lazy {
        getProviderFromHiveConfig().optString(keyGooglePlayAppId, "")
    }
    override val googleAppId: String
        get() = googleAppIdDelegate

    override val googleServerClientId: String
        get() = Configuration.googleServerClientId.takeIf { it.isNotBlank() }
            ?: getProviderFromHiveConfig().optString(keyGoogleServerClientId, "").takeIf { it.isNotBlank() }
            ?: Resource.getString("google_server_client_id")
            ?: ""

    /**
     * Set by successful sign-ins and cleared by failed ones, by sign-out and by client creation
     * failures.
     */
    private var googleSignInAccount: GoogleSignInAccount? = null

    /**
     * Cached once built, so the option flags below only shape the client if they are set before
     * the first sign-in, silent sign-in or sign-out.
     */
    private var googleSignInClient: GoogleSignInClient? = null

    /**
     * Read only when the options are built; when true, the built options include requestEmail().
     */
    private var requestOptionsEmail: Boolean = true

    private var requestOptionsServerAuthCode: Boolean = false

    override fun setRequestEmail(requestOptionsEmail: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestEmail(): $requestOptionsEmail")
        this.requestOptionsEmail = requestOptionsEmail
    }

    override fun setRequestServerAuthCode(requestOptionsServerAuthCode: Boolean) {
        LoggerImpl.d("[GoogleSignIn] setRequestServerAuthCode(): $requestOptionsServerAuthCode")
        this.requestOptionsServerAuthCode = requestOptionsServerAuthCode
    }

    /**
     * Wraps the stored account in a new account object on each read, or gives null when no account
     * is stored.
     */
    override val currentAccount: GoogleSignInModule.GoogleAccount?
        get() = googleSignInAccount?.createGoogleAccount()

    /**
     * Returns whether the setup is invalid, with a reason. Availability is tested before the
     * client ID, so a device without Play Services reports that reason even when the ID is blank
     * too. Only signIn passes true, which makes the check use the most recent activity instead of
     * the stored context.
     */
    private fun checkInvalidSetup(activate: Boolean = false): Pair<Boolean, String?> {
        return when {
            !Android.isGooglePlayServicesAvailable(
                if (activate) HiveActivity.recentActivity else context,
                activate
            ) -> true to "Google Play Services not available."

            googleServerClientId.isBlank() -> true to "Provisional key does not exist."

            else -> false to null
        }
    }

    /**
     * Reuses the cached client when present. If building it throws, the exception is logged and
     * null is stored, so the next call tries again.
     */
    private fun getGoogleSignInClient(): GoogleSignInClient? {
        googleSignInClient = runCatching {
            googleSignInClient ?: GoogleSignIn.getClient(context, getGoogleSignInOptions())
        }.onFailure { throwable ->
            LoggerImpl.w("[GoogleSignIn] Create GoogleSignInClient Exception : $throwable")
        }.getOrNull()
        return googleSignInClient
    }

    /**
     * The ID token and the optional server auth code are both requested for googleServerClientId,
     * which checkInvalidSetup has already required to be non-blank.
     */
    private fun getGoogleSignInOptions(): GoogleSignInOptions {
        return GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).apply {
            requestId()
            requestProfile()
            if (requestOptionsEmail) requestEmail()
            requestIdToken(googleServerClientId)
            if (requestOptionsServerAuthCode) requestServerAuthCode(googleServerClientId)
        }.build()
    }

    /**
     * Yields a value from 0 to 65499. A random code lets the lifecycle callback tell its own
     * result apart from other results delivered to the host activity.
     */
    private fun generateRequestCode() = SecureRandom().nextInt(65500).let { if (it < 0) -it else it }

    // Configuration

    private fun getProviderFromHiveConfig() = ConfigurationImpl.getProviderFromHiveConfig("google")

    /**
     * The module version is a fixed string. The Play Services auth version comes from a properties
     * resource on the recent activity's class loader; if loading fails, runCatching swallows the
     * error and that entry is left out.
     */
    override fun getVersionInfo(): Map<String, String> {
        val map = HashMap<String, String>()
        map[ModuleCheckName.Hive_Authv4_Google_Signin] = "26.4.0"
        runCatching {
            val properties = Properties()
            properties.load(
                HiveActivity.recentActivity.classLoader.getResourceAsStream("play-services-auth.properties")
            )
            map[ModuleCheckName.Play_Services_Auth] = properties.getProperty("version")
        }
        return map
    }

    override fun signIn(listener: (isSuccess: Boolean, statusCodeString: String, account: GoogleSignInModule.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] signIn()")

        val checkSetup = checkInvalidSetup(true)
        if (checkSetup.first) {
            LoggerImpl.w("[GoogleSignIn] signIn check setup : ${checkSetup.second}")
            listener(false, checkSetup.second ?: "none", null)
            return
        }

        // The anonymous lifecycle object owns this call's request code and listener for the whole
        // life of the host activity.
        HiveUiActivity.launch(
            context,
            object : OnActivityLifecycle() {
                val generatedRequestCode = generateRequestCode()

                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    // Results carrying any other request code go to the base lifecycle handling.
                    if (requestCode == generatedRequestCode) {
                        val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                        // The listener is called before googleSignInAccount is updated, so reading
                        // currentAccount inside the listener still returns the previous account.
                        task.addOnCompleteListener { task ->
                            val statusCodeString = task.logTaskStatusCode()

                            when {
                                task.isSuccessful && task.result != null -> {
                                    LoggerImpl.d("[GoogleSignIn] signIn - successful : $statusCodeString")
                                    val account = task.result
                                    listener(true, statusCodeString, account.createGoogleAccount())
                                    googleSignInAccount = account
                                }

                                else -> {
                                    LoggerImpl.d("[GoogleSignIn] signIn - failed : $statusCodeString")
                                    googleSignInAccount = null
                                    listener(false, statusCodeString, null)
                                }
                            }

                            // The host activity is closed after either outcome, once the task has
                            // completed.
                            activity.finish()
                        }
                    } else {
                        super.onActivityResult(activity, requestCode, resultCode, data)
                    }
                }

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)

                    // A null intent means the client could not be built. That is reported as a
                    // failure and the host activity closes without launching anything.
                    val signInIntent = getGoogleSignInClient()?.signInIntent
                    when {
                        signInIntent != null -> {
                            with(activity) {
                                startActivityForResultCatching(signInIntent, generatedRequestCode)
                            }
                        }

                        else -> {
                            val errorMessage = "GoogleSignInClient signInIntent Exception."

                            LoggerImpl.w("[GoogleSignIn] signIn - failed : $errorMessage")
                            googleSignInAccount = null
                            listener(false, errorMessage, null)
                            activity.finish()
                        }
                    }
                }

                override fun onDestroy(activity: Activity) {
                    // Covers the host activity being destroyed before a result arrived, for
                    // example when the user backs out. A destroy caused by recreation is skipped
                    // so the pending sign-in can continue.
                    if (!isCalledFinish && !isRecreated) {
                        val errorMessage = "GoogleSignIn Activity Destroyed."

                        LoggerImpl.w("[GoogleSignIn] signIn - failed : $errorMessage")
                        googleSignInAccount = null
                        listener(false, errorMessage, null)
                    }
                }
            }
        )
    }

    override fun silentSignIn(listener: (isSuccess: Boolean, statusCodeString: String, account: GoogleSignInModule.GoogleAccount?) -> Unit) {
        LoggerImpl.d("[GoogleSignIn] silentSignIn()")

        // Silent sign-in shows no UI, so the availability check runs against the stored context.
        val checkSetup = checkInvalidSetup()
        if (checkSetup.first) {
            LoggerImpl.w("[GoogleSignIn] silentSignIn check setup : ${checkSetup.second}")
            listener(false, checkSetup.second ?: "none", null)
            return
        }

        // Completion is handled the same way as in interactive sign-in: the listener gets the
        // wrapped account first, and the field is updated afterwards.
        val task = getGoogleSignInClient()?.silentSignIn()
        when {
            task != null -> {
                task.addOnCompleteListener { task ->
                    val statusCodeString = task.logTaskStatusCode()

                    when {
                        task.isSuccessful && task.result != null -> {
                            val account = task.result
                            LoggerImpl.d("[GoogleSignIn] silentSignIn - successful : $statusCodeString")
                            listener(true, statusCodeString, account.createGoogleAccount())
                            googleSignInAccount = account
                        }

                        else -> {
                            LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $statusCodeString")
                            googleSignInAccount = null
                            listener(false, statusCodeString, null)
                        }
                    }
                }
            }

            else -> {
                val errorMessage = "GoogleSignInClient Exception."

                LoggerImpl.w("[GoogleSignIn] silentSignIn - failed : $errorMessage")
                googleSignInAccount = null
                listener(false, errorMessage, null)
            }
        }
    }

    override fun signOut(listener: (isSuccess: Boolean, statusCodeString: String) -> Unit) {
        LoggerImpl.i("[GoogleSignIn] signOut()")

        val checkSetup = checkInvalidSetup()
        if (checkSetup.first) {
            LoggerImpl.w("[GoogleSignIn] signOut check setup : ${checkSetup.second}")
            listener(false, checkSetup.second ?: "none")
            return
        }

        // The stored account is cleared only after a successful sign-out. A failed task keeps it,
        // while a client that cannot be built clears it.
        val task = getGoogleSignInClient()?.signOut()
        when {
            task != null -> {
                task.addOnCompleteListener { task ->
                    val statusCodeString = task.logTaskStatusCode()

                    when {
                        task.isSuccessful -> {
                            LoggerImpl.d("[GoogleSignIn] signOut - successful : $statusCodeString")
                            googleSignInAccount = null
                            // The status string is recomputed from the same task here, so it
                            // matches statusCodeString.
                            listener(true, task.logTaskStatusCode())
                        }

                        else -> {
                            LoggerImpl.d("[GoogleSignIn] signOut - failed : $statusCodeString")
                            listener(false, task.logTaskStatusCode())
                        }
                    }
                }
            }

            else -> {
                val errorMessage = "GoogleSignInClient Exception."

                LoggerImpl.w("[GoogleSignIn] signOut - failed : $errorMessage")
                googleSignInAccount = null
                listener(false, errorMessage)
            }
        }
    }

    /**
     * An ApiException supplies its own status code. Without one, a successful task maps to 0 and a
     * failed task maps to -99. Example: a success with no exception gives code 0, which
     * CommonStatusCodes turns into its SUCCESS name.
     */
    private fun Task<*>.logTaskStatusCode(): String {
        val exception = exception as? ApiException
        val statusCode = if (exception != null) {
            exception.statusCode
        } else {
            when (isSuccessful) {
                true -> 0
                false -> -99
            }
        }
        return CommonStatusCodes.getStatusCodeString(statusCode)
    }

    /**
     * Copies the account's fields once, when the object is created. photoUrl is turned from a Uri
     * into a string, or stays null when the account has none.
     */
    private fun GoogleSignInAccount.createGoogleAccount() = object : GoogleSignInModule.GoogleAccount {
        override val openId: String? = id
        override val openIdToken: String? = idToken
        override val displayName: String? = this@createGoogleAccount.displayName
        override val photoUrl: String? = this@createGoogleAccount.photoUrl?.toString()
        override val email: String? = this@createGoogleAccount.email
        override val serverAuthCode: String? = this@createGoogleAccount.serverAuthCode

        override fun toString(): String {
            return "[GoogleAccount] : \n" +
                "    openId: $openId\n" +
                "    openIdToken: $openIdToken\n" +
                "    displayName: $displayName\n" +
                "    photoUrl: $photoUrl\n" +
                "    email: $email\n" +
                "    serverAuthCode: $serverAuthCode\n"
        }
    }
}
