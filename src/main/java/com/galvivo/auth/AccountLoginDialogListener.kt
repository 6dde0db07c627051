/*
 * Turns the result of the login dialog into a login-center login and reports the outcome.
 * onShowHiveDialogWithData checks the dialog result and the needGuestLogin flag. It then creates a
 * PKCE verifier and challenge and sends the challenge in a login request. The reply goes to
 * handleLoginResponse together with the verifier. handleLoginResponse branches on transport
 * success, server success, an empty account session key and errno. Depending on the branch, it
 * reports through AuthImpl.onLoginFinish, hands off to internalAccountLoginFlow, or launches
 * InvalidSessionLifecycle or BlacklistMaintenanceLifecycle. The hosting activity is finished once
 * the dialog callback has taken its branch.
 */
package com.galvivo.auth

import android.app.Activity
import android.content.Intent
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthDataInterface.Account
import com.galvivo.auth.AuthDataInterface.AuthLoginListener
import com.galvivo.auth.AuthDataInterface.LoginType
import com.galvivo.auth.MaintenanceDialog.MaintenanceActionType
import com.galvivo.auth.MaintenanceDialog.MaintenanceDialogType
import com.galvivo.auth.MaintenanceDialog.MaintenanceModel
import com.galvivo.base.Property
import com.galvivo.core.Crypto
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.logincenter.Login
import com.galvivo.social.SocialKeys
import com.galvivo.standalone.HiveLifecycle
import com.galvivo.ui.HiveUiActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Holds the API name, listener, activity and intent so the dialog callback can report results and
 * close the activity.
 */
