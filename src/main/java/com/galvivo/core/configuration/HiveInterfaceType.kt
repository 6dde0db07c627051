/*
 * Lists the API generations a game can select for the library.
 */
package com.galvivo.core.configuration

/** Which generation of the library's API the game uses. */
enum class HiveInterfaceType {
    V1,
    V4,
    C2S
}
