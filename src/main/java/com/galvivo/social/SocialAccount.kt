/*
 * Holds the app's single OAuth token pair. It renews the pair by sending a refresh_token grant
 * through an AcaGetAuthToken request, or clears it locally.
 */
package com.galvivo.social

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.protocol.socialapi.AcaGetAuthToken

object SocialAccount : OauthToken() {
   // Keeps the singleton instance on deserialization
   private fun readResolve(): Any = SocialAccount

   override fun refresh(): Boolean {
      LoggerImpl.d("[SocialAccount] refresh()")
      val protocol = Protocol(AcaGetAuthTokenFactory)
      // Turns off the protocol's automatic token refresh for this request, because this request is
      // itself the refresh.
      protocol.autoRefreshOauthToken = false
      protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.peppermintInitAppId)
      protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
      protocol.setParam(HiveKeys.KEY_grant_type, "refresh_token")
      protocol.setParam(HiveKeys.KEY_code, refreshToken)

      // The cast relies on the factory above producing an AcaGetAuthToken. On success both tokens
      // are replaced. On failure the old tokens are kept, a warning is logged and false is
      // returned.
      val response = (protocol.request() as AcaGetAuthToken).response
      if (response.isSuccess) {
         accessToken = response.accessToken
         refreshToken = response.refreshToken
         LoggerImpl.d("[SocialAccount] refresh() success.")
         return true
      } else {
         LoggerImpl.w("[SocialAccount] refresh() failed: ${response.resMsg}(${response.resCode})\n")
         return false
      }
   }

   /**
    * Clears both tokens in memory only, and no request is sent.
    */
   fun removeToken() {
      LoggerImpl.d("[SocialAccount] Remove OAuthToken")
      accessToken = null
      refreshToken = null
   }

   private const val serialVersionUID = 14305830495823L
}
