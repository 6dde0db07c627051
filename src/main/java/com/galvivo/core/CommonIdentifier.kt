/*
 * Helpers for writing request fields into an org.json JSONObject without losing keys or throwing.
 * Values go through checkJsonNull and putCheck, so a Kotlin null becomes JSONObject.NULL and a
 * rejected value is logged and stored as NULL. The HiveKeys overload of put leaves the common
 * identifier keys absent when the value is null. putCI then fills any key that is absent or NULL
 * from Configuration, Platform and Product, keeping values already set.
 */
package com.galvivo.core

import org.json.JSONObject

/**
 * JSONObject.put removes the key when given null; mapping null to JSONObject.NULL keeps the key
 * present with a JSON null.
 */
fun checkJsonNull(obj: Any?): Any {
    return obj ?: JSONObject.NULL
}

/**
 * If put throws, for example a JSONException for a NaN or infinite number, the key is still
 * written, as NULL, after a warning log.
 */
fun JSONObject.putCheck(key: String, value: Any?): JSONObject {
    return try {
        this.put(key, checkJsonNull(value))
    } catch (e: Exception) {
        Logger.coreLog("key: $key Exception - $e", Logger.LogType.Warning)
        this.put(key, JSONObject.NULL)
    }
}

fun JSONObject.put(key: HiveKeys): JSONObject {
    return this.putCheck(key.value, JSONObject.NULL)
}

fun JSONObject.put(key: HiveKeys, value: Any?): JSONObject {
    return when(key) {
        // For these keys a null value is not written
        HiveKeys.KEY_language, HiveKeys.KEY_game_language, HiveKeys.KEY_device_country,
        HiveKeys.KEY_hive_country, HiveKeys.KEY_server_id, HiveKeys.KEY_sdk_version,
        HiveKeys.KEY_timezone, HiveKeys.KEY_analytics_id, HiveKeys.KEY_app_version,
        HiveKeys.KEY_app_version_display, HiveKeys.KEY_is_url_encode,
        HiveKeys.KEY_mac, HiveKeys.KEY_mcc, HiveKeys.KEY_mnc,
        HiveKeys.KEY_mq_mac, HiveKeys.KEY_mq_mcc, HiveKeys.KEY_mq_mnc, HiveKeys.KEY_mq_imei,
        HiveKeys.KEY_oq_mac, HiveKeys.KEY_oq_mcc, HiveKeys.KEY_oq_mnc -> {
            // Skipping null here, instead of writing NULL, means an already set value is not
            // erased; putCI treats absent and NULL alike, so it fills the default either way.
            val v = checkJsonNull(value)
            if (JSONObject.NULL != v) {
                this.putCheck(key.value, v)
            }else {
                this
            }
        }
        else -> {
            this.putCheck(key.value, value)
        }
    }
}

fun JSONObject.putCI(): JSONObject {
    // Every check uses isNull, which is true for an absent key or JSONObject.NULL, so values set
    // before this call win. A null default is stored as NULL by putCheck.
    if (this.isNull(HiveKeys.KEY_language.value)) {
        this.putCheck(HiveKeys.KEY_language.value, Platform.getLanguage())
    }
    if (this.isNull(HiveKeys.KEY_game_language.value)) {
        this.putCheck(HiveKeys.KEY_game_language.value, Configuration.gameLanguage)
    }
    if (this.isNull(HiveKeys.KEY_device_country.value)) {
        this.putCheck(HiveKeys.KEY_device_country.value, Platform.getCountry())
    }

    if (this.isNull(HiveKeys.KEY_hive_country.value)) {
        this.putCheck(HiveKeys.KEY_hive_country.value, Configuration.hiveCountry)
    }

    if (this.isNull(HiveKeys.KEY_server_id.value)) {
        this.putCheck(HiveKeys.KEY_server_id.value, Configuration.serverId)
    }

    if (this.isNull(HiveKeys.KEY_sdk_version.value)) {
        this.putCheck(HiveKeys.KEY_sdk_version.value, Configuration.sdkVersion)
    }

    if (this.isNull(HiveKeys.KEY_track.value)) {
        this.putCheck(HiveKeys.KEY_track.value, Configuration.trackVersion)
    }

    if (this.isNull(HiveKeys.KEY_interface_version.value)) {
        this.putCheck(HiveKeys.KEY_interface_version.value, Configuration.getInterfaceVersion())
    }

    if (this.isNull(HiveKeys.KEY_build_time.value)) {
        this.putCheck(HiveKeys.KEY_build_time.value, Configuration.sdkBuildTime)
    }

    if (this.isNull(HiveKeys.KEY_timezone.value)) {
        this.putCheck(HiveKeys.KEY_timezone.value, Configuration.timezone)
    }
    if (this.isNull(HiveKeys.KEY_analytics_id.value)) {
        this.putCheck(HiveKeys.KEY_analytics_id.value, Configuration.analyticsId)
    }
    if (this.isNull(HiveKeys.KEY_app_version.value)) {
        this.putCheck(HiveKeys.KEY_app_version.value, Product.getBuildVersion())
    }
    if (this.isNull(HiveKeys.KEY_app_version_display.value)) {
        this.putCheck(HiveKeys.KEY_app_version_display.value, Product.getBuildVersion())
    }
    // Written only when the flag is true; this method never sets the key to false.
    if (this.isNull(HiveKeys.KEY_age_gate_u13.value) && Configuration.ageGateU13) {
        this.putCheck(HiveKeys.KEY_age_gate_u13.value, true)
    }
    if (this.isNull(HiveKeys.KEY_is_url_encode.value)) {
        this.putCheck(HiveKeys.KEY_is_url_encode.value, Configuration.isUrlEncode)
    }
    return this
}
