/*
 * Zones keyed by their lowercase names.
 */
package com.galvivo.core.configuration

/** Server zone the library talks to; [value] is the name the settings and host tables use. */
enum class HiveZoneType(val value: String) {
    REAL("real"),
    SANDBOX("sandbox"),
    TEST("test"),
    DEV("dev");

    companion object {
        /**
         * Names match case-sensitively, so "Sandbox" or any unknown name gives REAL.
         */
        fun getEnum(value: String): HiveZoneType = values().firstOrNull { it.value == value } ?: REAL
    }
}
