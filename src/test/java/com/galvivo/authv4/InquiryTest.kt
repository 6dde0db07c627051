/*
 * Opens the inquiry, my-inquiry and chatbot screens in turn, closing each with a back press, and
 * checks that every call succeeds and that all three screens were destroyed.
 */
package com.galvivo.authv4

import com.galvivo.Game
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The customer-center screens (inquiry, my inquiries, chatbot) open and report their close. */
@RunWith(StartupRobolectricTestRunner::class)
class InquiryTest : Game() {

    @Test
    fun eachInquiryScreenOpensAndItsCloseReportsBack() {
        // The same back action closes each screen, and that close is what makes each call answer.
        val back: (android.app.Activity) -> Unit = { it.onBackPressed() }
        val inquiry = answer<ResultAPI>(onOpen = back) { done ->
            AuthV4.showInquiry(object : AuthV4.AuthV4ShowInquiryListener { override fun onAuthV4ShowInquiry(result: ResultAPI) = done(result) })
        }
        val mine = answer<ResultAPI>(onOpen = back) { done ->
            AuthV4.showMyInquiry(object : AuthV4.AuthV4ShowMyInquiryListener { override fun onAuthV4ShowMyInquiry(result: ResultAPI) = done(result) })
        }
        // The chatbot call takes a JSON string of options before its listener.
        val chatbot = answer<ResultAPI>(onOpen = back) { done ->
            AuthV4.showChatbotInquiry("{\"init_path\":\"hive_sdk_api\"}", object : AuthV4.AuthV4ShowChatbotInquiryListener {
                override fun onAuthV4ShowChatbotInquiry(result: ResultAPI) = done(result)
            })
        }
        assertTrue("inquiry $inquiry, my inquiry $mine, chatbot $chatbot", listOf(inquiry, mine, chatbot).all { it.isSuccess })
        // Counts the destroyed screens among those recorded, so all three had to close.
        assertEquals(3, screens.count { it.get().isDestroyed })
    }
}
