/*
 * Singleton OAuth token holder shared by every Account, which can renew its tokens through a
 * refresh_token grant request or drop them. refresh builds the request from app, device and client
 * identifiers plus the stored refresh token, and replaces both tokens only when the response
 * reports success.
 */
package com.galvivo.auth

import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.core.Configuration
import com.galvivo.core.HiveKeys
import com.galvivo.core.OauthToken
import com.galvivo.logger.LoggerImpl
import com.galvivo.protocol.Protocol
import com.galvivo.standalone.HiveLifecycle

/**
 * The type Auth account.
 */
object AuthAccount : OauthToken() {
    private const val serialVersionUID = 23852034980234L


    override fun refresh(): Boolean {
        LoggerImpl.d("[AuthAccount] refresh()")

        val protocol = Protocol<com.galvivo.protocol.logincenter.OauthToken> {
            com.galvivo.protocol.logincenter.OauthToken::class.java.getDeclaredConstructor().newInstance()
        }
        protocol.autoRefreshOauthToken = false
        protocol.setParam(HiveKeys.KEY_appid, ConfigurationImpl.appId)
        protocol.setParam(HiveKeys.KEY_did, HiveLifecycle.getDid())
        protocol.setParam(HiveKeys.KEY_grant_type, "refresh_token")
        protocol.setParam(HiveKeys.KEY_client_id, Configuration.primaryClientId)
        protocol.setParam(HiveKeys.KEY_refresh_token, refreshToken)

        val response = protocol.request().response

        // A null isSuccess counts as failure; on failure both stored tokens stay unchanged and
        // false is returned.
        if (true == response.isSuccess) {
            accessToken = response.accessToken
            refreshToken = response.refreshToken

            LoggerImpl.d("[AuthAccount] refresh() success.")
            return true
        } else {
            LoggerImpl.w("[AuthAccount] refresh() failed: " + response.error + "(" + response.errno + ")\n");
        }

        return false
    }

    /**
     * Remove access token info.
     */
    fun removeToken() {
        LoggerImpl.d("[AuthAccount] Remove OAuthToken")
        accessToken = null
        refreshToken = null
    }

    /**
     * If the object is deserialized, this makes the stream resolve to the existing singleton
     * instead of a separate instance.
     */
    private fun readResolve(): Any  = AuthAccount
}
