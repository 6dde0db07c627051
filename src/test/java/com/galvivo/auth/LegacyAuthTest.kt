/*
 * Starts a host with its own backend, sets up AuthV4, then reaches the legacy auth twice: once
 * through the registered HiveAuth module and once through SocialHive's dialog call. TestHost.await
 * turns each listener callback into a return value, so the steps run one after another. Setup has
 * to succeed first, so the not-initialized codes that follow come from the legacy path itself and
 * not from a failed start.
 */
package com.galvivo.auth

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.HiveAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The legacy (v1) auth is reached through its module type (HiveAuth, which the app start registers) and
 * through the legacy social API; no public API initializes it, so a game set up with AuthV4 gets "not
 * initialized" from both, and the legacy social dialog does not open.
 */
@RunWith(StartupRobolectricTestRunner::class)
class LegacyAuthTest {

    @Test
    fun legacyLoginAndSocialDialogAnswerNotInitializedToAnAuthV4Game() {
        // The backend is created before the host launches and stopped in finally, so a failed
        // assertion does not leave it running for later tests.
        val backend = TestHost.backend()
        try {
            TestHost.launchHost()
            val setup = TestHost.await<ResultAPI> { done ->
                AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                    override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
                })
            }
            // The result is included in the message so that a setup failure shows its code.
            assertTrue("setup: $setup", setup.isSuccess)

            // The module is looked up by the interface's class name, and the cast fails if the
            // registered module is not a HiveAuth.
            val legacyAuth = HiveModuleManager.getHiveModule(HiveAuth::class.java.name) as HiveAuth
            // assertSame checks identity: the registered module must be the AuthImpl object
            // itself.
            assertSame(AuthImpl, legacyAuth)
            val login = TestHost.await<ResultAPI> { done ->
                legacyAuth.login(AuthDataInterface.LoginType.GUEST, object : AuthDataInterface.AuthLoginListener {
                    override fun onAuthLogin(result: ResultAPI, loginType: AuthDataInterface.LoginType?, currentAccount: AuthDataInterface.Account?, usedAccount: AuthDataInterface.Account?) = done(result)
                })
            }
            // Guest login is expected to answer with its code and not start a sign-in.
            assertEquals(ResultAPI.Code.AuthNotInitialized, login.code)

            val dialog = TestHost.await<ResultAPI> { done ->
                SocialHive.showHiveDialog(SocialHive.HiveDialogType.HOME, "", object : SocialHive.ShowHiveDialogListener {
                    override fun onShowHiveDialog(result: ResultAPI) = done(result)
                })
            }
            assertEquals(ResultAPI.Code.SocialHIVENotInitialized, dialog.code)
            // A null next started activity means no activity intent left the app, so the dialog
            // did not open.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
        } finally {
            backend.stop()
        }
    }
}
