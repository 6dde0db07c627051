/*
 * Orientation choices with the names that select them.
 */
package com.galvivo.core.configuration

/** Screen orientation of the library's screens; UNDEFINED follows the game's activity. */
enum class HiveOrientation(val value: String) {
    UNDEFINED(""),
    ALL("all"),
    PORTRAIT("portrait"),
    LANDSCAPE("landscape"),
    SYSTEM("system");

    companion object {
        /**
         * Unknown names map to UNDEFINED, as does "", its own value.
         */
        fun getEnum(value: String): HiveOrientation = values().firstOrNull { it.value == value } ?: UNDEFINED
    }
}
