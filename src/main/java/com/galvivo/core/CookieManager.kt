/*
 * Wraps the WebView cookie store so that cookies can be read, written and expired per domain, and
 * shared with java.net HTTP clients. Reads take the "name=value; name2=value2" string the WebView
 * manager returns. They split it on semicolons and then on the first equals sign, and URL-decode
 * what they keep. Writes URL-encode the value and add path=/ and the domain. Setting always ends
 * with a flush, and removal flushes once the domain has cookies. startSync makes a CookieHandler
 * the process default, so java.net requests send the WebView cookies for their URL and store any
 * Set-Cookie headers back into the same store.
 */
package com.galvivo.core

import java.io.UnsupportedEncodingException
import java.net.CookieHandler
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder

object CookieManager {

    /**
     * Persists the WebView store; setCookie and removeCookie call this last so their changes are
     * written out.
     */
    private fun syncCookie() {
        android.webkit.CookieManager.getInstance().flush()
    }

    /**
     * Bridges java.net clients that consult the default CookieHandler with the WebView store; it
     * keeps no cookies of its own.
     */
    private val HttpClientCookieHandler = object : CookieHandler() {

        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()

        // Returns one Cookie header holding the WebView string for the URL, e.g. "a=1; b=2".
        override fun get(uri: URI?, requestHeaders: MutableMap<String, MutableList<String>>?): MutableMap<String, MutableList<String>> {
            val url = uri?.toString()
            var cookies = webViewCookieManager.getCookie(url)

            // The store gives null when it holds nothing, so the header is sent with an empty
            // value rather than left out.
            cookies = cookies ?: ""
            val cookiePair = mutableMapOf<String, MutableList<String>>()
            cookiePair["Cookie"] = mutableListOf(cookies)
            return cookiePair
        }

        // Copies each Set-Cookie and Set-Cookie2 value into the WebView store under the request
        // URI, matching header names without case; other headers are ignored.
        override fun put(uri: URI?, responseHeaders: MutableMap<String, MutableList<String>>?) {
            if (responseHeaders != null) {
                for (key in responseHeaders.keys) {
                    if ("Set-Cookie".equals(key, true) || "Set-Cookie2".equals(key, true)) {
                        responseHeaders[key]?.forEach {
                            webViewCookieManager.setCookie(uri.toString(), it)
                        }
                    }
                }
            }
        }
    }

    /**
     * 쿠키 가져오는 함수 ~ If there is no cookie for the domain, an empty map is returned immediately.
     * Cookies are separated by semicolon.
     * @return The URL-decoded cookie names and values as a map.
     */
    fun getCookie(domain: String): MutableMap<String, String> {

        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()

        val cookieMap = mutableMapOf<String, String>()

        val cookie = webViewCookieManager.getCookie(domain)
            ?: return cookieMap

        // Trailing empty parts are dropped, as with java.lang.String.split
        val sArray = cookie.split(";".toRegex()).dropLastWhile { part -> part.isEmpty() }

        sArray.forEach {

            // Splits at the first equals only, so "t=a=b" gives key "t" and value "a=b". A part
            // with no value, like "flag" or "flag=", leaves one element and is skipped.
            val ssArray = it.split("=".toRegex(), 2).dropLastWhile { part -> part.isEmpty() }
            if (ssArray.toTypedArray().size > 1) {

                try {
                    var key = URLDecoder.decode(ssArray.toTypedArray()[0], "UTF-8");
                    val value = URLDecoder.decode(ssArray.toTypedArray()[1], "UTF-8");

                    // Every part after the first follows "; ", so its name starts with one space;
                    // only that single space is removed.
                    if (key.startsWith(" ")) key = key.substring(1)

                    // A repeated name keeps the last value seen.
                    cookieMap[key] = value
                } catch (e: UnsupportedEncodingException) {
                    Logger.coreLog("[CookieManager] getCookie() e: ${e.message}", Logger.LogType.Warning)
                }

            }
        }

        return cookieMap
    }

    /**
     * 쿠키 가져오는 함수 ~ If there is no cookie for the domain, an empty list is returned immediately.
     * @return The URL-decoded values of the cookies named by key (empty if none exists)
     */
    fun getCookie(domain: String, key: String): MutableList<String> {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
        val list = mutableListOf<String>()

        val cookie = webViewCookieManager.getCookie(domain)
            ?: return list

        val sArray = cookie.split(";".toRegex()).dropLastWhile { part -> part.isEmpty() }

        sArray.forEach {
            val ssArray = it.split("=".toRegex(), 2).dropLastWhile { part -> part.isEmpty() }
            if (ssArray.toTypedArray().size > 1) {
                // Names are trimmed and compared without case, so both "Id=1" and "id=2" add a
                // value, in the order they appear in the cookie string.
                if (key.equals(ssArray.toTypedArray()[0].trim(), true)) {
                    val value = ssArray.toTypedArray()[1]

                    try {
                        val decoded = URLDecoder.decode(value, "UTF-8");
                        list.add(decoded)
                    } catch (e: UnsupportedEncodingException) {
                        Logger.coreLog("[CookieManager] getCookie() e: ${e.message}", Logger.LogType.Warning)
                    }
                }
            }
        }

        return list
    }

