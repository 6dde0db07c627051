package com.galvivo.chat

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.TestHost
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import server.BackendServer

/** A game started as games start (host activity, AuthV4.setup) and signed in as a guest, against a fresh backend stand-in. */
abstract class GuestGame {
    lateinit var backend: BackendServer
    lateinit var player: AuthV4.PlayerInfo
    lateinit var host: TestHost.HostActivity

    @Before
    fun startAndSignIn() {
        backend = TestHost.backend()
        host = TestHost.launchHost()
        beforeSetup()
        val setup = TestHost.await<ResultAPI> { done ->
            AuthV4.setup(object : AuthV4.AuthV4SetupListener {
                override fun onAuthV4Setup(result: ResultAPI, isAutoSignIn: Boolean, did: String, providerTypeList: ArrayList<AuthV4.ProviderType>) = done(result)
            })
        }
        assertTrue("setup: $setup", setup.isSuccess)
        // a session an earlier test left behind
        if (AuthV4.getPlayerInfo() != null) signOut()
        player = signInGuest()
    }

    /** What a test class arranges on the backend before setup. */
    open fun beforeSetup() {}

    fun signInGuest(): AuthV4.PlayerInfo = TestHost.await { done ->
        AuthV4.signIn(AuthV4.ProviderType.GUEST, object : AuthV4.AuthV4SignInListener {
            override fun onAuthV4SignIn(result: ResultAPI, playerInfo: AuthV4.PlayerInfo?) {
                assertTrue("sign-in: $result", result.isSuccess)
                done(playerInfo!!)
            }
        })
    }

    fun signOut() = TestHost.await<ResultAPI> { done ->
        AuthV4.signOut(object : AuthV4.AuthV4SignOutListener { override fun onAuthV4SignOut(result: ResultAPI) = done(result) })
    }

    @After
    fun signOutAndStop() {
        signOut()
        backend.stop()
    }
}
