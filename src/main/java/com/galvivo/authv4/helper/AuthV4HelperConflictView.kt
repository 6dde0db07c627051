/*
 * Builds the content of the AuthV4 helper's account-conflict dialog and reports the user's choice
 * to a listener. The init block chooses the button labels, handlers and message from the isGuest
 * flag. providerTypeToString supplies the localized provider name that is inserted into the
 * message. Every button handler and the back key go through dismiss, which calls the listener at
 * most once. getView exposes the inflated root for the caller to show.
 */
package com.galvivo.authv4.helper

import android.app.Activity
import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.core.Configuration
import com.galvivo.service.databinding.HiveAuthv4HelperConflictViewBinding
import com.galvivo.ui.Resource
import com.galvivo.ui.effect.setTouchEffect

class AuthV4HelperConflictView constructor(
    activity: Activity,
    providerType: AuthV4.ProviderType,
    isGuest: Boolean = false,
    private val listener: AuthV4.Helper.AuthV4HelperListener,
) {
    private val binding: HiveAuthv4HelperConflictViewBinding =
        HiveAuthv4HelperConflictViewBinding.inflate(activity.layoutInflater)

    /**
     * Keeps the listener from being called twice, for example when a button tap and a back press
     * both arrive.
     */
    private var isDismiss: Boolean = false

    /**
     * Only the main button in the non-guest layout passes true, so AuthV4PlayerChange is reported
     * only there. Every other path passes false and reports a default ResultAPI. Both calls pass
     * null as the second argument.
     */
    fun dismiss(isChangeAccount: Boolean) {
        if (isDismiss) return
        isDismiss = true

        if (isChangeAccount)
            listener.onAuthV4Helper(ResultAPI(-15, ResultAPI.Code.AuthV4PlayerChange), null)
        else
            listener.onAuthV4Helper(ResultAPI(), null)
    }

    fun getView(): ConstraintLayout = binding.root

    /**
     * Returning true tells the caller that the back key was handled by dismissing without an
     * account change.
     */
    fun onBackPressed(): Boolean {
        dismiss(false)
        return true
    }

    /**
     * Property initializers run in declaration order before this block, so binding is already
     * inflated here. Moving this block above binding would touch an uninitialized property.
     */
    init {
        // hivev3 호환성을 위해 GOOGLE 이 들어오면 GOOGLE_PLAY_GAMES 로 변경
        val realProviderType =
            if (providerType == AuthV4.ProviderType.GOOGLE &&
                Configuration.googleLegacySupport == true
            ) {
                AuthV4.ProviderType.GOOGLE_PLAY_GAMES
            } else {
                // Also reached when googleLegacySupport is null, because the == true comparison
                // treats null as false.
                providerType
            }

        var message: String? = null
        if (isGuest) {
            binding.hiveHelperConflictDialogMainButton.run {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                setTouchEffect {
                    dismiss(false)
                }
            }

            // The guest layout offers a single OK button, and that button never reports an account
            // change.
            binding.hiveHelperConflictDialogSubButton.visibility = View.GONE
            // If the format resource is missing, orEmpty turns it into an empty format string, and
            // the resulting message is empty instead of null.
            message = String.format(
                Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg_guest")
                    .orEmpty(),
                providerTypeToString(realProviderType)
            )
        } else {
            binding.hiveHelperConflictDialogMainButton.run {
                text = Resource.getString(activity, "hive_authv4helper_dialog_ok")
                setTouchEffect {
                    dismiss(true)
                }
            }

            binding.hiveHelperConflictDialogSubButton.run {
                text = Resource.getString(activity, "hive_authv4helper_dialog_cancel")
                visibility = View.VISIBLE
                setTouchEffect(0x75FFFFFF) {
                    dismiss(false)
                }
            }

            message = String.format(
                Resource.getString(activity, "hive_authv4helper_dialog_conflictmsg2")
                    .orEmpty(),
                providerTypeToString(realProviderType)
            )
        }
        // Both branches assign message, so the title always receives a non-null string here.
        binding.hiveHelperConflictDialogTitle.text = message
    }

    /**
     * Each listed type maps to a fixed string resource. A missing resource and any unlisted type
     * both give an empty string rather than null, which leaves the message placeholder blank.
     */
    fun providerTypeToString(type: AuthV4.ProviderType): String {
        return when (type) {
            AuthV4.ProviderType.WECHAT -> {
                Resource.getString("hive_authv4impl_provider_type_wechat").orEmpty()
            }
            AuthV4.ProviderType.WEVERSE -> {
                Resource.getString("hive_authv4impl_provider_type_weverse").orEmpty()
            }
            AuthV4.ProviderType.FACEBOOK -> {
                Resource.getString("hive_authv4impl_provider_type_facebook").orEmpty()
            }
            // The two Google types share one branch but use different resource ids. When called
            // from init, GOOGLE arrives here only if googleLegacySupport is not true.
            AuthV4.ProviderType.GOOGLE, AuthV4.ProviderType.GOOGLE_PLAY_GAMES -> {
                val id =
                    if (type == AuthV4.ProviderType.GOOGLE)
                        "hive_authv4impl_provider_type_google"
                    else
                        "hive_authv4impl_provider_type_googleplay"

                Resource.getString(id).orEmpty()
            }
            AuthV4.ProviderType.LINE -> {
                Resource.getString("hive_authv4impl_provider_type_line").orEmpty()
            }
            AuthV4.ProviderType.VK -> {
                Resource.getString("hive_authv4impl_provider_type_vk").orEmpty()
            }
            AuthV4.ProviderType.QQ -> {
                Resource.getString("hive_authv4impl_provider_type_qq").orEmpty()
            }
            AuthV4.ProviderType.APPLE -> {
                Resource.getString("hive_authv4impl_provider_type_apple").orEmpty()
            }
            AuthV4.ProviderType.SIGNIN_APPLE -> {
                Resource.getString("hive_authv4impl_provider_type_signinwithapple").orEmpty()
            }
            AuthV4.ProviderType.HUAWEI -> {
                Resource.getString("hive_authv4impl_provider_type_huawei").orEmpty()
            }
            AuthV4.ProviderType.HIVE -> {
                Resource.getString("hive_authv4impl_provider_type_hive").orEmpty()
            }
            AuthV4.ProviderType.STEAM -> {
                Resource.getString("hive_authv4impl_provider_type_steam").orEmpty()
            }
            AuthV4.ProviderType.X -> {
                Resource.getString("hive_authv4impl_provider_type_x").orEmpty()
            }
            AuthV4.ProviderType.TELEGRAM -> {
                Resource.getString("hive_authv4impl_provider_type_telegram").orEmpty()
            }
            // Types not matched above fall through to else and return an empty name.
            AuthV4.ProviderType.XIAOMI -> {
                Resource.getString("hive_authv4impl_provider_type_xiaomi").orEmpty()
            }
            else -> ""
        }
    }
}
