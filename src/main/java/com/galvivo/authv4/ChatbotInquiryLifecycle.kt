/*
 * Ties the chatbot inquiry view to an activity's lifecycle. onCreate builds the view with the
 * extra info and a dismiss listener that finishes the activity, then shows it. Back presses go to
 * the view, and onDestroy closes the view unless isCalledFinish is set. onCreate must run before
 * either hook, because reading the lateinit view field before it is assigned throws.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import com.galvivo.AuthV4
import com.galvivo.authv4.webviewflow.AuthV4SocialView
import com.galvivo.ui.OnActivityLifecycle

internal class ChatbotInquiryLifecycle(
    private val additionalInfo: String,
    private val fApiName: String,
    private val listener: AuthV4.AuthV4ShowChatbotInquiryListener,
) : OnActivityLifecycle() {
    lateinit var authV4SocialDialog: AuthV4SocialView
    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        authV4SocialDialog =
            AuthV4SocialView(
                activity,
                AuthV4SocialView.DialogType.CHATBOT,
                additionalInfo,
                ChatbotInquiryDismissListener(fApiName, listener, activity)
            )
        authV4SocialDialog.show()
    }

    override fun onBackPressed(): Boolean {
        return authV4SocialDialog.onBackPressed()
    }

    override fun onDestroy(activity: Activity) {
        if (!isCalledFinish) authV4SocialDialog.dismiss()
        super.onDestroy(activity)
    }
}
