package com.galvivo.social

import com.galvivo.Game
import com.facebook.GraphStore
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.standalone.HiveLifecycle
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

/** Legacy social API and its Facebook calls, from a game on AuthV4. */
@RunWith(StartupRobolectricTestRunner::class)
class SocialHiveTest : Game() {

    private fun facebook(apiName: String, data: JSONObject? = null): Pair<ResultAPI, JSONObject?> = answer { done ->
        SocialHive.socialRequest("facebook", apiName, data, object : SocialHive.SocialRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
        })
    }

    /**
     * A player signed in with Facebook gets their Facebook profile, and their Facebook friends who
     * play (the game's settings ask for the friends permission at login).
     */
    @Test
    fun facebookProfileAndFriends() {
        facebookPlayer("lee@example.com")
        signOut()
        signIn(AuthV4.ProviderType.FACEBOOK, "kim@example.com")

        val (profiled, profile) = facebook("social/request_user_profile")
        assertEquals(ResultAPI.Code.Success, profiled.code)
        assertEquals(listOf(GraphStore.userIdFor("kim@example.com"), "kim", "kim@example.com"),
            listOf(profile!!.getString("uid"), profile.getString("username"), profile.getString("email")))
        val (listed, friends) = facebook("social/request_friends")
        assertEquals(ResultAPI.Code.Success, listed.code)
        assertEquals(GraphStore.userIdFor("lee@example.com"), friends!!.getJSONArray("friends").getString(0))
    }

    /** Refreshing the access token answers with the signed-in player's token. */
    @Test
    fun refreshedAccessTokenIsAnswered() {
        val (refreshed, token) = answer<Pair<ResultAPI, JSONObject?>> { done ->
            SocialHiveImpl.refreshOauthAccessToken(object : SocialHive.AsyncRequestListener {
                override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = done(result to responseJsonData)
            })
        }
        assertEquals(HiveLifecycle.getAccount().oauthToken?.accessToken ?: "", token!!.getString("access_token"))
        assertEquals(ResultAPI.Code.Success, refreshed.code)
    }

    /** The Hive profile calls need the legacy (v1) sign-in, which an AuthV4 game does not start; an unknown service is refused. */
    @Test
    fun legacyCallsAnswerWithoutTheLegacySignIn() {
        val mine = answer<ResultAPI> { done -> SocialHive.getMyProfile(object : SocialHive.ProfileListener {
            override fun onProfile(result: ResultAPI, profileList: ArrayList<SocialHive.ProfileHive>?) = done(result)
        }) }
        assertEquals(ResultAPI.Code.SocialHIVENotInitialized, mine.code)
        assertEquals(-9, SocialHive.socialRequest("myspace", "social/request_friends", null, object : SocialHive.SocialRequestListener {
            override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) = Unit
        }))
    }
}
