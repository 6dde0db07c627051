/*
 * Checks the terms page and the stored agreement for a signed-in player. showTerms opens the app's
 * review URL and answers when the page closes. A second call made while the page is open is
 * answered InProgress. setup shows each unagreed terms page in order, and the page handler agrees
 * by following the agree link. resetAgreement makes setup ask for the terms again.
 */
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
import org.robolectric.Shadows.shadowOf

/** The terms page (showTerms) and forgetting the agreement (resetAgreement). */
@RunWith(StartupRobolectricTestRunner::class)
class TermsTest : Game() {

    /**
     * Answers the result the show-terms listener receives; onOpen acts on the opened page.
     */
    private fun showTerms(onOpen: (Activity) -> Unit): ResultAPI = answer(onOpen = onOpen) { done ->
        AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener { override fun onAuthV4ShowTerms(result: ResultAPI) = done(result) })
    }

    @Test
    fun showTermsOpensTheAppsTermsPageOnceAndItsCloseReportsBack() {
        // The review URL is the page the server gives for the app; it must be set before setup
        // reads it.
        val review = "${backend.url}/terms/review"
        backend.authV4.reviewUrls[appId] = review
        assertTrue(setup().result.isSuccess)

        var meanwhile: ResultAPI? = null
        val result = showTerms { page ->
            assertTrue(shadowOf(page.page()).lastLoadedUrl.startsWith("$review?"))
            // A second showTerms while the page is open is answered InProgress, which meanwhile
            // keeps for the check below.
            AuthV4.showTerms(object : AuthV4.AuthV4ShowTermsListener { override fun onAuthV4ShowTerms(result: ResultAPI) { meanwhile = result } })
            page.onBackPressed()
        }
        assertTrue("showTerms: $result", result.isSuccess)
        assertEquals(ResultAPI.Code.AuthV4InProgress, meanwhile?.code)
        // the page is gone, so the next call opens it again
        assertTrue(showTerms { it.onBackPressed() }.isSuccess)
        // Two screens mean two opened pages: the first was closed, so the second call opened a new
        // one.
        assertEquals(2, screens.size)
    }

    @Test
    fun twoTermsAreShownOneAfterTheOther() {
        // Clears an agreement from an earlier test so setup shows both terms pages.
        AuthV4.resetAgreement()
        backend.authV4.addTerms(appId, "terms", "${backend.url}/terms/1")
        backend.authV4.addTerms(appId, "privacy", "${backend.url}/terms/2")
        val shown = ArrayList<String>()
        // The handler agrees on each of the two pages in turn, recording each URL without its
        // query.
        assertTrue(setup { page ->
            val url = { shadowOf(page.page()).lastLoadedUrl.substringBefore('?') }
            repeat(2) {
                shown += url()
                page.follow("c2s://activeuser?agree=Y")
                // Waits until the page finishes or loads a different URL, so the second round
                // reads the second page rather than the first again.
                eventually("the next page or the end") { page.isFinishing || url() != shown.last() }
            }
        }.result.isSuccess)
        // The pages are shown in the order the terms were added.
        assertEquals(listOf("${backend.url}/terms/1", "${backend.url}/terms/2"), shown)
    }

    @Test
    fun resetAgreementAsksForTheTermsAgainAtTheNextSetup() {
        AuthV4.resetAgreement() // an earlier test in this process may have agreed already
        backend.authV4.addTerms(appId, "terms", "${backend.url}/terms/1")
        val agree: (Activity) -> Unit = { it.follow("c2s://activeuser?agree=Y") }
        assertTrue(setup(agree).result.isSuccess)
        // The first setup shows the terms page, so screens counts one.
        assertEquals("the terms are asked for", 1, screens.size)
        assertTrue(setup(agree).result.isSuccess)
        // The second setup shows nothing new because the terms are already agreed.
        assertEquals("agreed terms are not asked for again", 1, screens.size)

        AuthV4.resetAgreement()
        assertTrue(setup(agree).result.isSuccess)
        assertEquals("asked for again after the reset", 2, screens.size)
    }
}
