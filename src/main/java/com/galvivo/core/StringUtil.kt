/*
 * Helpers for blank checks, Base64 and hex conversion, and UTF-8 URL encoding. Every conversion
 * except toHexString catches exceptions, logs a warning and returns null instead of throwing.
 */
package com.galvivo.core

import android.annotation.SuppressLint
import android.util.Base64
import java.net.URLDecoder
import java.net.URLEncoder

object StringUtil {
    fun isEmptyString(value: String?) : Boolean {
        return value.isNullOrBlank()
    }

    /**
     * Extensions declared inside an object need StringUtil in scope at the call site; the NO_WRAP
     * default keeps encoded output free of line breaks.
     */
    fun ByteArray.toBase64Decode(base64Flag: Int = Base64.NO_WRAP) : ByteArray? {
        return try {
            Base64.decode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Decode() e: ${e.message}", Logger.LogType.Warning); null
        }
    }

    fun ByteArray.toBase64Encode(base64Flag: Int = Base64.NO_WRAP) : ByteArray? {
        return try {
            Base64.encode(this, base64Flag)
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toBase64Encode() e: ${e.message}", Logger.LogType.Warning); null
        }
    }

    fun String.toHexByteArray() : ByteArray? {
        return try {
            // Parses two characters per byte, e.g. "0aFF" gives 0x0A and 255 stored as -1; an odd
            // length leaves a last single digit, so "abc" gives 0xAB, 0x0C; a non-hex character
            // throws and yields null.
            chunked(2).map { it.uppercase().toInt(16).toByte() }.toByteArray()
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] toHexByteArray() e: ${e.message}", Logger.LogType.Warning); null
        }
    }

    @SuppressLint("DefaultLocale")
    fun ByteArray.toHexString() : String? {
        // Masking with 0xff maps negative bytes to 0..255, so -1 prints as "ff" in lowercase.
        return joinToString(separator = "", transform = {String.format("%02x", it.toInt() and 0xff)})
    }

    fun urlDecode(value: String?) : String? {
        return try {
            URLDecoder.decode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlDecode() e: ${e.message}", Logger.LogType.Warning); null
        }
    }

    fun urlEncode(value: String?) : String? {
        return try {
            // URLEncoder turns a space into "+", and URLDecoder above turns "+" back into a space.
            URLEncoder.encode(value, Charsets.UTF_8.name())
        } catch (e: Exception) {
            Logger.coreLog("[StringUtil] urlEncode() e: ${e.message}", Logger.LogType.Warning); null
        }
    }
}
