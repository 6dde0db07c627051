/*
 * Splits a URI into scheme, host, path and a map of query parameters, keeping the full string as
 * url.
 */
package com.galvivo.core

import android.net.Uri

data class Scheme(
    var scheme: String?,
    var host: String?,
    var path: String?,
    var parameter: MutableMap<String, String?> = mutableMapOf(),
    var url: String
) {
    constructor(uri: Uri) : this(uri.scheme, uri.host, uri.path, url = uri.toString()) {
        // Non-hierarchical URIs throw here and are logged and treated as having no parameters; a
        // failure reading one key skips only that key.
        runCatching { uri.queryParameterNames }.getOrElse {
            Logger.w("[Scheme] if this isn't a hierarchical URI. Throwable: ${it.message}")
            emptySet()
        }.forEach { key ->
            try {
                parameter[key] = uri.getQueryParameter(key)
            } catch (e: Exception) {
                Logger.w("[Scheme] getQueryParameter Exception : $e")
            }
        }
    }

    constructor(stringUrl: String) : this(Uri.parse(stringUrl))
}
