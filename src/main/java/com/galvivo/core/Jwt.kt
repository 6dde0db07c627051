/*
 * Splits a dot-separated token and decodes its first two segments as URL-safe Base64 UTF-8 JSON.
 * It then checks the body's exp claim against HiveTime.
 */
package com.galvivo.core

import android.util.Base64
import org.json.JSONException
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

internal class Jwt @Throws(UnsupportedEncodingException::class, JSONException::class) constructor(jwtEncoded: String) {
    val header: JSONObject
    val body: JSONObject

    init {
        // Trailing empty segments are dropped, so fewer than two remaining parts make the index
        // access throw.
        val parts = jwtEncoded.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        this.header = JSONObject(this.getJson(parts[0]))
        this.body = JSONObject(this.getJson(parts[1]))
    }

    @Throws(UnsupportedEncodingException::class)
    private fun getJson(strEncoded: String): String {
        val decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE)
        return String(decodedBytes, Charset.forName("UTF-8"))
    }

    @Throws(JSONException::class)
    fun isExpire(margin: Int = 0): Boolean {
        // exp is in seconds and is scaled to millis, and margin seconds are subtracted so the
        // token counts as expired early. With exp 1,000 s, a HiveTime of 999,000 ms and margin 5,
        // the result is 1,000,000 − 999,000 − 5,000 = −4,000, which is expired.
        val timeout = body.getLong("exp") * 1000 - HiveTime.hiveTimeTimestamp.time - (margin * 1000L)
        val isExpired = timeout < 0

        if (isExpired) {
            Logger.coreLog("Jwt Expired.", Logger.LogType.Warning)
        }

        return isExpired
    }
}
