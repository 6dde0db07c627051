package com.galvivo.analytics

import com.galvivo.Analytics
import com.galvivo.Configuration
import com.galvivo.Game
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/** The Adjust SDK, started with the game's settings, tracks the events that the settings name by their tokens. */
@RunWith(StartupRobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galvivo.analytics.provider.adjust"]) // a process of its own: Adjust starts once
class AdjustTest : Game() {

    /** A game in development: the sandbox zone, in which Adjust logs what it does, with the library's logs on. */
    override fun beforeSetup() {
        Configuration.zone = Configuration.ZoneType.SANDBOX
        Configuration.useLog = true
    }

    @Test
    fun eventsNamedInTheSettingsReachAdjust() {
        Analytics.sendEvent("LevelUp")
        val logged = { ShadowLog.getLogsForTag("Adjust").map { it.msg } }
        eventually("Adjust tracks LevelUp by its token") { logged().any { it.startsWith("Added package") && "event'lvlup1'" in it } }
    }
}
