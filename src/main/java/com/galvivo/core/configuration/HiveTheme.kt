/*
 * Light and dark themes with their names.
 */
package com.galvivo.core.configuration

import java.util.Locale

/** Colour theme of the library's screens. */
enum class HiveTheme(val value: String) {
    HiveLight("hiveLight"),
    HiveDark("hiveDark");

    /**
     * HiveDark gives "hivedark", which getEnum does not match, so it returns HiveLight.
     */
    val lowerCaseValue: String
        get() = value.lowercase(Locale.US)

    companion object {
        fun getEnum(value: String): HiveTheme = values().firstOrNull { it.value == value } ?: HiveLight
    }
}
