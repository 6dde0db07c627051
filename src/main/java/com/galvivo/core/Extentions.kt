/*
 * Small extension helpers: a configuration-copied context, UUID and 16-byte array conversion, a
 * guard for resuming continuations, JSON getters that map absent values to null, and structural
 * JSON comparison. The activity-start wrappers log failures and pass them to onError, and
 * toMutableMap turns Java-serialized bytes back into a map. The two similar functions call each
 * other for nested objects and arrays, so comparison recurses to any depth.
 */
package com.galvivo.core

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import java.io.ByteArrayInputStream
import java.io.ObjectInputStream
import java.nio.ByteBuffer
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.json.JSONArray
import org.json.JSONObject

fun Activity.getResourceContext(): Context {

    // The configuration is copied before building the context, so the new context does not share
    // the activity's Configuration instance.
    return createConfigurationContext(Configuration(resources.configuration))

}

/* UUID to ByteArray */
fun UUID.asBytes(): ByteArray {
    // ByteBuffer is big-endian by default, so the 16 bytes hold the most significant half first;
    // asUuid reads them back in the same order.
    val b = ByteBuffer.wrap(ByteArray(16))
    b.putLong(mostSignificantBits)
    b.putLong(leastSignificantBits)
    return b.array()
}

/* ByteArray to UUID */
fun ByteArray.asUuid(): UUID {
    // Reads only the first 16 bytes and ignores any extra. A shorter array throws
    // BufferUnderflowException.
    val bb = ByteBuffer.wrap(this)
    val high = bb.long
    val low = bb.long
    return UUID(high, low)
}

fun <T> CancellableContinuation<T>.resumeIfActive(value: T) {
    // Skips the resume once the continuation is cancelled or already resumed, where resuming again
    // would throw.
    if (isActive) {
        resume(value)
    }
}

/**
 * isNull is true both for a missing key and for JSONObject.NULL, so both give null. Any other
 * value is stringified, so 5 gives "5".
 */
fun JSONObject.optStringOrNull(name: String): String? {
    return when {
        isNull(name) -> null
        else -> opt(name)?.toString()
    }
}

/**
 * Accepts a Boolean or a string such as "TRUE" or "False", ignoring case. Anything else, including
 * a missing key, gives null.
 */
fun JSONObject.optBooleanOrNull(name: String): Boolean? {
    return when (opt(name)?.toString()?.lowercase(Locale.ROOT)) {
        "true" -> true
        "false" -> false
        else -> null
    }
}

/**
 * Numbers are compared as doubles, so 1 and 1.0 match. A type mismatch, such as a number against a
 * string, throws ClassCastException, which the catch turns into false.
 */
fun JSONObject.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONObject) {
            return false
        }
        // Equal sizes plus every key of this object being present in other together mean both
        // objects have the same key set.
        if (length() != other.length()) {
            return false
        }
        val iterator = keys()
        while (iterator.hasNext()) {
            val name = iterator.next()
            if (!other.has(name)) {
                return false
            }
            val thisChild = get(name)
            val otherChild = other[name]
            when (thisChild) {
                is JSONObject -> {
                    if (!thisChild.similar(otherChild)) {
                        return false
                    }
                }
                is JSONArray -> {
                    if (!thisChild.similar(otherChild)) {
                        return false
                    }
                }
                is Number -> {
                    if (thisChild.toDouble() != (otherChild as Number).toDouble()) {
                        return false
                    }
                }
                else -> {
                    if (thisChild != otherChild) {
                        return false
                    }
                }
            }
        }
        true
    } catch (ignore: Throwable) {
        false
    }
}

fun JSONArray.similar(other: Any?): Boolean {
    return try {
        if (other !is JSONArray) {
            return false
        }
        if (length() != other.length()) {
            return false
        }
        for (i in 0 until length()) {
            val thisChild = get(i)
            val otherChild = other[i]
            // Equal elements skip the type-specific checks; the rest repeat the object version's
            // rules per index.
            if (thisChild == otherChild) {
                continue
            }
            when (thisChild) {
                is JSONObject -> {
                    if (!thisChild.similar(otherChild)) {
                        return false
                    }
                }
                is JSONArray -> {
                    if (!thisChild.similar(otherChild)) {
                        return false
                    }
                }
                is Number -> {
                    if (thisChild.toDouble() != (otherChild as Number).toDouble()) {
                        return false
                    }
                }
                else -> {
                    if (thisChild != otherChild) {
                        return false
                    }
                }
            }
        }
        true
    } catch (ignore: Throwable) {
        false
    }
}

fun Context.startActivityCatching(intent: Intent, onError: ((Throwable) -> Unit)? = null) {
    // Failures such as ActivityNotFoundException are logged and passed to onError instead of
    // reaching the caller.
    runCatching { startActivity(intent) }
        .onFailure { throwable ->
            Logger.coreLog("startActivityCatching exception: $throwable", Logger.LogType.Warning)
            onError?.let { it(throwable) }
        }
}

fun Activity.startActivityForResultCatching(
    intent: Intent,
    requestCode: Int,
    onError: ((Throwable) -> Unit)? = null
) {
    runCatching { startActivityForResult(intent, requestCode) }
        .onFailure { throwable ->
            Logger.coreLog("startActivityForResultCatching exception: $throwable", Logger.LogType.Warning)
            onError?.let { it(throwable) }
        }
}

@Suppress("UNCHECKED_CAST")
fun <K,V> ByteArray.toMutableMap(): Map<K, V>? {
    return runCatching {
        ObjectInputStream(ByteArrayInputStream(this)).use {
            it.readObject() as? MutableMap<K, V>
        }
    }.onFailure {
        Logger.coreLog("ByteArray.toMutableMap() exception\n" + it.message)
    }.getOrNull()
}
