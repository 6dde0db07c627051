/*
 * Checks how IAPV4 connects to and selects a store. pickOnPage drives the store-selection page
 * inside Robolectric. It starts showMarketSelection, runs the main looper so the launched activity
 * can be built, finds the WebView in the latest dialog, and feeds the page's answer URL to that
 * WebView's client. The other tests check the selected store before and after marketConnect, after
 * setMarketSelection, and when the app sells nothing.
 */
package com.galvivo.iapv4

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.galvivo.IAPV4
import com.galvivo.IAPV4.IAPV4Type
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.StartupRobolectricTestRunner
import com.galvivo.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** marketConnect, showMarketSelection, setMarketSelection, getSelectedMarket. */
@RunWith(StartupRobolectricTestRunner::class)
class MarketTest : IapGame() {

    /**
     * Blocking wrapper for showMarketSelection when no page is expected to open.
     */
    private fun showMarketSelection() = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4Type>?>> { done ->
        IAPV4.showMarketSelection(marketListener(done))
    }

    /** showMarketSelection with the selection page open: the page (a person's pick) answers with [pageAnswer]. */
    private fun pickOnPage(pageAnswer: String) = TestHost.await<Pair<ResultAPI, ArrayList<IAPV4Type>?>> { done ->
        IAPV4.showMarketSelection(marketListener(done))
        // Lets the main looper run the posted work that starts the selection activity.
        shadowOf(Looper.getMainLooper()).idle()
        // The intent is read from the application's shadow, which records started activities.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        // Builds and sets up the activity class the intent names, so its dialog with the WebView
        // is created.
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        // Runs the main looper again so the dialog is shown before it is searched.
        shadowOf(Looper.getMainLooper()).idle()
        // The `!!` fails the test if the latest dialog contains no WebView.
        val page = findWebView(ShadowDialog.getLatestDialog().window!!.decorView)!!
        // Passes the answer URL to the WebView client's URL handler, as a page navigation would.
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, pageAnswer)
    }

    /**
     * Depth-first search of the view tree that returns the first WebView found.
     */
    private fun findWebView(view: View): WebView? = view as? WebView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findWebView(group.getChildAt(it)) } }

    @Test
    fun marketConnectConnectsTheAppsStoreAndSelectsIt() {
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        sell()
        // a second connect while the first is under way is refused
        val (first, second) = TestHost.await<Pair<Pair<ResultAPI, ArrayList<IAPV4Type>?>, ResultAPI>> { done ->
            var second: ResultAPI? = null
            // The first listener reads `second` when it completes, so the refusal must already be
            // recorded by then; the `!!` fails the test otherwise.
            IAPV4.marketConnect(marketListener { first -> done(first to second!!) })
            // This call is made while the first connect is still running, so its listener gets the
            // refusal.
            IAPV4.marketConnect(marketListener { second = it.first })
        }
        // The overlapping connect is refused with IAPV4InProgressMarketConnect.
        assertEquals(Code.IAPV4InProgressMarketConnect, second.code)
        assertEquals(Code.Success to arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE), first.first.code to first.second)
        // A successful connect also selects the store it connected.
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
    }

    @Test
    fun anAppThatSellsNothingHasNoStoreToConnect() {
        // sell() is never called here, so the app has no products and the connect fails.
        val (result, markets) = marketConnect()
        assertEquals(Code.IAPV4FailMarketConnect, result.code)
        assertNull(markets)
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
    }

    @Test
    fun theSelectedStoreIsTheOneThePurchasesGoTo() {
        // Before any connect, the selection is refused with IAPV4NeedMarketConnect.
        assertEquals(Code.IAPV4NeedMarketConnect, showMarketSelection().first.code)
        connect()
        productInfo()
        // one store and no selection page: the connected store is the answer
        assertEquals(ResultAPI.Code.Success to arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE), showMarketSelection().let { it.first.code to it.second })

        // Clearing the selection makes purchases fail with IAPV4NeedMarketConnect, even though the
        // store is still connected.
        IAPV4.setMarketSelection(IAPV4Type.NOT_SELECTED)
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())
        assertEquals(Code.IAPV4NeedMarketConnect, purchase(gem).first.code)
        // With nothing selected, the selection page is needed, and this test gives the backend no
        // page address.
        assertEquals(Code.IAPV4EmptyMarketURL, showMarketSelection().first.code)

        IAPV4.setMarketSelection(IAPV4Type.GOOGLE_PLAYSTORE)
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
        assertTrue(purchase(gem).first.isFailure)
        assertTrue(backend.iapV4.isPrePurchased(app, vid, gem))
    }

    @Test
    fun theSelectionPageChoosesAmongTheConnectedStores() {
        // Gives the backend a selection page address, so showMarketSelection opens the page
        // instead of answering directly.
        backend.iapV4.marketSelectUrl = "${backend.url}/iapv4/market-select"
        connect()
        IAPV4.setMarketSelection(IAPV4Type.NOT_SELECTED)

        // a store the app has not connected cannot be picked
        val (refused, none) = pickOnPage("c2s://marketSelectResult?result=lebi")
        assertEquals(Code.IAPV4CancelPayment, refused.code)
        assertNull(none)
        assertEquals(IAPV4Type.NOT_SELECTED, IAPV4.getSelectedMarket())

        // Picking the connected store answers it and selects it.
        val (picked, markets) = pickOnPage("c2s://marketSelectResult?result=google")
        assertTrue("$picked", picked.isSuccess)
        assertEquals(arrayListOf(IAPV4Type.GOOGLE_PLAYSTORE), markets)
        assertEquals(IAPV4Type.GOOGLE_PLAYSTORE, IAPV4.getSelectedMarket())
    }
}
