/*
 * Holds ProviderType, an enum looked up by its value string through a map that its companion fills
 * once from all entries.
 */
package com.galvivo

import java.io.Serializable

object GameV4 {
    @JvmStatic
    val TAG: String = GameV4::class.java.simpleName

    enum class ProviderType(val value: String) : Serializable {
        GOOGLE("GOOGLE");

        companion object {
            private val map = HashMap<String, ProviderType>()

            init {
                for (type in entries) {
                    map[type.value] = type
                }
            }

            @JvmStatic
            fun getProviderType(key: String): ProviderType? {
                // The match is exact and case-sensitive: "GOOGLE" gives GOOGLE, while "google" or
                // any unknown string gives null.
                return map[key]
            }
        }
    }
}
