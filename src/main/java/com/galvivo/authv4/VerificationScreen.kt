/*
 * Provides the pieces the verification screens share: a launcher that hosts a layout in
 * HiveUiActivity and gives exactly one answer, a view lookup by resource name, and the mapping of
 * a server response to a ResultAPI. The answered flag lives in the enclosing call and is shared by
 * close, back and destroy, so whichever comes first decides the result.
 */
package com.galvivo.authv4

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.galvivo.ResultAPI
import com.galvivo.core.Response
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.Resource

/**
 * A screen of the verification modules (identity, real name, devices): [layout] in a library
 * screen, whose views [bind] wires. The screen answers [onResult] once, on the main thread: with
 * what [bind]'s close is given, or with [canceled] when the person goes back or the screen is taken
 * down.
 */
internal fun <T> showVerificationScreen(
    activity: Activity,
    layout: String,
    canceled: T,
    onResult: (T) -> Unit,
    bind: (screen: Activity, close: (T) -> Unit) -> Unit
) {
    // Guards onResult: without it, a close followed by the destroy it causes would answer twice,
    // the second time with canceled.
    var answered = false
    fun answer(result: T) {
        if (!answered) {
            answered = true
            onResult(result)
        }
    }
    HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
        // Null until onCreate runs; a back press before then answers canceled without finishing
        // anything.
        var screen: Activity? = null

        override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
            super.onCreate(activity, savedInstanceState)
            screen = activity
            activity.setContentView(Resource.getLayoutId(activity, layout))
            bind(activity) { result ->
                answer(result)
                activity.finish()
            }
        }

        override fun onBackPressed(): Boolean {
            answer(canceled)
            screen?.finish()
            return true
        }

        override fun onDestroy(activity: Activity) {
            // A configuration change recreates the screen rather than ending it, so it is not
            // taken as a cancel.
            if (!activity.isChangingConfigurations) answer(canceled)
        }
    })
}

/** The view of a verification screen named [name]. */
internal fun <V : View> Activity.verificationView(name: String): V = findViewById(Resource.getViewId(this, name))

/**
 * The result of a verification request: -5 where it did not reach the server, success where the
 * server answered [success], else -8 with the server's message and code.
 */
internal fun verificationResult(response: Response, success: Boolean, code: Any?, message: String?): ResultAPI = when {
    // Transport failure is checked first, so it wins even when success is true.
    response.result.isFailure -> ResultAPI(-5, ResultAPI.Code.AuthV4NetworkError, response.result.message)
    success -> ResultAPI()
    else -> ResultAPI(-8, ResultAPI.Code.AuthV4ServerResponseError, "$message($code)")
}
