/*
 * Opens the community page and shares a photo through SocialV4. community and share wait for the
 * listener's answer. community can also act on the screen that opens, through onOpen, before that
 * answer comes. The tests check which URL the page loaded, the results for unsupported providers
 * or a signed-out player, and the intent sent to the share sheet.
 */
package com.galvivo.social

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.SocialV4
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.protocol.UrlManager
import android.content.Intent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Community page, photo share. */
@RunWith(StartupRobolectricTestRunner::class)
class SocialV4Test : Game() {

    /**
     * onOpen receives the activity that opens, so a test can inspect it and close it; the answer
     * arrives only after that.
     */
    private fun community(provider: SocialV4.ProviderType, url: String? = null, onOpen: (android.app.Activity) -> Unit = {}): ResultAPI =
        answer(onOpen = onOpen) { done -> SocialV4.showCommunity(provider, url, object : SocialV4.SocialV4ShowCommunityListener {
            override fun onShowCommunity(result: ResultAPI) = done(result)
        }) }

    /**
     * account is passed to answer; null stands for a player who backs out of the Facebook login.
     */
    private fun share(provider: SocialV4.ProviderType, account: String? = null): ResultAPI =
        answer(account) { done -> SocialV4.sharePhoto(provider, object : SocialV4.SocialV4SharePhotoListener {
            override fun onShare(result: ResultAPI) = done(result)
        }) }

    /** The community page opens on its own screen; closing it answers. */
    @Test
    fun communityPageOpensAndClosingAnswers() {
        var shown = ""
        val closed = community(SocialV4.ProviderType.HIVE) { screen ->
            shown = shadowOf(screen.page()).lastLoadedUrl.substringBefore('?')
            // Closing the page is what triggers the Success answer.
            @Suppress("DEPRECATION") screen.onBackPressed()
        }
        assertEquals(ResultAPI.Code.Success, closed.code)
        assertEquals(UrlManager.CommunityWeb.view, shown)

        var asked = ""
        // A given URL is loaded instead of the default community page.
        community(SocialV4.ProviderType.HIVE, "https://community.example.org/board") { screen ->
            asked = shadowOf(screen.page()).lastLoadedUrl.substringBefore('?')
            @Suppress("DEPRECATION") screen.onBackPressed()
        }
        assertEquals("https://community.example.org/board", asked)
    }

    /** Only the Hive provider has a community, and only for a signed-in player. */
    @Test
    fun communityNeedsTheHiveProviderAndASignedInPlayer() {
        // FACEBOOK is refused as an invalid parameter even while signed in; after signOut, HIVE is
        // refused for lack of a player.
        assertEquals(ResultAPI.Code.SocialInvalidParam, community(SocialV4.ProviderType.FACEBOOK).code)
        signOut()
        assertEquals(ResultAPI.Code.SocialNeedSignIn, community(SocialV4.ProviderType.HIVE).code)
    }

    /** The player picks a photo and posts it on Facebook. */
    @Test
    fun pickedPhotoIsPostedOnFacebook() {
        signOut()
        signIn(AuthV4.ProviderType.FACEBOOK, "kim@example.com")
        // The gallery needs a photo for the picker to return one.
        device.gallery += File("example/photo.png")
        assertEquals(ResultAPI.Code.Success, share(SocialV4.ProviderType.FACEBOOK).code)
        assertTrue("the photo went to the share sheet", device.sheets.any { it.action == Intent.ACTION_SEND && it.type == "image/*" })
    }

    /** Photos are shared through Facebook alone; a player who backs out of the Facebook login shares nothing. */
    @Test
    fun photoShareNeedsFacebook() {
        // GOOGLE is refused as an invalid parameter before any login, and FACEBOOK with no account
        // ends as a cancelled connection.
        assertEquals(ResultAPI.Code.SocialInvalidParam, share(SocialV4.ProviderType.GOOGLE).code)
        assertEquals(ResultAPI.Code.SocialCancelConnect, share(SocialV4.ProviderType.FACEBOOK, account = null).code)
    }
}
