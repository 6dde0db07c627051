/*
 * Runs identity verification in two steps. show opens the verification screen with the given phone
 * number filled in. On confirm it sends the typed name, birth date and phone with the app id and
 * device id as IdentityMobileRequest, and closes with an Identity built from the response fields.
 * exchangeSignature is a suspending call run on the IO dispatcher. It takes that Identity and a
 * signed-in account to DevicesActions and returns a copy carrying the player's signature, so the
 * Identity that show answers is the input exchangeSignature needs.
 */
package com.galvivo.authv4.identityverification

import android.app.Activity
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
import com.galvivo.module.interfaces.authv4.IdentityVerification
import com.galvivo.module.interfaces.authv4.IdentityVerification.Identity
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.adultconfirm.DevicesActions
import com.galvivo.protocol.adultconfirm.IdentityMobileRequest
import com.galvivo.standalone.HiveLifecycle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The identity-verification module: a screen where the person enters their name, birth date and
 * mobile phone, which the server has the phone's telecom check; and the exchange of a verified
 * identity for a signature of the signed-in player.
 */
object IdentityVerificationImpl : IdentityVerification {

    /**
     * Answers the verified identity, or the person's going back (-6). A refused entry stays on the
     * screen with the server's message.
     */
    override fun show(activity: Activity, phone: String, callback: (ResultAPI, Identity?) -> Unit) {
        // This is the screen's answer when the person backs out, so the callback then gets the -6
        // result with a null identity.
        val canceled = ResultAPI(-6, ResultAPI.Code.AuthUserCanceled, "Identity verification is canceled.") to null
        // The screen answers a single Pair, which the callback unpacks into its two arguments;
        // close, handed to the setup block, ends the screen with the pair it is given.
        showVerificationScreen<Pair<ResultAPI, Identity?>>(activity, "hive_identity_verification", canceled, { callback(it.first, it.second) }) { screen, close ->
            val phoneNumber = screen.verificationView<EditText>("hive_identity_verification_phone_number")
            val message = screen.verificationView<TextView>("hive_identity_verification_message")
            // The caller's phone is only a starting value: on confirm the number is read back from
            // the field, so the person's edits are what gets sent.
            phoneNumber.setText(phone)
            // Each tap sends a fresh request, and every field is read at tap time rather than when
            // the screen opens.
            screen.verificationView<TextView>("hive_identity_verification_confirm").setOnClickListener {
                Protocol { IdentityMobileRequest() }
                    .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
                    .setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
                    .setParam(HiveKeys.KEY_realname, screen.verificationView<EditText>("hive_identity_verification_name").text.toString())
                    .setParam(HiveKeys.KEY_birymd, screen.verificationView<EditText>("hive_identity_verification_birth_date").text.toString())
                    .setParam(HiveKeys.KEY_phone_code, screen.verificationView<EditText>("hive_identity_verification_phone_code").text.toString())
                    .setParam(HiveKeys.KEY_phone_number, phoneNumber.text.toString())
                    .request {
                        val response = it.response
                        // Combines the response's success flag, code and message into one
                        // ResultAPI; on failure its errorMessage is the text shown on the screen.
                        val result = verificationResult(response, response.isSuccess, response.resultCode, response.resultMsg)
                        LoggerImpl.d("[IdentityVerification] show: $result")
                        // Switches to the main thread before touching views or closing the screen.
                        Android.runOnMainThread {
                            // A failure leaves the screen open for another try; success closes it
                            // with the result and every identity field the server returned.
                            if (result.isFailure) message.text = result.errorMessage
                            else close(result to Identity(
                                resultCode = response.resultCode,
                                resultMsg = response.resultMsg,
                                hashedDi = response.diHash,
                                phoneCode = response.phoneCode,
                                phoneNumber = response.phoneNumber,
                                birymd = response.birymd,
                                dateOfBirth = response.dateOfBirth,
                                identitySignature = response.identitySignature,
                            ))
                        }
                    }
            }
        }
    }

    /**
     * Sends the identity's phone and signature for the signed-in [account]; the server ties the
     * identity to the player and answers the player's signature, which the identity then carries.
     */
    override suspend fun exchangeSignature(account: HiveLifecycle.HiveAccount, identity: Identity): Identity? = withContext(Dispatchers.IO) {
        // The blocking request() form is used here, which is why the body runs under
        // Dispatchers.IO; show uses the callback form instead.
        val response = Protocol { DevicesActions() }
            .setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
            .setParam(HiveKeys.KEY_vid, account.vid)
            .setParam(HiveKeys.KEY_vid_sessionkey, account.vidSession)
            .setParam(HiveKeys.KEY_vid_type, account.vidType)
            .setParam(HiveKeys.KEY_phone_code, identity.phoneCode)
            .setParam(HiveKeys.KEY_phone_number, identity.phoneNumber)
            .setParam(HiveKeys.KEY_identity_signature, identity.identitySignature)
            .request().response
        LoggerImpl.d("[IdentityVerification] exchangeSignature: ${response.devicesActionsResult} ${response.devicesActionsResultMsg}")
        // Answers null when the server refuses. Otherwise it answers a copy of the given identity
        // with signature and signatureResultCode set from the response and every other field
        // unchanged.
        identity.copy(signature = response.signature, signatureResultCode = response.signatureResultCode).takeIf { response.isSuccess }
    }
}
