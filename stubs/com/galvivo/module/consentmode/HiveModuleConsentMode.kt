// Stand-in for the consent-mode module (the module that implements ConsentMode over a consent management
// platform; it ships apart from this code and needs that platform). Its screen is a dialog with a choice for
// each consent form of the request (each form, then its sub-forms), or for the three consent purposes when the
// request names none; what the person picks is answered and kept, each choice stamped for its form's retention
// period. Backing out answers what was kept before. There is no default platform here to show besides.
package com.galvivo.module.consentmode

import android.app.Activity
import android.app.AlertDialog
import com.galvivo.Analytics
import com.galvivo.Analytics.ConsentMode.ConsentForm
import com.galvivo.Analytics.ConsentMode.ConsentStatus
import com.galvivo.ResultAPI
import com.galvivo.module.interfaces.analytics.ConsentMode
import com.galvivo.module.standin.StandInInitializer

class HiveModuleConsentMode : ConsentMode {
    override var defaultPrivacyPolicyUrl: String = ""

    /** The person's last answer for each choice, by id. */
    private val kept = LinkedHashMap<String, ConsentStatus>()

    override fun showConsentMode(context: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) =
        show(context, consentMode, listener)

    override fun showConsentModeIfRequire(context: Activity, showDefaultCmp: Boolean, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        val choices = choices(consentMode)
        if (choices.any { kept[it.id]?.shouldShow() != false }) show(context, consentMode, listener)
        else listener.onConsentModeDismissed(ResultAPI(), choices.map { kept.getValue(it.id) })
    }

    private fun choices(consentMode: Analytics.ConsentMode?): List<ConsentForm> {
        fun withSubForms(form: ConsentForm): List<ConsentForm> = listOf(form) + form.subForms.orEmpty().flatMap { withSubForms(it) }
        val forms = consentMode?.run { listOfNotNull(adUserData, adPersonalization, analyticsStorage) }
            ?: PURPOSES.map { ConsentForm(it).apply { retentionPeriod = DEFAULT_RETENTION_MONTHS } }
        return forms.flatMap { withSubForms(it) }
    }

    private fun show(activity: Activity, consentMode: Analytics.ConsentMode?, listener: Analytics.ConsentModeListener) {
        val choices = choices(consentMode)
        val picked = BooleanArray(choices.size) { (kept[choices[it].id] ?: choices[it].consentStatus).isGranted }
        val heading = listOf(consentMode?.title ?: "", consentMode?.companyName ?: "",
            consentMode?.privacyPolicy?.takeIf { it.isNotBlank() } ?: defaultPrivacyPolicyUrl)
        AlertDialog.Builder(activity)
            .setTitle(heading.filter { it.isNotBlank() }.joinToString("\n").ifBlank { "Consent" })
            .setMultiChoiceItems(choices.map { it.title.ifBlank { it.id } }.toTypedArray(), picked) { _, index, isChecked -> picked[index] = isChecked }
            .setPositiveButton("Confirm") { _, _ ->
                val answer = choices.mapIndexed { index, form ->
                    ConsentStatus(form.id).apply {
                        setGranted(picked[index])
                        consent(form.retentionPeriod)
                    }
                }
                answer.forEach { kept[it.id] = it }
                listener.onConsentModeDismissed(ResultAPI(), answer)
            }
            .setOnCancelListener { listener.onConsentModeDismissed(ResultAPI(), choices.map { kept[it.id] ?: ConsentStatus(it.id) }) }
            .show()
    }

    companion object {
        val PURPOSES = listOf("ad_user_data", "ad_personalization", "analytics_storage")
        const val DEFAULT_RETENTION_MONTHS = 12
    }
}

class ConsentModeInitializer : StandInInitializer({ HiveModuleConsentMode() })
