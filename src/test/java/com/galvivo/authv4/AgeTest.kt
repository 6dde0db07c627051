package com.galvivo.authv4

import com.galvivo.Game
import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.StartupRobolectricTestRunner
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** J19 age gate (checkAgeGate) and J20 age range (getAgeRange, showAgeRangeUpdatePermission). */
@RunWith(StartupRobolectricTestRunner::class)
class AgeTest : Game() {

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
        val (result, birth) = ageGate(useCloseButton = false) { gate ->
            tap(view(gate.window, "hive_agegate_birth_date_first"))
            val picker = dialog() as DatePickerDialog
            picker.datePicker.updateDate(2001, 2, 9)
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            device.step()
            tap(view(gate.window, "hive_agegate_active_button"))
        }
        assertTrue("checkAgeGate: $result", result.isSuccess)
        assertEquals("2001-03-09", birth)
        assertTrue(screens.single().get().isDestroyed)
    }

    @Test
    fun anAgeGateWithACloseButtonMayBeClosedWithoutADate() {
        val (result, birth) = ageGate(useCloseButton = true) { tap(view(it.window, "hive_agegate_v2_cancel_button")) }
        assertEquals(ResultAPI.Code.AuthUserCanceled, result.code)
        assertNull(birth)
    }

    @Test
    fun getAgeRangeAnswersAnEmptyRangeWhereTheAppUsesNone() {
        val (result, range) = ageRange()
        assertTrue("getAgeRange: $result", result.isSuccess)
        assertEquals(-1 to -1, range.ageLower to range.ageUpper)
    }

    @Test
    fun getAgeRangeOfAnAppThatUsesItAsksTheStoresAgeSignals() {
        backend.metaData.put("app_store_accountability_act", JSONObject().put("is_used", true))
        assertTrue(setup().result.isSuccess)
        // the store's age-signals library is not part of this build
        assertEquals(ResultAPI.Code.CommonLibraryMissing, ageRange().first.code)
    }

    @Test
    fun getAgeRangeNeedsASignedInPlayer() {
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
        assertEquals(ResultAPI.Code.CommonNotSupported, result.code)
    }
}
