/*
 * Refreshes the current account's OAuth token when one exists, then requests the access token for
 * the listener.
 */
package com.galvivo.social

import com.galvivo.SocialHive
import com.galvivo.standalone.HiveLifecycle

internal suspend fun refreshOauthAccessToken(listener: SocialHive.AsyncRequestListener) {
    // refresh oauth token before if exists
    HiveLifecycle.getAccount().oauthToken?.refresh()
    SocialHiveImpl.getOauthAccessToken(listener)
}