internal class AccountLoginDialogListener(private val fApiName: String,
                                          private val listener: AuthLoginListener,
                                          private val activity: Activity,
                                          private val intent: Intent) : SocialHive.ShowHiveDialogDataListener {

    /**
     * Checks two levels of success: login.response.result.isSuccess for the transport and
     * login.response.isSuccess for the server. The session key is examined only when both are
     * true; otherwise errno picks the failure path. The verifier is only passed on, to
     * internalAccountLoginFlow.
     */
    private fun handleLoginResponse(fApiName: String,
                                    listener: AuthLoginListener,
                                    intent: Intent,
                                    verifier: String,
                                    login: Login) {
        // Step 4. 로그인 결과 처리
        if (login.response.result.isSuccess) {
            // Did and uid are read once and shared by the account-select, login-flow and blacklist
            // branches.
            val ingameAccessToken = HiveLifecycle.getDid()
            val appUid = Property.INSTANCE.getValue(SocialKeys.UID, "uid")
            if (login.response.isSuccess) {
                // vidSessionkey 가 있는지 확인
                if(login.response.accountSessionkey.isBlank()) {
                    // 계정 선택창
                    AuthImpl.recentSelectAccountUrl = login.response.url
                    // The guest account is built from the stored guest vid. The used account is
                    // built from the server's accountVid and appUid. Both are passed to
                    // onLoginFinish as the two conflicting accounts.
                    val guestVid = Property.INSTANCE.getValue(AuthKeys.GUEST_VID)
                    val guestAccount = Account(guestVid, null, ingameAccessToken, null)
                    val usedAccount = Account(login.response.accountVid, appUid, ingameAccessToken, null)
                    // The full message with both Account values goes to dL, while dR gets a
                    // shorter text without them.
                    val message = "[Login] [internalAccountLogin] Conflicting accounts : (current)guest vid = $guestAccount, used vid = $usedAccount"
                    LoggerImpl.dL(AuthDataInterface.TAG, message)
                    LoggerImpl.dR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] Conflicting accounts")
                    val loginType = LoginType.SELECT
                    AuthImpl.loginType = loginType
                    AuthImpl.isLoginInProgress = false
                    // Reported with code 0 and Success although no account session exists yet.
                    // LoginType.SELECT and the two accounts are what set this apart from a plain
                    // success.
                    val resultAPI = ResultAPI(0, ResultAPI.Code.Success, message)
                    AuthImpl.onLoginFinish(resultAPI, loginType, guestAccount, usedAccount, fApiName, listener)
                }
                else {
                    // Runs on the Default dispatcher, so this branch does no delivery on the
                    // calling thread. internalAccountLoginFlow is handed the verifier and the login
                    // reply.
                    CoroutineScope(Dispatchers.Default).launch {
                        internalAccountLoginFlow(login, verifier, appUid, ingameAccessToken, fApiName, listener)
                    }
                }
            } else {
                // Clears the stored account session key and the in-memory session of
                // currentAccount, then reports -9 AuthInvalidAccountSession as LoginType.ACCOUNT.
                if (login.response.errno == 10) {
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()
                    val type = if (login.response.errno == 10) "login center" else "hive"
                    val message = "[Login] [internalAccountLogin] invalid $type session : ${login.response.accountVid}"
                    LoggerImpl.wL(AuthDataInterface.TAG, message)
                    LoggerImpl.wR(AuthDataInterface.TAG, "[Login] [internalAccountLogin] invalid $type")
                    val loginType = LoginType.ACCOUNT
                    AuthImpl.loginType = loginType
                    AuthImpl.currentAccount?.vidSession = ""
                    AuthImpl.isLoginInProgress = false
                    val resultAPI = ResultAPI(-9, ResultAPI.Code.AuthInvalidAccountSession, message)
                    AuthImpl.onLoginFinish(resultAPI, loginType, null, null, fApiName, listener)
                } else if(login.response.errno == 103) {
                    // errno 103 clears the stored account vid, vid type and session key before the
                    // reset screen opens. InvalidSessionLifecycle then owns the rest of the flow.
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID, "")
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_VID_TYPE, "")
                    Property.INSTANCE.setValue(AuthKeys.ACCOUNT_SESSION_KEY, "")
                    Property.INSTANCE.writeProperties()
                    // This branch neither resets isLoginInProgress nor calls onLoginFinish.
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, InvalidSessionLifecycle(login, fApiName, listener))
                } else if (login.response.errno == 2000) {
                    // black list
                    val message = "[Login] [internalAccountLogin] black list user : ${login.response.block_message}"
                    LoggerImpl.w(AuthDataInterface.TAG, message)
                    // block_action 1 maps to EXIT. Both 2 and any other value map to DONE, so an
                    // unknown action behaves like 2.
                    val type = when (login.response.block_action) {
                        1 -> {
                            MaintenanceActionType.EXIT
                        }
                        2 -> {
                            MaintenanceActionType.DONE
                        }
                        else -> {
                            MaintenanceActionType.DONE
                        }
                    }

                    // url and remainingTime are fixed at an empty string and -1; every other field
                    // comes from the block_* values of the response.
                    val data = MaintenanceModel(
                            title = login.response.block_title,
                            message = login.response.block_message,
                            htmlMessage = login.response.block_html_message,
                            button = login.response.block_button,
                            action = type,
                            url = "",
                            remainingTime = -1,
                            customerButton = login.response.block_customerButton,
                            customerLink = login.response.block_customerLink,
                            dialogType = MaintenanceDialogType.BLACKLIST
                    )

                    // This new Intent shadows the intent parameter, so the blacklist screen gets
                    // only the clear-background extra and none of the caller's extras.
                    val intent = Intent()
                    intent.putExtra("hive_ui_clear_background", true)
                    // As with errno 103, no isLoginInProgress reset or onLoginFinish call happens
                    // here. BlacklistMaintenanceLifecycle receives uid, did and the log message
                    // along with the reply.
                    HiveUiActivity.launch(HiveActivity.recentActivity, intent, BlacklistMaintenanceLifecycle(data, login, appUid, ingameAccessToken, message, fApiName, listener))
                } else {
                    // Any errno other than 10, 103 and 2000 ends as -8
                    // AuthServerResponseNotSuccessful.
                    LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] login developer error")

                    AuthImpl.isLoginInProgress = false
                    val resultAPI =
                            ResultAPI(
                                    -8,
                                    ResultAPI.Code.AuthServerResponseNotSuccessful,
                                    "[Login] [internalAccountLogin] login developer error"
                            )
                    AuthImpl.onLoginFinish(
                            resultAPI,
                            LoginType.ACCOUNT,
                            null,
                            null,
                            fApiName,
                            listener
                    )
                }
            }
        } else {
            // network error
            val message = "[Login] [internalAccountLogin] network error : ${login.response.result}"
            // A transport failure is reported as -5 AuthNetworkErrorLoginCenterLogin, and the
            // message includes the raw result.
            LoggerImpl.w(AuthDataInterface.TAG, message)

            AuthImpl.isLoginInProgress = false
            val resultAPI = ResultAPI(-5, ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, message)
            AuthImpl.onLoginFinish(resultAPI, LoginType.ACCOUNT, null, null, fApiName, listener)
        }
    }

    /**
     * A failed dialog result is reported as -6 cancelled. A success with needGuestLogin is
     * reported as -5 AuthNetworkErrorGuestLogin. Any other success starts the PKCE login request.
     */
    override fun onShowHiveDialogWithData(loginHiveResult: ResultAPI, jsonData: JSONObject?) {
        LoggerImpl.d("internalAccountLogin onShowHiveDialogWithData loginHiveResult $loginHiveResult")
        LoggerImpl.dL("internalAccountLogin onShowHiveDialogWithData jsonData $jsonData")
        LoggerImpl.dR("internalAccountLogin onShowHiveDialogWithData jsonData")

        // A null jsonData gives false through the elvis, and optBoolean gives false for a missing
        // key or a non-boolean value; the catch also falls back to false.
        val needGuestLogin = try {
            jsonData?.optBoolean("needGuestLogin") ?: false
        } catch (e: Exception) {
            false
        }

        if(loginHiveResult.isSuccess()) {
            if(needGuestLogin) {
                LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] login error need guest login.")
                AuthImpl.isLoginInProgress = false
                val resultAPI =
                        ResultAPI(
                                -5,
                                ResultAPI.Code.AuthNetworkErrorGuestLogin,
                                "[Login] [internalAccountLogin] login error need guest login."
                        )
                AuthImpl.onLoginFinish(
                        resultAPI,
                        LoginType.ACCOUNT,
                        null,
                        null,
                        fApiName,
                        listener
                )
            } else {
                // Step 1. PKCE 방식을 위해 code_verifier 생성
                val verifier = Crypto.generateCodeVerifier()

                // Step 2. PKCE 방식을 위해 code_challenge 생성
                val challenge = Crypto.generateCodeChallenge(verifier)

                // Step 3. 로그인 요청
                val login = AuthNetwork.LoginCenter.login(challenge)
                // The verifier stays local and is captured by this callback, so
                // handleLoginResponse gets the same value whose challenge was sent.
                login.request { result ->
                    handleLoginResponse(fApiName, listener, intent, verifier, result)
                }

            }
        } else {
            LoggerImpl.w(AuthDataInterface.TAG, "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult")

            AuthImpl.isLoginInProgress = false
            val resultAPI = ResultAPI(-6, ResultAPI.Code.AuthHIVESocialLoginCancelled, "[Login] [internalAccountLogin] Hive Login canceled : $loginHiveResult")
            AuthImpl.onLoginFinish(resultAPI, LoginType.ACCOUNT, null, null, fApiName, listener)
        }

        // Reached on every branch; in the PKCE case it runs after the request call returns.
        activity.finish()
    }
}
