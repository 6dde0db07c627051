/*
 * Links the guest-auth step to the guest-login step. The auth response must carry both public_key
 * and signature. These are copied with the stored guest uid into a GuestLoginParam and sent
 * through requestGuestLogin. A null response, a missing key or an exception while reading ends the
 * chain instead, reporting SocialHIVENetworkErrorGuestAuth with null data to the caller's
 * listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestAuthListener(private val guestAuthParam: SocialHive.GuestAuthParam, private val verifier: String,
                               private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener
{
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // Null response data reports the guest-auth network error.
        if (responseJsonData != null) {
            // The incoming result code is never checked, so success is decided only by these two
            // keys being present.
            if (responseJsonData.has("public_key") && responseJsonData.has("signature")) {
                val param = SocialHive.GuestLoginParam()
                try {
                    param.publicKey = responseJsonData.getString("public_key")
                    param.signature = responseJsonData.getString("signature")
                    param.guestUid = guestAuthParam.guestUid
                    // The caller's listener is passed on, so it hears the login outcome rather
                    // than this auth step.
                    SocialHiveImpl.requestGuestLogin(param, verifier, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
                }
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
            }
        } else {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestAuth, ""), null)
        }
    }
}
