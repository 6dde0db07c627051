/*
 * Drives real-name verification as a chain of server steps on one screen. Confirming the name and
 * ID number sends ChinaVerifyRealName with the player id and the session as the Authorization
 * header. If the player's phone is already verified, the screen closes with success. Otherwise the
 * phone section is revealed and the returned token is kept. Sending a code calls
 * ChinaVerifyPhoneSendCode; confirming the code calls ChinaVerifyPhoneConfirm and then
 * ChinaVerifyPhone with the kept token. Every step goes through the local send helper, so a
 * refusal only changes the message text and the person can retry.
 */
package com.galvivo.authv4.realnameverification

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galvivo.ResultAPI
import com.galvivo.authv4.showVerificationScreen
import com.galvivo.authv4.verificationResult
import com.galvivo.authv4.verificationView
import com.galvivo.base.Android
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.HiveKeys
import com.galvivo.logger.LoggerImpl
import com.galvivo.module.interfaces.authv4.RealNameVerification
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.chinaapi.ChinaApi
import com.galvivo.protocol.chinaapi.ChinaVerifyPhone
import com.galvivo.protocol.chinaapi.ChinaVerifyPhoneConfirm
import com.galvivo.protocol.chinaapi.ChinaVerifyPhoneSendCode
import com.galvivo.protocol.chinaapi.ChinaVerifyRealName
import com.galvivo.standalone.HiveLifecycle

/**
 * The real-name verification module: a screen where the player enters their real name and ID
 * number, which the server checks; a player whose phone is not verified yet then has a code sent to
 * their phone and enters it.
 */
object RealNameVerificationImpl : RealNameVerification {

    /**
     * Answers success once the name (and, where asked, the phone) is verified, or the person's going
     * back (-6). A refused entry stays on the screen with the server's message.
     */
    override fun verify(activity: Activity, account: HiveLifecycle.HiveAccount, callback: (ResultAPI) -> Unit) {
        // This is answered when the person backs out of the screen before any step has closed it.
        val canceled = ResultAPI(-6, ResultAPI.Code.AuthUserCanceled, "Real-name verification is canceled.")
        showVerificationScreen(activity, "hive_real_name_verification", canceled, callback) { screen, close ->
            val message = screen.verificationView<TextView>("hive_real_name_verification_message")
            // Reads a field by its view name at the moment of the call, so each step sends what is
            // typed then.
            fun text(name: String) = screen.verificationView<EditText>(name).text.toString()
            // Each step answers on the main thread; a refused step shows why.
            fun <T : ChinaApi> send(protocol: Protocol<T>, response: (T) -> ChinaApi.ChinaApiResponse, next: (T) -> Unit) {
                protocol.request {
                    val answer = response(it)
                    // The response's success flag, code and message are folded into one ResultAPI,
                    // as in show of the identity screen. next runs only on success and gets the
                    // answered request.
                    val result = verificationResult(answer, answer.isSuccess, answer.resultCode, answer.resultMsg)
                    LoggerImpl.d("[RealNameVerification] ${it.javaClass.simpleName}: $result")
                    Android.runOnMainThread { if (result.isFailure) message.text = result.errorMessage else next(it) }
                }
            }
            // Holds the token from the real-name step, which the final phone check sends. It keeps
            // its initial value until that step succeeds for a player whose phone is not yet
            // verified.
            var token = ""
            screen.verificationView<View>("hive_real_name_verification_confirm").setOnClickListener {
                val request = Protocol { ChinaVerifyRealName() }
                    .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    .setParam(HiveKeys.KEY_player_id, account.vid?.toLongOrNull())
                    .setParam(HiveKeys.KEY_realname, text("hive_real_name_verification_name"))
                    .setParam(HiveKeys.KEY_id_no, text("hive_real_name_verification_id_no"))
                    .setHeader(HiveKeys.KEY_Authorization, account.vidSession ?: "")
                send(request, { it.response }) {
                    // An already verified phone ends the flow here; the phone steps are only for
                    // players without one.
                    if (it.response.isPhoneVerified) return@send close(ResultAPI())
                    token = it.response.token
                    // Clears any earlier refusal message before the phone section appears.
                    message.text = ""
                    screen.verificationView<View>("hive_real_name_verification_phone").visibility = View.VISIBLE
                }
            }
            screen.verificationView<View>("hive_real_name_verification_send_code").setOnClickListener {
                val request = Protocol { ChinaVerifyPhoneSendCode() }.setParam(HiveKeys.KEY_phone_number, text("hive_real_name_verification_phone_number"))
                // Sending a code only clears the message and does not advance the flow, so it can
                // be repeated.
                send(request, { it.response }) { message.text = "" }
            }
            screen.verificationView<View>("hive_real_name_verification_phone_confirm").setOnClickListener {
                val phone = text("hive_real_name_verification_phone_number")
                val confirm = Protocol { ChinaVerifyPhoneConfirm() }
                    .setParam(HiveKeys.KEY_auth_code, text("hive_real_name_verification_code"))
                    .setParam(HiveKeys.KEY_phone_number, phone)
                // The code check must pass before ChinaVerifyPhone runs. The phone number is read
                // once so that both requests send the same value.
                send(confirm, { it.response }) {
                    val verify = Protocol { ChinaVerifyPhone() }
                        .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                        .setParam(HiveKeys.KEY_phone_number, phone)
                        .setParam(HiveKeys.KEY_token, token)
                    send(verify, { it.response }) { close(ResultAPI()) }
                }
            }
        }
    }
}
