/*
 * Returns the IdP network result unchanged: the API result, the Idp response and the provider
 * types.
 */
package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.ResultAPI
import com.galvivo.protocol.authv4.Idp

import java.util.ArrayList

/**
 * Idp 요청을 위한 Idp Flow
 */
internal suspend fun AuthV4Impl.idpFlow(): Triple<ResultAPI, Idp, ArrayList<AuthV4.ProviderType>> {
    return AuthV4Network.idp()
}
