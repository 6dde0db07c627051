/*
 * Completes a guest login by first registering the uid and session with AuthImpl, then handing the
 * guest-login response data to the listener.
 */
package com.galvivo.social

import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.auth.AuthImpl
import com.galvivo.protocol.socialapi.GuestLogin

internal suspend fun finishGuestLogin(uid: String, uidSession: String, listener: SocialHive.AsyncRequestListener, resultApi: ResultAPI, guestLogin: GuestLogin)
{
    AuthImpl.onC2SModuleLogin(uid, uidSession, true)
    listener.onComplete(resultApi, guestLogin.response.jsonResponseData)
}
