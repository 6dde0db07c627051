package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J21: adult confirmation, identity verification, device management and the hashed DI. */
@RunWith(StartupRobolectricTestRunner::class)
class IdentityTest : Game() {

    @Suppress("DEPRECATION")
    private fun adultConfirm(onOpen: (Activity) -> Unit = {}): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.showAdultConfirm(object : AuthV4.AuthV4AdultConfirmListener { override fun onAuthV4AdultConfirm(result: ResultAPI) = done(result) })
    }

    @Test
    fun adultConfirmAnswersAtOnceWhereTheAppAsksForNone() {
        assertTrue(adultConfirm().isSuccess)
        assertTrue(screens.isEmpty())
    }

    @Test
    fun adultConfirmOpensTheConfirmationPageAndAnswersWhatItReports() {
        backend.authV4.adultCheckApps += appId
        val confirmed = adultConfirm { it.follow("c2s://adultAuthResult?result=Y&result_msg=confirmed") }
        assertTrue("confirmed: $confirmed", confirmed.isSuccess)
        assertTrue(screens.single().get().isDestroyed)

        val closed = adultConfirm { it.onBackPressed() }
        assertEquals(ResultAPI.Code.AuthUserCanceled, closed.code)
    }

    @Test
    fun identityVerificationDeviceManagementAndHashedDiAnswerThatTheirModuleIsMissing() {
        val identity = answer<ResultAPI> { done ->
            AuthV4.showIdentityVerification(object : AuthV4.AuthV4ShowIdentityVerificationListener {
                override fun onAuthV4ShowIdentityVerification(result: ResultAPI, identity: AuthV4.Identity?) = done(result)
            })
        }
        val devices = answer<ResultAPI> { done ->
            AuthV4.showDeviceManagement(object : AuthV4.AuthV4ShowDeviceManagementListener { override fun onAuthV4ShowDeviceManagement(result: ResultAPI) = done(result) })
        }
        val hashedDi = answer<ResultAPI> { done ->
            AuthV4.getHashedDi(object : AuthV4.AuthV4GetHashedDiListener { override fun onAuthV4GetHashedDi(resultApi: ResultAPI, hashedDi: String) = done(resultApi) })
        }
        assertEquals(listOf(ResultAPI.Code.CommonLibraryMissing), listOf(identity, devices, hashedDi).map { it.code }.distinct())
    }
}