    /**
     * 특정 쿠키 삭제함수 ~ Delete the cookie with the specific key by expiring it.
     */
    fun removeCookie(domain: String, key: String) {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
        webViewCookieManager.setAcceptCookie(true)
        val cookie = webViewCookieManager.getCookie(domain)
            ?: return

        val sArray = cookie.split(";".toRegex()).dropLastWhile { part -> part.isEmpty() }

        sArray.forEach {
            // Only the name is needed here, so the split has no limit; the name is the first
            // element whatever follows.
            val ssArray = it.split("=".toRegex()).dropLastWhile { part -> part.isEmpty() }
            if (ssArray.toTypedArray().size > 0) {
                // Each cookie whose trimmed name matches the key without case is expired under its
                // own spelling.
                if (key.equals(ssArray.toTypedArray()[0].trim(), true)) {
                    expireCookie(webViewCookieManager, domain, ssArray.toTypedArray()[0].trim())
                }
            }
        }
        // Reached only when the domain had cookies, since a null string returns before this.
        syncCookie()
    }

    /**
     * 쿠키 삭제함수 ~ Delete all cookies of the domain by expiring them.
     */
    fun removeCookie(domain: String) {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
        webViewCookieManager.setAcceptCookie(true)
        val cookie = webViewCookieManager.getCookie(domain)
            ?: return

        val sArray = cookie.split(";".toRegex()).dropLastWhile { part -> part.isEmpty() }

        sArray.forEach {
            val ssArray = it.split("=".toRegex()).dropLastWhile { part -> part.isEmpty() }
            if (ssArray.toTypedArray().isNotEmpty()) {
                // Expires every name found in the string, whatever its value.
                expireCookie(webViewCookieManager, domain, ssArray.toTypedArray()[0].trim())
            }
        }
        syncCookie()
    }

    /** Drops the cookie [name] of [domain], set with or without the path and domain that setCookie gives. */
    private fun expireCookie(webViewCookieManager: android.webkit.CookieManager, domain: String, name: String) {
        // A past expires date with an empty value tells the store to drop the cookie rather than
        // keep it.
        webViewCookieManager.setCookie(domain, "$name=;expires=Sat, 1 Jan 2000 00:00:01 UTC;")
        webViewCookieManager.setCookie(domain, "$name=;expires=Sat, 1 Jan 2000 00:00:01 UTC; path=/; domain=$domain;")
    }

    /**
     * 쿠키 저장함수 ~ A function that registers a key and value for a specific domain
     */
    fun setCookie(domain: String, key: String, value: String) {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
        webViewCookieManager.setAcceptCookie(true)

        try {

            // Form encoding turns a space into "+" and ";" into "%3B", so "a b;c" becomes
            // "a+b%3Bc" and cannot break the cookie syntax; the key is written as given.
            val encodeValue = URLEncoder.encode(value, "UTF-8");
            val format = String.format("%s=%s; path=/; domain=%s", key, encodeValue, domain);
            webViewCookieManager.setCookie(domain, format)
        } catch (e: Exception) {

            Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
        }


        syncCookie()
    }

    /**
     * 쿠키 저장함수 ~ A function that registers keys and values for a specific domain
     */
    fun setCookie(domain: String, mapCookie: MutableMap<String, String>) {
        val webViewCookieManager: android.webkit.CookieManager = android.webkit.CookieManager.getInstance()
        webViewCookieManager.setAcceptCookie(true)
        // Each entry is written separately with the same path and domain; a failure on one entry
        // is logged and the loop goes on.
        for (entry in mapCookie) {
            val key = entry.key
            val value = entry.value ?: ""

            try {
                val encodeValue = URLEncoder.encode(value, "UTF-8");
                val format = String.format("%s=%s; path=/; domain=%s;", key, encodeValue, domain);
                webViewCookieManager.setCookie(domain, format)

            } catch (e: Exception) {
                Logger.coreLog("[CookieManager] setCookie() e: ${e.message}", Logger.LogType.Warning)
            }
        }
        syncCookie()
    }

    fun startSync() {
        // Installs the handler only when it is not already the default, so repeated calls keep one
        // handler; any other default handler is replaced.
        if (CookieHandler.getDefault() == null || CookieHandler.getDefault() != HttpClientCookieHandler) {
            CookieHandler.setDefault(HttpClientCookieHandler)
        }
    }

    /**
     * Does nothing; once startSync has installed the handler it stays the default.
     */
    @Deprecated("4.16.4")
    fun stopSync() {
    }

}
