/*
 * Decides, from a get_agreement response, whether and how agreement terms are shown during
 * initialization, and returns a triple of a numeric outcome (0, 1 or 2), the response and a flag.
 * The work runs inside suspendCancellableCoroutine, so the caller waits until one branch calls
 * resume. Stored state in AuthImpl (checked flag, per-country version, agreementShowValue) and the
 * push agreement in PushImpl are read or updated along the way. Some branches edit the response's
 * agreement_url or agreement_version before returning it.
 */
package com.galvivo.auth

import android.net.Uri
import com.galvivo.Push
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.StringUtil
import com.galvivo.core.StringUtil.toBase64Decode
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.activeuser.GetAgreement
import com.galvivo.push.PushImpl
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject

internal suspend fun determineAgreementShowing(
    agreementResponse: GetAgreement.GetAgreementResponse?
): Triple<Int, GetAgreement.GetAgreementResponse, Boolean> =
    suspendCancellableCoroutine { continuation ->
        LoggerImpl.i(AuthDataInterface.TAG, "[determinAgreementShowing (initialize flow 4). 약관 노출 여부 판단]")

        // agreementShowValue is copied from the response before errno is checked, so it is updated
        // even for an error response.
        agreementResponse?.let { response ->
            AuthImpl.agreementShowValue = response.agreement_show;
            // Any nonzero errno skips all agreement logic and resumes with outcome 2.
            if (response.errno == 0) {
                // Both show flags at zero is the no-show path; any other combination falls to case
                // 1 below.
                if (response.agreement_show == 0 && response.agreement_ex_show == 0) {
                    //약관 안내 노출 안할 시
                    LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2")

                    if(response.agreement_scheme.isNotBlank()){
                        try {
                            // The scheme's agreement query parameter holds Base64 text that
                            // decodes to JSON. A missing parameter throws, and that or any parse
                            // error is only logged, so the flow still reaches the version reset
                            // below.
                            val requestLink = Uri.parse(response.agreement_scheme)
                            val json = requestLink.getQueryParameter("agreement")?.let {val decodeAgreement =
                                it.toByteArray().toBase64Decode()
                                decodeAgreement?.let { JSONObject(String(decodeAgreement)) }
                            } ?: kotlin.run{
                                throw Exception("agreement is null")
                            }

                            json?.let {
                                val item = it.optJSONObject("item")
                                // Push consent is forwarded only when item carries a push key;
                                // push and night_push each default to false when absent.
                                if(item != null && item.has("push")) {
                                    val push = item.optBoolean("push", false)
                                    val nightPush = item.optBoolean("night_push", false)
                                    PushImpl.onAgreement(false, Push.RemotePush(push, nightPush))
                                }
                            }
                        } catch (e: Exception) {
                            LoggerImpl.w(AuthDataInterface.TAG, "[initialize 3. processAgreement] agreement_scheme parsing failed. - $e")
                        }
                    }

                    // The response handed back in this path always carries version 0, whatever the
                    // server sent.
                    response.agreement_version = 0
                    if (response.agreement_ex_show == 1 && response.agreement_ex_url.isNotBlank()) {
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2-1")
                        response.agreement_url = ""
                        continuation.resume(Triple(0, response, true))
                    } else {
                        //약관 팝업 노출 안할 시
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 2-2 (IGNORE SHOW AGREE)")

                        continuation.resume(Triple(1, response,true))
                    }
                } else {
                    LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1")

                    // Case 1: terms may need showing, and the outcome depends on whether a check
                    // was stored earlier and on the stored version for the current country.
                    if (AuthImpl.isCheckedAgreement()) {
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1")
                        // 이미 체크한 약관 - 국가별 버전 파싱 (-1 이면 없다고 판단)
                        val versionWithCountry =
                            AuthImpl.getAgreementVersionWithCountry(ConfigurationImpl.hiveCountry)

                        // -1 means no stored version for this country. Example: server version 5
                        // with stored 3 takes the update branch and resumes (0, response, false);
                        // stored 5 or higher goes on to the extra-page check.
                        if (versionWithCountry != -1) {
                            if (response.agreement_version > versionWithCountry) {
                                //체크 안한 버전으로 판단 (처음부터 다시 시작) - 국가별 버전 업데이트
                                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-1")

                                AuthImpl.checkedAgreementVersion = response.agreement_version
                                continuation.resume(Triple(0, response,false))
                            } else {
                                //이미 최신 버전 체크
                                if (response.agreement_ex_show == 1 && response.agreement_ex_url.isNotBlank()) {
                                    LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-2-1")
                                    response.agreement_url = ""
                                    continuation.resume(Triple(0, response,true))
                                } else {
                                    //이미 최신 버전 체크 하여 아무 절차 없음. 그냥 진행.
                                    LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-1-2-2")
                                    continuation.resume(Triple(1, response,false))
                                }
                            }
                        } else {
                            //처음 약관 동의 절차를 진행하는 상황. (로컬 저장 정보 없음.)
                            if (response.agreement_ex_show == 1 && response.agreement_ex_url.isNotBlank()) {
                                //약관 웹 페이지
                                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-2-1")
                                response.agreement_url = ""
                                continuation.resume(Triple(0, response,true))
                            } else {
                                //약관 체크 필요 경우, 로컬 버전 정보 없음.
                                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-1-2-2")
                                // With no stored version and no extra page, the stored agreement
                                // log property is reset before resuming (1, response, true).
                                Property.INSTANCE.setValue(AuthKeys.AGREEMENT_LOG_PROPERTY, "")
                                continuation.resume(Triple(1, response,true))
                            }
                        }
                    } else {
                        // Nothing checked yet: the server version is assigned to
                        // checkedAgreementVersion and the result is (0, response, false).
                        LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, case 1-2")
                        // 처음 체크하는 상황, 버전 정보 저장.
                        AuthImpl.checkedAgreementVersion = response.agreement_version
                        continuation.resume(Triple(0, response, false))
                    }
                }
            } else {
                LoggerImpl.i(AuthDataInterface.TAG, "processAgreement, error (get_agreement response)")
                continuation.resume(Triple(2,response, false))
            }
        }
    }
