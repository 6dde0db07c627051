package com.galvivo.platformhelper

import com.galvivo.Game
import com.galvivo.ProviderFuntap
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J72: the regional provider's calls. Its SDK is not part of this build, so they answer that it is missing. */
@RunWith(StartupRobolectricTestRunner::class)
class ProviderFuntapTest : Game() {

    override fun beforeSetup() {
        backend.metaData.put("vietnam_game_license", JSONObject().put("is_shown", true))
    }

    @Test
    fun callsAnswerTheMissingProviderAndTheReviewFlagFollowsTheMetadata() {
        assertTrue(ProviderFuntap.isFunTapUnderGovernmentReview())
        val (checked, completed) = TestHost.await<Pair<ResultAPI, Boolean>> { done ->
            ProviderFuntap.checkUserInfoComplete("user", object : ProviderFuntap.CheckUserInfoCompleteListener {
                override fun onResult(result: ResultAPI, isCompleted: Boolean) = done(result to isCompleted)
            })
        }
        assertEquals(ResultAPI.Code.CommonLibraryMissing to false, checked.code to completed)
        val shown = TestHost.await<ResultAPI> { done ->
            ProviderFuntap.showUpdateUserInfo("user", object : ProviderFuntap.ShowUpdateUserInfoListener {
                override fun onResult(result: ResultAPI) = done(result)
            })
        }
        assertEquals(ResultAPI.Code.CommonLibraryMissing, shown.code)
        ProviderFuntap.saveCharacter("role", "area")
    }
}
