/*
 * Tests the age gate screen and the age range calls against a started Game. answer runs the AuthV4
 * call and hands the activity it opens to onOpen, where the test taps views by resource name, then
 * returns the listener's value. The age range tests change what the backend metadata and the
 * device's accounts hold before calling, so their order of steps decides which answer is expected.
 * Results are read as pairs, with the date or range second.
 */
package com.galvivo.authv4

import com.galvivo.Game
import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Age gate (checkAgeGate) and age range (getAgeRange, showAgeRangeUpdatePermission). */
@RunWith(StartupRobolectricTestRunner::class)
class AgeTest : Game() {

    /**
     * onOpen receives the gate's activity, so views are found in its window.
     */
    private fun ageGate(useCloseButton: Boolean, onOpen: (Activity) -> Unit): Pair<ResultAPI, String?> = answer(onOpen = onOpen) { done ->
        AuthV4.checkAgeGate(useCloseButton, object : AuthV4.AuthV4AgeGateListener {
            override fun onAuthV4AgeGate(result: ResultAPI, dateOfBirth: String?) = done(result to dateOfBirth)
        })
    }

    private fun ageRange(): Pair<ResultAPI, AuthV4.AgeRange> = answer { done ->
        AuthV4.getAgeRange(object : AuthV4.AuthV4GetAgeRangeListener {
            override fun onAuthV4GetAgeRange(result: ResultAPI, ageRange: AuthV4.AgeRange) = done(result to ageRange)
        })
    }

    @Test
    fun checkAgeGateAnswersTheBirthDateThePersonPicks() {
        // Tapping the birth-date field opens a DatePickerDialog, which the next line fetches.
        val (result, birth) = ageGate(useCloseButton = false) { gate ->
            tap(view(gate.window, "hive_agegate_birth_date_first"))
            val picker = dialog() as DatePickerDialog
            // DatePicker months count from zero, so 2001, 2, 9 is 9 March 2001 and is expected
            // back as "2001-03-09".
            picker.datePicker.updateDate(2001, 2, 9)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The device is stepped once after the picker closes and before the confirm button is
            // tapped.
            device.step()
            tap(view(gate.window, "hive_agegate_active_button"))
        }
        assertTrue("checkAgeGate: $result", result.isSuccess)
        assertEquals("2001-03-09", birth)
        // The gate is the only screen opened, and it is expected to be finished after it answers.
        assertTrue(screens.single().get().isDestroyed)
    }

    @Test
    fun anAgeGateWithACloseButtonMayBeClosedWithoutADate() {
        // The cancel button closes the gate with the user-canceled code and no date.
        val (result, birth) = ageGate(useCloseButton = true) { tap(view(it.window, "hive_agegate_v2_cancel_button")) }
        assertEquals(ResultAPI.Code.AuthUserCanceled, result.code)
        assertNull(birth)
    }

    @Test
    fun getAgeRangeAnswersAnEmptyRangeWhereTheAppUsesNone() {
        val (result, range) = ageRange()
        assertTrue("getAgeRange: $result", result.isSuccess)
        // An app that does not use age ranges gets -1 for both bounds.
        assertEquals(-1 to -1, range.ageLower to range.ageUpper)
    }

    @Test
    fun getAgeRangeOfAnAppThatUsesItAnswersTheRangeTheStoreHoldsForTheDevicesAccount() {
        // The metadata entry is set before setup so that setup picks it up.
        backend.metaData.put("app_store_accountability_act", JSONObject().put("is_used", true))
        assertTrue(setup().result.isSuccess)
        // no Google account on the device: the store's age signals are not available
        assertEquals(ResultAPI.Code.CommonUnknown, ageRange().first.code)

        val accounts = AccountManager.get(RuntimeEnvironment.getApplication())
        // The account type "com.google" is what AccountManager uses for Google accounts.
        val kim = Account("kim@example.com", "com.google")
        shadowOf(accounts).addAccount(kim)
        // The store's values are set as the account's user data under these keys.
        mapOf("userStatus" to "4", "ageLower" to "13", "ageUpper" to "15").forEach { (key, value) -> accounts.setUserData(kim, key, value) }
        val (result, range) = ageRange()
        assertTrue("getAgeRange: $result", result.isSuccess)
        // the store's status 4 is the library's 5, as AgeRange maps them
        assertEquals(listOf(5, 13, 15), listOf(range.userStatus, range.ageLower, range.ageUpper))
        // A range read from the store carries a non-blank id.
        assertFalse(range.ageRangeId.isBlank())
    }

    @Test
    fun getAgeRangeNeedsASignedInPlayer() {
        // The sign-out result is ignored; only the missing session matters here.
        signOut()
        assertEquals(ResultAPI.Code.AuthV4InvalidSession, ageRange().first.code)
    }

    @Test
    fun showAgeRangeUpdatePermissionIsNotSupported() {
        val (result, _) = answer<Pair<ResultAPI, AuthV4.AgeRange>> { done ->
            AuthV4.showAgeRangeUpdatePermission("to play with friends", object : AuthV4.AuthV4GetAgeRangeListener {
                override fun onAuthV4GetAgeRange(result: ResultAPI, ageRange: AuthV4.AgeRange) = done(result to ageRange)
            })
        }
        // The call answers not-supported, and the range it returns is ignored.
        assertEquals(ResultAPI.Code.CommonNotSupported, result.code)
    }
}
