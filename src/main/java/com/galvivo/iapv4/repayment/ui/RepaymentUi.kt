/*
 * Runs a full-screen repayment screen inside HiveUiActivity. show() stores the listener and
 * launches the host activity with this object as its lifecycle handler. onCreate then inflates the
 * layout, binds the views, wires their touch handlers to the listener and calls refresh() to fill
 * them from the RepaymentSource. isShowing and launchActivity hold the visible state from onCreate
 * until onDestroy. Lifecycle callbacks are passed on to the optional activityLifecycle delegate
 * after this class's own handling, except onBackPressed.
 */
package com.galvivo.iapv4.repayment.ui

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.PersistableBundle
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galvivo.core.Logger
import com.galvivo.iapv4.repayment.R
import com.galvivo.iapv4.repayment.ui.model.RepaymentListener
import com.galvivo.iapv4.repayment.ui.source.RepaymentSource
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect

/**
 * The activityLifecycle delegate can be replaced at any time; each override reads it when the
 * callback arrives.
 */
internal class RepaymentUi(private val parentActivity: Activity, private val dataSource: RepaymentSource, var activityLifecycle: OnActivityLifecycle? = null) : OnActivityLifecycle() {

    /**
     * These lateinit views are assigned only in onCreate, so touching them before the host
     * activity is created throws UninitializedPropertyAccessException.
     */
    private lateinit var rectangle1Title : TextView
    private lateinit var rectangle1Content : TextView
    private lateinit var rectangle2Title : TextView
    private lateinit var rectangle2Refresh  : AppCompatImageView
    private lateinit var rectangle2RecyclerViewAdapter : RepaymentItemViewAdapter
    private lateinit var rectangle2CsCode : TextView
    private lateinit var rectangle2InquireButton : TextView
    private lateinit var rectangle2StartGameButton : TextView

    /**
     * True from the start of onCreate until onDestroy; show() and refresh() both check it.
     */
    var isShowing : Boolean = false
        private set
    var launchActivity : Activity? = null
    /**
     * Set only by show() before launch, so the touch handlers and the adapter built in onCreate
     * see it.
     */
    private var listener : RepaymentListener? = null

    fun refresh() {
        Logger.d("[RepaymentUi] refresh")
        if (isShowing) {
            // Copied to a local val so the safe call smart-casts it to non-null inside the lambda,
            // which keeps this activity even if onDestroy later clears the field.
            val launchActivity = this.launchActivity
            launchActivity?.runOnUiThread {
                rectangle1Title.text = dataSource.guideTitle
                rectangle1Content.text = dataSource.guideContent

                val itemTitle = launchActivity.resources.getString(R.string.hive_repayment_repayment_item)
                val caseTitle = launchActivity.resources.getString(R.string.hive_repayment_cases)
                // With completeCount 2 and fullCount 5 this reads "<item title> (2/5 <cases>)".
                rectangle2Title.text = "$itemTitle (${dataSource.completeCount}/${dataSource.fullCount} $caseTitle)"
                // The adapter reads from the same dataSource, so the whole list is rebound to pick
                // up new item states.
                rectangle2RecyclerViewAdapter.notifyDataSetChanged()

                rectangle2CsCode.text = "CS Code : ${dataSource.csCode}"
                rectangle2InquireButton.text = launchActivity.resources.getString(R.string.hive_repayment_customer_support)
                rectangle2StartGameButton.text = launchActivity.resources.getString(R.string.hive_repayment_start_game)

                // Only the complete branch restyles the button; the else branch just disables it
                // and leaves its background and text color as they are.
                if (dataSource.isFullComplete) {
                    rectangle2StartGameButton.isEnabled = true

                    val defaultMainButtonId = TypedValue()
                    // With resolveRefs true, resourceId holds the drawable id that the current
                    // theme maps the attribute to.
                    launchActivity.theme.resolveAttribute(com.galvivo.ui.R.attr.hiveDefaultPopupMainButton, defaultMainButtonId, true)
                    rectangle2StartGameButton.background = ContextCompat.getDrawable(launchActivity, defaultMainButtonId.resourceId)

                    val commonWhiteColorId = TypedValue()
                    launchActivity.theme.resolveAttribute(com.galvivo.ui.R.attr.commonWhite, commonWhiteColorId, true)
                    rectangle2StartGameButton.setTextColor(ContextCompat.getColor(launchActivity, commonWhiteColorId.resourceId))
                } else {
                    rectangle2StartGameButton.isEnabled = false
                }
            }
        } else {
            Logger.d("[RepaymentUi] is not showing")
        }
    }

    override fun onConfigurationChanged(activity: Activity, newConfig: Configuration) {
        // The recreated activity runs onCreate again, which re-inflates the layout and rebinds
        // every view for the new configuration.
        activity.recreate()
        activityLifecycle?.onConfigurationChanged(activity, newConfig)
    }

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        // State is set before the views are bound, so the refresh() call at the end of this method
        // passes its isShowing check.
        launchActivity = activity
        isShowing = true

