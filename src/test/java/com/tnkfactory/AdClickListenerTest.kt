/*
 * Gives an ad a click-tracking URL on a loopback server and an outside landing URL, wires
 * AdClickListener to a TnkAdView, and clicks it. It checks that an ACTION_VIEW intent for the
 * landing URL was started and that the tracking request reached the server.
 */
package com.tnkfactory

import android.content.Intent
import android.net.Uri
import com.tnkfactory.ad.pub.AdClickListener
import com.tnkfactory.ad.pub.AdController
import com.tnkfactory.ad.pub.TnkAdView
import loopback.Loopback
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A click on an ad view calls the ad's click-tracking URL and opens its click target. */
@RunWith(RobolectricTestRunner::class)
class AdClickListenerTest {

    @Test
    fun aClickIsTrackedAndOpensTheTarget() {
        Loopback { 200 to "" }.use { server ->
            val app = RuntimeEnvironment.getApplication()
            val ad = AdController.Ad().apply {
                clickTracking = server.url("/click?ad=7")
                clickTarget = "https://ads.example/landing/7"
            }
            val view = TnkAdView(app)
            view.setOnClickListener(AdClickListener(AdController(ad)))

            view.performClick()

            // Robolectric records activities started from the application; if none was started
            // this is null.
            val opened = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals(Uri.parse("https://ads.example/landing/7"), opened.data)
            // Loopback records only the path, so the ad=7 query is not compared.
            assertEquals("/click", server.next().path)
        }
    }
}
