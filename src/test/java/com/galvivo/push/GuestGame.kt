package com.galvivo.push

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import server.BackendServer

/**
 * What the push, analytics and social tests start from, as a game does: the backend stand-in, the
 * host activity, AuthV4.setup, then a guest sign-in (a session an earlier test left in this process is
 * signed out first).
 */
abstract class GuestGame {
    lateinit var backend: BackendServer
    lateinit var host: TestHost.HostActivity
    lateinit var player: AuthV4.PlayerInfo

    @Before
    fun setUpAndSignInAsGuest() {
        backend = TestHost.backend()
        host = TestHost.launchHost()
        val setup = TestHost.await<ResultAPI> { done -> AuthV4.setup(object : AuthV4.AuthV4SetupListener {
            override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
        }) }
        assertTrue("setup: $setup", setup.isSuccess)
        if (AuthV4.getPlayerInfo() != null) signOut()
        val signIn = TestHost.await<Pair<ResultAPI, AuthV4.PlayerInfo?>> { done -> AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) = done(result to playerInfo)
        }) }
        assertTrue("sign-in: ${signIn.first}", signIn.first.isSuccess)
        player = signIn.second!!
    }

    @After
    fun signOutAndStopBackend() {
        signOut()
        backend.stop()
    }

    fun signOut() = TestHost.await<ResultAPI> { done -> AuthV4.signOut(object : AuthV4.AuthV4SignOutListener {
        override fun onAuthV4SignOut(result: ResultAPI) = done(result)
    }) }

    /** Runs the main looper (letting background work run) until [condition] holds; fails after [timeoutMillis]. */
    fun eventually(timeoutMillis: Long = 10_000, condition: () -> Boolean) =
        TestHost.await<Unit>(timeoutMillis) { done ->
            val end = System.currentTimeMillis() + timeoutMillis
            Thread {
                while (System.currentTimeMillis() < end) if (condition()) return@Thread done(Unit) else Thread.sleep(20)
            }.apply { isDaemon = true }.start()
        }
}
