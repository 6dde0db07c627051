// Stand-in for the Google age-signals module (the module that implements GoogleAgeSignals over the Play
// Age Signals API; it ships apart from this code and needs the Play Store). The store's answer is for the
// device's Google account: the age range held for it on the device (the account's user data userStatus,
// ageLower, ageUpper and mostRecentApprovalDate, in epoch milliseconds), with an install id made from the
// account and the app. Without a Google account on the device the API is not available.
package com.galvivo.module.agesignals

import android.accounts.AccountManager
import android.content.Context
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals
import com.galvivo.module.interfaces.agerange.GoogleAgeSignals.AgeSignalsResult
import com.galvivo.module.standin.StandInInitializer
import java.util.Date
import java.util.UUID

internal class HiveModuleGoogleAgeSignals : GoogleAgeSignals {

    override suspend fun checkAgeSignals(context: Context): Pair<Int, AgeSignalsResult> {
        val accounts = AccountManager.get(context)
        val account = accounts.getAccountsByType("com.google").firstOrNull()
            ?: return API_NOT_AVAILABLE to AgeSignalsResult(null, null, null, null, null)
        fun held(key: String) = accounts.getUserData(account, key)?.toLongOrNull()
        val installId = UUID.nameUUIDFromBytes("${account.name}/${context.packageName}".toByteArray()).toString()
        return 0 to AgeSignalsResult(held("userStatus")?.toInt(), held("ageLower")?.toInt(), held("ageUpper")?.toInt(),
            held("mostRecentApprovalDate")?.let { Date(it) }, installId)
    }

    companion object {
        const val API_NOT_AVAILABLE = -1
    }
}

class GoogleAgeSignalsInitializer : StandInInitializer({ HiveModuleGoogleAgeSignals() })
