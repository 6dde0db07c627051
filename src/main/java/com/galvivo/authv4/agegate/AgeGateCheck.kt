/*
 * Runs an age-gate screen inside a HiveUiActivity. The user picks a birth date from a
 * DatePickerDialog, and the result goes to an AuthV4AgeGateListener. show() keeps the selection
 * state in local variables that are captured by one OnActivityLifecycle object, and that object's
 * callbacks share those variables. A picked date is stored as "yyyy-MM-dd", split into three text
 * fields in an order that depends on the game language, and the fields and OK button are then
 * restyled. OK, or cancel when allowed, goes through dismiss, which calls the listener and then
 * finishes the host activity.
 */
package com.galvivo.authv4.agegate

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.galvivo.AuthV4
import com.galvivo.Configuration
import com.galvivo.ResultAPI
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.configuration.HiveTheme
import com.galvivo.logger.LoggerImpl
import com.galvivo.service.R
import com.galvivo.service.databinding.HiveAuthv4AgegateDialogBinding
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import com.galvivo.ui.effect.setTouchEffect
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AgeGateCheck
{
    // Used to format the picked date for the listener. Upper-cased, it also gives the "YYYY-MM-DD"
    // placeholder shown before any selection.
    private const val birthDateReturnFormat: String = "yyyy-MM-dd"

    fun show(activity: Activity,
             useCloseButton: Boolean,
             listener: AuthV4.AuthV4AgeGateListener) {
        // Turns true only inside the picker callback. It gates the filled styling and the OK
        // button's click handler, and nothing here sets it back to false.
        var isBirthDateSelected = false
        // True from onCreate until onDestroy. refresh() does nothing while it is false.
        var isShowing = false
        // Last picked date in birthDateReturnFormat and the value passed to the listener. Cancel
        // sets it to null so the listener receives no date.
        var dateOfBirth: String? = null
        val intent = Intent().putExtra("hive_ui_activity_child_style", "AgeGate")

        HiveUiActivity.launch(activity, intent, object : OnActivityLifecycle() {
            // Assigned in onCreate, so any helper that reaches binding before onCreate would
            // throw.
            lateinit var binding: HiveAuthv4AgegateDialogBinding
            // The activity currently hosting the screen, cleared in onDestroy. refresh and dismiss
            // therefore never touch a destroyed instance through it.
            var launchActivity: Activity? = null

            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                super.onCreate(activity, savedInstanceState)

                LoggerImpl.d("[AgeGateCheck] create view")

                isShowing = true
                launchActivity = activity

                binding = HiveAuthv4AgegateDialogBinding.inflate(activity.layoutInflater)
                activity.setContentView(binding.root)
                // Weights are set before any text so the year field gets the wider slot for the
                // current language order.
                resizeBirthTextView()
                // The upper-cased pattern "YYYY-MM-DD" splits into three tokens. Under the en
                // order this shows "MM", "DD", "YYYY", and "MM" passes through monthToAbbrev
                // unchanged.
                setSelectedBirth(birthDateReturnFormat.uppercase())
                val birthTextViewList = listOf(binding.hiveAgegateBirthDateFirst,
                                               binding.hiveAgegateBirthDateSecond,
                                               binding.hiveAgegateBirthDateThird)
                // Every field opens the same picker. fillBirthTextView later replaces this default
                // touch effect once a date exists.
                for (birthTextView in birthTextViewList) {
                    birthTextView.setTouchEffect {
                        LoggerImpl.d(
                            "[AgeGateCheck] click ${
                                birthTextView.resources.getResourceEntryName(birthTextView.id)
                            }")
                        processBirthTextViewOnClickEvent(activity);
                    }
                }
                // With a close button, the v2 pair (OK plus cancel) is used and the single OK
                // button is hidden. Without one, both v2 buttons are hidden and
                // hiveAgegateActiveButton remains.
                if (useCloseButton) {
                    binding.hiveAgegateActiveButton.visibility = View.GONE
                    binding.hiveAgegateV2CancelButton.setTouchEffect {
                        LoggerImpl.d("[AgeGateCheck] click Cancel button")

                        // Cancel reports code -6 with AuthUserCanceled, and clearing dateOfBirth
                        // first makes the listener receive null.
                        val apiResult = ResultAPI(
                            -6,
                            ResultAPI.Code.AuthUserCanceled,
                            "AgeGate Popup is canceled.")
                        dateOfBirth = null
                        dismiss(apiResult, listener)
                    }
                    // Has an effect only when isBirthDateSelected is already true. Otherwise the
                    // button keeps its layout styling and gets no click handler.
                    activateOKButton(activity)
                } else {
                    binding.hiveAgegateV2ActiveButton.visibility = View.GONE
                    binding.hiveAgegateV2CancelButton.visibility = View.GONE
                    activateOKButton(activity)
                }
                // Puts a stored dateOfBirth back over the placeholder when the view is rebuilt.
                refresh();
            }

            override fun onResume(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] onResume")
                super.onResume(activity)

                // Reapplies the stored date and the styling each time the screen comes back to the
                // foreground.
                refresh()
            }

            override fun onRestart(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] onRestart")
                super.onRestart(activity)
            }

            override fun onPause(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] onPause")
                super.onPause(activity)
            }

            override fun onDestroy(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] onDestroy")

                isShowing = false
                launchActivity = null
                // A destroy that the base class flags as neither a finish nor a recreation posts a
                // fresh show() on the main looper, so the gate reappears instead of closing
                // without a result. That new call has its own local state, so a date picked
                // earlier is not carried over.
                if (!isCalledFinish && !isRecreated) {
                    val handler = Handler(Looper.getMainLooper())
                    handler.post {
                        AgeGateCheck.show(activity,
                                          useCloseButton,
                                          listener)
                    }
                }
            }

            // Always consumes the back press. Without a close button it does nothing else; with
            // one it acts like cancel.
            override fun onBackPressed(): Boolean {
                LoggerImpl.d("[AgeGateCheck] onBackPressed, not support close.")
                if (useCloseButton) {
                    val apiResult = ResultAPI(
                        -6,
                        ResultAPI.Code.AuthUserCanceled,
                        "AgeGate Popup is canceled.")
                    dateOfBirth = null
                    dismiss(apiResult, listener)
                }
                return true
            }

            override fun onConfigurationChanged(activity: Activity, newConfig: android.content.res.Configuration) {
                LoggerImpl.d("[AgeGateCheck] onConfigurationChanged")
                super.onConfigurationChanged(activity, newConfig)

                // Recreating the activity re-runs onCreate, which redoes the layout, weights and
                // placeholder, and refresh then restores the date from the shared variables.
                activity.recreate()
            }

            // Re-renders the stored date, then the field and button styling. The order matters
            // because the styling depends on isBirthDateSelected.
            private fun refresh() {
                LoggerImpl.d("[AgeGateCheck] refresh")

                if (isShowing) {
                    setSelectedBirth(dateOfBirth)
                    launchActivity?.let { launchActivity ->
                        fillBirthTextView(launchActivity)
                        activateOKButton(launchActivity)
                    }
                }
            }

            // Resolves theme attributes to a drawable and a colour resource for the button that is
            // visible in the current mode, for example hiveAgegateV2ActiveButton when
            // useCloseButton is true. Only this method attaches the OK click handler, so OK does
            // nothing until a date is chosen.
            private fun activateOKButton(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] activateOKButton")
                if (isBirthDateSelected) {
                    val activeButtonTextView =
                        if (useCloseButton) binding.hiveAgegateV2ActiveButton else binding.hiveAgegateActiveButton

                    var typedValue = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupFilledOKButton,
                                                    typedValue,
                                                    true)
                    activeButtonTextView.background =
                        ContextCompat.getDrawable(activity, typedValue.resourceId)

                    typedValue = TypedValue()
                    activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupOKButtonFilledTextColor,
                                                    typedValue,
                                                    true)
                    activeButtonTextView.setTextColor(
                        ContextCompat.getColor(activity, typedValue.resourceId))
                    activeButtonTextView.setTouchEffect {
                        LoggerImpl.d("[AgeGateCheck] click OK button")

                        // A default ResultAPI is sent as the result that accompanies the chosen
                        // date.
                        val apiResult = ResultAPI()
                        dismiss(apiResult, listener)
                    }
                }
            }

            // The listener runs on the main dispatcher, and the activity is finished only after
            // the listener returns. If launchActivity is already null, the listener is still
            // called but nothing is finished.
            private fun dismiss(result: ResultAPI, listener: AuthV4.AuthV4AgeGateListener) {
                LoggerImpl.d("[AgeGateCheck] dismiss")
                CoroutineScope(Dispatchers.Main).launch {
                    listener.onAuthV4AgeGate(result, dateOfBirth)
                    launchActivity?.finish()
                }
            }

            // Applies the filled theme background and text colour to all three fields, then
            // re-registers their click handlers with a touch effect that fits the theme.
            private fun fillBirthTextView(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] fillBirthTextView")
                if (isBirthDateSelected) {
                    val birthTextViewList = listOf(binding.hiveAgegateBirthDateFirst,
                                                   binding.hiveAgegateBirthDateSecond,
                                                   binding.hiveAgegateBirthDateThird)
                    for (birthTextView in birthTextViewList) {
                        var typedValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupFilledBirthTextView,
                                                        typedValue,
                                                        true)
                        birthTextView.background =
                            ContextCompat.getDrawable(activity, typedValue.resourceId)

                        typedValue = TypedValue()
                        activity.theme.resolveAttribute(R.attr.hiveAgeGatePopupBirthFilledTextColor,
                                                        typedValue,
                                                        true)
                        birthTextView.setTextColor(
                            ContextCompat.getColor(activity, typedValue.resourceId))

                        when (ConfigurationImpl.hiveTheme) {
                            // HiveLight passes an explicit translucent white touch colour; every
                            // other theme uses setTouchEffect's default.
                            HiveTheme.HiveLight -> birthTextView.setTouchEffect(Color.argb(117, 255, 255, 255)) {
                                LoggerImpl.d(
                                    "[AgeGateCheck] click ${
                                        birthTextView.resources.getResourceEntryName(
                                            birthTextView.id)
                                    }")
                                processBirthTextViewOnClickEvent(activity)
                            }

                            else -> birthTextView.setTouchEffect {
                                LoggerImpl.d(
                                    "[AgeGateCheck] click ${
                                        birthTextView.resources.getResourceEntryName(
                                            birthTextView.id)
                                    }")
                                processBirthTextViewOnClickEvent(activity)
                            }
                        }
                    }
                }
            }

            // The picker callback has already updated dateOfBirth and isBirthDateSelected before
            // onSelected runs. The restyling is then posted with runOnUiThread.
            private fun processBirthTextViewOnClickEvent(activity: Activity) {
                LoggerImpl.d("[AgeGateCheck] processBirthTextViewOnClickEvent")
                showDatePicker(activity, onSelected = { sDateOfBirth ->
                    setSelectedBirth(sDateOfBirth)
                    sDateOfBirth?.run {
                        activity.runOnUiThread {
                            fillBirthTextView(activity)
                            activateOKButton(activity)
                        }
                    }
                })
            }

            // Both Type_B and Type_C put the year last, so they size the fields identically; only
            // Type_A gives the first field the year width.
            private fun resizeBirthTextView() {
                LoggerImpl.d("[AgeGateCheck] resizeBirthTextView")

                val order = getViewTypeYearMonthDay()
                when (order) {
                    ViewTypeYearMonthDay.Type_A_YYYY_MM_DD -> {
                        resizeTextView(binding.hiveAgegateBirthDateFirst, true)
                        resizeTextView(binding.hiveAgegateBirthDateSecond, false)
                        resizeTextView(binding.hiveAgegateBirthDateThird, false)
                    }

                    ViewTypeYearMonthDay.Type_B_MM_DD_YYYY -> {
                        resizeTextView(binding.hiveAgegateBirthDateFirst, false)
                        resizeTextView(binding.hiveAgegateBirthDateSecond, false)
                        resizeTextView(binding.hiveAgegateBirthDateThird, true)
                    }

                    ViewTypeYearMonthDay.Type_C_DD_MM_YYYY -> {
                        resizeTextView(binding.hiveAgegateBirthDateFirst, false)
                        resizeTextView(binding.hiveAgegateBirthDateSecond, false)
                        resizeTextView(binding.hiveAgegateBirthDateThird, true)
                    }
                }
            }

            // Lower-cases with Locale.ROOT before matching. For example, "zh-TW" matches
            // startsWith("zh") and gives Type_A, "EN" gives Type_B, and "en-US" is not equal to
            // "en" and gives Type_C. Both resizing and text placement call this, so they always
            // agree on the order.
            private fun getViewTypeYearMonthDay(): ViewTypeYearMonthDay {
                LoggerImpl.d("[AgeGateCheck] getViewTypeYearMonthDay")

                val gameLanguage = Configuration.gameLanguage
                    .lowercase(Locale.ROOT)
                return when {
                    gameLanguage == "ko" || gameLanguage == "ja" || gameLanguage.startsWith("zh") ||
                        gameLanguage == "fr" || gameLanguage == "ar" -> {
                        LoggerImpl.d(
                            "[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : ko ja zh-* fr ar")

                        ViewTypeYearMonthDay.Type_A_YYYY_MM_DD
                    }

                    gameLanguage == "en" -> {
                        LoggerImpl.d("[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : en")

                        ViewTypeYearMonthDay.Type_B_MM_DD_YYYY
                    }

                    else -> {
                        LoggerImpl.d(
                            "[AgeGateCheck] getViewTypeYearMonthDay, gameLanguage : the other cases")

                        ViewTypeYearMonthDay.Type_C_DD_MM_YYYY
                    }
                }
            }

            // The cast assumes the field sits in a ConstraintLayout. The integer resource becomes
            // a horizontal chain weight, not a pixel width.
            private fun resizeTextView(textView: AppCompatTextView, isYearText: Boolean) {
                LoggerImpl.d("[AgeGateCheck] resizeTextView")

                val resourceId = if (isYearText) {
                    R.integer.authv4_agegate_dialog_popup_birth_year_width
                } else {
                    R.integer.authv4_agegate_dialog_popup_birth_width
                }

                val params = textView.layoutParams as ConstraintLayout.LayoutParams
                params.horizontalWeight =
                    binding.root.resources.getInteger(resourceId).toFloat()
                textView.layoutParams = params
                textView.requestLayout()
            }

            // Splits on "-" and fills the fields for the language order; for example, "1990-07-15"
            // under Type_B gives "JUL", "15", "1990". A null input, or one that does not split
            // into exactly three parts, leaves the texts unchanged.
            private fun setSelectedBirth(birthString: String?) {
                LoggerImpl.d("[AgeGateCheck] setSelectedBirth")

                if (birthString != null) {
                    val tokens = birthString.split("-")
                    if (tokens.size == 3) {
                        when (getViewTypeYearMonthDay()) {
                            ViewTypeYearMonthDay.Type_A_YYYY_MM_DD -> {
                                binding.hiveAgegateBirthDateFirst.text = tokens[0]
                                binding.hiveAgegateBirthDateSecond.text = monthToAbbrev(tokens[1])
                                binding.hiveAgegateBirthDateThird.text = tokens[2]
                            }

                            ViewTypeYearMonthDay.Type_B_MM_DD_YYYY -> {
                                binding.hiveAgegateBirthDateFirst.text = monthToAbbrev(tokens[1])
                                binding.hiveAgegateBirthDateSecond.text = tokens[2]
                                binding.hiveAgegateBirthDateThird.text = tokens[0]
                            }

                            ViewTypeYearMonthDay.Type_C_DD_MM_YYYY -> {
                                binding.hiveAgegateBirthDateFirst.text = tokens[2]
                                binding.hiveAgegateBirthDateSecond.text = monthToAbbrev(tokens[1])
                                binding.hiveAgegateBirthDateThird.text = tokens[0]
                            }
                        }
                    }
                }
            }

            // Expects a two-digit, zero-padded month. Any other value, such as "MM" or "7", is
            // returned unchanged.
            private fun monthToAbbrev(month: String): String {
                return when (month) {
                    "01" -> "JAN"
                    "02" -> "FEB"
                    "03" -> "MAR"
                    "04" -> "APR"
                    "05" -> "MAY"
                    "06" -> "JUN"
                    "07" -> "JUL"
                    "08" -> "AUG"
                    "09" -> "SEP"
                    "10" -> "OCT"
                    "11" -> "NOV"
                    "12" -> "DEC"
                    else -> month
                }
            }

            // Opens at today's date. The selectable range runs from 1 January 1900, which keeps
            // the current time of day, up to today at midnight, so no future date can be picked.
            private fun showDatePicker(activity: Activity, onSelected: (date: String?) -> Unit) {
                LoggerImpl.d("[AgeGateCheck] showDatePicker")

                val calendar = Calendar.getInstance()
                val year = calendar.get(Calendar.YEAR)
                val month = calendar.get(Calendar.MONTH)
                val date = calendar.get(Calendar.DATE)

                val maxDateCalendar = Calendar.getInstance()
                maxDateCalendar[Calendar.HOUR_OF_DAY] = 0
                maxDateCalendar[Calendar.MINUTE] = 0
                maxDateCalendar[Calendar.SECOND] = 0
                maxDateCalendar[Calendar.MILLISECOND] = 0
                val maxDate = maxDateCalendar.timeInMillis

                val minDateCalendar = Calendar.getInstance()
                minDateCalendar[Calendar.YEAR] = 1900
                minDateCalendar[Calendar.MONTH] = Calendar.JANUARY
                minDateCalendar[Calendar.DAY_OF_MONTH] = 1
                val minDate = minDateCalendar.timeInMillis

                // On a screen under 450dp in both dimensions, the dialog uses a Holo light
                // no-action-bar theme instead of the activity's theme.
                val dialogStyle = if (isSmallCoverDisplay(activity)) {
                    ContextThemeWrapper(activity,
                                        android.R.style.Theme_Holo_Light_Dialog_NoActionBar)
                } else {
                    activity
                }

                val dialog = DatePickerDialog(dialogStyle,
                                              { _, selectedYear, selectedMonth, selectedDate ->
                                                  LoggerImpl.d(
                                                      "[AgeGateCheck] showDatePicker, selected birthDate : $selectedYear-$selectedMonth-$selectedDate")

                                                  // DatePicker and Calendar both use zero-based
                                                  // months, so selectedMonth is passed straight
                                                  // through. Picking 15 July 1990 gives selectedMonth
                                                  // 6, the formatter turns it into "1990-07-15", and
                                                  // Locale.US keeps the digits ASCII. The log line
                                                  // prints the zero-based month.
                                                  val selectedDateCalendar = Calendar.getInstance()
                                                  selectedDateCalendar.set(Calendar.YEAR,
                                                                           selectedYear)
                                                  selectedDateCalendar.set(Calendar.MONTH,
                                                                           selectedMonth)
                                                  selectedDateCalendar.set(Calendar.DAY_OF_MONTH,
                                                                           selectedDate)
                                                  val sDateFormatter =
                                                      SimpleDateFormat(birthDateReturnFormat,
                                                                       Locale.US)
                                                  val sDateOfBirth: String =
                                                      sDateFormatter.format(selectedDateCalendar.time)
                                                  dateOfBirth = sDateOfBirth
                                                  // Formatting always yields a non-empty string, so
                                                  // any selection sets the flag.
                                                  if (dateOfBirth?.isNotEmpty() == true) {
                                                      isBirthDateSelected = true
                                                  }

                                                  onSelected(dateOfBirth)
                                              },
                                              year,
                                              month,
                                              date)
                dialog.datePicker.maxDate = maxDate
                dialog.datePicker.minDate = minDate

                // Preselects the earlier choice by converting the stored month back to zero-based,
                // so "1990-07-15" becomes updateDate(1990, 6, 15). A malformed value is only
                // logged, and the picker stays on today.
                try {
                    dateOfBirth?.run {
                        val dateOfBirthValues = split('-')
                        val selectYear = dateOfBirthValues[0].toInt()
                        val selectMonth = dateOfBirthValues[1].toInt() - 1
                        val selectDay = dateOfBirthValues[2].toInt()
                        dialog.datePicker.updateDate(selectYear, selectMonth, selectDay)
                    }
                } catch (e: Exception) {
                    LoggerImpl.w("[AgeGateCheck] showDatePicker, parse selected dataOfBirth exception : $e")
                }

                dialog.show()
            }

            private fun isSmallCoverDisplay(context: Context): Boolean {
                val config = context.resources.configuration
                return config.screenWidthDp < 450 && config.screenHeightDp < 450
            }
        })
    }

    // Declaration order is not relied on anywhere; getViewTypeYearMonthDay picks each constant by
    // language.
    enum class ViewTypeYearMonthDay {
        Type_A_YYYY_MM_DD, // ko ja zh-* fr ar
        Type_B_MM_DD_YYYY, // en
        Type_C_DD_MM_YYYY, // the other cases
    }
}
