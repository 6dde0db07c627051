// Part of the sign-in provider stand-ins (stubs/com/galvivo/module/steam, x, xiaomi, vk, telegram, weverse,
// applesignin, funtap), not a class of any SDK: where a provider's own login screen would open, the person
// picks an account of that provider's type in the device's account picker, shown from a library screen. The
// account picked is the provider user: its id is made from the account, its name is the account's name
// before "@", and each sign-in gets a new token.
package com.galvivo.module.standin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.OnActivityLifecycle
import java.util.UUID

class DeviceAccount(val type: String, val name: String) {

    /** The provider user id; the same for the same account. */
    val userId: String = UUID.nameUUIDFromBytes("$type/$name".toByteArray()).toString()

    val displayName: String get() = name.substringBefore('@')

    /** The token of this sign-in. */
    val token: String = "$type-" + UUID.randomUUID()

    companion object {
        private const val REQUEST_CODE = 0x5ac

        /** The error message of a login the person backed out of. */
        const val CANCELLED = "The login was cancelled."

        /** Shows the picker for accounts of [type] above [activity]; answers the account picked, or null when the person backs out. */
        fun pick(activity: Activity, type: String, answer: (DeviceAccount?) -> Unit) {
            HiveUiActivity.launch(activity, object : OnActivityLifecycle() {
                private var answered = false

                private fun done(account: DeviceAccount?) {
                    if (!answered) {
                        answered = true
                        answer(account)
                    }
                }

                override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
                    super.onCreate(activity, savedInstanceState)
                    val picker = AccountManager.newChooseAccountIntent(null, null, arrayOf(type), null, null, null, null)
                    activity.startActivityForResult(picker, REQUEST_CODE)
                }

                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    if (requestCode != REQUEST_CODE) return super.onActivityResult(activity, requestCode, resultCode, data)
                    val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)?.takeIf { resultCode == Activity.RESULT_OK && it.isNotBlank() }
                    activity.finish()
                    done(name?.let { DeviceAccount(type, it) })
                }

                // the screen went away without an answer from the picker
                override fun onDestroy(activity: Activity) = done(null)
            })
        }

        /** [pick], answered as (user id, name, token, error). */
        fun pickUser(activity: Activity, type: String, callback: (String, String, String, String) -> Unit) =
            pick(activity, type) { account ->
                if (account == null) callback("", "", "", CANCELLED)
                else callback(account.userId, account.displayName, account.token, "")
            }
    }
}
