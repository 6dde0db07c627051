/*
 * Runs inside a started Game under the Robolectric runner and checks two paths for a log line. The
 * first writes at three levels with a Warning filter and reads the local output back from
 * ShadowLog under the tag "Hive/Game". The second opens a remote-logging link, accepts its dialog,
 * and reads the lines that reached the backend's analytics store. Both tests change global Logger
 * and Configuration state, so each restores it or ends with logging turned off.
 */
package com.galvivo.analytics

import com.galvivo.Game
import android.content.DialogInterface
import com.galvivo.Configuration
import com.galvivo.Logger
import com.galvivo.StartupRobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

/** The game's logs, written locally by level, and sent to the server once a remote-logging link is allowed. */
@RunWith(StartupRobolectricTestRunner::class)
class LoggerTest : Game() {

    /**
     * Runs before each test, because the first test compares the exact list of messages under the
     * tag and would fail if lines from earlier tests were still there.
     */
    @Before
    fun dropEarlierLogs() = dropLogsOfEarlierTests()

    @Test
    fun logsAreWrittenFromTheFilterLevelUp() {
        // Keeps the shared flag so the finally block can put it back for later tests.
        val useLog = Configuration.useLog
        Configuration.useLog = true
        // With the service level at Warning, the info line is dropped and only the w and e lines
        // pass, so three writes give two expected messages.
        Logger.logFilter = Logger.LogFilter().apply { serviceLog = Logger.LogType.Warning }
        try {
            Logger.i("Game", "stage 3 loaded")
            Logger.w("Game", "low memory")
            Logger.e("Game", "save failed")
            // Each message is cut at the first " at " and trimmed, so any text appended after " at
            // " does not affect the comparison.
            assertEquals(listOf("low memory", "save failed"), ShadowLog.getLogsForTag("Hive/Game").map { it.msg.substringBefore(" at ").trim() })
        } finally {
            // A fresh default filter is set even when the assertion fails, so later tests do not
            // inherit Warning filtering.
            Logger.logFilter = Logger.LogFilter()
            Configuration.useLog = useLog
        }
    }

    /** Opens the game with a remote-logging link (as a developer sends one, tapped in a message) and allows it in the dialog. */
    private fun openLinkAndAllow(token: String) {
        device.open("galvivo://hive/debug/remoteloging?token=$token")
        // Assumes the link opened an alert dialog, and confirms it with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * Keeps only remote-logging records for the tag "Game" and cuts each text at " at ", matching
     * how the local check reads messages.
     */
    private fun remoteLogs() = backend.analytics.logs(Configuration.appId)
        .filter { it.optString("category") == "hive_client_remote_logging_log" && it.optString("logTag") == "Game" }
        .map { it.getString("baseData").substringBefore(" at ").trim() }

    /** A link whose token the server issued sends the game's logs; one it does not know stops them. */
    @Test
    fun remoteLoggingLinkSendsTheLogs() {
        openLinkAndAllow(backend.analytics.issueRemoteLoggingToken(Configuration.appId, 30))
        // The line is written inside the polled block, so every check follows a fresh send; the
        // next assertion then requires that every line received is this one message.
        eventually { Logger.i("Game", "boss fight started"); remoteLogs().isNotEmpty() }
        assertTrue(remoteLogs().all { it == "boss fight started" })

        // An unissued token is expected to switch remote logging off after it is allowed, and this
        // is checked on the core Logger's flag.
        openLinkAndAllow("not-issued")
        eventually { com.galvivo.core.Logger.remoteLogEnable.not() }
        Logger.i("Game", "after the link was refused")
        // An absence cannot be polled, so a fixed 2.5 s wait gives a send that should not happen
        // time to arrive before the check.
        Thread.sleep(2_500)
        assertTrue(remoteLogs().none { it == "after the link was refused" })
    }
}
