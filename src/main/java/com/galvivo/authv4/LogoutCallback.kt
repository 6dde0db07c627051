package com.galvivo.authv4

import com.galvivo.AuthV4
import com.galvivo.authv4.provider.AuthV4ProviderAdapter

/**
 * Ends a conflict selection whose page closed without a selection, once the conflicting provider
 * has logged out: as [LogoutCancelCallback], with the page's own message.
 */
internal class LogoutCallback(
    conflictProviderType: AuthV4.ProviderType,
    fApiName: String,
    listener: AuthV4.AuthV4SignInListener
) : AuthV4ProviderAdapter.ProviderLogoutListener by LogoutCancelCallback(
    conflictProviderType, fApiName, listener, "[selectLogin] webView select error (canceled)"
)
