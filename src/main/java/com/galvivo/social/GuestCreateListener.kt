/*
 * Turns a guest-create response into a guest-generate request. When the response holds both
 * public_key and signature, they go into a GuestGenerateParam and requestGuestGenerate runs with
 * the caller's listener. A null response, a missing key or a read exception reports
 * SocialHIVENetworkErrorGuestCreate with null data instead.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import org.json.JSONObject

internal class GuestCreateListener(private val listener: SocialHive.AsyncRequestListener) : SocialHive.AsyncRequestListener {
    override fun onComplete(result: ResultAPI, responseJsonData: JSONObject?) {
        // Null response data is reported as failure.
        if (responseJsonData != null) {
            // The result argument is ignored, so a response carrying both keys proceeds regardless
            // of its code.
            if (responseJsonData.has("public_key") && responseJsonData.has("signature")) {
                val param = SocialHive.GuestGenerateParam()
                try {
                    param.publicKey = responseJsonData.getString("public_key");
                    param.signature = responseJsonData.getString("signature");
                    SocialHiveImpl.requestGuestGenerate(param, listener)
                } catch (e: Exception) {
                    e.printStackTrace()
                    listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
                }
            } else {
                listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
            }
        } else {
            listener.onComplete(ResultAPI(ResultAPI.Code.SocialHIVENetworkErrorGuestCreate, ""), null)
        }
    }
}