        activity.setContentView(R.layout.hive_repayment)
        rectangle1Title = activity.findViewById<View>(R.id.hive_repayment_rectangle_1_title) as TextView
        rectangle1Content = activity.findViewById<View>(R.id.hive_repayment_rectangle_1_content) as TextView
        rectangle2Title = activity.findViewById<View>(R.id.hive_repayment_rectangle_2_title) as TextView

        rectangle2Refresh = (activity.findViewById<View>(R.id.hive_repayment_rectangle_2_refresh) as AppCompatImageView).apply {
            this.setTouchEffect {
                // The listener is read at tap time, so whatever show() stored is used.
                listener?.onRefresh()
            }
        }

        (activity.findViewById<View>(R.id.hive_repayment_rectangle_2_recycler_view) as RecyclerView).run {
            this.layoutManager = LinearLayoutManager(activity)

            // The adapter receives the listener as it stands now, which show() has already set
            // before launching.
            val rectangle2RecyclerViewAdapter = RepaymentItemViewAdapter(activity, this@RepaymentUi.dataSource, this@RepaymentUi.listener)
            this.adapter = rectangle2RecyclerViewAdapter

            this@RepaymentUi.rectangle2RecyclerViewAdapter = rectangle2RecyclerViewAdapter
        }

        rectangle2CsCode = activity.findViewById<View>(R.id.hive_repayment_rectangle_2_cs_code) as TextView
        rectangle2InquireButton = (activity.findViewById<View>(R.id.hive_repayment_rectangle_2_inquire_button) as TextView).apply {
            this.setTouchEffect {
                listener?.onInquiry(dataSource.inquiryUrl)
            }
        }
        rectangle2StartGameButton = (activity.findViewById<View>(R.id.hive_repayment_rectangle_2_start_game_button) as TextView).apply {
            this.setTouchEffect {
                // Completion is checked again at tap time, so a tap does nothing until the source
                // reports every case complete; the listener is notified before the activity
                // finishes.
                if (dataSource.isFullComplete) {
                    listener?.onStartGame()
                    activity.finish()
                }
            }
        }

        // Called only after every view is bound; the delegate hears onCreate after the screen is
        // built.
        refresh()
        activityLifecycle?.onCreate(activity, savedInstanceState)
    }

    override fun onNewIntent(activity: Activity, intent: Intent?) {
        activityLifecycle?.onNewIntent(activity, intent)
    }

    override fun onStart(activity: Activity) {
        activityLifecycle?.onStart(activity)
    }

    override fun onResume(activity: Activity) {
        activityLifecycle?.onResume(activity)
    }

    override fun onPause(activity: Activity) {
        activityLifecycle?.onPause(activity)
    }

    override fun onStop(activity: Activity) {
        activityLifecycle?.onStop(activity)
    }

    override fun onDestroy(activity: Activity) {
        // The listener hears onDestroy only when the activity was neither finished through finish
        // nor recreated, so the start-game path and configuration rebuilds do not report it.
        if (!isCalledFinish && !isRecreated) {
            listener?.onDestroy()
        }
        // Clearing these lets a later show() launch the screen again and makes refresh() a logged
        // no-op.
        isShowing = false
        launchActivity = null
        activityLifecycle?.onDestroy(activity)
    }

    override fun onSaveInstanceState(activity: Activity, outState: Bundle) {
        activityLifecycle?.onSaveInstanceState(activity, outState)
    }

    /**
     * Returns true without consulting the delegate.
     */
    override fun onBackPressed() : Boolean = true

    override fun onRestoreInstanceState(activity: Activity, savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        activityLifecycle?.onRestoreInstanceState(activity, savedInstanceState, persistentState)
    }

    override fun onRequestPermissionsResult(activity: Activity, requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        activityLifecycle?.onRequestPermissionsResult(activity, requestCode, permissions, grantResults)
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        Logger.d("[RepaymentUi] onActivityResult")
        activityLifecycle?.onActivityResult(activity, requestCode, resultCode, data)
    }

    override fun onWindowFocusChanged(activity: Activity, hasFocus: Boolean) {
        activityLifecycle?.onWindowFocusChanged(activity, hasFocus)
    }

    override fun onRestart(activity: Activity) {
        activityLifecycle?.onRestart(activity)
    }

    override fun onMultiWindowModeChanged(activity: Activity, isInMultiWindowMode: Boolean, newConfig: Configuration) {
        activityLifecycle?.onMultiWindowModeChanged(activity, isInMultiWindowMode, newConfig)
    }

    fun show(repaymentListener: RepaymentListener) {
        Logger.d("[RepaymentUi] show")

        // Repeated calls while the screen is up are ignored and do not replace the stored
        // listener.
        if (!isShowing) {
            listener = repaymentListener

            val intent = Intent().apply {
                // The extra tells HiveUiActivity which child style to use for this screen.
                this.putExtra("hive_ui_activity_child_style", "Repayment")
            }
            // Passing this registers the object as the host's lifecycle handler, which is how
            // onCreate and the other overrides get called.
            HiveUiActivity.launch(parentActivity, intent, this)
        }
    }
}
