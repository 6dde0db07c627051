/*
 * Options for InAppBrowser.show: the URL, the external-browser fallback, toolbar color, URL-bar
 * hiding and share state.
 */
package com.galvivo.platformhelper

data class InAppBrowserData(
    var url: String,
    var autoRedirectToExternalBrowser: Boolean = false,
    var navigationColor: String? = null,
    var urlBarHiding: Boolean? = null,
    var shareState: Boolean? = null,
)
