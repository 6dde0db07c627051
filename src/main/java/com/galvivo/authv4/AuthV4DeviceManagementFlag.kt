/*
 * Reads device_mgt_flag from configuration metadata and maps "1"/"true"/"TRUE" to true,
 * "0"/"false"/"FALSE" to false, and anything else to null.
 */
package com.galvivo.authv4

import com.galvivo.core.Logger
import com.galvivo.core.Configuration

internal fun getDeviceManagementFlag(): Boolean? {
    val key = Configuration.metaData?.opt("device_mgt_flag")?.toString().let { if (it == "null") null else it } ?: ""
    Logger.v("[DeviceManagement] getMgtFlag: $key")

    return when (key) {
        "1", "true", "TRUE" -> true
        "0", "false", "FALSE" -> false
        else -> null
    }
}
