// Stand-in for the Funtap module (the module that implements ProviderFuntap over Funtap's SDK; it ships apart
// from this code and needs Funtap's service). The user-info form is a plain dialog of the fields Funtap asks for,
// shown over the given activity; what the person fills in and confirms is kept by user, and a user is complete
// once it holds that. Backing out of the form skips it. The token is the auth of the Funtap user logged in
// through the appraisal stand-in (HiveModuleFuntapAppraisal), blank while nobody is.
package com.galvivo.module.funtap

import android.app.Activity
import android.app.AlertDialog
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.widget.doAfterTextChanged
import com.galvivo.module.HiveModuleManager
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntap
import com.galvivo.module.interfaces.authv4.provider.ProviderFuntapAppraisal
import com.galvivo.module.standin.StandInInitializer

class HiveModuleFuntap : ProviderFuntap {
    /** User -> the info filled in, by field. */
    private val userInfo = HashMap<String, Map<String, String>>()

    override val token: String
        get() = (HiveModuleManager.getHiveModule(ProviderFuntapAppraisal::class.java.name) as? HiveModuleFuntapAppraisal)
            ?.account?.token ?: ""

    override var skipUpdateUserInfo = false
        private set

    override fun checkUserInfoComplete(funtapAuth: String, callback: (Boolean, Boolean?) -> Unit) =
        callback(true, funtapAuth in userInfo)

    override fun showUpdateUserInfo(activity: Activity, funtapAuth: String, callback: (Boolean) -> Unit) = activity.runOnUiThread {
        val fields = FIELDS.map { EditText(activity).apply { hint = it; setText(userInfo[funtapAuth]?.get(it)) } }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("User information")
            .setView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; fields.forEach(::addView) })
            .setPositiveButton("Confirm") { _, _ ->
                userInfo[funtapAuth] = FIELDS.zip(fields.map { it.text.toString().trim() }).toMap()
                skipUpdateUserInfo = false
                callback(true)
            }
            .setOnCancelListener {
                skipUpdateUserInfo = true
                callback(false)
            }
            .show()
        // confirmed only with every field filled in
        val confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        val check = { confirm.isEnabled = fields.all { it.text.isNotBlank() } }
        fields.forEach { it.doAfterTextChanged { check() } }
        check()
    }

    companion object {
        val FIELDS = listOf("Full name", "Date of birth", "Phone number")
    }
}

class FuntapInitializer : StandInInitializer({ HiveModuleFuntap() })
