/*
 * Sends each console message from the social dialog's page to the debug log with its line number,
 * and returns true to mark it handled.
 */
package com.galvivo.social

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

import com.galvivo.logger.LoggerImpl

class SocialDialogChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
        super.onConsoleMessage(consoleMessage)
        LoggerImpl.d("SocialDialog consoleMessage message=${consoleMessage.message()} line=${consoleMessage.lineNumber()}")
        return true
    }
}
