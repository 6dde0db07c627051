/*
 * Ends the show-profile flow after a profile fetch. The fetch result is only logged, and the
 * listener always gets a Success result carrying logMsg, posted through the main looper handler.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.logger.LoggerImpl

internal class ProfileFetchListener(private val logMsg: String, private val apiName: String, private val listener: AuthV4.AuthV4ShowProfileListener) : AuthV4.AuthV4GetProfileListener {
    override fun onAuthV4GetProfile(result: ResultAPI, profileInfoList: ArrayList<AuthV4.ProfileInfo>?) {
        LoggerImpl.d(AuthV4.TAG, "[showProfile] getProfile me: $result")
        val api = ResultAPI(0, ResultAPI.Code.Success, logMsg)
        AuthV4Impl.mainLooperHandler.post {
            LoggerImpl.apiCallbackLog(AuthV4.TAG, apiName, api.toString())
            listener.onAuthV4ShowProfile(api)
        }
    }
}
