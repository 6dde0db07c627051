/*
 * Delivers an Activity's lifecycle events as overridable hooks that do nothing by default, each
 * given the Activity it concerns, so a subclass overrides only the events it cares about.
 * onBackPressed is the only hook that returns a value, and it returns false unless overridden. The
 * two public flags start false, and nothing in this class sets or reads them.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle

/*
 * Activity 의 생명주기 이벤트를 전달받기 위한 콜백
 * */
abstract class OnActivityLifecycle {
    /**
     * Starts false and is never changed inside this class, so its value depends entirely on
     * outside writers.
     */
    var isCalledFinish: Boolean = false
    var isRecreated: Boolean = false
    open fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}
    open fun onStart(activity: Activity) {}
    open fun onResume(activity: Activity) {}
    open fun onPause(activity: Activity) {}
    open fun onStop(activity: Activity) {}
    open fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {}
    open fun onSaveInstanceState(activity: Activity, outState: Bundle) {}
    /**
     * Unlike the other hooks, it takes no Activity and returns a result, which defaults to false.
     */
    open fun onBackPressed(): Boolean = false
    open fun onDestroy(activity: Activity) {}
    /**
     * Receives both the regular Bundle and the PersistableBundle, and either may be null.
     */
    open fun onRestoreInstanceState(activity: Activity,
                                    savedInstanceState: Bundle?,
                                    persistentState: PersistableBundle?) {}
    open fun onNewIntent(activity: Activity, intent: Intent?) {}
    open fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {}
    open fun onRestart(activity: Activity) {}
    open fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {}
    open fun onRequestPermissionsResult(activity: Activity,
                                        requestCode: Int,
                                        permissions: Array<out String>,
                                        grantResults: IntArray) {}
    open fun onMultiWindowModeChanged(activity: Activity,
                                      isInMultiWindowMode: Boolean,
                                      newConfig: Configuration) {}
}
